package com.evberel.sdk.enroll;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.evberel.enums.SigPositioningType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.ui.SOPCaptureSignature;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManager;

/**
 * Manager to use the evberel sdk directly.
 */
public class EnrollSdkManager implements EnrollEventListener
{
	/**
	 * Tag for SIGNificantLog.d calls that pass a tag; the listener callbacks log without it.
	 */
	private static final String DEBUG_TAG = "EnrollSDKManager";
	/**
	 * Lazily created singleton with no synchronization, so first access from several threads at
	 * once can create more than one instance.
	 */
	private static EnrollSdkManager mSharedInstance = null;
	/**
	 * Public field, so it can be assigned directly and skip the self-check in
	 * setEnrollEventListener.
	 */
	public EnrollEventListener mEnrollEventListener = null;

	private EnrollSdkManager()
	{
	}
	
	/**
	 * Get the instance of this class.
	 * @return EnrollSdkManager instance
	 */
	public static EnrollSdkManager sharedInstance()
	{
		if(mSharedInstance == null)
		{
			mSharedInstance = new EnrollSdkManager();
		}
		return mSharedInstance;
	}
    
	/**
	 * Release the shared instance of EnrollSdkManager.
	 */
	public static void onDestroy()
	{
		// Only drops the static reference; the next sharedInstance() call makes a fresh instance
		// with no listener.
		mSharedInstance = null;
	}
	
	/**
	 * Specify the EnrollEventListener which is called on different states of the Enroll SDK like EnrollDidFinish. <br>
	 * Only one listener can be specifed at once. Specify null to remove the current listener.
	 * @param listener Instance of an object which implements the EnrollEventListener interface.
	 */
	public void setEnrollEventListener(EnrollEventListener listener)
	{
		// Registering this manager as its own listener is ignored, since every callback forwards
		// to mEnrollEventListener and would recurse without end.
		if(listener != this)
		{
			mEnrollEventListener = listener;
		}
	}
	
	/**
	 * This method can be used to read out the current version and appended git hash of the Enroll SDK.
	 * @return Version string of the Enroll SDK
	 */
	public static String getAppVersion()
	{
		SIGNificantLog.d(DEBUG_TAG, "getAppVersion called");
 		return AppContext.getAppVersionWithGitHash();
	}
	
	/**
	 * This method will show the signature view for the user to record a biometric signature.
	 * @param activity The activity which will show the signature view (needed for receiving the onActivityResult)
	 * @param activityRequestCode The request code which will be used for the onActivityResult call
	 * @param biometricUsageCode The biometric usage code for signing
	 */
	public static void startCaptureSignatureWithResult(Activity activity, int activityRequestCode, String biometricUsageCode)
	{
		// Static, so it works without sharedInstance(); the result only comes back through the
		// activity's onActivityResult with this request code.
		SIGNificantLog.d(DEBUG_TAG, "startCaptureSignatureWithResult called, activity: " + activity + "activityRequestCode: " + activityRequestCode);
		Intent intent = new Intent(activity, SOPCaptureSignature.class);
		intent.putExtra("has_description", true);
		intent.putExtra("SigPositioning", SigPositioningType.onpage);									//set up the sig pos - on page
		// The customer is built with both values null.
		intent.putExtra("customer", (Parcelable)new SOPCustomer((String)null, (String)null));				//set up an empty customer
		intent.putExtra("islicensed", true);
		// The usage code travels under this extra key; the capture screen reads it by that name.
		intent.putExtra("bio_encryp_certificat", biometricUsageCode);
		activity.startActivityForResult(intent, activityRequestCode);
	}
	
	/**
	 * Sets a custom trust manager which will be used for receiving and validating SSL certificates.
	 * @param trustManager The TrustManager to be set
	 */
	public void setCustomTrustManager(TrustManager trustManager)
	{
		// Delegates to SdkManager's shared instance, so the setting is shared with every other
		// user of SdkManager.
		SdkManager.sharedInstance().setCustomTrustManager(trustManager);
	}

	/**
	 * Specify a SSL server certificate which will be used to build the list of trusted certificates
	 * @param position The position where the certificate will be set
	 * @param certificate The certificate
	 */
	public void setSSLServerCertificate(int position, String certificate)
	{
		SdkManager.sharedInstance().setSSLServerCertificate(position, certificate);
	}

	/**
	 * Specify a SSL client certificate which will be used to build the client identification chain
	 * @param position The position where the certificate will be set
	 * @param certificate The certificate
	 */
	public void setSSLClientCertificate(int position, String certificate) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException
	{
		// Unlike the server variant, this declares the keystore and certificate exceptions raised
		// while building the client chain.
		SdkManager.sharedInstance().setSSLClientCertificate(position, certificate);
	}
	
	
	/************* Listener ***************/
	
	@Override
	public void onBiometricServerErrorOccurred(String errorMessage)
	{
		// Each callback only logs and forwards; with no listener set the event is dropped.
		SIGNificantLog.d("EnrollSdkManager onBiometricServerErrorOccurred: errorMessage = " + errorMessage);
		if(mEnrollEventListener != null)
		{
			mEnrollEventListener.onBiometricServerErrorOccurred(errorMessage);
		}
	}

	@Override
	public void onEnrollDidFinish(boolean isEnrolled)
	{
		SIGNificantLog.d("EnrollSdkManager onEnrollDidFinish: success = " + isEnrolled);
		if(mEnrollEventListener != null)
		{
			mEnrollEventListener.onEnrollDidFinish(isEnrolled);
		}
	}

	@Override
	public void onVerificationDidFinish(boolean isVerified, int score)
	{
		SIGNificantLog.d("EnrollSdkManager onVerificationDidFinish: success = " + isVerified + ", score = " + score);
		if(mEnrollEventListener != null)
		{
			mEnrollEventListener.onVerificationDidFinish(isVerified, score);
		}
	}

	@Override
	public boolean onSDKError(ApplicationEventListener.SDKError sdkError, Exception exception)
	{
		SIGNificantLog.d("EnrollSdkManager onSDKError: sdkError = " + sdkError + ", exception = " + exception);
		if(mEnrollEventListener != null)
		{
			mEnrollEventListener.onSDKError(sdkError, exception);
		}
		// Always false, whatever the listener returns.
		return false;
	}
}
