/*
 * Runs the transaction-code web service call on a background executor and hands the result to one
 * of two listener callbacks, chosen by transaction mode. doInBackground calls
 * sendTransactionCode_v2 and parses the XML reply. Any exception becomes an ErrorInfo instead. In
 * both cases the value is stored in mResult and also returned. onPostExecute delivers the value it
 * is passed. onPostFinished delivers the stored mResult, which clone copies across to the new
 * task. start records the start time before execution begins.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.TransactionModeType;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareTransactionCodeAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
    private static final String DEBUG_TAG = ConfigChangeAwareTransactionCodeAsyncTask.class.getSimpleName();

    private WebService mWebService;
    private Element mConfig;
    private String mTransactionInformation;
    private TransactionModeType mTrModeType;
    /**
     * Null until doInBackground finishes, then either the parsed reply or an ErrorInfo; read by
     * onPostFinished and copied by clone.
     */
    private AbstractWebServiceResult mResult;

    public ConfigChangeAwareTransactionCodeAsyncTask(ConfigChangeAwareAsyncTaskHandler listener, WebService webService, String workstepId, Element config,
                                                     String transactionInformation, TransactionModeType trModeType)
    {
        super(listener);
        mWebService = webService;
        // mWorkstepId is inherited from the base class, not declared here; the constructor fills
        // it like the local fields.
        mWorkstepId = workstepId;
        mConfig = config;
        mTransactionInformation = transactionInformation;
        mTrModeType = trModeType;
    }

    @Override
    public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
    {
        // The copy gets the same listener and call arguments. It also gets the finished result, so
        // onPostFinished on the copy can deliver without running the call again.
        ConfigChangeAwareTransactionCodeAsyncTask returnValue = new ConfigChangeAwareTransactionCodeAsyncTask((ConfigChangeAwareAsyncTaskHandler)mListener, mWebService, mWorkstepId, mConfig, mTransactionInformation, mTrModeType) ;
        returnValue.mResult = mResult;
        super.cloneBaseMembers(returnValue);
        return returnValue;
    }

    @Override
    public WebService getWebService()
    {
        return mWebService;
    }

    public void start(Executor executor)
    {
        // Milliseconds since the epoch, taken immediately before the task is queued on the
        // executor.
        mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
        this.executeOnExecutor(executor);
    }

    @Override
    protected AbstractWebServiceResult doInBackground(Void... params)
    {
        try
        {
            // A failure in the call or in parsing reaches the listener as an ErrorInfo result
            // rather than as a thrown exception.
            mResult = SendTransactionCodeInformation.FromXmlString(mWebService.sendTransactionCode_v2(mWorkstepId, mConfig, mTransactionInformation));
        }
        catch (Exception ex)
        {
            mResult = new ErrorInfo(ex, DEBUG_TAG);
        }

        return mResult;
    } // doInBackground()

    protected void onPostExecute(AbstractWebServiceResult awsResult)
    {
        // With no listener attached the result is only logged and then dropped.
        if (mListener == null)
        {
            SIGNificantLog.d(DEBUG_TAG, "ConfigChangeAwareTransactionCodeAsyncTask, onPostExecute() for task " + mTaskID + "(mode: '" + mTrModeType + "') skipped -- no mListener, Status: " + getStatus());
            return;
        }

        SIGNificantLog.d(DEBUG_TAG, "ConfigChangeAwareTransactionCodeAsyncTask, onPostExecute");

        // Needed because switching on a null enum throws NullPointerException; a null mode
        // delivers nothing.
        if (mTrModeType == null)
        {
            return;
        }

        switch (mTrModeType)
        {
            case RemoteSignature:
                mListener.handleSendTransactionCodeRemoteSignatureAsyncTaskResult(awsResult);
                return;
            case TransactionCodeSenderPlugin:
                mListener.handleSendTransactionCode_v2Result(awsResult);
                return;
            // Modes other than the two handled ones deliver no result at all.
            default:
                break;
        }
    } // onPostExecute()

    @Override
    public void onPostFinished()
    {

        if (this.mListener == null)
        {
            SIGNificantLog.d(DEBUG_TAG, "ConfigChangeAwareTransactionCodeAsyncTask, onPostFinished() for task " + mTaskID + "(mode: '" + mTrModeType + "') skipped -- no mListener, Status: " + getStatus());
            return;
        }

        SIGNificantLog.d(DEBUG_TAG, "ConfigChangeAwareTransactionCodeAsyncTask, onPostExecute");

        if (mTrModeType == null)
        {
            return;
        }

        switch (mTrModeType)
        {
            case RemoteSignature:
                // Uses the stored mResult rather than a parameter, so it is null if the background
                // work has not completed.
                mListener.handleSendTransactionCodeRemoteSignatureAsyncTaskResult(mResult);
                return;
            case TransactionCodeSenderPlugin:
                mListener.handleSendTransactionCode_v2Result(mResult);
                return;
            default:
                break;
        }

    } // onPostFinished()
}
