/*
 * Calls the GetLicense_v1 web service on a background executor and passes the outcome to the
 * listener. doInBackground turns a missing request, a missing web service or any thrown exception
 * into an ErrorInfo; otherwise it passes on what the service returned. Each outcome is also stored
 * in mResult, which onPostFinished re-delivers. start records the call start time before queuing.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.GetLicense_v1Request;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

/**
 * This class calls the GetLicense_v1 web service
 * and hands its result to the listener.
 */
public class ConfigChangeAwareGetLicense_v1Task extends ConfigChangeAwareAsyncTask<Void, Void, 
AbstractWebServiceResult>
{
	private static final String TAG = "ConfigChangeAwareGetLicense_v1Task";
	private GetLicense_v1Request mGetLicenseRequestParameters;
	private WebService mWebService;

	public ConfigChangeAwareGetLicense_v1Task(final ConfigChangeAwareAsyncTaskListener listener,
			final WebService webService,
			final GetLicense_v1Request getLicenseRequestParameters)
	{
		super(listener);
		mWebService = webService;
		mGetLicenseRequestParameters = getLicenseRequestParameters;
	}

	private AbstractWebServiceResult mResult;

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		ConfigChangeAwareGetLicense_v1Task result = new ConfigChangeAwareGetLicense_v1Task(
			mListener,
			mWebService,
			mGetLicenseRequestParameters);
		
		cloneBaseMembers(result);
		// The clone shares the listener, web service, request and stored result references with
		// this task.
		result.mResult = this.mResult;

		return result;
	}

	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

	@Override
	public void start(Executor exec)
	{
		// The start time is taken on the calling thread before the task is queued, so it includes
		// any wait in the executor.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		executeOnExecutor(exec);
	}


	@Override
	protected AbstractWebServiceResult doInBackground(Void... params)
	{
		try
		{
			// if some preconditions not correct so that we can't start the request
			// then generate an error.
			if (null == mGetLicenseRequestParameters)
			{
				// The assignment inside the return keeps mResult equal to the returned value,
				// which onPostFinished depends on.
				return mResult = new ErrorInfo( "WebService_Generic_Error",
						"mGetLicenseRequestParameters is null!");
			}

			if (null == mWebService)
			{
				return mResult = new ErrorInfo( "WebService_Generic_Error",
						"mWebService is null!");
			}

			return mResult = mWebService.GetLicense_v1(mGetLicenseRequestParameters);
		}
		catch (Exception e)
		{
			// Catching Exception turns any failure of the service call into an ErrorInfo tagged
			// with this task's name instead of ending the background work.
			mResult = new ErrorInfo(e, "ConfigChangeAwareGetLicense_v1Task");
		}
		
		return mResult;
	}

	@Override
	protected void onPostExecute(final AbstractWebServiceResult result)
	{
		if (mListener == null)
		{
			SIGNificantLog.d(TAG + ", " +
				"onPostExecute() for task "+mTaskID+" skipped -- no mListener, Status: " + this.getStatus());
			return;
		}

		SIGNificantLog.d(TAG + ", onPostExecute");
		mListener.handleGetLicense_v1Result(result);
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog.d(TAG + ", " +
				"onPostFinished() for task "+mTaskID+" skipped -- no mListener, Status: " + this.getStatus());
			return;
		}

		SIGNificantLog.d(TAG + ", onPostExecute");
		// Delivers the stored mResult, which is null if doInBackground has not run.
		mListener.handleGetLicense_v1Result(mResult);
	}
}
