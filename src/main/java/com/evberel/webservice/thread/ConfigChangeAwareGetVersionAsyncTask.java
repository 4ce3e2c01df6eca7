/*
 * Fetches the server version through getVersion_v1 in the background and passes it to a listener
 * together with a retry count. start stamps the start time and queues the task on an executor.
 * doInBackground produces a GetVersionResult, or an ErrorInfo when anything throws. onPostExecute
 * and onPostFinished both call handleGetVersionAsyncTaskResult, one with its argument and the
 * other with the stored mResult. When no listener is attached, both only log.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetVersionResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetVersionAsyncTask extends
ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

private AbstractWebServiceResult mResult;
private WebService mWebService;

/**
 * Not used by the request itself; it is handed back to the listener unchanged with every delivery.
 */
private int mRetryCount;

public ConfigChangeAwareGetVersionAsyncTask(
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
// Stamped before execution so the base class field holds the time the call was started.
mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
this.executeOnExecutor(executor);
}

@Override
protected AbstractWebServiceResult doInBackground(Void... params) {
try {

SoapObject soapResultObject = null;

	soapResultObject = mWebService.getVersion_v1();

// The result constructor parses the SOAP reply inside the try block, so a parsing failure also
// falls into the catch.
mResult = new GetVersionResult(soapResultObject);

} catch (Exception e) {
// Turns any exception into an ErrorInfo, so the listener receives a result object rather than an
// exception.
mResult = new ErrorInfo(e, "ConfigChangeAwareGetVersionAsyncTask");
}
return mResult;

}

@Override
protected void onPostExecute(AbstractWebServiceResult result) {
// Without a listener nothing is delivered here, but mResult still keeps the outcome.
if (mListener == null) {
SIGNificantLog.d("SignOnPhoneOnline",
	"ConfigChangeAwareGetVersionAsyncTask, onPostExecute() for task "
		+ mTaskID + " skipped -- no mListener, Status: "
		+ getStatus());
return;
}

SIGNificantLog.d("SignOnPhoneOnline",
	"ConfigChangeAwareGetVersionAsyncTask, onPostExecute");

mListener.handleGetVersionAsyncTaskResult(result, mRetryCount);
}

public void onPostFinished() {
if (mListener == null) {
SIGNificantLog.d("SignOnPhoneOnline",
	"ConfigChangeAwareGetVersionAsyncTask, onPostFinished() for task "
		+ mTaskID + " skipped -- no mListener, Status: "
		+ getStatus());
return;
}

SIGNificantLog.d("SignOnPhoneOnline",
	"ConfigChangeAwareGetVersionAsyncTask, onPostFinished");

// Sends the stored mResult along with the same retry count that onPostExecute passes.
mListener.handleGetVersionAsyncTaskResult(mResult, mRetryCount);
}

}
