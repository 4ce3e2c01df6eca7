/*
 * Loads mapping data from the web service on a worker thread and delivers it to the listener's
 * mapping handler. doInBackground wraps the reply string in a LoadMappingResult, or turns any
 * exception into an ErrorInfo. Both types are AbstractWebServiceResult, so the listener gets one
 * type for success and failure. onPostExecute delivers the callback argument, onPostFinished the
 * stored mResult, and start records the start time first.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.LoadMappingResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareLoadMappingAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService mWebService;
	/**
	 * Null before doInBackground; afterwards either a LoadMappingResult or an ErrorInfo.
	 */
	private AbstractWebServiceResult mResult;

	public ConfigChangeAwareLoadMappingAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService) {
		super(listener);
		this.mWebService = webService;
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
			// The service's string reply goes unchanged into LoadMappingResult.
			String dataEncrypted = mWebService.loadMapping_v1();			
			mResult = new LoadMappingResult(dataEncrypted);
		}
		catch (Exception ex)
		{
			// Catching here turns the failure into a result tagged with this class name, so the
			// listener receives it and the worker thread does not throw.
			mResult = new ErrorInfo(ex, "ConfigChangeAwareLoadMappingAsyncTask");
		}
		
		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingAsyncTask, onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingAsyncTask, onPostExecute");
		mListener.handleLoadMappingAsyncTaskResult(result);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingAsyncTask, onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadMappingAsyncTask, onPostExecute");
		// Uses the stored field, so this path does not depend on a callback argument.
		mListener.handleLoadMappingAsyncTaskResult(mResult);
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}
}
