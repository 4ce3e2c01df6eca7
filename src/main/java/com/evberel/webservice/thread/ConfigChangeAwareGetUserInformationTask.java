/*
 * Looks up information for one bio user through user_GetInfo_v1 in the background and hands the
 * outcome to a listener. start records the start time and runs the task on an executor.
 * doInBackground yields a GetUserInformationResult, or an ErrorInfo if the call or the parsing
 * throws. onPostExecute delivers the value it receives, and onPostFinished delivers the kept
 * mResult. Both go to handleGetUserInformationResult and both skip the call when the listener is
 * null.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetUserInformationResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetUserInformationTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

	/**
	 * Retained after the background step so onPostFinished can deliver it without an argument.
	 */
	private AbstractWebServiceResult mResult;
	private WebService mWebService;
	
	/**
	 * The only request parameter, sent unchanged to user_GetInfo_v1.
	 */
	private String mBioUserId;

	public ConfigChangeAwareGetUserInformationTask(ConfigChangeAwareAsyncTaskListener listener,
			WebService webService, String bioUserID) {
		super(listener);
		this.mWebService = webService;
		
		this.mBioUserId = bioUserID;
	}

	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}

	public WebService getWebService() {
		return mWebService;
	}

	public void start(Executor executor) {
		// The start time is set before executeOnExecutor queues the work.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
			this.executeOnExecutor(executor);
	}
	
	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {
		try {
			SoapObject soapResultObject = mWebService.user_GetInfo_v1(mBioUserId);
			mResult = new GetUserInformationResult(soapResultObject);
		} catch (Exception e) {
			// A failed call or a failed parse both produce an ErrorInfo, so the listener gets a
			// result object either way.
			mResult = new ErrorInfo(e, "ConfigChangeAwareEnrollTask");
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		// Without a listener the result is not delivered, though mResult still holds it.
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute() for task "
					+ mTaskID + " skipped -- no mListener, Status: "
					+ getStatus());
			return;
		}
		
		SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");

		mListener.handleGetUserInformationResult(result);
	}

	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostFinished() for task "
					+ mTaskID + " skipped -- no mListener, Status: "
					+ getStatus());
			return;
		}
		
		SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");

		// Delivers the stored result, which is null if doInBackground has not yet assigned it.
		mListener.handleGetUserInformationResult(mResult);
	}

}
