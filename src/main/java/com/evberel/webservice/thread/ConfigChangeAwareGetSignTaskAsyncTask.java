/*
 * Requests a sign task for a token from the web service in the background and reports it to a
 * listener. doInBackground picks the V1 or V2 SOAP call from the shared server version and parses
 * the reply with that same version. onPostExecute and onPostFinished both pass the result on to
 * handleGetSignTaskAsyncTaskResult, together with the retry count and both flags from
 * construction. When no listener is set, each of them logs and returns instead.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetSignTaskAsyncTask extends
ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

private AbstractWebServiceResult mResult;
private WebService mWebService;

/**
 * Not used in the request; it is only passed back to the listener with the result.
 */
private int mRetryCount;
private String mToken;
private String mClientIdentifier;
private String mClientIp;
/**
 * Sent to the server and also given to GetSignTaskResult and to the listener, so the request, the
 * parsing and the handling all see the same value.
 */
private boolean mReturnDescription;
/**
 * Only passed back to the listener, so it can tell which kind of request produced the result.
 */
private boolean mIsTokenValidRequest;

public ConfigChangeAwareGetSignTaskAsyncTask(
	ConfigChangeAwareAsyncTaskListener listener, WebService webService,
	int retryCount, String token, String clientIdentifier,
	String clientIp, boolean returnDescription, boolean isTokenValidRequest) {
super(listener);
this.mWebService = webService;

mRetryCount = retryCount;
mToken = token;
mClientIdentifier = clientIdentifier;
mClientIp = clientIp;
mReturnDescription = returnDescription;
mIsTokenValidRequest = isTokenValidRequest;
}

public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
return null;
}

public WebService getWebService() {
return mWebService;
}

public void start(Executor executor) {
// The start time is set before the task is handed to the executor.
mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
this.executeOnExecutor(executor);
}

@Override
protected AbstractWebServiceResult doInBackground(Void... params) {
try {

SoapObject soapResultObject = null;

// Only the version V1 selects the V1 call. Any other value of mServerVersion falls through to
// getSignTask_V2.
if (SOPOnlineCommunication.sharedInstance().mServerVersion == SOPOnlineCommunication.ServerVersion.V1) {
	soapResultObject = mWebService.getSignTask_V1(mToken,
			mClientIdentifier, mClientIp, mReturnDescription);
} else {
	soapResultObject = mWebService.getSignTask_V2(mToken,
			mClientIdentifier, mClientIp, mReturnDescription);
}

// The parser also receives the server version, so it reads the reply in the format of the call
// chosen above.
mResult = new GetSignTaskResult(SOPOnlineCommunication.sharedInstance().mServerVersion, soapResultObject, mReturnDescription);

} catch (Exception e) {
// Exceptions from either call or from parsing end up here as an ErrorInfo.
mResult = new ErrorInfo(e, "ConfigChangeAwareGetSignTaskAsyncTask");
}
return mResult;

}

@Override
protected void onPostExecute(AbstractWebServiceResult result) {
if (mListener == null) {
SIGNificantLog.d("SignOnPhoneOnline",
	"ConfigChangeAwareGetSignTask, onPostExecute() for task "
		+ mTaskID + " skipped -- no mListener, Status: "
		+ getStatus());
return;
}

// The retry count and flags are the values passed to the constructor, not values derived from the
// result.
mListener.handleGetSignTaskAsyncTaskResult(result, mRetryCount, mReturnDescription, mIsTokenValidRequest);
}

public void onPostFinished() {
if (mListener == null) {
SIGNificantLog.d("SignOnPhoneOnline",
	"ConfigChangeAwareGetSignTask, onPostFinished() for task "
		+ mTaskID + " skipped -- no mListener, Status: "
		+ getStatus());
return;
}

// Delivers the stored mResult with the same extra arguments as onPostExecute.
mListener.handleGetSignTaskAsyncTaskResult(mResult, mRetryCount, mReturnDescription, mIsTokenValidRequest);
}

}
