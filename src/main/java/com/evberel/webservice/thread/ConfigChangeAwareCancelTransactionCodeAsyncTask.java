/*
 * Runs one cancel-transaction-code call against the web service on a given executor and passes the
 * parsed reply, together with the transaction id, to the task's listener. doInBackground takes the
 * server workstep id and transaction information from the inherited workstep document and wraps
 * the transaction id in a configuration XML. It keeps the outcome in mResult, so clone carries it
 * over and onPostFinished can report it again.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.BaseResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareCancelTransactionCodeAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, WorkstepControllerResult>
{
  private static final String TAG = ConfigChangeAwareCancelTransactionCodeAsyncTask.class.getSimpleName();
  /**
   * Outcome of doInBackground, copied by clone; it is null when building the request, the call or
   * parsing threw.
   */
  private WorkstepControllerResult mResult;
  private WebService mWebService;
  private String mTransactionId;
  private final int SEND_CALL_WAIT_MILLIS = 2500;
  
  public ConfigChangeAwareCancelTransactionCodeAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String transactionId)
  {
    super(listener);    
    this.mWebService = webService;
    this.mTransactionId = transactionId;

  }

  @Override
  public ConfigChangeAwareAsyncTask<Void, Void, WorkstepControllerResult> clone()
  {
    // The copy keeps the same listener, service, transaction id and result so far, so a copy made
    // after completion can still report the result.
    ConfigChangeAwareCancelTransactionCodeAsyncTask copy = new ConfigChangeAwareCancelTransactionCodeAsyncTask(mListener, mWebService, mTransactionId);
    copy.mResult = mResult;
    super.cloneBaseMembers(copy);
    return copy;
  }

  @Override
  public WebService getWebService()
  {
    return mWebService;
  }

  @Override
  public void start(Executor pExecutor)
  {
    // The start time is recorded before execution is queued.
    mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis(); 
    executeOnExecutor(pExecutor);
  }

  @Override
  protected WorkstepControllerResult doInBackground(Void... arg0)
  {
    // Without a service no call is made, and the listener receives a failed result with a generic
    // error instead of null.
    if (mWebService == null)
    {
      mResult = new WorkstepControllerResult();
      mResult.mBaseResult = BaseResult.failed;
      mResult.mErrorInfo = new ErrorInfo("WebService_Generic_Error", "mWebService is null!");
      return mResult;
    }
    
    try
    {
      String workstepIdOnServer = mWorkstepDocument.getWorkstepIdOnServer();
      String transactionInformationXMLString = new TransactionInformation(mWorkstepDocument).toXMLString();
      StringBuilder builder = new StringBuilder();
      // For transaction id 42 the body becomes
      // <CancelTransactionCodeConfiguration><TransactionId>42</TransactionId></CancelTransactionCodeConfiguration>;
      // the id is inserted as given.
      builder.append("<CancelTransactionCodeConfiguration><TransactionId>");
      builder.append(mTransactionId);
      builder.append("</TransactionId></CancelTransactionCodeConfiguration>");
      String result = mWebService.cancelTransactionCode_v1(workstepIdOnServer, builder.toString(),
          transactionInformationXMLString);
      mResult = WorkstepControllerResult.FromXmlString(result);
    }
    catch(Exception exception)
    {
      // Any failure here reaches the listener as a null result, with no error info.
      mResult = null;
    }
    return mResult;
  }

  @Override
  protected void onPostExecute( WorkstepControllerResult arg0)
  {
    if (mListener == null)
    {
      SIGNificantLog.d(TAG + ", for " + mWebService + ", onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
      return;
    }

    SIGNificantLog.d(TAG + ", for " + mWebService + ", onPostExecute");
    // The value from doInBackground, which is the same object as mResult.
    mListener.handleCancelTransactionCode_v1Result(arg0, mTransactionId);
  }

  @Override
  public void onPostFinished()
  {
    if (mListener == null)
    {
      SIGNificantLog.d(TAG + ", for " + mWebService + ", onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
      return;
    }

    SIGNificantLog.d(TAG + ", for " + mWebService + ", onPostExecute");
    // Makes the same report as onPostExecute, but from the stored mResult field, so it needs no
    // value from the executor.
    mListener.handleCancelTransactionCode_v1Result(mResult, mTransactionId);
  }
}
