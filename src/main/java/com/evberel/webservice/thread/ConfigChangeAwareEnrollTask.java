/*
 * Sends encrypted signatures to the web service for enrollment through one of three SOAP call
 * versions, chosen by which constructor is used. doInBackground calls the matching method and
 * wraps the returned SoapObject in an EnrollResult. Any exception is turned into an ErrorInfo
 * instead, so the listener gets an AbstractWebServiceResult either way. The result is handed over
 * in onPostExecute, or again from the stored mResult in onPostFinished.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.EnrollResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareEnrollTask extends
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {
	private AbstractWebServiceResult mResult;
	private String mBioUserId;
	private String mProfileName;
	private String mProfileId;
	private String mRequestId;
	private String[] mEncryptedSignatures;
	private boolean mContinuous;
	private WebService mWebService;

	/**
	 * Decides which identifying fields are read; fields the chosen version does not use stay null.
	 */
	private EnrollSignatureVersion mEnrollSignatureVersion;

	/**
	 * Takes the version explicitly, and only this constructor sets mRequestId, which the V3 call
	 * needs; passing V1 here leaves the bio user id and profile name null.
	 */
	public ConfigChangeAwareEnrollTask(
			ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			String profileId, String requestId, boolean continuous,
			String[] encryptedSignatures,
			EnrollSignatureVersion enrollSignatureVersion) {
		super(listener);
		this.mWebService = webService;
		this.mProfileId = profileId;
		this.mRequestId = requestId;
		this.mContinuous = continuous;
		this.mEncryptedSignatures = encryptedSignatures;

		this.mEnrollSignatureVersion = enrollSignatureVersion;
	}

	/**
	 * Profile-id form, fixed to V2.
	 */
	public ConfigChangeAwareEnrollTask(
			ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			String profileId, boolean continuous, String[] encryptedSignatures) {
		super(listener);
		this.mWebService = webService;
		this.mProfileId = profileId;
		this.mContinuous = continuous;
		this.mEncryptedSignatures = encryptedSignatures;

		this.mEnrollSignatureVersion = EnrollSignatureVersion.V2;
	}

	/**
	 * Bio-user-id and profile-name form, fixed to V1.
	 */
	public ConfigChangeAwareEnrollTask(
			ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			String bioUserId, String profileName, boolean continuous,
			String[] encryptedSignatures) {
		super(listener);
		this.mWebService = webService;
		this.mBioUserId = bioUserId;
		this.mProfileName = profileName;
		this.mContinuous = continuous;
		this.mEncryptedSignatures = encryptedSignatures;

		this.mEnrollSignatureVersion = EnrollSignatureVersion.V1;
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}
	
	@Override
	public WebService getWebService() {
		return mWebService;
	}

	@Override
	public void start(Executor executor) {
		// Records the wall-clock start in milliseconds before the task is queued on the executor.
		this.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();

		this.executeOnExecutor(executor);
	}
	
	@Override
	protected AbstractWebServiceResult doInBackground(Void... args) {
		try {
			SoapObject correctedSoapObject = null;

			if (this.mEnrollSignatureVersion == EnrollSignatureVersion.V1) {

				correctedSoapObject = mWebService.enrollSignatureV1(
						this.mBioUserId, this.mProfileName, this.mContinuous,
						this.mEncryptedSignatures);

			} else if (this.mEnrollSignatureVersion == EnrollSignatureVersion.V2) {

				correctedSoapObject = mWebService.enrollSignatureV2(
						this.mProfileId, this.mContinuous,
						this.mEncryptedSignatures);

			} else {

				// Every version other than V1 and V2 lands here, including V3 and a null version.
				correctedSoapObject = mWebService.enrollSignatureV3(
						this.mProfileId, this.mRequestId, this.mContinuous,
						this.mEncryptedSignatures);
			}

			mResult = new EnrollResult(correctedSoapObject);
		} catch (Exception ex) {
			// Catches every exception and stores it as an ErrorInfo tagged with this task's name,
			// so doInBackground does not throw.
			mResult = new ErrorInfo(ex, "ConfigChangeAwareEnrollTask");
		}

		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		if (mListener == null) {
			SIGNificantLog.d(
					"ConfigChangeAwareAsyncEnrollTask, onPostExecute() for task " + mTaskID +
					" skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("ConfigChangeAwareAsyncTaskEnroll, onPostExecute");

		mListener.handleEnrollTaskResult(result);
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d(
					"ConfigChangeAwareAsyncEnrollTask, onPostFinished() for task " + mTaskID +
					" skipped -- no mListener, Status: " + getStatus());
			return;
		}
		
		SIGNificantLog.d("ConfigChangeAwareAsyncEnrollTask, onPostExecute");

		// Hands over the stored mResult, which is null until doInBackground has run.
		mListener.handleEnrollTaskResult(mResult);
	}

	/**
	 * Selects which enrollment SOAP call doInBackground makes.
	 */
	public enum EnrollSignatureVersion {
		V1, V2, V3
	};

}
