/*
 * Acts as the app-facing entry point of the sign-on-phone feature: a lazily created singleton that
 * starts signature capture, forwards kiosk advertisement and issue-report calls to their handlers,
 * and relays capture events to one registered listener. Capture starts either from explicit
 * arguments or from a launch Intent whose URI query supplies protocol, server, port, path, token
 * and colors. Both paths check the optional permissions first. When any enabled permission is
 * missing, they hand the parameters to SOPPermissionActivity instead of starting capture. The
 * class implements SignOnPhoneEventListener itself, and each callback forwards to
 * mSignOnPhoneEventListener, with a fixed fallback result when none is set.
 */
package com.evberel.sdk.signonphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPPermissionActivity;

import java.io.File;

import javax.net.ssl.TrustManager;

public class SignOnPhoneSdkManager implements SignOnPhoneEventListener {
	/**
	 * Holds the single instance; it is created on the first sharedInstance call and cleared by
	 * onDestroy.
	 */
	private static SignOnPhoneSdkManager mSharedInstance = null;
    private static final String DEBUG_TAG = "SignOnPhoneSDKManager";

    /**
     * Receives every forwarded callback; while it is null, each callback returns its built-in
     * default instead.
     */
    public SignOnPhoneEventListener mSignOnPhoneEventListener = null;
	
	private SignOnPhoneSdkManager() {
	}
	
	/**
	 * Creates the instance lazily on first call; after onDestroy the next call builds a fresh
	 * instance with no listener set.
	 */
	public static SignOnPhoneSdkManager sharedInstance() {
		if (mSharedInstance == null)
			mSharedInstance = new SignOnPhoneSdkManager();
		
		return mSharedInstance;
	}
	
	/**
	 * Drops the static reference only; the listener registered on the old instance is not carried
	 * over to the next one sharedInstance creates.
	 */
	public static void onDestroy() {
		mSharedInstance = null;
	}

	/**
	 * Refuses to register this manager as its own listener, because every callback forwards to
	 * mSignOnPhoneEventListener and would then call itself without end.
	 */
	public void setSignOnPhoneEventListener(SignOnPhoneEventListener delegate) {
        if (delegate != this) {
            mSignOnPhoneEventListener = delegate;
        }
    }

    /**
     * Passes the trust manager through to the shared SdkManager; this class keeps no copy of it.
     */
    public void setCustomTrustManager(TrustManager trustManager) {
        SdkManager.sharedInstance().setCustomTrustManager(trustManager);
    }

    public void sendIssueReport() {
        SIGNificantLog.d(DEBUG_TAG, "sendIssueReport called");
        IssueReportHandler.sendIssueReportIntent(null);
    }

    public static String getAppVersion() {
        SIGNificantLog.d(DEBUG_TAG, "getAppVersion called");
        return AppContext.getAppVersionWithGitHash();
    }

    /**
     * Starts capture from explicit values; only startingActivity and serverUrl are required, so
     * token may be null. The request code is used for the permission activity and is also passed
     * on to capture.
     */
    public void openSignatureView(Activity startingActivity, String token, String serverUrl, int foregroundColor, int backgroundColor, int activityRequestCode) throws Exception {
        SIGNificantLog.d(DEBUG_TAG, "openSignatureView called, token: " + token + ", serverUrl: " + serverUrl + ", foregroundColoer: " + foregroundColor + ", backgroundColor: " + backgroundColor + ", activityRequestCode: " + activityRequestCode);
        if (startingActivity == null || serverUrl == null) {
            throw new Exception("SignOnPhoneSdkManager->openSignatureView: Not all method parameters have been set!");
        }
        // A permission counts as granted whenever its resource flag is off, so only enabled
        // permissions can block the direct start.
        boolean accountsPermissionOk = true;
        if (startingActivity.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission)) {
            accountsPermissionOk = ContextCompat.checkSelfPermission(startingActivity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
        }
        boolean readPhonePermissionOk = true;
        if (startingActivity.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission)) {
            readPhonePermissionOk = ContextCompat.checkSelfPermission(startingActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }
        // If any enabled permission is missing, every argument goes to SOPPermissionActivity as
        // extras and capture is not started here.
        if (!accountsPermissionOk || !readPhonePermissionOk) {
            Intent permissionIntent = new Intent(startingActivity, SOPPermissionActivity.class);
            permissionIntent.putExtra("token", token);
            permissionIntent.putExtra("activityRequestCode", activityRequestCode);
            permissionIntent.putExtra("backgroundColor", backgroundColor);
            permissionIntent.putExtra("foregroundColor", foregroundColor);
            permissionIntent.putExtra("server_url", serverUrl);
            startingActivity.startActivityForResult(permissionIntent, activityRequestCode);
        } else {
            // Capture starts directly only when all enabled permissions are granted; AppContext is
            // initialised with the activity just before.
            AppContext.init(startingActivity);
            SOPOnlineCommunication.sharedInstance().startCaptureSignatureFromSDK(token, serverUrl, foregroundColor, backgroundColor, activityRequestCode);
        }
    }

    /**
     * Builds the service URL from the launch Intent's URI query and starts capture with request
     * code 0. A missing activity, intent, link, protocol or server ends in a log entry or a silent
     * return rather than an exception.
     */
    public void openSignatureViewFromIntent(Activity startingActivity, Intent intent, int foregroundColor, int backgroundColor) throws Exception {
        SIGNificantLog.d(DEBUG_TAG, "openSignatureViewFromIntent called, foregroundColoer: " + foregroundColor + ", backgroundColor: " + backgroundColor);
        if (startingActivity == null || intent == null) {
            SIGNificantLog.e("SignOnPhoneSdkManager->openSignatureViewFromIntent: Not all parameters have been set!", null);
            return;
        }
        // A launcher start (action MAIN) or an intent with no action carries no link, so nothing
        // is started.
        if (intent.getAction() == null || intent.getAction().equals(Intent.ACTION_MAIN)) {
            // Do nothing here, as there is no link present!
            return;
        }
        Uri intentUri = intent.getData();
        if (intentUri == null || intentUri.getScheme() == null) { // examine the URI that was used to launch the app
            // Do nothing here, as there is no link present!
            return;
        }
        // All five values are optional query parameters; only protocol and server are checked
        // below, so a missing token passes through as null and a missing path becomes empty.
        String protocol = intentUri.getQueryParameter("protocol");
        String server = intentUri.getQueryParameter("server");
        String port = intentUri.getQueryParameter("port");
        String path = intentUri.getQueryParameter("path");
        String token = intentUri.getQueryParameter("token");

        if (protocol == null || protocol.trim().length() == 0 || server == null || server.trim().length() == 0) {
            SIGNificantLog.e("SignOnPhoneSdkManager->openSignatureViewFromIntent: Not all parameters are set in the intent: protocol: " + protocol + " server: " + server, null);
            return;
        }
        String portSuffix = ""; // use default port of protocol
        if (port != null && port.length() > 0) {
            portSuffix = ":" + port;
        }
        String userProtocolServerPort = protocol + "://" + server + portSuffix;

        // append the service name to the server path
        String serverPath = path != null ? path : "";

        String service = "JobProcessingService.asmx";

        // The path is first run through CheckString.addSlash2Path, then "/" and
        // JobProcessingService.asmx are appended; an absent path is treated as empty.
        String completeServerURL = userProtocolServerPort + CheckString.addSlash2Path(serverPath) + "/" + service;
        boolean accountsPermissionOk = true;
        if (startingActivity.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission)) {
            accountsPermissionOk = ContextCompat.checkSelfPermission(startingActivity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
        }
        boolean readPhonePermissionOk = true;
        if (startingActivity.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission)) {
            readPhonePermissionOk = ContextCompat.checkSelfPermission(startingActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }
        // Same permission rule as openSignatureView, but the permission activity gets the fully
        // built URL under "server_url" and request code 0.
        if (!accountsPermissionOk || !readPhonePermissionOk) {
            Intent permissionIntent = new Intent(startingActivity, SOPPermissionActivity.class);
            permissionIntent.putExtra("token", token);
            permissionIntent.putExtra("activityRequestCode", 0);
            permissionIntent.putExtra("backgroundColor", backgroundColor);
            permissionIntent.putExtra("foregroundColor", foregroundColor);
            permissionIntent.putExtra("server_url", completeServerURL);
            startingActivity.startActivityForResult(permissionIntent, 0);
        } else {
            AppContext.init(startingActivity);
            SIGNificantLog.d("Significant", "startCaptureSignatureFromSDK: " + completeServerURL );
            SOPOnlineCommunication.sharedInstance().startCaptureSignatureFromSDK(token, completeServerURL, foregroundColor, backgroundColor, 0);
        }
    }

    /**
     * Reads optional colors from the URI query, with sc for the foreground and fc for the
     * background, then delegates to the four-argument overload. Integer.MIN_VALUE marks a color
     * that was not supplied or could not be parsed, and such a color falls back to the library's
     * default toolbar color.
     */
    public void openSignatureViewFromIntent(Activity startingActivity, Intent intent) {
        SIGNificantLog.d(DEBUG_TAG, "openSignatureViewFromIntent called");
        int foregroundColor = Integer.MIN_VALUE;
        int backgroundColor = Integer.MIN_VALUE;
        if (intent != null) {
            Uri intentUri = intent.getData();
            if (intentUri != null) {
                // get custom colors from the URI
                String scText = intentUri.getQueryParameter("sc");
                if (scText != null && scText.trim().length() != 0) {
                    // A leading "#" is added when it is missing, so bare hex such as ff0000 parses
                    // as #ff0000; Color.parseColor throws IllegalArgumentException on text it
                    // can't read, which is logged and leaves the marker value.
                    if (!scText.startsWith("#")) {
                        scText = "#" + scText;
                    }
                    try {
                        foregroundColor = Color.parseColor(scText);
                    } catch (IllegalArgumentException e) {
                        SIGNificantLog.d(DEBUG_TAG, "invalid sc parameter: " + scText);
                    }
                }
                String fcText = intentUri.getQueryParameter("fc");
                if (fcText != null && fcText.trim().length() != 0) {
                    if (!fcText.startsWith("#")) {
                        fcText = "#" + fcText;
                    }
                    try {
                        backgroundColor = Color.parseColor(fcText);
                    } catch (IllegalArgumentException e) {
                        SIGNificantLog.d(DEBUG_TAG, "invalid fc parameter: " + fcText);
                    }
                }
                String pwText = intentUri.getQueryParameter("pw");
                if (pwText != null && pwText.trim().length() != 0) {
                    try {
                        Integer.parseInt(pwText);
                    } catch (NumberFormatException e) {
                        SIGNificantLog.d(DEBUG_TAG, "invalid pw parameter: " + pwText);
                    }
                }
                String pcText = intentUri.getQueryParameter("pc");
                if (pcText != null && pcText.trim().length() != 0) {
                    if (!pcText.startsWith("#")) {
                        pcText = "#" + pcText;
                    }
                    try {
                        Color.parseColor(pcText);
                    } catch (IllegalArgumentException e) {
                        SIGNificantLog.d(DEBUG_TAG, "invalid pc parameter: " + pcText);
                    }
                }
            }
        }
        // A parsed color exactly equal to Integer.MIN_VALUE (#80000000) is also replaced here,
        // because it matches the marker.
        if (foregroundColor == Integer.MIN_VALUE) {
            foregroundColor = ContextCompat.getColor(startingActivity.getApplicationContext(), R.color.esaw_default_toolbar_fg);
        }
        if (backgroundColor == Integer.MIN_VALUE) {
            backgroundColor = ContextCompat.getColor(startingActivity.getApplicationContext(), R.color.esaw_default_toolbar_bg);
        }
        // Any exception from the four-argument overload is discarded, so this overload reports no
        // failure to its caller.
        try {
            openSignatureViewFromIntent(startingActivity, intent, foregroundColor, backgroundColor);
        } catch (Exception ignored) {

        }
    }

    /**
     * closes the signature view if it is currently shown
     */
    public void closeSignatureView() {
        // Acts only when the activity AppContext records as current is a SOPCaptureSignature,
        // which then receives onDisconnectClicked; otherwise the call does nothing.
        if (AppContext.mCurrentActivity != null && AppContext.mCurrentActivity instanceof SOPCaptureSignature) {
            SIGNificantLog.d(DEBUG_TAG, "closeSignatureView called");
            ((SOPCaptureSignature) AppContext.mCurrentActivity).onDisconnectClicked();
        }
    }

    /**
     * Returns whatever KioskAdvertisementHandler reports for the file; this class adds only a log
     * entry.
     */
    public boolean getAdvertisementScreensFromFile(File kioskFile) {
        SIGNificantLog.d(DEBUG_TAG, "getAdvertisementScreensFromFile called, kioskFile: " + kioskFile);
        return KioskAdvertisementHandler.getAdvertisementScreensFromFile(kioskFile);
    }

    /**
     * This method and the three advertisement-mode methods after it forward straight to
     * KioskAdvertisementHandler; the two start methods let its ArgumentNullException reach the
     * caller.
     */
    public void startAdvertisementModeActivity() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeActivity called");
        KioskAdvertisementHandler.startAdvertisementModeActivity();
    }

    public void startAdvertisementModeDialog() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeDialog called");
        KioskAdvertisementHandler.startAdvertisementModeDialog();
    }

    public void endAdvertisementModeActivity() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeActivity called");
        KioskAdvertisementHandler.endAdvertisementModeActivity();
    }

    public void endAdvertisementModeDialog() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeDialog called");
        KioskAdvertisementHandler.endAdvertisementModeDialog();
    }

    /**
     * With no listener set, a failure reports true to the caller; otherwise the listener's answer
     * is returned unchanged.
     */
    @Override
    public boolean onSignatureViewFailedWithResult(String message) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureViewFailedWithResult: errorMessage = " + message);
        if(mSignOnPhoneEventListener != null) {
            return mSignOnPhoneEventListener.onSignatureViewFailedWithResult(message);
        } else {
            return true;
        }
    }

    @Override
    public void onSignatureViewWillClose() {
        // Void callbacks are dropped without notice when no listener is registered.
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureViewWillClose");
        if(mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onSignatureViewWillClose();
        }
    }

    @Override
    public void onSignatureAccepted(String jobXML) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureAccepted: token = " + jobXML);
        if(mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onSignatureAccepted(jobXML);
        }
    }

    @Override
    public void onSignatureTaskWillBeDisplayed(String taskName) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureTaskWillBeDisplayed: token = " + taskName);
        if(mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onSignatureTaskWillBeDisplayed(taskName);
        }
    }

    @Override
    public void onConnectedToClient() {
        SIGNificantLog.d("SignOnPhoneSdkManager onConnectedToClient");
        if(mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onConnectedToClient();
        }
    }

    @Override
    public void onSignatureCancelled(String reason) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureCancelled: token = " + reason);
        if(mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onSignatureCancelled(reason);
        }
    }

    @Override
    public boolean onDeviceNotAllowedToSign() {
        // Defaults to false when no listener is set, and returns the listener's answer otherwise.
        SIGNificantLog.d("SignOnPhoneSdkManager onDeviceNotAllowedToSign");
        if (mSignOnPhoneEventListener != null) {
            return mSignOnPhoneEventListener.onDeviceNotAllowedToSign();
        }
        return false;
    }

    @Override
    public String getAdditionalDeviceInformation() {
        // Returns null when no listener is set, so callers must accept a missing value.
        SIGNificantLog.d("SignOnPhoneSdkManager getAdditionalDeviceInformation");
        if (mSignOnPhoneEventListener != null) {
            return mSignOnPhoneEventListener.getAdditionalDeviceInformation();
        }
        return null;
    }
}
