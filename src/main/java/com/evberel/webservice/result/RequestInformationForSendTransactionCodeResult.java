/*
 * Holds the outcome of a request for transaction-code sending details. That outcome is either an
 * error info or a key-value pool of additional information, whose DeviceId and SMS entries the
 * accessors read and write. The static factories run as a chain: FromXmlString parses text,
 * FromXmlDoc checks the root, and FromXmlElement builds the object. The first two print the stack
 * trace and return null when parsing fails.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.webservice.AdditionalInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class RequestInformationForSendTransactionCodeResult extends
		AbstractWebServiceResult {

	public static final String XmlNameBaseResult = "baseResult";
	public static final String XmlNameErrorInfo = "errorInfo";
	public static final String XmlNameOkInfo = "okInfo";
	public static final String XmlRootRequestInformationForSendTransactionCodeResult = "RequestInformationForSendTransactionCode";

	/**
	 * Keys into the additional-information pool; the device list is stored under DeviceIdKey as
	 * one semicolon-joined string.
	 */
	private final String DeviceIdKey = "DeviceId";
	private final String SmsKey = "SMS";
	
	private AdditionalInformation mAdditionalInformation;
	
	private ErrorInfo mErrorInfo;

	public RequestInformationForSendTransactionCodeResult() {
		this.mAdditionalInformation = new AdditionalInformation();
	}
	
	/**
	 * Returns the list of device ids in the result, which can send the transaction code
	 * @return The list of device ids that can sender the transaction code
	 */
	public List<String> getDeviceIds(){
		// Splits the stored string on semicolons and copies the parts into an ArrayList, so the
		// caller gets a resizable list. For example, "a;b" gives [a, b], and an empty stored
		// string gives a one-element list holding "".
		if( this.mAdditionalInformation != null ){
			List<String> deviceidArray = new ArrayList(
					Arrays.asList(this.mAdditionalInformation.get(DeviceIdKey).split(";")));
			return deviceidArray;
		} else {
			return new ArrayList<String>();
		}
	}
	
	/**
	 * Sets the devices, which can sender the transaction code
	 * @param deviceIds The list of device ids, which can sender the transaction code
	 */
	public void setDeviceIds( final List<String> deviceIds ){
		// Joins the ids with semicolons, so [a, b, c] becomes "a;b;c". A null or empty list stores
		// an empty string, which getDeviceIds then returns as [""]. An id that contains a
		// semicolon comes back as two ids on read.
		if( this.mAdditionalInformation != null ){
			StringBuilder deviceIdsBuilder = new StringBuilder();
			
			if(deviceIds != null) {
				for(int i=0; i<deviceIds.size(); i++){
					if( i > 0 ){
						deviceIdsBuilder.append(";");
					}
					
					deviceIdsBuilder.append(deviceIds.get(i));
				}
			}

			this.mAdditionalInformation.put(DeviceIdKey, deviceIdsBuilder.toString());
		}
	}
	
	public void setErrorInfo(final ErrorInfo errorInfo) {
		this.mErrorInfo = errorInfo;
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}
	
	/**
	 * Returns the message, which should be sent to sender
	 * @return The message, which should be sent to sender
	 */
	public String getSMS(){
		if( this.mAdditionalInformation != null ){
			return this.mAdditionalInformation.get(SmsKey);
		} else {
			return null;
		}
	}
	
	/**
	 * Sets the message, which should be sent to sender
	 * @param SMS The message, which should be sent to sender
	 */
	public void setSMS( final String SMS ){
		if( this.mAdditionalInformation != null ){
			this.mAdditionalInformation.put(SmsKey, SMS);
		}
	}
	
	/**
	 * The entity resolver answers every external entity with empty input, so DOCTYPE references
	 * are not fetched. Malformed XML or a read error yields null rather than an exception.
	 */
	public static RequestInformationForSendTransactionCodeResult FromXmlString( final String xmlString ) throws IllegalArgumentException {
		SAXBuilder jdomBuilder = new SAXBuilder();
		jdomBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document document;
		try {
			document = jdomBuilder.build(new StringReader(xmlString));
			return FromXmlDoc(document);
		} catch (JDOMException jdome) {
			jdome.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return null;
	}

	public static RequestInformationForSendTransactionCodeResult FromXmlDoc( final Document doc ) throws IllegalArgumentException {
		try {
			Element rootElement = doc.getRootElement();
			// Guards against a document without a usable root. The JDOMException thrown here is
			// caught just below, so the caller gets null.
			if (rootElement == null || rootElement.isRootElement() != true) {
				throw new JDOMException(
						"Parsing TransactionCodeResult: wrong or no root element found");
			} else {
				return FromXmlElement(rootElement);
			}
		} catch (JDOMException jd) {
			jd.printStackTrace();
		}
		

		return null;
	}

	/**
	 * Builds the result from the trimmed baseResult text. A non-ok value gives an ErrorInfo and an
	 * empty pool. An ok value gives the pool from
	 * okInfo/RequestInformationForSendTransactionCode/AdditionalInformation and a null ErrorInfo.
	 */
	public static RequestInformationForSendTransactionCodeResult FromXmlElement(
			Element resultElement) {
		if( resultElement == null )
			return null;
		ErrorInfo errorInfo = null;
		AdditionalInformation additionalInfo = new AdditionalInformation();
		String baseResultStr = resultElement
				.getChildTextTrim(XmlNameBaseResult);
		// An unknown or missing baseResult makes valueOf throw, and this method does not catch it.
		BaseResult baseRes = BaseResult.valueOf(baseResultStr);

		if (baseRes != BaseResult.ok) {
			Element errorInfoElement = resultElement
					.getChild(XmlNameErrorInfo);
			errorInfo = new ErrorInfo(errorInfoElement);
		} else {
			Element okInfo = resultElement.getChild(XmlNameOkInfo);
			Element transactionCodeInformationElement = okInfo
					.getChild("RequestInformationForSendTransactionCode");
			Element additionalInformationElement = transactionCodeInformationElement
					.getChild("AdditionalInformation");
			additionalInfo = AdditionalInformation
					.FromXmlElement(additionalInformationElement);
		}

		// The no-arg constructor's fresh pool is replaced by the parsed one, so the accessors read
		// the server's values.
		RequestInformationForSendTransactionCodeResult requestInformationResult = new RequestInformationForSendTransactionCodeResult();
		requestInformationResult.mAdditionalInformation = additionalInfo;
		requestInformationResult.setErrorInfo(errorInfo);

		return requestInformationResult;
	}
}
