/*
 * Requests the information needed to send a transaction code on a worker thread and delivers it to
 * the listener's matching handler. doInBackground sends the workstep id, a JDOM config element and
 * a transaction-information string through requestInformationForSendTransactionCode_v1. It parses
 * the XML reply with RequestInformationForSendTransactionCodeResult.FromXmlString. Any exception,
 * from the call or from parsing, becomes an ErrorInfo, so the listener always receives an
 * AbstractWebServiceResult. onPostExecute delivers the callback argument, onPostFinished the
 * stored mResult.
 */
package com.evberel.webservice.thread;

import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.RequestInformationForSendTransactionCodeResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService mWebService;
	/**
	 * The JDOM element is passed unchanged to the web call.
	 */
	private Element mConfig;
	private String mTransactionInformation;
	private AbstractWebServiceResult mResult;

	/**
	 * The handler serves as the listener in the base class, and the workstep id goes into the base
	 * field mWorkstepId.
	 */
	public ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask(ConfigChangeAwareAsyncTaskHandler handler, WebService webService, String workstepId, Element config, String transactionInformation) {
		super(handler);
		
		this.mWebService = webService;
		this.mWorkstepId = workstepId;
		this.mConfig = config;
		this.mTransactionInformation = transactionInformation;
	}

	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

	public void start(Executor executor)
	{
		// The start time is recorded on the calling thread before the task is queued.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		executeOnExecutor(executor, new Void[0]);
	}
	
	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) 
	{
		try
		{
			String dataString = mWebService.requestInformationForSendTransactionCode_v1(mWorkstepId, mConfig, mTransactionInformation);
			// Parse failures throw inside the try block, so they are caught below like call
			// failures.
			mResult = RequestInformationForSendTransactionCodeResult.FromXmlString(dataString);
		}
		catch (Exception ex)
		{
			// Tagged with this class name, so the listener can see where the error came from.
			mResult = new ErrorInfo(ex, "ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask");
		}
		
		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostExecute");
		mListener.handleRequestInformationForSendTransactionCodeAsyncTaskResult(result);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostExecute");
		// Delivers the stored result; it is null if doInBackground has not yet finished.
		mListener.handleRequestInformationForSendTransactionCodeAsyncTaskResult(mResult);
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}
}
