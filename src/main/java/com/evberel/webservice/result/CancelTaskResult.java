/*
 * Reads a CancelTask_V1Result element into a success flag plus either a result string or an error
 * code and message. Unlike the other results, it has no base result and never sets the request id,
 * so getRequestId returns the inherited "empty".
 */
package com.evberel.webservice.result;

import org.repackage.ksoap2.serialization.SoapObject;

public class CancelTaskResult extends AbstractWebServiceResult {

	private static final String CancelTask_V1Result = "CancelTask_V1Result";
	private static final String SUCCESS = "Success";
	private static final String RESULT = "Result";
	private static final String ERROR = "Error";
	private static final String ERROR_MESSAGE = "Message";
	private static final String ERROR_CODE = "Code";
	
	private boolean mSuccess;

	private String mErrorCode;
	private String mErrorMessage;
	
	private String mResult;

	public CancelTaskResult(SoapObject soapObject) {
		fromSoapObject(soapObject);
	}

	private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException {
		SoapObject getTaskResult = (SoapObject) soapObject.getProperty(CancelTask_V1Result);
		String success = getTaskResult.getPrimitivePropertySafelyAsString(SUCCESS);
		// parseBoolean returns true only for "true" in any letter case. Any other text, including
		// null, counts as failure and sends parsing to the Error branch.
		mSuccess = Boolean.parseBoolean(success);

		// Result ok?
		if (mSuccess) {
			mResult = getTaskResult.getPrimitivePropertySafelyAsString(RESULT);
		} else {
			SoapObject error = (SoapObject) getTaskResult.getProperty(ERROR);
			mErrorCode = error.getPrimitivePropertySafelyAsString(ERROR_CODE);
			mErrorMessage = error.getPrimitivePropertySafelyAsString(ERROR_MESSAGE);
		}
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public String getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public String getResult() {
		return mResult;
	}

}
