/*
 * Fetches the token length from the web service in the background and reports it to a listener
 * together with a retry count. start stamps the start time and runs the task on an executor.
 * doInBackground calls getTokenLength_V1 and wraps the reply in a GetTokenLengthTaskResult, or
 * builds an ErrorInfo on failure. onPostExecute forwards its argument, and onPostFinished forwards
 * the stored mResult. Both of them only log when there is no listener.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetTokenLengthTaskResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetTokenLengthAsyncTask extends
ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

private AbstractWebServiceResult mResult;
private WebService mWebService;

/**
 * Carried through the task unchanged and given back to the listener alongside the result.
 */
private int mRetryCount;

public ConfigChangeAwareGetTokenLengthAsyncTask(
	ConfigChangeAwareAsyncTaskListener listener,
	WebService webService, int retryCount) {
super(listener);
this.mWebService = webService;

mRetryCount = retryCount;
}

public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
return null;
}

public WebService getWebService() {
return mWebService;
}

public void start(Executor executor) {
// The timestamp goes into the base class field before the background work is scheduled.
mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
this.executeOnExecutor(executor);
}

@Override
protected AbstractWebServiceResult doInBackground(Void... params) {
try {

// the server version is read, but only the V1 call exists for the token length
SOPOnlineCommunication.ServerVersion serverVersion = SOPOnlineCommunication.sharedInstance().mServerVersion;

// This runs whatever value serverVersion holds.
SoapObject soapResultObject = mWebService.getTokenLength_V1();

mResult = new GetTokenLengthTaskResult(soapResultObject);

} catch (Exception e) {
// Any exception from the call or from parsing becomes an ErrorInfo, so the listener receives a
// result object in both cases.
mResult = new ErrorInfo(e, "ConfigChangeAwareGetTokenLengthAsyncTask");
}
return mResult;

}

@Override
protected void onPostExecute(AbstractWebServiceResult result) {
// When no listener is attached the result is not delivered here, but mResult keeps it.
if (mListener == null) {
SIGNificantLog.d("SignOnPhoneOnline",
	"ConfigChangeAwareGetTokenLengthAsyncTask, onPostExecute() for task "
		+ mTaskID + " skipped -- no mListener, Status: "
		+ getStatus());
return;
}

mListener.handleGetTokenLengthAsyncTaskResult(result, mRetryCount);
}

public void onPostFinished() {
if (mListener == null) {
SIGNificantLog.d("SignOnPhoneOnline",
	"ConfigChangeAwareGetTokenLengthAsyncTask, onPostFinished() for task "
		+ mTaskID + " skipped -- no mListener, Status: "
		+ getStatus());
return;
}

// Uses the stored field, which is null until doInBackground has set it.
mListener.handleGetTokenLengthAsyncTaskResult(mResult, mRetryCount);
}

}
