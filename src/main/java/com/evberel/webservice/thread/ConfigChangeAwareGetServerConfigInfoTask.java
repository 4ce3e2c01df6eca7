/*
 * Asks the web service for its server configuration in the background and reports the parsed reply
 * to a listener. start stamps the start time and runs the task on the given executor.
 * doInBackground turns the SOAP reply into a GetServerConfigInfoResult, or into an ErrorInfo if
 * anything throws. onPostExecute delivers the value it receives, while onPostFinished delivers the
 * stored mResult. Both call handleGetServerConfigInfoResult and both do nothing but log when no
 * listener is set.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetServerConfigInfoResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetServerConfigInfoTask extends
    ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

  /**
   * Holds the last background outcome so that onPostFinished can pass it on later without a
   * parameter.
   */
  private AbstractWebServiceResult mResult;
  private WebService mWebService;

  public ConfigChangeAwareGetServerConfigInfoTask(
      ConfigChangeAwareAsyncTaskListener listener, WebService webService) {
    super(listener);
    this.mWebService = webService;

  }
  
  public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
	return null;
}

  public WebService getWebService() {
	return mWebService;
}

  public void start(Executor executor) {
	  // The timestamp is taken before the task is queued, so it marks when the call was requested.
	  mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
			this.executeOnExecutor(executor);
	}
  
  @Override
  protected AbstractWebServiceResult doInBackground(Void... params) {
    try {
      SoapObject soapResultObject = mWebService.getServerConfigInfo();
      mResult = new GetServerConfigInfoResult(soapResultObject);
    } catch (Exception e) {
      // Catching Exception covers both the network call and the result constructor's parsing of
      // the SOAP object.
      mResult = new ErrorInfo(e, "ConfigChangeAwareGetServerConfigInfoTask");
    }
    return mResult;
  }

  @Override
  protected void onPostExecute(AbstractWebServiceResult result) {
    // A missing listener means the result is not delivered now; mResult still keeps it.
    if (mListener == null) {
      
      SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostExecute() for task "
          + mTaskID + " skipped -- no mListener, Status: "
          + getStatus());
      return;
    }

    SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostExecute");

    mListener.handleGetServerConfigInfoResult(result);
  }

  public void onPostFinished() {
    if (mListener == null) {
      
      SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostFinished() for task "
          + mTaskID + " skipped -- no mListener, Status: "
          + getStatus());
      return;
    }

    SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostExecute");

    // mResult is null here if doInBackground has not yet assigned it.
    mListener.handleGetServerConfigInfoResult(mResult);
  }

}
