/*
 * Reads a GetServerConfigInfoResult response and extracts one setting: the minimum number of
 * signatures a profile needs for verification. After the request id and base result are read, a
 * non-ok result yields only an ErrorInfo. An ok result reads one ServerConfigurationEntry and
 * keeps its value only when its key names that setting.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

public class GetServerConfigInfoResult extends AbstractWebServiceResult {

	private static final String GET_SERVER_CONFIG_INFO_RESULT = "GetServerConfigInfoResult";
	private static final String REQUEST_ID = "requestID";
	private static final String BASE_RESULT = "baseResult";
	private static final String ERROR_INFO = "errorInfo";
	private static final String OK_INFO = "okInfo";
	private static final String SERVER_CONFIGURATION_ENTRY = "ServerConfigurationEntry";
	private static final String KEY = "Key";
	private static final String VALUE = "Value";
	private static final String PROFILE_MIN_NR_SIGNATURES_FOR_VERIFICATION = "ProfileMinNrSignaturesForVerification";

	/**
	 * Stays 0 on error or when the entry's key names a different setting, so a 0 from the getter
	 * alone does not show whether the server sent the value.
	 */
	private int mProfileMinNrSignaturesForVerification;
	private BaseResult mBaseResult;
	private ErrorInfo mErrorInfo;

	public GetServerConfigInfoResult(SoapObject soapObject) {
		fromSoapObject(soapObject);
	}

	private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException {
		SoapObject GetServerConfigInfoResult = (SoapObject) soapObject.getProperty(GET_SERVER_CONFIG_INFO_RESULT);
		mRequestId = GetServerConfigInfoResult.getPrimitivePropertySafelyAsString(REQUEST_ID);

		String baseResult = GetServerConfigInfoResult.getPrimitivePropertySafelyAsString(BASE_RESULT);
		mBaseResult = BaseResult.valueOf(baseResult);
		// Result ok?
		if (mBaseResult != BaseResult.ok) {
			SoapObject errorInfo = (SoapObject) GetServerConfigInfoResult.getProperty(ERROR_INFO);
			mErrorInfo = new ErrorInfo(errorInfo);
			return;
		}

		SoapObject okInfo = (SoapObject) GetServerConfigInfoResult.getProperty(OK_INFO);
		// Only this one named entry is fetched; nothing else under okInfo is examined.
		SoapObject serverConfigurationEntry = (SoapObject) okInfo.getProperty(SERVER_CONFIGURATION_ENTRY);

		String key = serverConfigurationEntry.getPrimitivePropertySafelyAsString(KEY);

		// The key match is exact and case-sensitive. For example, key
		// "ProfileMinNrSignaturesForVerification" with value "5" sets 5, while any other key
		// leaves the field at 0 and the value is never read.
		if (key.equals(PROFILE_MIN_NR_SIGNATURES_FOR_VERIFICATION)) {
			String value = serverConfigurationEntry.getPrimitivePropertySafelyAsString(VALUE);
			// A value that isn't a decimal integer throws NumberFormatException from the
			// constructor.
			mProfileMinNrSignaturesForVerification = Integer.parseInt(value);
		}
	}

	public int getProfileMinNrSignaturesForVerification() {
		return mProfileMinNrSignaturesForVerification;
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	public BaseResult getBaseResult() {
		return mBaseResult;
	}

}
