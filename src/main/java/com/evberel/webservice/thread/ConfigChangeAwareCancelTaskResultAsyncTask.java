/*
 * Runs the cancel-task web service call for one token on an executor. It reports a
 * CancelTaskResult, or an ErrorInfo if the call or its parsing threw, to the listener together
 * with the retry count given at construction. The count is only passed through and never changed
 * here. onPostExecute delivers the fresh result and onPostFinished delivers the stored mResult
 * again; both skip with a log line when no listener is set.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.CancelTaskResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareCancelTaskResultAsyncTask extends
	ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private String mToken;
	private int mRetryCount;
	private AbstractWebServiceResult mResult;
	private WebService mWebService;

	public ConfigChangeAwareCancelTaskResultAsyncTask(
		ConfigChangeAwareAsyncTaskListener listener, WebService webService,
		int retryCount, String token)
	{
		super(listener);
		mWebService = webService;
		mRetryCount = retryCount;
		mToken = token;
	}
	
	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

	@Override
	public void start(Executor executor)
	{
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params)
	{
		try
		{
			SOPOnlineCommunication.ServerVersion serverVersion =
				SOPOnlineCommunication.sharedInstance().mServerVersion;

			// always uses the V1 call, whatever the server version
			SoapObject result = mWebService.cancelTask_V1(mToken);
			mResult = new CancelTaskResult(result);
		}
		catch (Exception e)
		{
			// Catching every Exception, including a reply that CancelTaskResult cannot parse,
			// keeps the background work from failing and gives the listener an ErrorInfo instead.
			mResult = new ErrorInfo(e, "ConfigChangeAwareCancelTaskResultAsyncTask");
		}

		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		if (mListener == null)
		{
			SIGNificantLog
				.d("SignOnPhoneOnline",
					"ConfigChangeAwareCancelTaskResultAsyncTask, onPostExecute() for task "
						+ mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
			return;
		}

		SIGNificantLog.d("SignOnPhoneOnline",
			"ConfigChangeAwareCancelTaskResultAsyncTask, onPostExecute");
		// The retry count goes back unchanged alongside the result.
		mListener.handleCancelTaskAsyncTaskResult(result, mRetryCount);
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog
				.d("SignOnPhoneOnline",
					"ConfigChangeAwareCancelTaskResultAsyncTask, onPostFinished() for task "
						+ mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
			return;
		}

		SIGNificantLog.d("SignOnPhoneOnline",
			"ConfigChangeAwareCancelTaskResultAsyncTask, onPostExecute");
		// Delivers the stored mResult without a new call, so calling this after onPostExecute
		// repeats the same outcome; before doInBackground finishes, mResult is still null.
		mListener.handleCancelTaskAsyncTaskResult(mResult, mRetryCount);
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		// not implemented
		return null;
	}
}
