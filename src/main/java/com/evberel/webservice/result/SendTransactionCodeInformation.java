/*
 * Holds the outcome of a send-transaction-code request and can pass between Android components as
 * a Parcelable. XML parsing runs through the static chain FromXmlString, FromXmlDoc and
 * FromXmlElement. On failure that chain fills an error info; on success it fills an expiration
 * time and a key-value pool of additional information. The task id, hash algorithm, certificate,
 * transaction id and phone number are entries in that pool rather than separate fields.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.evberel.webservice.result;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.BaseResult;
import com.evberel.webservice.AdditionalInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SendTransactionCodeInformation extends AbstractWebServiceResult
		implements Parcelable, Serializable {

	public static final String XmlNameBaseResult = "baseResult";
	public static final String XmlNameErrorInfo = "errorInfo";
	public static final String XmlNameOkInfo = "okInfo";
	public static final String XmlRootSendTransactionCodeInformation = "SendTransactionCodeInformation";

	/**
	 * Pool keys for the string values; changing one changes which XML entry the accessors see.
	 */
	private final String TaskIdKey = "TaskId";
	private final String HashAlgorithmKey = "HashAlgorithm";
	private final String Base64EncodedCertificateKey = "Base64EncodedCertificate";
	private final String TransactionIdKey = "TransactionId";
	private final String PhoneNumberKey = "PhoneNumber";

	private AdditionalInformation mAdditionalInformation;

	private ErrorInfo mErrorInfo;
	/**
	 * Kept outside the pool because it comes from an XML attribute and is parsed into a Date.
	 */
	private Date mExpirationDateTime;

	public SendTransactionCodeInformation() {
		this.mAdditionalInformation = new AdditionalInformation();
	}

	/**
	 * Reads back in the exact order writeToParcel writes: error info, then additional information,
	 * then the expiration date. Reordering either side mixes up the values.
	 */
	SendTransactionCodeInformation(Parcel in) {
		mErrorInfo = (ErrorInfo) in.readParcelable(ErrorInfo.class
				.getClassLoader());
		mAdditionalInformation = (AdditionalInformation) in
				.readParcelable(AdditionalInformation.class.getClassLoader());
		mExpirationDateTime = (Date) in.readSerializable();
	}

	/**
	 * External entities resolve to empty input. A malformed document or a read error yields null
	 * after the stack trace is printed.
	 */
	public static SendTransactionCodeInformation FromXmlString(
			final String xmlString) throws IllegalArgumentException {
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

	public static SendTransactionCodeInformation FromXmlDoc(final Document doc)
			throws IllegalArgumentException {
		try {
			Element rootElement = doc.getRootElement();
			// A missing root raises a JDOMException, which the catch below turns into a null
			// return.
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
	 * A non-ok result carries only an ErrorInfo, with a null expiration and an empty pool. An ok
	 * result carries the expiration and the pool, with a null ErrorInfo.
	 */
	public static SendTransactionCodeInformation FromXmlElement(
			Element resultElement) {
		if (resultElement == null)
			return null;
		ErrorInfo errorInfo = null;
		AdditionalInformation additionalInfo = new AdditionalInformation();
		Date expirationDt = null;
		String baseResultStr = resultElement
				.getChildTextTrim(XmlNameBaseResult);
		// valueOf needs the exact constant name; an unknown or missing baseResult throws out of
		// this method uncaught.
		BaseResult baseRes = BaseResult.valueOf(baseResultStr);

		if (baseRes != BaseResult.ok) {
			Element errorInfoElement = resultElement
					.getChild(XmlNameErrorInfo);
			errorInfo = new ErrorInfo(errorInfoElement);
		} else {
			Element okInfo = resultElement.getChild(XmlNameOkInfo);
			Element transactionCodeInformationElement = okInfo
					.getChild(XmlRootSendTransactionCodeInformation);
			// The expiration comes from an attribute on the SendTransactionCodeInformation
			// element, not from a child element.
			String expirationDtAttr = transactionCodeInformationElement
					.getAttributeValue("ExpirationDateTimeUtc");
			// Both branches parse the same pattern in UTC, but Locale.Category exists only from
			// API level 24, so older devices use the plain default locale. DateFormat.parse reads
			// from the start of the text and ignores anything after the seconds, such as
			// fractional seconds or a zone letter. Text that does not match the pattern leaves the
			// expiration null.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				DateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss",
						Locale.getDefault(Locale.Category.DISPLAY));
				// Setting UTC makes the wall-clock text read as UTC rather than in the device's
				// time zone.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					expirationDt = format.parse(expirationDtAttr);
				} catch (ParseException ex) {
					ex.printStackTrace();
				}
			} else {
				DateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					expirationDt = format.parse(expirationDtAttr);
				} catch (ParseException ex) {
					ex.printStackTrace();
				}
			}
			// The pool is read from the AdditionalInformation child of the same element.
			Element additionalInformationElement = transactionCodeInformationElement
					.getChild("AdditionalInformation");
			additionalInfo = AdditionalInformation
					.FromXmlElement(additionalInformationElement);
		}

		// The constructor's fresh pool is replaced by the parsed one before the error info and
		// expiration are set.
		SendTransactionCodeInformation sendTransactionInformation = new SendTransactionCodeInformation();
		sendTransactionInformation.mAdditionalInformation = additionalInfo;
		sendTransactionInformation.setErrorInfo(errorInfo);
		sendTransactionInformation.setExpirationDateTime(expirationDt);

		return sendTransactionInformation;
	}

	/**
	 * Returns the identifier of the task
	 * 
	 * @return the identifier of the task
	 */
	public String getTaskId() {
		// Each getter returns the pool entry for its key, or null when the pool reference is null.
		// Each setter does nothing when there is no pool.
		if (this.mAdditionalInformation != null) {
			return this.mAdditionalInformation.get(TaskIdKey);
		} else {
			return null;
		}
	}

	/**
	 * Sets the taskId in the additional information pool
	 * 
	 * @param taskId
	 *            The taskId
	 */
	public void setTaskId(final String taskId) {
		if (this.mAdditionalInformation != null) {
			this.mAdditionalInformation.put(TaskIdKey, taskId);
		}
	}

	/**
	 * Returns the name of the hash algorithm
	 * 
	 * @return the name of the hash algorithm
	 */
	public String getHashAlgorithm() {
		if (this.mAdditionalInformation != null) {
			return this.mAdditionalInformation.get(HashAlgorithmKey);
		} else {
			return null;
		}
	}

	/**
	 * Sets the HashAlgorithm
	 * 
	 * @param hashAlgo
	 *            The hash algorithm
	 */
	public void setHashAlgorithm(final String hashAlgo) {
		if (this.mAdditionalInformation != null) {
			this.mAdditionalInformation.put(HashAlgorithmKey, hashAlgo);
		}
	}

	/**
	 * Returns the base 64 encoded certificate
	 * 
	 * @return the base 64 encoded certificate
	 */
	public String getBase64EncodedCertificate() {
		if (this.mAdditionalInformation != null) {
			String b64 = this.mAdditionalInformation
					.get(Base64EncodedCertificateKey);
			return b64;
		} else {
			return null;
		}
	}

	/**
	 * Sets the base 64 certificate
	 * 
	 * @param b64
	 *            The base 64 encoded certificate
	 */
	public void setBase64EncodedCertificate(final String b64) {
		if (this.mAdditionalInformation != null) {
			this.mAdditionalInformation.put(Base64EncodedCertificateKey, b64);
		}
	}

	/**
	 * Returns the transaction id
	 * 
	 * @return the transaction id
	 */
	public String getTransactionId() {
		if (this.mAdditionalInformation != null) {
			return this.mAdditionalInformation.get(TransactionIdKey);
		} else {
			return null;
		}
	}

	/**
	 * Sets the transaction id
	 * 
	 * @param transId
	 *            The transaction id
	 */
	public void setTransactionId(final String transId) {
		if (this.mAdditionalInformation != null) {
			this.mAdditionalInformation.put(TransactionIdKey, transId);
		}
	}

	/**
	 * Returns the phone number of transaction contact
	 * 
	 * @return the phone number of transaction contact
	 */
	public String getPhoneNumber() {
		if (this.mAdditionalInformation != null) {
			return this.mAdditionalInformation.get(PhoneNumberKey);
		} else {
			return null;
		}
	}

	/**
	 * Sets the phone number of the transaction contact
	 * 
	 * @param phoneNumber
	 *            The phone number of the transaction contact
	 */
	public void setPhoneNumber(final String phoneNumber) {
		if (this.mAdditionalInformation != null) {
			this.mAdditionalInformation.put(PhoneNumberKey, phoneNumber);
		}
	}

	/**
	 * Returns the date time when the sent transaction code expires
	 * 
	 * @return the date time when the sent transaction code expires
	 */
	public Date getExpirationDateTime() {
		return mExpirationDateTime;
	}

	/**
	 * Sets the date time when the transaction code expires
	 * 
	 * @param expirationDateTime
	 *            The date time when the transaction code expires
	 */
	public void setExpirationDateTime(final Date expirationDateTime) {
		this.mExpirationDateTime = expirationDateTime;
	}

	public void setErrorInfo(final ErrorInfo errorInfo) {
		this.mErrorInfo = errorInfo;
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	/**
	 * Rebuilds instances through the package-private Parcel constructor.
	 */
	public static final Parcelable.Creator<SendTransactionCodeInformation> CREATOR = new Parcelable.Creator<SendTransactionCodeInformation>() {
		public SendTransactionCodeInformation createFromParcel(Parcel in) {
			return new SendTransactionCodeInformation(in);
		}

		public SendTransactionCodeInformation[] newArray(int size) {
			return new SendTransactionCodeInformation[size];
		}
	};

	/**
	 * Returning 0 declares that the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here fixes the read order in the Parcel constructor. The expiration date is
	 * written as a Serializable.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mErrorInfo, flags);
		dest.writeParcelable(mAdditionalInformation, flags);
		dest.writeSerializable(mExpirationDateTime);
	}
}
