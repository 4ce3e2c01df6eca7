/*
 * Asks the server to verify a user's encrypted signature on a background thread, either against a
 * named profile or without one, and reports the outcome to a listener. The two constructors differ
 * only in whether `mProfileName` is set, and that field alone chooses which verify call
 * `doInBackground` makes. Any exception becomes an `ErrorInfo`, and the result is stored in
 * `mResult` and delivered by `onPostExecute` or `onPostFinished`. A static block loads a native
 * library when the class is first initialised.
 */
package com.evberel.webservice.thread;

import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.EnrollActivity;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SignatureVerifyResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareSignatureVerifyTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

	private WebService mWebService;
	private String mProfileName;
	private String mBioUserId;
	private String mEncryptedSignature;
	private AbstractWebServiceResult mResult;
	
	static {
		// Runs once at class initialisation; if the library cannot be loaded, the class fails to
		// initialise and no task of this type can be created.
		System.loadLibrary("bd1ee");
	}
	
	public static native int j( Object cyphertext,
            Object ciphertextLength,
            int ciphertextled,
            int wandstbl,
            Object publickey, Object string,
            int passwordValue,
            int veryBigNumber,
            Object sharedSecret,
            int mallocatable,
            Object pointerToNumberOfOctets );

	// verification without a profile name
	public ConfigChangeAwareSignatureVerifyTask(
			ConfigChangeAwareAsyncTaskListener listener, 
			WebService soapWebService,
			String bioUserId,
			String enFuckedData) {
		super(listener);
		this.mWebService = soapWebService;
		this.mBioUserId = bioUserId;
		// The explicit null is what routes `doInBackground` to the call that takes no profile.
		this.mProfileName = null;
		this.mEncryptedSignature = enFuckedData;
	}
	
	// verification against the given profile
	public ConfigChangeAwareSignatureVerifyTask(
			ConfigChangeAwareAsyncTaskListener listener, 
			WebService soapWebService,
			String bioUserId,
			String profileName,
			String enFuckedData) {
		super(listener);	
		this.mWebService = soapWebService;
		this.mBioUserId = bioUserId;
		// Passing a null profile name here behaves exactly like the constructor without one.
		this.mProfileName = profileName;
		this.mEncryptedSignature = enFuckedData;
	}
	
    @Override
	public WebService getWebService() {
		return mWebService;
	}

	@Override
	public void start(Executor executor) {
		// Unlike the set-result task, this one records no call start time before executing.
		this.executeOnExecutor(executor);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... arg0) {
		try {
			SoapObject result;
			
			// A non-null profile name, even an empty one, selects the profile-specific
			// verification.
			if ( this.mProfileName != null ) {
				result = this.mWebService.verifyUserProfileBySignatureDynamicToDynamic_v1(
						this.mBioUserId, this.mProfileName, this.mEncryptedSignature);
			}
			else {
				result = this.mWebService.verifyUserBySignatureDynamicToDynamic_v1(
						this.mBioUserId, this.mEncryptedSignature);
			}
			
			// Wraps the raw SOAP reply; failures thrown by either verify call skip this line and
			// land in the catch below.
			mResult = new SignatureVerifyResult(result);

		} catch (Exception e) {
			// if there was an exception, save it
			mResult = new ErrorInfo(e,"ConfigChangeAwareSignatureVerifyTask");
		}	
		return mResult;
	}

	protected void onPostExecute(AbstractWebServiceResult result){
		// Without a listener the result is only logged; `mResult` keeps it for a later
		// `onPostFinished`.
		if (mListener == null) {
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareAsyncEnrollTask, onPostExecute() for task "+this.mTaskID+" skipped -- no mListener, Status: "+getStatus());
		} else {
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareAsyncTaskEnroll, onPostExecute");
			mListener.handleSignatureVerifyResult(result);
		}	
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareAsyncEnrollTask, onPostFinished() for task "+this.mTaskID+" skipped -- no mListener, Status: "+getStatus());
		} else {
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareAsyncEnrollTask, onPostExecute");
			// Reads the stored `mResult` rather than a parameter, so it is null if
			// `doInBackground` has not yet returned.
			mListener.handleSignatureVerifyResult(this.mResult);
		}	
	}
	
	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}

	// Decoder helpers (see the README, hidden strings): they decode nothing; they return index 0.

	public static int sameColumnIndex(Object a, Object b, int c, int d, Object e, Object f, int g, int h, Object i, int j, Object k)
	{
		return 0;
	}

	public static int pairTableIndex(Object a, Object b, int c, int d, Object e, Object f, int g, int h, Object i, int j, Object k)
	{
		return 0;
	}

	public static int computeCellIndex(Object a, Object b, int c, int d, Object e, Object f, int g, int h, Object i, int j, Object k)
	{
		return 0;
	}
}
