/*
 * Turns the reply to the set-sign-task-result web service call into a success flag plus either an
 * error code and message or a result string. SOAP replies go through fromSoapObject, which picks
 * the result element by server version. JSON replies go through fromJSONString and the JSON
 * constructor, which read only the success flag and the error. The no-argument constructor makes a
 * bare success with no result. Fields that a path does not fill stay null.
 */
package com.evberel.webservice.result;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;

import org.json.JSONException;
import org.json.JSONObject;
import org.repackage.ksoap2.serialization.SoapObject;

/**
 * Simple Java representation of the SOAP result for the setSignTaskResult_V1 WebService method call
 *
 */
public class SetSignTaskResultResult extends AbstractWebServiceResult
{
	private boolean mSuccess;
	private String mErrorCode;
	private String mErrorMessage;
	private String mResult;

	private static final String ERROR = "Error";
	private static final String ERROR_CODE = "Code";
	private static final String ERROR_MESSAGE = "Message";
	private static final String SUCCESS = "Success";
	private static final String RESULT = "Result";
	private static final String SetSignTaskResult_V1Result = "SetSignTaskResult_V1Result";
	private static final String SetSignTaskResult_V2Result = "SetSignTaskResult_V2Result";

	/**
	 * Treats the reply as coming from a V1 server.
	 */
	public SetSignTaskResultResult(SoapObject response)
	{
		fromSoapObject(SOPOnlineCommunication.ServerVersion.V1, response);
	}

	public SetSignTaskResultResult(SOPOnlineCommunication.ServerVersion version, SoapObject response)
	{
		fromSoapObject(version, response);
	}

	/**
	 * Throws JSONException when Success is missing or not boolean, or when a failed reply lacks
	 * the Error object or its Code or Message; mResult is never set on this path.
	 */
	public SetSignTaskResultResult(JSONObject response) throws JSONException
	{
		mSuccess = response.getBoolean(SUCCESS);
		if (!mSuccess)
		{
			JSONObject error = response.getJSONObject(ERROR);
			mErrorCode = error.getString(ERROR_CODE);
			mErrorMessage = error.getString(ERROR_MESSAGE);
			return;
		}
	}

	public SetSignTaskResultResult()
	{
		mSuccess = true;
	}

	private void fromSoapObject(SOPOnlineCommunication.ServerVersion version, SoapObject response)
		throws IllegalArgumentException
	{
		SoapObject setSignTaskResultResult = null;
		// V3 servers answer with the V2 result element; every other version, V2 included, is read
		// from the V1 element.
		if (version == SOPOnlineCommunication.ServerVersion.V3)
		{
			setSignTaskResultResult = (SoapObject) response.getProperty(SetSignTaskResult_V2Result);
		}
		else
		{
			setSignTaskResultResult = (SoapObject) response.getProperty(SetSignTaskResult_V1Result);
		}

		// Boolean.parseBoolean gives true only for the text true in any letter case, so any other
		// value is taken as failure.
		mSuccess = Boolean.parseBoolean(setSignTaskResultResult.getPrimitivePropertySafelyAsString(SUCCESS));

		if (!mSuccess)
		{
			SoapObject errorSoap = (SoapObject) setSignTaskResultResult.getProperty(ERROR);
			mErrorCode = errorSoap.getPrimitivePropertySafelyAsString(ERROR_CODE);
			mErrorMessage = errorSoap.getPrimitivePropertySafelyAsString(ERROR_MESSAGE);
			return;
		}
		mResult = setSignTaskResultResult.getPrimitivePropertySafelyAsString(RESULT);

	}

	/**
	 * Returns null both for null input and for text the JSON constructor rejects, so a null return
	 * does not tell the two apart.
	 */
	public static SetSignTaskResultResult fromJSONString(String jsonResult)
	{
		if (jsonResult == null)
		{
			return null;
		}

		SIGNificantLog.d("SOPDesktopActivity", jsonResult);
		try
		{
			return new SetSignTaskResultResult(new JSONObject(jsonResult));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public boolean isSuccess()
	{
		return mSuccess;
	}

	public String getErrorCode()
	{
		return mErrorCode;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}

	public String getResult()
	{
		return mResult;
	}
}
