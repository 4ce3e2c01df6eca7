/*
 * Fetches profile information for one bio user and profile name from the web service away from the
 * calling thread, then hands the outcome to a listener. start records the start time and queues
 * the task on an executor. doInBackground makes the SOAP call and wraps the reply in a
 * GetProfileInformationResult, or in an ErrorInfo on any exception. onPostExecute and
 * onPostFinished both pass a result to handleGetProfileInformationResult, and both skip the call
 * when no listener is set.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.EnrollActivity;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetProfileInformationResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetProfileInformationTask extends
	ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

/**
 * Kept after doInBackground returns, so onPostFinished can deliver it without an argument; it is
 * null until doInBackground assigns it.
 */
private AbstractWebServiceResult mResult;
private WebService mWebService;

private String mBioUserId;
private String mProfileName;
/**
 * Passed through unchanged to profile_GetInfo_v3 together with the user id and profile name.
 */
private boolean mIsProfileDynamic;

public ConfigChangeAwareGetProfileInformationTask(
		ConfigChangeAwareAsyncTaskListener listener,
		WebService webService, String bioUserID, String profileName, boolean isProfileDynamic) {
	super(listener);
	this.mWebService = webService;

	this.mBioUserId = bioUserID;
	this.mProfileName = profileName;
	this.mIsProfileDynamic = isProfileDynamic;
}

public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
	return null;
}

public WebService getWebService() {
	return mWebService;
}

public void start(Executor executor) {
	// The start time is stored before executeOnExecutor, so it is set before any background work
	// can begin.
	mCallExecutionStartedTimeMillis = Calendar.getInstance()
			.getTimeInMillis();
	this.executeOnExecutor(executor);
}

@Override
protected AbstractWebServiceResult doInBackground(Void... params) {
	try {
		SoapObject soapResultObject = mWebService
				.profile_GetInfo_v3(mBioUserId, mProfileName, mIsProfileDynamic);
		mResult = new GetProfileInformationResult(soapResultObject);
	} catch (Exception e) {
		// Any exception, whether from the SOAP call or from parsing the reply, becomes an
		// ErrorInfo, so the listener receives an AbstractWebServiceResult either way.
		mResult = new ErrorInfo(e, "ConfigChangeAwareGetProfileInformationTask");
	}
	return mResult;
}

@Override
protected void onPostExecute(AbstractWebServiceResult result) {
	// With no listener the result is dropped here, but it is still held in mResult for a later
	// onPostFinished.
	if (mListener == null) {
		
		SIGNificantLog.d(
				EnrollActivity.DEBUG_TAG,
				"ConfigChangeAwareBioUserAddTask, onPostExecute() for task "
						+ mTaskID
						+ " skipped -- no mListener, Status: "
						+ getStatus());
		return;
	}

	SIGNificantLog.d(EnrollActivity.DEBUG_TAG,
			"ConfigChangeAwareBioUserAddTask, onPostExecute");

	mListener.handleGetProfileInformationResult(result);
}

public void onPostFinished() {
	if (mListener == null) {
		
		SIGNificantLog.d(
				EnrollActivity.DEBUG_TAG,
				"ConfigChangeAwareBioUserAddTask, onPostFinished() for task "
						+ mTaskID
						+ " skipped -- no mListener, Status: "
						+ getStatus());
		return;
	}

	SIGNificantLog.d(EnrollActivity.DEBUG_TAG,
			"ConfigChangeAwareBioUserAddTask, onPostExecute");

	// Reads the stored field rather than a parameter, so this delivers whatever doInBackground
	// last produced.
	mListener.handleGetProfileInformationResult(mResult);
}

}
