/*
 * Parses the GetServerInformation_v1Result SOAP property, which carries an XML document as a
 * string, into a result status, a list of installed products and three server time strings. The
 * constructor runs the whole parse at once, so the getters only return fields filled there. On a
 * non-ok baseResult only the error info is read: the product list stays empty and the time strings
 * stay null.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.workstepcontroller.ErrorInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapPrimitive;
import org.xml.sax.InputSource;

public class GetServerInformationResult extends AbstractWebServiceResult {

	private static final String ERROR_INFO = "errorInfo";
	private static final String BASE_RESULT = "baseResult";
	private static final String OK_INFO = "okInfo";
	private static final String PRODUCT_INFORMATION = "ProductInformation";
	private static final String PRODUCT_SHORT_NAME = "ShortName";
	private static final String PRODUCT_VERSION = "Version";
	private static final String PRODUCT_NAME = "Name";
	private static final String INSTALLED_PRODUCTS = "InstalledProducts";
	private static final String GetServerInformation_v1Result = "GetServerInformation_v1Result";
	private static final String SERVER_TIME_ZONE_NAME = "TimeZoneStandardName";
	private static final String SERVER_TIME_UTC = "ServerTimeInUtc";
	private static final String SERVER_TIME_LOCAL = "ServerTimeLocal";
	private static final String SERVER_TIME_TAG = "ServerTime";
	private static final String SERVER_INFORMATION = "ServerInformation";

	/**
	 * Set from the trimmed baseResult text, and it decides which part of the XML is read.
	 */
	private BaseResult mBaseResult;
	private ErrorInfo mErrorInfo;
	private ArrayList<ProductInformation> mInstalledProducts = new ArrayList<GetServerInformationResult.ProductInformation>();

	private String mServerTimeZoneName, mServerTimeUtc, mServerTimeLocal;

	public GetServerInformationResult(SoapObject result) throws JDOMException, IOException {
		fromSoapObject(result);
	}

	private void fromSoapObject(SoapObject result) throws JDOMException, IOException {
	    SIGNificantLog.d("Significant", "parsing GetServerInformationResult ... " + result.toString());

		// The XML arrives as the string value of a primitive property, so it is parsed a second
		// time with JDOM below.
		String xmlResultString = ((SoapPrimitive) result.getPrimitiveProperty(GetServerInformation_v1Result)).toString();

		SAXBuilder builder = new SAXBuilder();
		// external entities are never resolved
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		Element getServerInformation = builder.build(new StringReader(xmlResultString)).getRootElement();
		// Enum.valueOf needs an exact constant name. A missing baseResult child gives null and a
		// NullPointerException, and an unknown text gives an IllegalArgumentException; both escape
		// the constructor.
		mBaseResult = BaseResult.valueOf(getServerInformation.getChildTextTrim(BASE_RESULT));
		if (mBaseResult != BaseResult.ok) {
			// ErrorInfo builds itself from the errorInfo element. The early return skips okInfo,
			// which a failed response need not contain.
			mErrorInfo = new ErrorInfo(getServerInformation.getChild(ERROR_INFO));
			return;
		}
		
		Element serverInformation = getServerInformation.getChild(OK_INFO).getChild(SERVER_INFORMATION);
		Element installedProductsElement = serverInformation.getChild(INSTALLED_PRODUCTS);
		Element serverTimeElement = serverInformation.getChild(SERVER_TIME_TAG);
		// Every child element of InstalledProducts is taken as one product, whatever its tag name,
		// in document order.
		List<?> productInformationArray = installedProductsElement.getChildren();

		for (Object productInformationObject : productInformationArray) {
			ProductInformation productInformation = new ProductInformation();
			Element productInformationElement = (Element) productInformationObject;
			// getChildText gives null for a missing child and, unlike baseResult, is not trimmed.
			productInformation.mProductName = productInformationElement.getChildText(PRODUCT_NAME);
			productInformation.mProductShortName = productInformationElement.getChildText(PRODUCT_SHORT_NAME);
			productInformation.mProductVersion = productInformationElement.getChildText(PRODUCT_VERSION);

			mInstalledProducts.add(productInformation);
		}
		
		// The times stay as the server's text; no date parsing happens here.
		mServerTimeZoneName = serverTimeElement.getChildText(SERVER_TIME_ZONE_NAME);
        mServerTimeUtc = serverTimeElement.getChildText(SERVER_TIME_UTC);
        mServerTimeLocal = serverTimeElement.getChildText(SERVER_TIME_LOCAL);
	}

	public static class ProductInformation {
		public String mProductName;
		public String mProductShortName;
		public String mProductVersion;
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	public BaseResult getBaseResult() {
		return mBaseResult;
	}

	/**
	 * Returns the same list the parser filled, so changes made by a caller show in this object.
	 */
	public ArrayList<ProductInformation> getInstalledProducts() {
		return mInstalledProducts;
	}
        
    public String getServerTimeZoneName() {
        return mServerTimeZoneName;
    }

    public String getServerTimeUtc() {
        return mServerTimeUtc;
    }

    public String getServerTimeLocal() {
        return mServerTimeLocal;
    }
}
