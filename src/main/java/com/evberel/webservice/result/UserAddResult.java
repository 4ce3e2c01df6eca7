/*
 * Parses the reply to the user-add web service call into its request id and base result, plus the
 * error info read from the errorInfo element when that result is not ok; on ok the error info
 * stays null.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

/**
 * Simple Java representation of the SOAP result for the User_Add_v1 WebService method call
 *
 */
public class UserAddResult extends AbstractWebServiceResult
{
	private BaseResult mBaseResult;
	private static final String RESULT_OBJECT_V1 = "User_Add_v1Result";
	private static final String BASE_RESULT = "baseResult";
	private static final String REQUEST_ID = "requestID";
	private static final String ERROR_INFO = "errorInfo";
	private ErrorInfo mErrorInfo;

	public UserAddResult(SoapObject response)
	{
		fromSoapObject(response);
	}

	private void fromSoapObject(SoapObject response) throws IllegalArgumentException
	{
		SoapObject userResult = (SoapObject) response.getProperty(RESULT_OBJECT_V1);

		mRequestId = userResult.getPrimitivePropertySafelyAsString(REQUEST_ID);
		// Enum valueOf throws IllegalArgumentException if the text names no BaseResult constant,
		// so an unexpected value fails the whole parse.
		mBaseResult = BaseResult.valueOf(userResult.getPrimitivePropertySafelyAsString(BASE_RESULT));
		if (mBaseResult != BaseResult.ok)
		{
			SoapObject errorInfoObj = (SoapObject) userResult.getProperty(ERROR_INFO);
			mErrorInfo = new ErrorInfo(errorInfoObj);
		}
	}

	public ErrorInfo getErrorInfo()
	{
		return mErrorInfo;
	}

	public BaseResult getBaseResult()
	{
		return mBaseResult;
	}
}
