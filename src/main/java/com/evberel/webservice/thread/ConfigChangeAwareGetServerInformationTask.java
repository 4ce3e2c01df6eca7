/*
 * Retrieves server information through getServerInformation_v1 in the background and passes the
 * parsed result to a listener. A task is started with start, which stamps the time and runs it on
 * an executor. doInBackground produces either a GetServerInformationResult or an ErrorInfo.
 * onPostExecute forwards its argument, and onPostFinished forwards the stored mResult. clone
 * builds a fresh task with the same listener and web service, so the same request can be run
 * again.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetServerInformationResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetServerInformationTask extends
ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

/**
 * Protected rather than private, so subclasses can read the stored outcome.
 */
protected AbstractWebServiceResult mResult;
protected WebService mWebService;

public ConfigChangeAwareGetServerInformationTask(
	ConfigChangeAwareAsyncTaskListener listener, WebService webService) {
super(listener);
this.mWebService = webService;
}

public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
// The copy gets only the listener and web service from the constructor. mResult is not carried
// over, so the clone starts with no result.
ConfigChangeAwareGetServerInformationTask task = new ConfigChangeAwareGetServerInformationTask(mListener, mWebService);
// Copies the state kept by the base class onto the new task.
cloneBaseMembers(task);
return task;
}

public WebService getWebService() {
return mWebService;
}

public void start(Executor executor) {
// Stamped before execution so the base class start-time field is set before the background call
// runs.
mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
this.executeOnExecutor(executor);
}

@Override
protected AbstractWebServiceResult doInBackground(Void... params) {
try {
SoapObject soapResultObject = mWebService.getServerInformation_v1();
mResult = new GetServerInformationResult(soapResultObject);
} catch (Exception e) {
// Every exception becomes an ErrorInfo, so the listener gets a result object instead of a thrown
// error.
mResult = new ErrorInfo(e, "ConfigChangeAwareGetServerInformationTask");
}
return mResult;
}

@Override
protected void onPostExecute(AbstractWebServiceResult result) {
// Without a listener this only logs, and mResult still holds the outcome.
if (mListener == null) {
SIGNificantLog.d(
"ConfigChangeAwareGetServerInformationTask, onPostExecute() for task "
	+ mTaskID + " skipped -- no mListener, Status: "
	+ getStatus());
return;
}

SIGNificantLog
	.d("ConfigChangeAwareGetServerInformationTask, onPostExecute");

mListener.handleGetServerInformationResult(result);
}

public void onPostFinished() {
if (mListener == null) {
SIGNificantLog
	.d("ConfigChangeAwareGetServerInformationTask, onPostFinished() for task "
		+ mTaskID
		+ " skipped -- no mListener, Status: "
		+ getStatus());
return;
}

SIGNificantLog
	.d("ConfigChangeAwareGetServerInformationTask, onPostExecute");

// Forwards the stored result, which is null until doInBackground has finished assigning it.
mListener.handleGetServerInformationResult(mResult);
}

}
