package com.evberel.sdk.signanywhere;

import android.net.Uri;

import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.sdk.SdkManager;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPeSAWActivity;

import java.io.File;

import javax.net.ssl.TrustManager;

/**
 * Manager to use the evberel sdk directly.
 */
public class SignAnyWhereSdkManager implements SignAnyWhereEventListener
{
	/**
	 * Tag for SIGNificantLog.d calls that pass a tag; the listener callbacks log without it.
	 */
	private static final String DEBUG_TAG = "SignAnywhereSDKManager";
	/**
	 * Lazily created singleton with no synchronization; it is the same pattern as
	 * EnrollSdkManager.
	 */
	private static SignAnyWhereSdkManager mSharedInstance = null;	
	/**
	 * Public field, so direct assignment skips the self-check in setSignAnyWhereEventListener.
	 */
	public SignAnyWhereEventListener mSignAnyWhereEventListener = null;
	
	private SignAnyWhereSdkManager()
	{
	}
	
	/**
	 * Get the instance of this class.
	 * @return SignAnyWhereSdkManager instance
	 */
	public static SignAnyWhereSdkManager sharedInstance()
	{
		if(mSharedInstance == null)
		{
			mSharedInstance = new SignAnyWhereSdkManager();
		}
		return mSharedInstance;
	}
    
	/**
	 * Release the shared instance of SignAnyWhereSdkManager.
	 */
	public static void onDestroy()
	{
		// Only drops the static reference; the next sharedInstance() call makes a fresh instance
		// with no listener.
		mSharedInstance = null;
	}
	
	/**
	 * Specify the SignAnyWhereEventListener which is called on different states of the SignAnyWhere SDK like onSignatureAccepted. <br>
	 * Only one listener can be specifed at once. Specify null to remove the current listener.
	 * @param listener Instance of an object which implements the SignAnyWhereEventListener interface.
	 */
	public void setSignAnyWhereEventListener(SignAnyWhereEventListener listener)
	{
		// Setting this manager as its own listener is ignored, because forwarding to itself would
		// recurse without end.
		if(listener != this)
		{
			mSignAnyWhereEventListener = listener;
		}
	}
	
	/**
	 * Sets a custom trust manager which will be used for receiving and validating SSL certificates.
	 * @param trustManager The TrustManager to be set
	 */
	public void setCustomTrustManager(TrustManager trustManager)
	{
		SdkManager.sharedInstance().setCustomTrustManager(trustManager);
	}
	
	/**
	 * Sends an issue report.
	 */
	public void sendIssueReport()
	{
		SIGNificantLog.d(DEBUG_TAG, "sendIssueReport called");
		// Passes null to the handler; what that argument selects is decided in IssueReportHandler.
		IssueReportHandler.sendIssueReportIntent(null);
	}
	
	/**
	 * This method can be used to read out the current version and appended git hash of the SignAnywhere SDK.
	 * @return Version string of the SignAnywhere SDK
	 */
	public static String getAppVersion()
	{
		SIGNificantLog.d(DEBUG_TAG, "getAppVersion called");
 		return AppContext.getAppVersionWithGitHash();
	}
	
	/**
	 * Open a workstep by URI, if the current activity is able to open worksteps.
	 * @param workstepUri The URI pointing to the document to load.
	 * @throws ArgumentNullException Thrown iff the inputted <b>workstepUri</b> is null.
	 */
	public void openWorkstepFromUri(Uri workstepUri) throws ArgumentNullException
	{
		SIGNificantLog.d(DEBUG_TAG, "openWorkstepFromUri called, uri: " + workstepUri);
		if(workstepUri == null)
		{
			throw new ArgumentNullException("Cannot load empty uri!");
		}
		// A non-null URI is silently ignored when the foreground activity is not a
		// SOPeSAWActivity, so the caller gets no sign that nothing was opened.
		if(AppContext.mCurrentActivity instanceof SOPeSAWActivity)
		{
			((SOPeSAWActivity)AppContext.mCurrentActivity).openWorkstepFromUri(workstepUri);
		}
	}
	
	/**
	 * Close the currently shown signature view, if any.
	 */
	 public void closeSignatureView()
	 {
		 // The null check is redundant because instanceof is already false for null; when no
		 // capture screen is in front, nothing happens and nothing is logged.
		 if(AppContext.mCurrentActivity != null && AppContext.mCurrentActivity instanceof SOPCaptureSignature)
		 {
			 SOPCaptureSignature sigActivity = (SOPCaptureSignature)AppContext.mCurrentActivity;
			 SIGNificantLog.d(DEBUG_TAG, "closeSignatureView called");
			 // Closes through the same path as the screen's disconnect action, so that path's
			 // close callbacks still fire.
			 sigActivity.onDisconnectClicked();
		 }
	 }
	 
	 /**
	  * Load the advertisement pictures from the given file.
	  * @param zipFile The file containing all advertisement pictures.
	  * @return <b>true</b> iff the advertisement pictures could be loaded from the file.
	  */
	 public boolean getAdvertisementScreensFromFile(File zipFile)
	 {
		 SIGNificantLog.d(DEBUG_TAG, "getAdvertisementScreensFromFile called");
		 return KioskAdvertisementHandler.getAdvertisementScreensFromFile(zipFile);
	 }
	 
    /**
     * Starts the kiosk mode as Activity.
     * @throws ArgumentNullException Thrown by the advertisement handler when starting fails.
     */
	public void startAdvertisementModeActivity() throws ArgumentNullException
	{
		SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeActivity called");
		KioskAdvertisementHandler.startAdvertisementModeActivity();
	}
	
	/**
	 * Starts the kiosk mode as Dialog.
	 * @throws ArgumentNullException Thrown by the advertisement handler when starting fails.
	 */
	public void startAdvertisementModeDialog() throws ArgumentNullException
	{
		SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeDialog called");
		KioskAdvertisementHandler.startAdvertisementModeDialog();
	}
	
	/**
	 * Stops the kiosk mode if it currently runs as Activity.
	 */
	public void endAdvertisementModeActivity()
	{
		SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeActivity called");
		KioskAdvertisementHandler.endAdvertisementModeActivity();
	}
	
	/**
	 * Stops the kiosk mode if it currently runs as Dialog.
	 */
	public void endAdvertisementModeDialog()
	{
		SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeDialog called");
		KioskAdvertisementHandler.endAdvertisementModeDialog();
	}

	
	/************* Listener ***************/
	
	@Override
	public boolean onSignatureViewFailedWithResult(String errorMessage)
	{
		SIGNificantLog.d("SignAnyWhereSdkManager onSignatureViewFailedWithResult: errorMessage = " + errorMessage);
		// With no listener, the result defaults to true; this differs from
		// onDeviceNotAllowedToSign, which defaults to false.
		boolean returnCodeOfListener = true;
		if(mSignAnyWhereEventListener != null)
		{
			returnCodeOfListener = mSignAnyWhereEventListener.onSignatureViewFailedWithResult(errorMessage);
		}
		return returnCodeOfListener;
	}

	@Override
	public void onSignatureViewWillClose()
	{
		SIGNificantLog.d("SignAnyWhereSdkManager onSignatureViewWillClose");
		if(mSignAnyWhereEventListener != null)
		{
			mSignAnyWhereEventListener.onSignatureViewWillClose();
		}
	}

	@Override
	public void onSignatureAccepted(String token)
	{
		SIGNificantLog.d("SignAnyWhereSdkManager onSignatureAccepted: token = " + token);
		if(mSignAnyWhereEventListener != null)
		{
			mSignAnyWhereEventListener.onSignatureAccepted(token);
		}
	}

	@Override
	public void onSignatureTaskWillBeDisplayed(String token)
	{
		SIGNificantLog.d("SignAnyWhereSdkManager onSignatureTaskWillBeDisplayed: token = " + token);
		if(mSignAnyWhereEventListener != null)
		{
			mSignAnyWhereEventListener.onSignatureTaskWillBeDisplayed(token);
		}
	}

	@Override
	public void onSignatureCancelled(String token)
	{
		SIGNificantLog.d("SignAnyWhereSdkManager onSignatureCancelled: token = " + token);
		if(mSignAnyWhereEventListener != null)
		{
			mSignAnyWhereEventListener.onSignatureCancelled(token);
		}
	}

	@Override
	public boolean onDeviceNotAllowedToSign()
	{
		SIGNificantLog.d("SignAnyWhereSdkManager onDeviceNotAllowedToSign");
		if(mSignAnyWhereEventListener != null)
		{
			return mSignAnyWhereEventListener.onDeviceNotAllowedToSign();
		}
		// With no listener, the result is false.
		return false;
	}

	@Override
	public String getAdditionalDeviceInformation()
	{
		SIGNificantLog.d("SignAnywhereSdkManager getAdditionalDeviceInformation");
		if(mSignAnyWhereEventListener != null)
		{
			return mSignAnyWhereEventListener.getAdditionalDeviceInformation();
		}
		// With no listener, no additional device information is given.
		return null;
	}
}
