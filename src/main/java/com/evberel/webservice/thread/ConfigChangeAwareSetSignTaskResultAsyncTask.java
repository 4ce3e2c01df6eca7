/*
 * Sends a finished signature result to the server on a background thread and hands the outcome to
 * a listener. The constructor captures all request data, and `start` records a start time before
 * running the task on the given executor. `doInBackground` picks the server call from the shared
 * communication object's server version. It wraps either the reply or any exception into an
 * `AbstractWebServiceResult` kept in `mResult`. The listener receives that result, together with
 * the retry count, from either `onPostExecute` or `onPostFinished`.
 */
package com.evberel.webservice.thread;

import android.graphics.RectF;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SetSignTaskResultResult;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareSetSignTaskResultAsyncTask extends
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {
	
	private WebService mWebService;
	
	private String mToken = null;
	private long mCreationTicks;
	private String mEncryptedSignatureDataContainerXml;
	private String mBase64SignatureImage;
	private RectF mSignatureRectangleInPixelsFromUpperLeft;
	private AdditionalInformationConfigValues mAdditionalSignatureInformation;
	/**
	 * Not used for the request itself; it is passed back unchanged to the listener with every
	 * result.
	 */
	private int mRetryCount;
	/**
	 * Null until `doInBackground` returns; after that it holds the success or error result so
	 * `onPostFinished` can deliver it without a parameter.
	 */
	private AbstractWebServiceResult mResult;

	public ConfigChangeAwareSetSignTaskResultAsyncTask(
			ConfigChangeAwareAsyncTaskListener listener, 
			WebService soapWebService,
			int retryCount,
			String token,
			long creationTicks,
			String encryptedSignatureDataContainerXml,
			String base64SignatureImage,
			RectF signatureRectangleInPixelsFromUpperLeft, 
			AdditionalInformationConfigValues additionalSignatureInformation) {
	
		super(listener);

		this.mWebService = soapWebService;
		
		this.mRetryCount = retryCount;
		
		this.mToken = token;
		this.mCreationTicks = creationTicks;
		this.mEncryptedSignatureDataContainerXml = encryptedSignatureDataContainerXml;
		this.mBase64SignatureImage = base64SignatureImage;
		this.mSignatureRectangleInPixelsFromUpperLeft = signatureRectangleInPixelsFromUpperLeft;
		this.mAdditionalSignatureInformation = additionalSignatureInformation;
	}

    @Override
	public WebService getWebService() {
		return mWebService;
	}
	
	public void start(Executor executor) {
		// Stamped before `executeOnExecutor` so the inherited start time is set before any
		// background work can begin.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor);
	}		

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {
		try {
			SoapObject setSignTargetResult = null;

			// Only a V3 server gets the `_V2` call, which also sends the additional signature
			// information; any other version, including a null one, takes the `_V1` call, which
			// omits it.
			if ( SOPOnlineCommunication.sharedInstance().mServerVersion == SOPOnlineCommunication.ServerVersion.V3 ) {
				setSignTargetResult = this.mWebService.setSignTaskResult_V2(
						this.mToken,
						this.mCreationTicks,
						this.mEncryptedSignatureDataContainerXml,
						this.mBase64SignatureImage,
						this.mSignatureRectangleInPixelsFromUpperLeft,
						this.mAdditionalSignatureInformation);
			}
			else {
				setSignTargetResult = this.mWebService.setSignTaskResult_V1(
						this.mToken,
						this.mCreationTicks,
						this.mEncryptedSignatureDataContainerXml,
						this.mBase64SignatureImage,
						this.mSignatureRectangleInPixelsFromUpperLeft);
			}

			// The server version is read from the shared instance again here and handed to the
			// result along with the raw SOAP reply.
			this.mResult = new SetSignTaskResultResult(
					SOPOnlineCommunication.sharedInstance().mServerVersion,
					setSignTargetResult);
		} catch (Exception e) {
			// Catching every Exception means this method never throws, and the listener gets an
			// `ErrorInfo` in place of a missing reply.
			this.mResult = new ErrorInfo(e,"ConfigChangeAwareSetSignTaskResultAsyncTask");
		}

		return this.mResult;
	}
	
	@Override
	protected void onPostExecute(AbstractWebServiceResult result){
		// With no listener attached the result is only logged and dropped here, but `mResult`
		// still holds it.
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostExecute() for task "+this.mTaskID+" skipped -- no mListener, Status: "+getStatus());
		} else {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostExecute");
			mListener.handleSetSignTaskResultAsyncTaskResult(result, this.mRetryCount);
		}	
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostFinished() for task "+this.mTaskID+" skipped -- no mListener, Status: "+getStatus());
		} else {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostExecute");
			// Uses the stored `mResult`, so this gives null if called before `doInBackground` has
			// finished.
			mListener.handleSetSignTaskResultAsyncTaskResult(this.mResult, this.mRetryCount);
		}	
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}

}
