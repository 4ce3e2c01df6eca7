/*
 * Loads a mapping logo as bytes from the web service on a worker thread and hands them to the
 * listener's logo handler. doInBackground calls loadMappingLogo_v1 with the stored path and flag
 * and keeps the bytes in mLogo. On an exception it stores an ErrorInfo in mResult instead.
 * doInBackground returns mResult, which is null after success. Both onPostExecute and
 * onPostFinished ignore it and pass mLogo, so the listener gets the bytes, or null after a
 * failure.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareLoadMappingLogoAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService mWebService;
	private AbstractWebServiceResult mResult;
	/**
	 * Set only when the web call succeeds; it stays null after an exception.
	 */
	private byte[] mLogo;
	private String mLogoPath;
	/**
	 * Passed as the second argument to loadMappingLogo_v1 together with mLogoPath.
	 */
	private boolean mUseCompletePath;

	public ConfigChangeAwareLoadMappingLogoAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String logoPath, boolean useCompletePath) {
		super(listener);
		
		this.mWebService = webService;
		this.mLogoPath = logoPath;
		this.mUseCompletePath = useCompletePath;
	}

	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

	public void start(Executor executor)
	{
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		executeOnExecutor(executor, new Void[0]);
	}
	
	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) 
	{
		try
		{
			mLogo = mWebService.loadMappingLogo_v1(mLogoPath, mUseCompletePath);
		}
		catch (Exception ex)
		{
			// The exception is wrapped and tagged with this class name; mLogo remains null.
			mResult = new ErrorInfo(ex, "ConfigChangeAwareLoadMappingLogoAsyncTask");
		}
		
		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingLogoAsyncTask, onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingLogoAsyncTask, onPostExecute");
		// Passes mLogo, not the result argument, so an ErrorInfo never reaches this handler.
		mListener.handleLoadMappingLogoAsyncTaskResult(mLogo);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingLogoAsyncTask, onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingLogoAsyncTask, onPostExecute");
		// Same bytes as onPostExecute delivers, read from the field.
		mListener.handleLoadMappingLogoAsyncTaskResult(mLogo);
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}
}
