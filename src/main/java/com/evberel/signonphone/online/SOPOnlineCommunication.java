/*
 * Runs the online signing workflow for a token. It first checks whether this device may sign, then
 * chains three web service calls in order: server version, expected token length, and sign task.
 * Each call runs as an async task and reports back through the listener callbacks in this class,
 * and each callback starts the next call. One shared instance holds the token, customer, URLs,
 * credentials and the single in-flight task, and every step first checks that no earlier task is
 * still running. Failures go to handleError, or are retried on a background thread once the
 * timeout window has passed; an active sign task opens the capture screen.
 */
package com.evberel.signonphone.online;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.evberel.enums.DigestAlgorithms;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.FileHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.HashBinding;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.SOPWebserviceType;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.GetTokenLengthTaskResult;
import com.evberel.webservice.result.GetVersionResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetSignTaskAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetTokenLengthAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetVersionAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareLoadMappingLogoAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.bouncycastle.util.encoders.Hex;
import org.kobjects.base64.Base64;

/**
 * Listens for the async tasks it starts. Only the version, token length, sign task and logo
 * callbacks have bodies; the rest of the listener methods are empty.
 */
public class SOPOnlineCommunication implements ConfigChangeAwareAsyncTaskListener {
    private static final String DEBUG_TAG = "SOPOnlineCommunication";
    private static SOPOnlineCommunication sSopOnlineCommunication;
    /**
     * Holds the one workflow request in flight. It counts as busy until it is null or reports
     * FINISHED, and result handlers, cancellation and retries reset it to null.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTask = null;
    /**
     * Kept apart from mAsyncWebServiceTask, so a logo download neither blocks nor is blocked by
     * the version, token length and sign task chain.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTaskLogo = null;
    /**
     * Timeout in milliseconds for workflow requests, overwritten from resources by both start
     * methods. retryWebservice also uses it as the wait window before a retry.
     */
    private int mWebServiceTimeout = 15000;

    /**
     * The token being signed. It is compared against the server's token length, sent with the sign
     * task request, inserted into error texts and passed to the capture screen.
     */
    String mToken;
    private String mUrlServer;
    private String mUrlServerCustomer;
    private String mCredentialsUsername = null;
    private String mCredentialsPassword = null;
    private SOPCustomer mCurrentCustomer;
    /**
     * Passed to startActivityForResult, so the current activity can match the capture screen's
     * result to this request.
     */
    private int mActivityRequestCode = 0;

    /**
     * Stays null until a version call succeeds; getServerVersion turns null into V1.
     */
    public ServerVersion mServerVersion = null;
    /**
     * When true, the three workflow result handlers skip all processing and only clear the task
     * field. Within this class it is only reset to false, in startCaptureSignatureFromSDK.
     */
    public boolean mStopGettingSignTask = false;
    /**
     * Set when getVersion starts a request and cleared by the sign task result unless that result
     * schedules a retry. A retry thread reruns its call only while this is true.
     */
    public boolean mGettingSignTask = false;
    /**
     * Wall-clock start of the latest workflow request; retryWebservice subtracts elapsed time from
     * the timeout using it.
     */
    private long mLastWebserviceStartTime = 0L;

    /**
     * Receives logo bytes and error notices and may be null. The SDK start path never sets it, so
     * it keeps whatever an earlier call stored.
     */
    private SOPOnlineResultListener mResultListener = null;

    public enum ServerVersion {
        V1,
        V2,
        V3;

        public static ServerVersion getVersion(final String serverVersion) {
            if (!TextUtils.isEmpty(serverVersion)) {
                final String[] versionSplit = serverVersion.split("\\.");
                final int major = Integer.parseInt(versionSplit[0], 10);
                final int minor = Integer.parseInt(versionSplit[1], 10);
                final int maintenance = Integer.parseInt(versionSplit[2], 10);
                final int build = Integer.parseInt(versionSplit[3], 10);

                // The all-zero version counts as the newest kind, the same as any major above 6.
                if (major > 6 || major == 0 && minor == 0 && maintenance == 0 && build == 0) {
                    return ServerVersion.V3;
                } else if (major == 6) {
                    if (minor >= 5) {
                        return ServerVersion.V3;
                    } else if(minor > 0) {
                        return ServerVersion.V2;
                    }
                }
            }
            return V1;
        }
    }

    /**
     * Private, so instances come only from sharedInstance.
     */
    private SOPOnlineCommunication() {
    }

    /**
     * Creates the instance on first use and returns that same object until onDestroy clears it.
     */
    public static SOPOnlineCommunication sharedInstance() {
        if (sSopOnlineCommunication == null) {
            sSopOnlineCommunication = new SOPOnlineCommunication();
        }
        return sSopOnlineCommunication;
    }

    /**
     * The next sharedInstance call builds a fresh object with default fields. Tasks already
     * started still hold the old object as their listener, so their results go there.
     */
    public static void onDestroy() {
        sSopOnlineCommunication = null;
    }

    /**
     * Stores the listener before the permission check so that handleError inside isAllowedToSign
     * can already notify it. If the check throws, no token, customer or URL is stored and no
     * request starts. After that it loads credentials, the base URL used for logos, and the
     * timeout, then starts getVersion with the configured retry count.
     */
    public void startCaptureSignature(SOPOnlineResultListener resultListener,
                                      String token,
                                      SOPCustomer currentCustomer,
                                      String urlServerCustomer,
                                      int activityRequestCode) throws Exception {

        // get params which set from external app
        mResultListener = resultListener;

        // check if signing is allowed
        isAllowedToSign();

        // The customer URL is the endpoint for all three workflow requests; mUrlServer is used
        // only for logos.
        mUrlServerCustomer = urlServerCustomer;

        // params
        mCurrentCustomer = currentCustomer;
        mToken = token;
        mActivityRequestCode = activityRequestCode;

        // load settings
        reloadAuthentificationSettings();
        mUrlServer = AppContext.mResources.getString(R.string.pref_default_signonphone_server_url_base);
        // Integer.valueOf throws NumberFormatException if the resource is not a decimal number,
        // and that exception leaves this method before any request starts.
        mWebServiceTimeout = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_signonphone_network_timeout));

        // signature workflow
        getVersion(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)));
    }

    /**
     * SDK entry point. It builds a fresh customer from the URL and button colours and clears the
     * stop flag so earlier stops do not swallow results. Unlike startCaptureSignature, it neither
     * reloads credentials nor sets a result listener, so both keep the values left by earlier
     * calls on this instance.
     */
    public void startCaptureSignatureFromSDK(String token,
                                             String customerUrl,
                                             int sigButtonFg,
                                             int sigButtonBg,
                                             int activityRequestCode) throws Exception {
        // check if signing is allowed
        isAllowedToSign();

        // get SDK data
        mCurrentCustomer = new SOPCustomer();
        mCurrentCustomer.mSigButtonFg = sigButtonFg;
        mCurrentCustomer.mSigButtonBg = sigButtonBg;
        mCurrentCustomer.mCustomerURL = customerUrl;
        mStopGettingSignTask = false;
        mToken = token;
        mUrlServerCustomer = mCurrentCustomer.mCustomerURL;
        mWebServiceTimeout = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_signonphone_network_timeout));
        mActivityRequestCode = activityRequestCode;

        // signature workflow
        getVersion(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)));

    }

    /**
     * Runs its checks in order and throws after calling handleError when signing must not proceed.
     * Callers rely on the throw to abort before any request starts.
     */
    private void isAllowedToSign() throws Exception {

        // pen mode is enabled in the preferences, register the pen
        if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), false)) {
            // Registers a pen whenever pen mode is switched on in the preferences, before the pen
            // checks below read the detector.
            PenDeviceDetector.newPenDetected();
        }

        // force pen mode when signing with a finger is not allowed
        if ((PenDeviceDetector.isDeviceWithPen() == false || PenDeviceDetector.isAnyPenActiveAndSupported()) && AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) == false) {
            AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), true);
        }

        // A device without a pen cannot sign at all when finger signing is disallowed, even though
        // pen mode was just forced on above.
        if (PenDeviceDetector.isDeviceWithPen() == false && AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) == false) {
            SIGNificantLog.d("captureSignature, finger allowed to sign = false");
            handleError("Finger is not allowed to sign", AppContext.mResources.getString(R.string.dialog_message_finger_is_not_allowed_to_sign));
            throw new Exception("Finger is not allowed to sign");
        }

        // let the SDK listener decide whether the device may sign
        if (SdkEventListenerWrapper.sharedInstance().onDeviceNotAllowedToSign()) {
            SIGNificantLog.d("captureSignature, isDeviceAllowedToSign = false");
            handleError("Device is not allowed to sign", AppContext.mResources.getString(R.string.dialog_message_device_is_not_allowed_to_sign));
            throw new Exception("Device is not allowed to sign");
        }
    }

    /**
     * Overwrites the shared listener and current customer, which the signing workflow also reads.
     * When a logo task is still running, the call starts nothing and the earlier download's bytes
     * go to the new listener.
     */
    public void loadCustomerLogo(SOPOnlineResultListener resultListener, SOPCustomer customer) {
        mResultListener = resultListener;
        mCurrentCustomer = customer;
        reloadAuthentificationSettings();
        mUrlServer = AppContext.mResources.getString(R.string.pref_default_signonphone_server_url_base);

        // A logo may start only when none was started before or the previous one has finished.
        if (mAsyncWebServiceTaskLogo == null || mAsyncWebServiceTaskLogo.getStatus() == AsyncTask.Status.FINISHED) {
            SIGNificantLog.d(DEBUG_TAG, "loadLogo called");
            // Logos come from the base server URL with a fixed 5000 ms timeout, not from the
            // customer URL or mWebServiceTimeout.
            WebService webService = new WebService(mUrlServer, 5000);

            // set credentials for basic authentication
            if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword)) {
                HashMap<String, String> newRequestHeaderPropertiesMap = new HashMap<>();
                // The header value is built exactly as the username, a colon and the password.
                newRequestHeaderPropertiesMap.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);

                // no custom query params to set
                webService.setRequestHeaderPropertiesAndCustomQueryParams(newRequestHeaderPropertiesMap, null);
            }

            // The logo file name and the full-path flag come from the customer passed into this
            // call.
            mAsyncWebServiceTaskLogo = new ConfigChangeAwareLoadMappingLogoAsyncTask(this, webService,
                    mCurrentCustomer.mLogoFileName, mCurrentCustomer.mUseCompletePath);
            mAsyncWebServiceTaskLogo.setListener(this);
            mAsyncWebServiceTaskLogo.execute();
        }
    }

    /**
     * Cancels only the workflow request, not the logo task. Nulling the field lets the next
     * workflow step start at once instead of failing the busy check.
     */
    public void stopAsyncWebServiceTask() {
        if (mAsyncWebServiceTask != null) {
            mAsyncWebServiceTask.cancel(true);
            mAsyncWebServiceTask = null;
        }
    }

    /**
     * Passes the downloaded bytes on unchanged, then frees the logo slot so loadCustomerLogo can
     * start another download.
     */
    @Override
    public void handleLoadMappingLogoAsyncTaskResult(byte[] result) {
        SIGNificantLog.d(DEBUG_TAG, "handleLoadMappingLogoAsyncTaskResult");

        if (mResultListener != null) {
            mResultListener.onLoadLogoWithResult(result);
        }

        mAsyncWebServiceTaskLogo = null;
    }

    /**
     * Reads the username and password from preferences, falling back to resource defaults. Both
     * start paths and the logo load use the values it stores.
     */
    private void reloadAuthentificationSettings() {
        mCredentialsUsername = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_server_username),
                AppContext.mResources.getString(R.string.pref_default_signonphone_server_username));
        mCredentialsPassword = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_server_password),
                AppContext.mResources.getString(R.string.pref_default_signonphone_server_password));
    }

    //region webservice calls
    void getVersion(final int remainingRetries) {
        // When the session check fails, the workflow ends here with no error shown and no
        // callback. Unlike the other two steps, only getVersion makes this check.
        if (!SessionTimeOutHandler.checkWebServiceSession()) {
            return;
        }

        // An exhausted retry count shows the network error and ends the workflow, and the check
        // comes before the busy check.
        if (checkForLastRetry(remainingRetries)) {
            return;
        }

        // A second start while a request is running is logged and ignored; the running request
        // continues.
        if (mAsyncWebServiceTask != null
                && mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            SIGNificantLog.w(DEBUG_TAG, "getVersion: Webservice is still running");
            return;
        }

        SIGNificantLog.d(DEBUG_TAG, "getVersion called");
        // Marks the workflow as active, so retry threads for this and later steps keep running
        // until the sign task result clears the flag.
        mGettingSignTask = true;

        WebService webService = new WebService(mUrlServerCustomer, mWebServiceTimeout);

        // set credentials for basic authentication
        if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword)) {
            HashMap<String, String> newRequestHeaderPropertiesMap = new HashMap<>();
            newRequestHeaderPropertiesMap.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);

            // no custom query params to set
            webService.setRequestHeaderPropertiesAndCustomQueryParams(newRequestHeaderPropertiesMap, null);
        }

        mAsyncWebServiceTask = new ConfigChangeAwareGetVersionAsyncTask(this, webService, remainingRetries);
        mAsyncWebServiceTask.setListener(this);
        // Recorded just before execute; retryWebservice measures its wait from this moment.
        mLastWebserviceStartTime = System.currentTimeMillis();
        mAsyncWebServiceTask.execute();
    }

    @Override
    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, final int remainingRetries) {
        // A stopped workflow ignores whatever arrives, including errors, and only frees the task
        // slot at the end.
        if (!mStopGettingSignTask) {
            SIGNificantLog.d(DEBUG_TAG, "handleGetVersionAsyncTaskResult");

            // A null result ends the workflow silently: no error is shown and no retry is started.
            if (result != null) {
                try {
                    if (result instanceof GetVersionResult) {
                        GetVersionResult getVersionResult = (GetVersionResult) result;

                        if (getVersionResult.isSuccess()) {
                            // A malformed version string throws here and lands in the catch block
                            // as an unknown error.
                            mServerVersion = ServerVersion.getVersion(getVersionResult.getResult());

                            // Cleared before calling getTokenLength so its busy check does not
                            // find the task that is delivering this result.
                            mAsyncWebServiceTask = null;
                            getTokenLength(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)));
                        } else {
                            handleError(getVersionResult.getErrorCode(), getVersionResult.getErrorMessage());
                        }

                        mAsyncWebServiceTask = null;
                    } else if (result instanceof ErrorInfo && (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) || ((ErrorInfo) result).mErrorID.equals(WebServiceResult.BadPasswordException.toString())) {
                        ErrorInfo errorResult = (ErrorInfo) result;
                        handleError(errorResult.getErrorID(), errorResult.getErrorMessage());
                        SIGNificantLog.w(DEBUG_TAG, "Error result: " + errorResult.getErrorID() + ", message: " + errorResult.getErrorMessage());

                        mAsyncWebServiceTask = null;
                    } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                        SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");
                        handleError(AppContext.mResources.getString(R.string.error_generic),
                                AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_server_error));
                    } else {
                        if (result instanceof ErrorInfo) {
                            ErrorInfo errorResult = (ErrorInfo) result;
                            SIGNificantLog.w(DEBUG_TAG, "Retry webservice, because of occurring error result: " + errorResult.getErrorID() + ", message: " + errorResult.getErrorMessage());
                        }

                        // Retrying is configured on, so an error or unexpected result schedules
                        // the same step again with one fewer retry left.
                        retryWebservice(SOPWebserviceType.GetVersion, remainingRetries);
                    }
                } catch (Exception e) {
                    SIGNificantLog.w(DEBUG_TAG, "Error occuried, please try again: " + e);
                    handleError(AppContext.mResources.getString(R.string.error_generic),
                            AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_error));
                }
            }
        }

        // Also runs when the workflow is stopped or the result is null, so the task slot is freed
        // on every path through this handler.
        mAsyncWebServiceTask = null;
    }

    void getTokenLength(final int remainingRetries) {
        // Has no session check and does not set mGettingSignTask. It relies on getVersion having
        // set the flag, which its retries need.
        if (checkForLastRetry(remainingRetries)) {
            return;
        }

        if (mAsyncWebServiceTask != null
                && mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            SIGNificantLog.w(DEBUG_TAG, "getTokenLength: Webservice is still running");
            return;
        }

        SIGNificantLog.d(DEBUG_TAG, "getVersion called");

        WebService webService = new WebService(mUrlServerCustomer, mWebServiceTimeout);

        // set credentials for basic authentication
        if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword)) {
            HashMap<String, String> newRequestHeaderPropertiesMap = new HashMap<>();
            newRequestHeaderPropertiesMap.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);

            // no custom query params to set
            webService.setRequestHeaderPropertiesAndCustomQueryParams(newRequestHeaderPropertiesMap, null);
        }

        mAsyncWebServiceTask = new ConfigChangeAwareGetTokenLengthAsyncTask(this, webService, remainingRetries);
        mAsyncWebServiceTask.setListener(this);
        mLastWebserviceStartTime = System.currentTimeMillis();
        mAsyncWebServiceTask.execute();
    }

    @Override
    public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result, final int remainingRetries) {
        if (!mStopGettingSignTask) {
            SIGNificantLog.d(DEBUG_TAG, "handleGetTokenLengthAsyncTaskResult");

            if (result != null) {
                try {
                    if (result instanceof GetTokenLengthTaskResult) {
                        GetTokenLengthTaskResult getTokenLengthResult = (GetTokenLengthTaskResult) result;

                        if (getTokenLengthResult.isSuccess()) {
                            String tokenLength = getTokenLengthResult.getResult();

                            mAsyncWebServiceTask = null;

                            // The token must be exactly as long as the server says. For example, a
                            // server value of "12" with a 12-character token requests the sign
                            // task, an 11-character token gives ERR0003, and a non-numeric value
                            // throws into the catch block.
                            if (mToken != null && tokenLength != null && mToken.length() == Integer.parseInt(tokenLength)) {
                                getSignTask(mToken, Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)));
                            } else {
                                handleError("ERR0003", AppContext.mResources.getString(R.string.signonphone_dialog_text_token_has_invalid_length));
                            }
                        } else {
                            handleError(getTokenLengthResult.getErrorCode(), getTokenLengthResult.getErrorMessage());
                        }

                        mAsyncWebServiceTask = null;

                    } else if (result instanceof ErrorInfo && (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection))) {
                        ErrorInfo errorResult = (ErrorInfo) result;
                        handleError(errorResult.getErrorID(), errorResult.getErrorMessage());
                        SIGNificantLog.w(DEBUG_TAG, "Error result: " + errorResult.getErrorID() + ", message: " + errorResult.getErrorMessage());

                        mAsyncWebServiceTask = null;
                    } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                        SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");
                        handleError(AppContext.mResources.getString(R.string.error_generic),
                                AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_server_error));
                    } else {
                        if (result instanceof ErrorInfo) {
                            ErrorInfo errorResult = (ErrorInfo) result;
                            SIGNificantLog.w(DEBUG_TAG, "Retry webservice, because of occurring error result: " + errorResult.getErrorID() + ", message: " + errorResult.getErrorMessage());
                        }

                        // The retry reruns getTokenLength alone; the server version is not fetched
                        // again.
                        retryWebservice(SOPWebserviceType.GetTokenLength, remainingRetries);
                    }
                } catch (Exception e) {
                    SIGNificantLog.w(DEBUG_TAG, "Error occuried, please try again: " + e);
                    handleError(AppContext.mResources.getString(R.string.error_generic),
                            AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_error));
                }
            }
        }

        mAsyncWebServiceTask = null;
    }

    /**
     * Sends the token given here, but retries from retryWebservice always pass mToken.
     */
    void getSignTask(String token, final int remainingRetries) {
        if (checkForLastRetry(remainingRetries)) {
            return;
        }

        if (mAsyncWebServiceTask != null
              && mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            SIGNificantLog.w(DEBUG_TAG, "getSignTask: Webservice is still running");
            return;
        }

        SIGNificantLog.d(DEBUG_TAG, "getSignTask called");
        WebService webService = new WebService(mUrlServerCustomer, mWebServiceTimeout);

        // set credentials for basic authentication
        if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword)) {
            HashMap<String, String> newRequestHeaderPropertiesMap = new HashMap<>();
            newRequestHeaderPropertiesMap.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);

            // no custom query params to set
            webService.setRequestHeaderPropertiesAndCustomQueryParams(newRequestHeaderPropertiesMap, null);
        }

        // The client identifier and IP address are sent with the request, not only logged.
        String clientIdentifier = DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);
        String clientIPAddress = IpAddressUtils.getDeviceIPAddress();

        // Logs only SHA-256 hex digests of the token and client identifier next to the plain IP.
        // If hashing throws, for example on a null value, only the IP is logged and the request
        // still goes out.
        try {
            String tokenSha256 = new String(Hex.encode(HashBinding.fromData(token.getBytes(StandardCharsets.UTF_8), DigestAlgorithms.Sha256).getHash()));
            String clientIdentifierSha256 = new String(Hex.encode(HashBinding.fromData(clientIdentifier.getBytes(StandardCharsets.UTF_8), DigestAlgorithms.Sha256).getHash()));
            SIGNificantLog.i(DEBUG_TAG, "getSignTask for token Sha256: " + tokenSha256 + ", clientIdentifier Sha256: " + clientIdentifierSha256 + ", clientIp: " + clientIPAddress);
        } catch (Exception ex) {
            SIGNificantLog.i(DEBUG_TAG, "getSignTask; clientIp" + clientIPAddress);
        }

        mAsyncWebServiceTask = new ConfigChangeAwareGetSignTaskAsyncTask(this, webService, remainingRetries, token, clientIdentifier, clientIPAddress, true, false);
        mAsyncWebServiceTask.setListener(this);
        mLastWebserviceStartTime = System.currentTimeMillis();
        mAsyncWebServiceTask.execute();
    }

    @Override
    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, final int remainingRetries, boolean isDummyConnection, boolean isSavedKey) {
        if (!mStopGettingSignTask) {
            // stop retrying unless a retry is started below
            mGettingSignTask = false;

            SIGNificantLog.d(DEBUG_TAG, "handleGetSignTaskAsyncTaskResult");

            if (result != null) {
                try {
                    if (result instanceof GetSignTaskResult) {
                        GetSignTaskResult getSignTaskResult = (GetSignTaskResult) result;

                        if (getSignTaskResult.isSuccess()) {
                            // Only an Active task opens the capture screen. The inactive and
                            // deleted states are shown through handleError with the token in the
                            // message, and any other state does nothing.
                            switch (getSignTaskResult.getTaskState()) {
                                case Active: {
                                    captureSignature(getSignTaskResult);
                                    break;
                                }
                                case InactiveAccepted: {
                                    handleError(AppContext.mResources.getString(R.string.signonphone_dialog_title_information),
                                            AppContext.mResources.getString(R.string.signonphone_dialog_text_inactive_accepted, mToken));
                                    break;
                                }
                                case InactiveRejected: {
                                    handleError(AppContext.mResources.getString(R.string.signonphone_dialog_title_information),
                                            AppContext.mResources.getString(R.string.signonphone_dialog_text_inactive_rejected, mToken));
                                    break;
                                }
                                case InactiveUndefined: {
                                    handleError(AppContext.mResources.getString(R.string.signonphone_dialog_title_information),
                                            AppContext.mResources.getString(R.string.signonphone_dialog_text_inactive_undefined, mToken));
                                    break;
                                }
                                case Deleted: {
                                    handleError(AppContext.mResources.getString(R.string.signonphone_dialog_title_token_error),
                                            AppContext.mResources.getString(R.string.signonphone_dialog_text_token_does_not_exist, mToken));
                                    break;
                                }
                            }
                        } else {
                            // A failed call reports the server's own error code and message, with
                            // no retry.
                            handleError(getSignTaskResult.getErrorCode(), getSignTaskResult.getErrorMessage());
                        }

                        mAsyncWebServiceTask = null;

                    } else if (result instanceof ErrorInfo && (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection))) {
                        ErrorInfo errorResult = (ErrorInfo) result;
                        handleError(errorResult.getErrorID(), errorResult.getErrorMessage());
                        SIGNificantLog.w(DEBUG_TAG, "Error result: " + errorResult.getErrorID() + ", message: " + errorResult.getErrorMessage());

                        mAsyncWebServiceTask = null;
                    } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                        SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");
                        handleError(AppContext.mResources.getString(R.string.error_generic),
                                AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_server_error));
                    } else {
                        if (result instanceof ErrorInfo) {
                            ErrorInfo errorResult = (ErrorInfo) result;
                            SIGNificantLog.w(DEBUG_TAG, "Retry webservice, because of occurring error result: " + errorResult.getErrorID() + ", message: " + errorResult.getErrorMessage());
                        }

                        // keep the flag set so the retry thread runs the request again
                        mGettingSignTask = true;
                        retryWebservice(SOPWebserviceType.GetSignTask, remainingRetries);
                    }
                } catch (Exception e) {
                    SIGNificantLog.w(DEBUG_TAG, "Error occuried, please try again: " + e);
                    handleError(AppContext.mResources.getString(R.string.error_generic),
                                AppContext.mResources.getString(R.string.signonphone_dialog_text_unknown_error));
                }
            }
        }

        mAsyncWebServiceTask = null;
    }
    //endregion

    /**
     * @brief retries a failed webservice call again
     * */
    private void retryWebservice(final SOPWebserviceType webserviceType, final int remainingRetries) {
        mAsyncWebServiceTask = null;

        // Get DeltaTime to last start of webservice to ensure to wait in thread for the timeout time before retrying again
        long currentTime = System.currentTimeMillis();
        // For example, a request started at 1000 with a 15000 ms timeout, failing at 4000, gives a
        // delay of 12000 ms. A request that took longer than the timeout gives zero or less, and
        // the retry runs at once.
        final long deltaTime = mLastWebserviceStartTime + mWebServiceTimeout - currentTime;

        // The retried call and its task creation run on this plain thread, not the UI thread,
        // which is why checkForLastRetry posts its error through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait until delta timeout elapsed before retrying again
                if (deltaTime > 0) {
                    try {
                        Thread.sleep(deltaTime);
                    } catch (InterruptedException e) {
                        // An interrupted wait is only printed, and the retry then goes ahead
                        // early.
                        e.printStackTrace();
                    }
                }

                // Read after the wait, so a flag cleared during the wait drops this retry
                // silently.
                if (mGettingSignTask) {
                    switch (webserviceType) {
                        case GetVersion:
                            // Each retry passes one fewer attempt. Starting from 3, calls run with
                            // 3, 2 and 1, and the call with 0 shows the network error instead of
                            // sending a request.
                            getVersion(remainingRetries - 1);
                            break;
                        case GetTokenLength:
                            getTokenLength(remainingRetries - 1);
                            break;
                        case GetSignTask:
                            getSignTask(mToken, remainingRetries - 1);
                            break;
                    }
                }
            }
        }).start();
    }

    /**
     * The title argument often carries an error code rather than a heading. The dialog handler
     * gets the current activity only when it is a FragmentActivity, and null otherwise, together
     * with the current token; the result listener is told afterwards.
     */
    void handleError(String title, String message) {
        FragmentActivity currentActivity = (AppContext.mCurrentActivity instanceof FragmentActivity) ? (FragmentActivity) AppContext.mCurrentActivity : null;
        SOPErrorHandling.sharedInstance().handleError(currentActivity, title, message, this.mToken);

        if (mResultListener != null) {
            mResultListener.onHandleError(title, message);
        }
    }

    /**
     * Returns true to make the caller abort when no retries remain. The error is posted to the UI
     * thread of AppContext.mCurrentActivity, so that activity must be set.
     */
    private boolean checkForLastRetry(final int remainingRetries) {
        // check last retry
        if (remainingRetries <= 0) {
            SIGNificantLog.w("checkForLastRetry = 0 => Show error");

            AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleError(WebServiceResult.Network_Generic_Error.toString(),
                            AppContext.mResources.getString(R.string.error_network));
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Builds the capture screen's extras from the sign task result and starts it from the current
     * activity.
     */
    private void captureSignature(GetSignTaskResult result) {
        Intent signatureCaptureIntent = new Intent(AppContext.mCurrentActivity, SOPCaptureSignature.class);
        signatureCaptureIntent.putExtra("token", mToken);
        signatureCaptureIntent.putExtra("has_description", result.hasDescription());
        // The cast needs mCurrentCustomer to be Parcelable; otherwise it throws
        // ClassCastException.
        signatureCaptureIntent.putExtra("customer", (Parcelable) mCurrentCustomer);
        // Positioning is always sent. The background, areas, binding XML, certificate, texts,
        // license flag and creation ticks are added only when the task has a description.
        signatureCaptureIntent.putExtra("SigPositioning", result.getSignaturePositioning());

        // if description exists, put it in intent
        if (result.hasDescription()) {
            // generate background
            String background_image_bytes = FileHandler.generateSignOnPhoneSigViewBackgroundImage(mToken, Base64.decode(result.getSigningBackgroundImage()));

            // add extras
            signatureCaptureIntent.putExtra("background_image_bytes", background_image_bytes);
            // The third and fourth entries of the area list are added to the first two to give the
            // right and bottom edges. For example, [100, 200, 300, 50] gives left 100, top 200,
            // right 400 and bottom 250.
            signatureCaptureIntent.putExtra("signrectDoc_left", result.getSigningAreaInPixelsFromUpperLeft().get(0));
            signatureCaptureIntent.putExtra("signrectDoc_top", result.getSigningAreaInPixelsFromUpperLeft().get(1));
            signatureCaptureIntent.putExtra("signrectDoc_right", result.getSigningAreaInPixelsFromUpperLeft().get(0) + result.getSigningAreaInPixelsFromUpperLeft().get(2));
            signatureCaptureIntent.putExtra("signrectDoc_bottom", result.getSigningAreaInPixelsFromUpperLeft().get(1) + result.getSigningAreaInPixelsFromUpperLeft().get(3));
            signatureCaptureIntent.putExtra("binding_xml", result.getBindingXml());

            // add necessary encryption certificate to intent
            signatureCaptureIntent.putExtra("bio_encryp_certificat", result.getBiometricEncryptionCertificate());

            // add texts to intent
            signatureCaptureIntent.putExtra("texts", result.getTexts());
            signatureCaptureIntent.putExtra("islicensed", result.isLicensed());
            signatureCaptureIntent.putExtra("creation_ticks", result.getCreationTicks());

            // add sign area in document to intent
            if (!result.getDocumentAreaInPixelsFromUpperLeft().isEmpty()) {
                // The document area is optional: an empty list sends no document-area extras, and
                // a present one uses the same left, top, right and bottom arithmetic.
                signatureCaptureIntent.putExtra("signareaDoc_left", result.getDocumentAreaInPixelsFromUpperLeft().get(0));
                signatureCaptureIntent.putExtra("signareaDoc_top", result.getDocumentAreaInPixelsFromUpperLeft().get(1));
                signatureCaptureIntent.putExtra("signareaDoc_right", result.getDocumentAreaInPixelsFromUpperLeft().get(0) + result.getDocumentAreaInPixelsFromUpperLeft().get(2));
                signatureCaptureIntent.putExtra("signareaDoc_bottom", result.getDocumentAreaInPixelsFromUpperLeft().get(1) + result.getDocumentAreaInPixelsFromUpperLeft().get(3));
            }
        }

        SIGNificantLog.i(DEBUG_TAG, "captureSignature, IsLicensed = " + result.isLicensed());
        // The capture screen's outcome comes back to this activity's onActivityResult under
        // mActivityRequestCode.
        AppContext.mCurrentActivity.startActivityForResult(signatureCaptureIntent, mActivityRequestCode);
    }

    /**
     * Stores V1 when no version has been fetched yet; a later successful version call replaces it.
     */
    public ServerVersion getServerVersion() {
        if(mServerVersion == null) {
            mServerVersion = ServerVersion.V1;
        }

        return mServerVersion;
    }

    //region ConfigChangeAwareAsyncTaskListener interface stub implementation
    @Override
    public void handleAddBioUserResult(AbstractWebServiceResult result) {
    }

    /**
     * This and the neighbouring empty overrides cover listener callbacks for task types this class
     * never starts, so they do nothing.
     */
    @Override
    public void handleAddProfileResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument workstepDoc) {
    }

    @Override
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result, int remainingRetries) {
    }

    @Override
    public void handleCancelTransactionCode_v1Result(WorkstepControllerResult result, String profile) {
    }

    @Override
    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result, DummyWebServiceConnectionAction dummyWebServiceConnectionAction) {
    }

    @Override
    public void handleEnrollTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetLicense_v1Result(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetServerConfigInfoResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetServerInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetUserInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleLoadBulkloadingXMLAsyncTaskResult(String bulkloadingXML) {
    }

    @Override
    public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result) {
    }

    @Override
    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result, int remainingRetries) {
    }

    @Override
    public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
    }

    /**
     * Progress reports are ignored; no progress is forwarded to the result listener.
     */
    @Override
    public void handleTaskProgress(String sourceClass, int progress) {
    }

    @Override
    public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType templateDownloadReturnType) {
    }

    //endregion
}
