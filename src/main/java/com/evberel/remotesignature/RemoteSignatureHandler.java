/*
 * Runs the remote-signature flow for one signature rectangle from a single shared instance:
 * initWithSignature resets per-signature state and reads the user and device ids, and
 * startTransactionCodeSigning opens the user or device screen. Web service calls for server
 * information, request information and sending the transaction code run as async tasks stored in
 * one field. The start methods refuse to launch while that task is unfinished, and the result
 * handlers clear it, store the returned values and open the next screen. startSignCall passes a
 * rendered signature image, the saved device password, the OTP and the server time to the sign
 * handler, and handleSigningCall reacts to the outcome.
 */
package com.evberel.remotesignature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.cipher.state.CipherState;
import com.soldebex.pdf.QuadPoint;
import com.soldebex.pdfnet.PDFNetInitializer;
import com.evberel.enums.WebServiceCall;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.ErrorHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Draw;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.kiosk.ui.AdvertisementView;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.PrepareSendTransactionCodeConfiguration;
import com.evberel.webservice.RequestInformationForSendTransactionCodeConfiguration;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetServerInformationResult;
import com.evberel.webservice.result.RequestInformationForSendTransactionCodeResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetServerInformationTask;
import com.evberel.webservice.thread.ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTransactionCodeAsyncTask;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.Sig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.repackage.ksoap2.serialization.MarshalFloat;

/**
 * Keeps every value of the remote-signature flow in instance fields between screens and web
 * service callbacks. Callers reach it through sharedInstance, and initWithSignature must run first
 * for each rectangle because it sets the workstep id, task id and parameter mode that the later
 * calls read.
 */
public class RemoteSignatureHandler
{
    /**
     * View callback that the start and result methods report to: running and not-running states,
     * errors and value refreshes. initWithSignature sets it to null, so it must be assigned again
     * before startRequestInformationCall, startRequestOTPCall or setServerTime, which call it
     * without a null check.
     */
    public IRemoteSignatureView mRemoteSignatureView;

    /**
     * Created lazily by sharedInstance and kept for the life of the process; per-signature state
     * lives in its fields and is reset by initWithSignature.
     */
    private static RemoteSignatureHandler sSharedInstance = null;

    /**
     * Records which of the two signature parameters, user id and remote device id, were present;
     * startTransactionCodeSigning picks the first screen from it.
     */
    public enum RemoteSignatureParams
    {
        RemoteSignatureParamsUserIdAndDeviceId,
        RemoteSignatureParamsUserIdOnly,
        RemoteSignatureParamsDeviceIdOnly,
        RemoteSignatureParamsNoData
    }

    public RemoteSignatureParams mRemoteSignatureParams;
    /**
     * User id from the signature parameters, sent in both the request-information and the
     * send-transaction-code configurations.
     */
    public String mUserId;
    /**
     * Device chosen for signing; taken from the parameters when given and sent as the device id of
     * the send-transaction-code configuration.
     */
    public String mSelectedDeviceId;
    /**
     * Devices offered for selection. After initWithSignature it holds at most the single parameter
     * device, and a successful request-information result replaces it wholesale with the server's
     * list.
     */
    public List<String> mDeviceIds = new ArrayList<>();
    /**
     * OTP id, filled from the SMS field of the request-information result and passed on in the
     * send-transaction-code configuration.
     */
    public String mOtpId;
    /**
     * Set by signingExpired and cleared only by initWithSignature. A failed sign call that sees it
     * reopens the device screen instead of resetting the sign view.
     */
    public boolean mHasSigningExpired;
    private boolean mIsDemoMode;
    /**
     * True from startSignCall until handleSigningCall runs. While it is true, signingExpired only
     * records the expiry and leaves the screen switch to handleSigningCall.
     */
    private boolean mSignCallRunning;
    /**
     * Hash algorithm reported by the send-transaction-code result.
     */
    public String mHashAlgorithm;
    /**
     * Expiry of the transaction from the send-transaction-code result. setServerTime subtracts the
     * server time from it, so it must be set before that call.
     */
    public Date mExpirationDateTime;
    /**
     * Transaction id from the send-transaction-code result, handed to the sign call.
     */
    public String mTransactionId;
    /**
     * Seconds until expiry as computed by setServerTime, truncated to int.
     */
    public int mExpirationTimeSecondsLeft;
    /**
     * Rectangle being signed. Its id seeds mTaskId, its params bundle gives the transaction mode,
     * and its screen size sets the size of the final image.
     */
    public SignatureRectangle mSignatureRectangle;

    /**
     * The single outstanding web service task. The start methods check its status before launching
     * another, and the three result handlers and cancelClicked set it back to null.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTask = null;

    /**
     * Workstep id of the current document, read in initWithSignature and sent with the
     * request-information and send-transaction-code calls.
     */
    private String mWorkstepId;
    /**
     * Starts as the rectangle id and is replaced by the task id that the send-transaction-code
     * result returns.
     */
    private String mTaskId;
    /**
     * Set by startRequestInformationCall; decides whether a successful request-information result
     * only refreshes the view or opens the device screen.
     */
    private boolean mJustUpdateValues;
    /**
     * Server time as a Date, passed to the sign call as the signing time.
     */
    private Date mSigningTimeSignCall;
    /**
     * The same server time formatted as text with a UTC suffix, drawn on the signature image.
     */
    private String mSigningTime;
    /**
     * Common name of the signing certificate's subject, drawn on the image after the signed-by
     * label.
     */
    private String mCommonName;
    /**
     * Common name of the certificate issuer, drawn after the issued-by label.
     */
    private String mIssuer;
    /**
     * Transaction code passed to the sign call; this class only resets it.
     */
    public String mOtp;
    /**
     * Set when the server time could not be read and the device screen is opened because of it.
     */
    public boolean mShowServerTimeError;

    /**
     * Private, so the only instance comes from sharedInstance.
     */
    private RemoteSignatureHandler()
    {
    }

    // counters used by the string decoder's branch predicates
    private static int sScratchIndexA;
    private static int sScratchIndexB = 1;
    // counters used by the branch predicates of the instance methods
    private static int sPredicateState;
    private static int sPredicateSeed = 1;
    // masks applied to every decoded character
    private static int maskInt = -215493400;
    private static char maskChar = '\uef9d';
    private static long maskLong = 6276973378652329192L;

    public static RemoteSignatureHandler sharedInstance()
    {
        int counter = sPredicateSeed + 15;
        sPredicateState = counter % 128;
        if (counter % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        // Lazy creation; later calls return the same object, whose fields keep the state of the
        // last initialized signature.
        if (sSharedInstance == null) {
            sSharedInstance = new RemoteSignatureHandler();
            counter = sPredicateSeed + 7;
            sPredicateState = counter % 128;
        }
        return sSharedInstance;
    }

    /**
     * This method initializes this class with a signature rectangle. This method checks which remote signature parameters are available.
     * The workstep id is also kept for later access.
     *
     * @param signature The signature rectangle all data is kept in
     * @param sign      The sign object the remote signature parameters are read from
     */
    public void initWithSignature(SignatureRectangle signature, Sig sign)
    {
        // The rectangle's id doubles as the first task id for the request-information and
        // send-transaction-code configurations.
        mSignatureRectangle = signature;
        mWorkstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();
        mTaskId = mSignatureRectangle.mId;

        LicenseCombinationHandler licenseHandler = LicenseCombinationHandler.sharedInstance();
        boolean isServerLicensed = false;
        // Server licensing counts only when license information exists, is not a demo license and
        // reports itself licensed; every other case passes false to the license handler.
        if (WorkstepDocumentHandler.mWorkstepDocument.mClientLicenseInformation != null) {
            int counter = sPredicateSeed + 93;
            sPredicateState = counter % 128;
            if (counter % 2 != 0) {
                WorkstepDocumentHandler.mWorkstepDocument.mClientLicenseInformation.isDemoLicense();
                throw null;
            }
            if (!WorkstepDocumentHandler.mWorkstepDocument.mClientLicenseInformation.isDemoLicense()
                    && WorkstepDocumentHandler.mWorkstepDocument.mClientLicenseInformation.isLicensed()) {
                counter = sPredicateSeed + 91;
                sPredicateState = counter % 128;
                isServerLicensed = true;
            }
        }
        if (!isServerLicensed) {
            int counter = sPredicateState + 65;
            sPredicateSeed = counter % 128;
        }
        // The license handler is updated first so useDemoCertificate sees the new server licensing
        // state; mIsDemoMode later decides whether demo text is drawn on the image.
        licenseHandler.updateIsServerLicensed(isServerLicensed);
        mIsDemoMode = LicenseCombinationHandler.sharedInstance().useDemoCertificate();

        // Every per-signature field is reset so values from a previously signed rectangle, such as
        // the device list, expiry, certificate names, OTP or running task, do not carry over into
        // this one.
        mRemoteSignatureView = null;
        mUserId = null;
        mOtpId = null;
        mSelectedDeviceId = null;
        mDeviceIds = new ArrayList<String>();
        mHasSigningExpired = false;
        mSignCallRunning = false;
        mExpirationDateTime = null;
        mHashAlgorithm = null;
        mTransactionId = null;
        mExpirationTimeSecondsLeft = 0;
        mAsyncWebServiceTask = null;
        mJustUpdateValues = false;
        mSigningTimeSignCall = null;
        mSigningTime = null;
        mCommonName = null;
        mIssuer = null;
        mOtp = null;
        mShowServerTimeError = false;

        // get parameters
        String userId = SignatureParams.getGenericParamValue(sign.mParamsBundle, "trRsNamUserId");
        // Both lookups read the signature's generic params; a missing value arrives as null and
        // decides the mode below.
        String deviceId = SignatureParams.getGenericParamValue(sign.mParamsBundle, "trRsNamRemoteDeviceId");

        // Example: a user id with no device id gives RemoteSignatureParamsUserIdOnly and an empty
        // device list; with both given, the device is also selected and becomes the only list
        // entry.
        if ((userId != null) && (deviceId != null))
        {
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId;
            mUserId = userId;
            mSelectedDeviceId = deviceId;
            mDeviceIds.add(deviceId);
        }
        else if (userId != null)
        {
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsUserIdOnly;
            mUserId = userId;
        }
        else if (deviceId != null)
        {
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsDeviceIdOnly;
            mSelectedDeviceId = deviceId;
            mDeviceIds.add(deviceId);
        }
        else
        {
            // Neither parameter is present, so the flow starts at the user screen.
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsNoData;
        }
    }

    /**
     * This method starts the view for the remote signature signing process after a signature rectangle
     * has been tapped.
     */
    public void startTransactionCodeSigning()
    {
        // Start remote signature workflow depending on given parameters
        if (mRemoteSignatureParams != RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId)
        {
            int counter = sPredicateSeed + 123;
            sPredicateState = counter % 128;
            if (counter % 2 != 0) {
                ((Object) null).hashCode();
                throw null;
            }
            // Reached for DeviceIdOnly and NoData, which both start at the user screen and return
            // at once.
            if (mRemoteSignatureParams != RemoteSignatureParams.RemoteSignatureParamsUserIdOnly)
            {
                openUserActivity();
                counter = sPredicateSeed + 27;
                sPredicateState = counter % 128;
                return;
            }
        }
        // UserIdAndDeviceId and UserIdOnly continue to the device screen, since a user id is
        // already known.
        openDeviceActivity();
        int counter = sPredicateState + 123;
        sPredicateSeed = counter % 128;
        if (counter % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
    }

    /**
     * This method is called at the end of the asynchronous sign task.
     *
     * @param isSuccessful If signing has been successful, boolean is set to true
     */
    public void handleSigningCall(boolean isSuccessful)
    {
        int seed = sPredicateSeed;
        int counter = seed + 61;
        sPredicateState = counter % 128;
        // first of all save that there is no running sign call at the moment
        mSignCallRunning = false;

        // Success dismisses the dialog activity and moves on to the next rectangle. Failure either
        // restarts at the device screen after expiry or resets the sign view.
        if (isSuccessful)
        {
            // The dialog handler is pointed back at the document image before the dialog activity
            // finishes, so later dialogs attach to an activity that still exists.
            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());
            AppContext.mCurrentDialogActivity.finish();

            // wait 100 ms before autostepping to the next signature rectangle
            Thread timer = new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // Clicks on the document view are re-enabled before auto-stepping to
                            // the next rectangle.
                            AppMembers.sDocumentView.setClickable(true);
                            AutoSteppingHandler.autoStepNext();
                        }
                    });

                }
            });
            // The start returns at once, so handleSigningCall finishes well before the delay ends.
            timer.start();

        }
        else
        {
            // An expired transaction is not signed again, so the user is sent back to the device
            // screen to request a new code.
            if (mHasSigningExpired)
            {
                seed += 41;
                sPredicateState = seed % 128;
                boolean failAfterOpen = seed % 2 != 0;
                openDeviceActivity();
                if (failAfterOpen) {
                    int fail = 3 / 0;
                }
            }
            else
            {
                // it is necessary to check again if the signature view is really in the foreground
                if (AppContext.mCurrentDialogActivity instanceof RemoteSignatureSignActivity)
                {
                    // The sign view is told the call has ended so the user can try again.
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                }
            }
        }
    }

    /**
     * Saves the given device password persistently.
     *
     * @param password The password of the selected remote signature device
     */
    public void saveDevicePassword(String password)
    {
        int counter = sPredicateSeed + 97;
        sPredicateState = counter % 128;
        // Stored under the preference key from resources; getDevicePassword reads the same key.
        AppContext.mPreferences.putString
                (AppContext.mResources.getString(R.string.pref_key_remote_signature_device_password),
                        password);
        counter = sPredicateSeed + 119;
        sPredicateState = counter % 128;
        if (counter % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
    }

    /**
     * Reads the device password from persistentent storage and returns it.
     *
     * @return The device password if it has already been saved, otherwise an empty string is returned
     */
    public String getDevicePassword()
    {
        int counter = sPredicateSeed + 39;
        sPredicateState = counter % 128;
        // An empty string is returned when nothing has been saved yet.
        String result = AppContext.mPreferences.getString
                (AppContext.mResources.getString(R.string.pref_key_remote_signature_device_password),
                        "");
        counter = sPredicateSeed + 11;
        sPredicateState = counter % 128;
        if (counter % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return result;
    }

    /**
     * This method calls the remote signature user activity
     */
    private void openUserActivity()
    {
        Activity activity;
        int counter = sPredicateSeed + 115;
        sPredicateState = counter % 128;
        if (counter % 2 != 0) {
            int fail = 5 / 0;
        }
        // A dialog activity in front takes precedence as the launching activity; otherwise the
        // current activity starts the screen.
        if (AppContext.mCurrentDialogActivity == null) {
            activity = AppContext.mCurrentActivity;
            counter = sPredicateState + 35;
            sPredicateSeed = counter % 128;
        } else {
            activity = AppContext.mCurrentDialogActivity;
        }
        final Activity curActivity = activity;
        // Posting to the UI thread lets callers on any thread open the screen.
        curActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent mopubActivityIntent = new Intent(curActivity, RemoteSignatureUserActivity.class);
                // NO_HISTORY keeps the new screen off the back stack once the user leaves it.
                // Unlike the device and sign screens, the launching activity is not finished here.
                mopubActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                curActivity.startActivity(mopubActivityIntent);
            }
        });
        counter = sPredicateSeed + 53;
        sPredicateState = counter % 128;
        if (counter % 2 != 0) {
            throw null;
        }
    }

    /**
     * This method calls the remote signature device activity
     */
    private void openDeviceActivity()
    {
        Activity activity;
        int counter = sPredicateSeed + 37;
        sPredicateState = counter % 128;
        // Same launcher choice as openUserActivity: the front dialog activity if any, otherwise
        // the current activity.
        if (AppContext.mCurrentDialogActivity != null) {
            activity = AppContext.mCurrentDialogActivity;
            counter = sPredicateSeed + 65;
            sPredicateState = counter % 128;
        } else {
            activity = AppContext.mCurrentActivity;
            counter = sPredicateState + 5;
            sPredicateSeed = counter % 128;
        }
        final Activity curActivity = activity;
        curActivity.runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          Intent mopubActivityIntent = new Intent(curActivity, RemoteSignatureDeviceActivity.class);
                                          mopubActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                          curActivity.startActivity(mopubActivityIntent);
                                          // A launching dialog activity is finished so that only
                                          // one remote-signature screen stays open, while the
                                          // document image stays underneath.
                                          if (!(curActivity instanceof DocumentImage))
                                              curActivity.finish();
                                      }
                                  }
        );
    }

    /**
     * This method calls the remote signature sign activity
     */
    private void openSignActivity()
    {
        Activity activity;
        // Same launcher choice and finishing rule as openDeviceActivity, here for the sign screen
        // that opens after a transaction code has been sent.
        if (AppContext.mCurrentDialogActivity != null) {
            activity = AppContext.mCurrentDialogActivity;
        } else {
            int counter = sPredicateState + 25;
            sPredicateSeed = counter % 128;
            activity = AppContext.mCurrentActivity;
            if (counter % 2 == 0) {
                int fail = 15 / 0;
            }
        }
        final Activity curActivity = activity;
        curActivity.runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          Intent mopubActivityIntent = new Intent(curActivity, RemoteSignatureSignActivity.class);
                                          mopubActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                          curActivity.startActivity(mopubActivityIntent);
                                          if (!(curActivity instanceof DocumentImage))
                                              curActivity.finish();
                                      }
                                  }
        );
        int counter = sPredicateSeed + 21;
        sPredicateState = counter % 128;
    }

    /**
     * Call for get server time to check for signing certificate expiration.
     */
    public void getServerTime()
    {
        // A fresh WebService is built per call from the workstep's URL prefix and the shared
        // request headers and query parameters.
        WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        // The task runs with the document image's config-change-aware handler and is stored so the
        // other calls see it as running; its call type is recorded before it starts.
        mAsyncWebServiceTask = new ConfigChangeAwareGetServerInformationTask
                (DocumentImage.sConfigChangeAwareAsyncTaskHandler, webService);

        mAsyncWebServiceTask.mLastWebServiceCall = WebServiceCall.GetServerInformation_v1;
        mAsyncWebServiceTask.execute();
        int counter = sPredicateState + 39;
        sPredicateSeed = counter % 128;
    }

    /**
     * Set server time and calculate expiration time in seconds
     *
     * @param serverTime Returned server time from getServerInfo call
     * @param isUtc      True if the given server time is in UTC
     */
    public void setServerTime(Date serverTime, boolean isUtc)
    {
        // get current date in correct string format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
        // The raw Date goes to the sign call and the formatted text onto the image, so both show
        // the same instant.
        mSigningTimeSignCall = serverTime;
        mSigningTime = dateFormat.format(serverTime);

        // Milliseconds until expiry, then seconds. Example: expiry 12:05:00 and server time
        // 12:00:00 give 300000 ms and 300 seconds.
        long diff = (mExpirationDateTime.getTime() - serverTime.getTime()); // calculate the difference
        long daysDiff = diff / 1000; // returns value in seconds

        // if we got a date which does not respect UTC time zone we have to convert it
        if (!isUtc)
        {
            // getTimezoneOffset gives the minutes to add to local time to reach UTC, and times 60
            // that is seconds. Example: a device at UTC+1 gives -60, so -3600, and 300 seconds
            // left becomes 3900.
            Date localServerTime = serverTime;
            // we get a local time from server, so we have to respect the time zone to correctly calculate the difference
            int utcOffset = localServerTime.getTimezoneOffset() * 60;
            int counter = sPredicateState + 83;
            sPredicateSeed = counter % 128;
            mExpirationTimeSecondsLeft = (int) (daysDiff - utcOffset);
        }
        else
        {
            int counter = sPredicateState + 115;
            sPredicateSeed = counter % 128;
            mExpirationTimeSecondsLeft = (int) daysDiff;
        }

        // The view redraws its countdown from mExpirationTimeSecondsLeft.
        mRemoteSignatureView.onUpdateValues();
        int counter = sPredicateState + 103;
        sPredicateSeed = counter % 128;
    }

    /**
     * Handle result of asynchronous get server information call
     *
     * @param result Result of the server information call
     */
    public void handleGetServerInformationResult(AbstractWebServiceResult result)
    {
        SIGNificantLog.d("handleGetServerInformationResult called");
        if (result != null)
        {
            // Parse errors and unexpected data are caught so the failure path below still runs.
            try
            {
                // Only a GetServerInformationResult is used; an error object or other type falls
                // through to the failure path below.
                if (result instanceof GetServerInformationResult)
                {
                    GetServerInformationResult serverInformationResult = (GetServerInformationResult) result;
                    // set server time which is needed for some further calculation
                    String parseString = "yyyy-MM-dd'T'HH:mm:ss";

                    SimpleDateFormat dateFormat = null;
                    // Locale.getDefault with a category exists only from API 24 (N), so older
                    // devices use the plain default locale.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        dateFormat = new SimpleDateFormat(parseString, Locale.getDefault(Locale.Category.DISPLAY));
                    }
                    else
                    {
                        dateFormat = new SimpleDateFormat(parseString, Locale.getDefault());
                    }
                    // The pattern has no zone field; a ParseException is caught below and handled
                    // as a failed call.
                    Date serverTime = dateFormat.parse(serverInformationResult.getServerTimeUtc());

                    // we always get the UTC time so we do not need to change the time zone
                    setServerTime(serverTime, true);

                    // Clearing the task on success lets the next request start, and returning
                    // skips the failure handling.
                    mAsyncWebServiceTask = null;
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // result was an error
        SIGNificantLog.d("handleGetServerInformationResult: Cannot get server time");
        mAsyncWebServiceTask = null;

        // The device screen is opened with the error flag only when it is not already in front, so
        // a failure does not stack another device screen.
        if (!(AppContext.mCurrentDialogActivity instanceof RemoteSignatureDeviceActivity))
        {
            mShowServerTimeError = true;
            openDeviceActivity();
        }
    }

    /**
     * Signing expired
     */
    public void signingExpired()
    {
        // Recorded even while a sign call is running, so handleSigningCall can react once the call
        // returns.
        mHasSigningExpired = true;
        if (!mSignCallRunning)
        {
            // to update state of remote signature view
            if (AppContext.mCurrentDialogActivity instanceof RemoteSignatureSignActivity)
            {
                int counter = sPredicateState + 115;
                sPredicateSeed = counter % 128;
                boolean failAfterOpen = counter % 2 == 0;
                // The sign screen is replaced by the device screen so a new transaction code can
                // be requested.
                openDeviceActivity();
                if (failAfterOpen) {
                    ((Object) null).hashCode();
                    throw null;
                }
                counter = sPredicateState + 69;
                sPredicateSeed = counter % 128;
            }
        }
    }

    /*
     ****************************************************************************
     **************** Asynchronous calls which spawn asynchronous tasks ****************
     ****************************************************************************
     */

    /**
     * Call for request information
     *
     * @param justUpdateValues if set to true only the values of the view are updated instead of opening the device activity
     */
    public void startRequestInformationCall(boolean justUpdateValues)
    {
        int counter = sPredicateState + 43;
        sPredicateSeed = counter % 128;
        // The flag is stored before the busy check, so a refused call still changes how the next
        // request-information result is handled.
        mJustUpdateValues = justUpdateValues;
        // A task that exists and has not finished blocks a new call; a finished or cleared task
        // lets it through.
        if (mAsyncWebServiceTask != null && mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            SIGNificantLog.e("startRequestInformationCall: Webservice is still running", null);
            return;
        }

        SIGNificantLog.d("startRequestInformationCall called");
        // The view switches to its running state before the task is built; the result handler
        // switches it back.
        mRemoteSignatureView.onWebserviceRunningRepresentation();

        // The configuration carries the current task id and the user id. It is sent as an XML
        // element, together with the workstep's transaction information as XML text.
        RequestInformationForSendTransactionCodeConfiguration configuration = new RequestInformationForSendTransactionCodeConfiguration(mTaskId);


        configuration.setUserId(mUserId);

        WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        TransactionInformation transactionInformation = new TransactionInformation
                (WorkstepDocumentHandler.mWorkstepDocument);

        ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask sign =
                new ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask(
                        DocumentImage.sConfigChangeAwareAsyncTaskHandler, webService,
                        mWorkstepId, configuration.toJdomElement(), transactionInformation.toXMLString());
        mAsyncWebServiceTask = sign;

        mAsyncWebServiceTask.mLastWebServiceCall = WebServiceCall.RequestInformationForSendTransactionCode_v1;
        sign.execute();
        counter = sPredicateState + 111;
        sPredicateSeed = counter % 128;
    }

    /**
     * Handles the result of request information task.
     *
     * @param result Result of the request information call
     */
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result)
    {
        SIGNificantLog.d("handleRequestInformationForSendTransactionCodeAsyncTaskResult");
        // A null result skips all view updates and only clears the task at the end.
        if (result != null) {
            try {
                // A result of another type is either a server ErrorInfo, shown through the error
                // handler on the front dialog activity if there is one, or unknown and only
                // logged; both reset the view.
                if (!(result instanceof RequestInformationForSendTransactionCodeResult)) {
                    if (result instanceof ErrorInfo) {
                        if (AppContext.mCurrentDialogActivity != null) {
                            // The dialog handler is pointed at the dialog activity first so the
                            // error dialog attaches to the screen in front. The cast expects that
                            // activity to be a FragmentActivity.
                            DialogHandler.getInstance().setFragmentManager((FragmentActivity) AppContext.mCurrentDialogActivity);
                            new ErrorHandler((FragmentActivity) AppContext.mCurrentDialogActivity).handleError((ErrorInfo) result);
                        }
                    } else {
                        SIGNificantLog.e("Significant", "Unknown result form server", null);
                    }
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                } else {
                    int counter = sPredicateState + 17;
                    sPredicateSeed = counter % 128;
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                    RequestInformationForSendTransactionCodeResult requestInformationForSendTransactionCodeResult = (RequestInformationForSendTransactionCodeResult) result;
                    // An error inside a typed result is shown by the view itself, together with
                    // the workstep and the call type.
                    if (requestInformationForSendTransactionCodeResult.getErrorInfo() != null) {
                        counter = sPredicateState + 11;
                        sPredicateSeed = counter % 128;
                        if (counter % 2 != 0) {
                            mRemoteSignatureView.showErrorMessage(requestInformationForSendTransactionCodeResult.getErrorInfo(), WorkstepDocumentHandler.mWorkstepDocument, WebServiceCall.RequestInformationForSendTransactionCode_v1);
                        } else {
                            mRemoteSignatureView.showErrorMessage(requestInformationForSendTransactionCodeResult.getErrorInfo(), WorkstepDocumentHandler.mWorkstepDocument, WebServiceCall.RequestInformationForSendTransactionCode_v1);
                            ((Object) null).hashCode();
                            throw null;
                        }
                    } else {
                        // Success stores the OTP id and replaces the whole device list with the
                        // server's.
                        mOtpId = requestInformationForSendTransactionCodeResult.getSMS();
                        mDeviceIds = requestInformationForSendTransactionCodeResult.getDeviceIds();
                        // Example: a refresh started with justUpdateValues true leaves the current
                        // screen in place and only redraws its values.
                        if (mJustUpdateValues) {
                            mRemoteSignatureView.onUpdateValues();
                        } else {
                            openDeviceActivity();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception during handling is logged; the task is still cleared below so a
                // new call can start.
                SIGNificantLog.w("Unknown error occurred: ".concat(String.valueOf(e)));
            }
        }
        mAsyncWebServiceTask = null;
    }

    /**
     * Call for request transaction code
     */
    public void startRequestOTPCall()
    {
        int counter = sPredicateSeed + 87;
        sPredicateState = counter % 128;
        // Same busy rule as startRequestInformationCall: an unfinished task makes this call log
        // and return.
        if (mAsyncWebServiceTask != null && mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED) {
            SIGNificantLog.e("startRequestOTPCall: Webservice is still running", null);
            counter = sPredicateState + 55;
            sPredicateSeed = counter % 128;
            if (counter % 2 == 0) {
                int fail = 53 / 0;
            }
            return;
        }

        SIGNificantLog.d("startRequestOTPCall called");
        mRemoteSignatureView.onWebserviceRunningRepresentation();

        // The configuration names the user, the selected device, the OTP id and the fixed OTP
        // device type SMS.
        PrepareSendTransactionCodeConfiguration configuration = new PrepareSendTransactionCodeConfiguration(mTaskId);

        configuration.setUserId(mUserId);
        configuration.setDeviceId(mSelectedDeviceId);
        configuration.setOtpId(mOtpId);
        configuration.setOtpDeviceType("SMS");

        WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        TransactionInformation transactionInformation = new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);

        // The transaction mode type comes from the signature rectangle's params and is passed with
        // the workstep id, the configuration XML and the transaction information.
        ConfigChangeAwareTransactionCodeAsyncTask sign = new ConfigChangeAwareTransactionCodeAsyncTask
                (DocumentImage.sConfigChangeAwareAsyncTaskHandler, webService, mWorkstepId, configuration.toJdomElement(),
                        transactionInformation.toXMLString(), SignatureParams.getTransactionModeType(mSignatureRectangle.mParamsBundle));
        mAsyncWebServiceTask = sign;
        mAsyncWebServiceTask.mLastWebServiceCall = WebServiceCall.SendTransactionCode_v2;
        sign.execute();
    }

    /**
     * Handles the result of send transactioncode task.
     *
     * @param result Result of the send transaction code call
     */
    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result)
    {
        int counter = sPredicateState + 25;
        sPredicateSeed = counter % 128;
        SIGNificantLog.d("handleSendTransactionCodeRemoteSignatureAsyncTaskResult");
        if (result != null) {
            try {
                // Only a SendTransactionCodeInformation can lead to the sign screen; in every
                // typed case the view leaves its running state first.
                if (result instanceof SendTransactionCodeInformation) {
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                    SendTransactionCodeInformation sendTransactionCodeResult = (SendTransactionCodeInformation) result;
                    if (sendTransactionCodeResult.getErrorInfo() != null) {
                        counter = sPredicateState + 95;
                        sPredicateSeed = counter % 128;
                        if (counter % 2 != 0) {
                            mRemoteSignatureView.showErrorMessage(sendTransactionCodeResult.getErrorInfo(), WorkstepDocumentHandler.mWorkstepDocument, WebServiceCall.SendTransactionCode_v2);
                        } else {
                            mRemoteSignatureView.showErrorMessage(sendTransactionCodeResult.getErrorInfo(), WorkstepDocumentHandler.mWorkstepDocument, WebServiceCall.SendTransactionCode_v2);
                            int fail = 73 / 0;
                        }
                    } else {
                        // The returned values are stored before the sign screen opens. The task id
                        // replaces the rectangle id, and the certificate names are read now so the
                        // image drawn later can show them.
                        mHashAlgorithm = sendTransactionCodeResult.getHashAlgorithm();
                        mExpirationDateTime = sendTransactionCodeResult.getExpirationDateTime();
                        mTaskId = sendTransactionCodeResult.getTaskId();
                        mTransactionId = sendTransactionCodeResult.getTransactionId();
                        setCertificateDetails(sendTransactionCodeResult.getBase64EncodedCertificate());
                        openSignActivity();
                    }
                } else {
                    // Other results are handled as in the request-information handler: an
                    // ErrorInfo goes to the error handler on the front dialog activity, and
                    // anything else is logged.
                    if (result instanceof ErrorInfo) {
                        counter = sPredicateState + 113;
                        sPredicateSeed = counter % 128;
                        if (counter % 2 == 0) {
                            ((Object) null).hashCode();
                            throw null;
                        }
                        if (AppContext.mCurrentDialogActivity != null) {
                            DialogHandler.getInstance().setFragmentManager((FragmentActivity) AppContext.mCurrentDialogActivity);
                            new ErrorHandler((FragmentActivity) AppContext.mCurrentDialogActivity).handleError((ErrorInfo) result);
                        }
                    } else
                        SIGNificantLog.e("Significant", "Unknown result form server", null);

                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                }
            } catch (Exception e) {
                // Unlike the request-information handler, this catch also resets the view, after
                // checking the view for null.
                SIGNificantLog.w("Unknown error occurred: ".concat(String.valueOf(e)));
                if (mRemoteSignatureView != null)
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
            }
        }
        // The task is cleared whatever the outcome, including a null result.
        mAsyncWebServiceTask = null;
        counter = sPredicateState + 49;
        sPredicateSeed = counter % 128;
        if (counter % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
    }

    /**
     * Parses the base64 certificate from the send-transaction-code result and stores the common
     * names of its subject and issuer.
     */
    private void setCertificateDetails(String base64encodedString)
    {
        try
        {
            char keyMask = (char) (15792 - TextUtils.getOffsetAfter("", 0));
            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
            int saltOffset = (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 2138537973;
            Object[] objs = new Object[1];
            // The certificate factory type name is decoded into objs[0] by decryptStringInto from
            // the values computed just above; interning makes it the canonical String instance.
            decryptStringInto("\0\0\0\0", keyMask, saltOffset, "\uf680\u777f\ub07f\u603d", "\u0d2a\uafbd\uffff\u7206\ub6cb", objs);
            CertificateFactory cf = CertificateFactory.getInstance(((String) objs[0]).intern());

            // Base64.DEFAULT accepts line breaks in the encoded text; the decoded bytes are read
            // as one certificate.
            InputStream in = new ByteArrayInputStream(Base64.decode(base64encodedString, Base64.DEFAULT));
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);

            // Only the first CN entry of the subject and of the issuer is used, turned into plain
            // text by IETFUtils.
            mCommonName = IETFUtils.valueToString(new JcaX509CertificateHolder(cert).getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
            mIssuer = IETFUtils.valueToString(new JcaX509CertificateHolder(cert).getIssuer().getRDNs(BCStyle.CN)[0].getFirst().getValue());
        }
        catch (CertificateException e)
        {
            // A certificate that cannot be parsed is logged and leaves both names as they were.
            e.printStackTrace();
            return;
        }
        int counter = sPredicateSeed + 89;
        sPredicateState = counter % 128;
        if (counter % 2 != 0) {
            throw null;
        }
    }

    /**
     * Starts a new asynchronous transaction code sign task
     */
    public void startSignCall()
    {
        int counter = sPredicateState + 97;
        sPredicateSeed = counter % 128;
        if (counter % 2 == 0) {
            // mSignCallRunning is set before the sign handler is called, so an expiry during the
            // call is left to handleSigningCall.
            mSignCallRunning = true;
            SignHandler.handleTransactionCodeRemoteSignatureSignButtonClick
                    (createSignatureImage(0, 1, true),
                            getDevicePassword(), mOtp, mSigningTimeSignCall, mTransactionId, WorkstepDocumentHandler.mWorkstepDocument);
        } else {
            // The arguments are the rendered image, the saved device password, the entered OTP,
            // the server time and the transaction id.
            mSignCallRunning = true;
            SignHandler.handleTransactionCodeRemoteSignatureSignButtonClick
                    (createSignatureImage(0, 0, false),
                            getDevicePassword(), mOtp, mSigningTimeSignCall, mTransactionId, WorkstepDocumentHandler.mWorkstepDocument);
        }
    }

    /**
     * Cancel button was clicked
     */
    public void cancelClicked()
    {
        int counter = sPredicateState + 49;
        int seed = counter % 128;
        sPredicateSeed = seed;
        if (counter % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        // Cancelling with interrupt and dropping the reference lets the start methods launch a new
        // call at once, since they only check this field.
        if (mAsyncWebServiceTask != null)
        {
            seed += 65;
            sPredicateState = seed % 128;
            mAsyncWebServiceTask.cancel(true);
            mAsyncWebServiceTask = null;
        }
        counter = sPredicateState + 51;
        sPredicateSeed = counter % 128;
        if (counter % 2 == 0) {
            throw null;
        }
    }

    /**
     * create signature image
     */
    public Bitmap createSignatureImage(int x, int y, boolean isPreview) {
        int counter = sPredicateState + 95;
        int seed = counter % 128;
        sPredicateSeed = seed;
        // The final image ignores x and y and takes the rectangle's screen size, which
        // createSignatureImageOfSize then triples; previews use x and y as width and height.
        // Example: a 200 by 60 rectangle gives a 600 by 180 bitmap.
        if (!isPreview) {
            return createSignatureImageOfSize((int) mSignatureRectangle.getScreenRect().width(), (int) mSignatureRectangle.getScreenRect().height(), false);
        }
        seed += 121;
        sPredicateState = seed % 128;
        return createSignatureImageOfSize(x, y, true);
    }

    /**
     * method for creating generic signature image of specified size; if it is no preview the size is tripled
     *
     * @param width     Width of the image
     * @param height    Height of the image
     * @param isPreview True if the image is a preview
     * @return The signature image or null if there is not enough memory
     */
    private Bitmap createSignatureImageOfSize(int width, int height, boolean isPreview)
    {
        int counter = sPredicateState + 107;
        int seed = counter % 128;
        sPredicateSeed = seed;
        if (counter % 2 == 0) {
            throw null;
        }
        // Non-preview sizes are tripled before the bitmap is allocated, and all margins and font
        // sizes below work on the tripled size.
        if (!isPreview)
        {
            width *= 3;
            height *= 3;
            seed += 25;
            sPredicateState = seed % 128;
        }
        Canvas canvas = new Canvas();

        // Anti-aliasing, dithering and bitmap filtering smooth the black text drawn onto the white
        // bitmap.
        Paint signatureTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

        signatureTextPaint.setColor(Color.BLACK);
        Bitmap bitmap;
        try
        {
            // The bitmap uses the app-wide preferred config and is cleared to white before the
            // canvas draws on it.
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmaps.sBitmapOpts.inPreferredConfig);
            bitmap.eraseColor(Color.WHITE);
            canvas.setBitmap(bitmap);
        }
        catch (OutOfMemoryError e)
        {
            if (AppContext.mCurrentDialogActivity != null)
            {
                AppContext.mCurrentDialogActivity.showDialog(2);
            }
            return null;
        }
        int spaceBetweenTextLines = 119;
        counter = sPredicateState + 119;
        seed = counter % 128;
        sPredicateSeed = seed;
        // Non-preview images use left and top margins of 9 and 6 pixels between lines; previews
        // use a top margin of 10.
        int canvasLineTopOffset = 9;
        int canvasLineLeftOffset;
        if (!isPreview)
        {
            canvasLineLeftOffset = 9;
        }
        else
        {
            int next = seed + 117;
            sPredicateState = next % 128;
            canvasLineLeftOffset = next % 2 != 0 ? 127 : 7;
        }
        if (isPreview)
        {
            canvasLineTopOffset = 10;
        }
        if (isPreview)
        {
            int next = seed + 75;
            sPredicateState = next % 128;
            if (next % 2 == 0) {
                spaceBetweenTextLines = 7;
            }
        }
        else
        {
            spaceBetweenTextLines = 6;
        }
        // The signed-by and issued-by lines may use at most 40 and 60 percent of the width inside
        // the margins. Example: width 600 and left margin 9 leave 582, giving 232.8 and 349.2.
        float nameWidth = (width - (canvasLineLeftOffset * 2)) * 0.4F;
        double issuerWidth = (width - (canvasLineLeftOffset * 2)) * 0.6;

        String signedByText =
                AppContext.mResources.getString(R.string.RemoteSignatureViewSignedBy);
        String issuedByText =
                AppContext.mResources.getString(R.string.RemoteSignatureViewIssuedBy);
        String signingTimeInformationText =
                AppContext.mResources.getString(R.string.RemoteSignatureViewSigningTimeInfo);
        String ipAdressText =
                AppContext.mResources.getString(R.string.RemoteSignatureViewIPAdressInfo);
        String signerCommonName = mCommonName;
        String signerIssuer = mIssuer;
        String signingTime = mSigningTime;
        // The IP address is read at drawing time, not when the transaction code was sent.
        String iPAdress = IpAddressUtils.getDeviceIPAddress();

        // Matched by canvas.restore after drawing.
        canvas.save();

        boolean fontSizeFound = false;

        /* Canvas lines: Name, Issuer, Signing time, IP address */
        // determine largest possible fontsize with respect to canvas size

        int signedByFontSize = 1;
        Rect signByTextBounds = new Rect();
        Rect signCertTextBounds = new Rect();
        Rect issByTextBounds = new Rect();
        Rect issCertTextBounds = new Rect();

        // The font size grows by one from 1 until the signed-by line reaches its width share, the
        // issued-by line reaches its share, or four text lines, three gaps and twice the left
        // margin reach the height. Example: height 180, gap 6 and margin 9 stop once the line
        // height reaches 36.
        while (!fontSizeFound)
        {
            signatureTextPaint.setTextSize(signedByFontSize);

            signatureTextPaint.getTextBounds(signedByText, 0, signedByText.length(),
                    signByTextBounds);
            // The common name and issuer must be non-null here; they come from
            // setCertificateDetails.
            signatureTextPaint.getTextBounds(signerCommonName, 0, signerCommonName.length(),
                    signCertTextBounds);
            signatureTextPaint.getTextBounds(issuedByText, 0, issuedByText.length(),
                    issByTextBounds);
            signatureTextPaint.getTextBounds(signerIssuer, 0, signerIssuer.length(),
                    issCertTextBounds);

            boolean widthReached = (signByTextBounds.width() + signCertTextBounds.width() >= nameWidth);
            boolean widthReachedIssuer = (issByTextBounds.width() + issCertTextBounds.width() >= issuerWidth);
            boolean heightReached = ((spaceBetweenTextLines * 3) + (signByTextBounds.height() * 4) + (canvasLineLeftOffset * 2) >= height);

            if (widthReached || widthReachedIssuer || heightReached)
            {
                fontSizeFound = true;
            }
            else
            {
                ++signedByFontSize;
            }
        }

        // The loop stops at the first size that no longer fits, so one step back gives the largest
        // fitting size; size 1 is kept as the floor.
        if (signedByFontSize == 1)
        {
            signedByFontSize = 1;
        }
        else
        {
            signedByFontSize -= 1;
        }

        SIGNificantLog.d("Detected Fontsize for remote signature: " + (float) signedByFontSize);

        // The chosen size is set again because the loop left the paint at the first size that did
        // not fit.
        signatureTextPaint.setTextSize(signedByFontSize);

        Rect bounds = new Rect();
        signatureTextPaint.getTextBounds(signedByText, 0, signedByText.length(), bounds);
        // The height of the signed-by label at the chosen size serves as the line height for all
        // four lines.
        int lineHeight = bounds.height();

        // Values start at 40 percent of the inner width plus the left margin, truncated to a whole
        // pixel; with 582 inner pixels and margin 9 that is 241.
        float valueLeftOffset = (int) ((width - (canvasLineLeftOffset * 2)) * 0.4f + canvasLineLeftOffset);

        // Line n has its baseline at the top margin plus n line heights plus n-1 gaps, so the
        // label and the value on a line share the same y.
        canvas.drawText(signedByText, canvasLineLeftOffset, canvasLineTopOffset + lineHeight, signatureTextPaint);
        canvas.drawText(signerCommonName, valueLeftOffset, canvasLineTopOffset + lineHeight, signatureTextPaint);

        canvas.drawText(issuedByText, canvasLineLeftOffset, canvasLineTopOffset + (2 * lineHeight) + spaceBetweenTextLines, signatureTextPaint);
        canvas.drawText(signerIssuer, valueLeftOffset, canvasLineTopOffset + (2 * lineHeight) + spaceBetweenTextLines, signatureTextPaint);

        canvas.drawText(signingTimeInformationText, canvasLineLeftOffset, canvasLineTopOffset + (3 * lineHeight) + (2 * spaceBetweenTextLines), signatureTextPaint);
        canvas.drawText(signingTime, valueLeftOffset, canvasLineTopOffset + (3 * lineHeight) + (2 * spaceBetweenTextLines), signatureTextPaint);

        // The IP line is the lowest; its baseline is the top margin plus four line heights and
        // three gaps.
        canvas.drawText(ipAdressText, canvasLineLeftOffset, canvasLineTopOffset + 4 * lineHeight + 3 * spaceBetweenTextLines, signatureTextPaint);
        canvas.drawText(iPAdress, valueLeftOffset, canvasLineTopOffset + (4 * lineHeight) + (3 * spaceBetweenTextLines), signatureTextPaint);

        // draw Demo usage text if needed
        Draw.generateDemoUsageForSignature(mIsDemoMode, bitmap, signatureTextPaint, canvas);
        canvas.restore();

        // Callers get null only when the allocation above failed.
        return (bitmap);
    }

    /**
     * Decodes an encoded string and stores it in the first element of the given array.
     *
     * @param salt       Encoded salt characters
     * @param keyMask    Mask applied to the first key character
     * @param saltOffset Offset added to the third salt character
     * @param key        Encoded key characters
     * @param cipherText Encoded characters of the string
     * @param result     Array receiving the decoded string
     */
    private static void decryptStringInto(String salt, char keyMask, int saltOffset, String key, String cipherText, Object[] result) {
        int counter = sScratchIndexA + 121;
        int index = counter % 128;
        sScratchIndexB = index;
        if (counter % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        // A null cipherText, key or salt leaves its array null, which then fails at the copies
        // below.
        char[] cipherTextChars;
        if (cipherText != null) {
            index += 69;
            sScratchIndexA = index % 128;
            cipherTextChars = cipherText.toCharArray();
        } else {
            cipherTextChars = null;
        }
        char[] keyChars;
        if (key != null) {
            counter = sScratchIndexB + 119;
            sScratchIndexA = counter % 128;
            keyChars = key.toCharArray();
        } else {
            keyChars = null;
        }
        char[] saltSourceChars;
        if (salt != null) {
            counter = sScratchIndexB + 57;
            sScratchIndexA = counter % 128;
            saltSourceChars = salt.toCharArray();
            if (counter % 2 != 0) {
                int fail = 23 / 0;
            }
        } else {
            saltSourceChars = null;
        }
        CipherState cipherState = new CipherState();
        // The key and salt are copied so the changes below stay local to this call; the salt needs
        // at least three characters and the key at least one.
        char[] tempKey = new char[keyChars.length];
        char[] saltChars = new char[saltSourceChars.length];
        System.arraycopy(keyChars, 0, tempKey, 0, tempKey.length);
        System.arraycopy(saltSourceChars, 0, saltChars, 0, saltChars.length);
        // keyMask changes the first key character and saltOffset the third salt character, so the
        // same stored text decodes differently when these arguments differ.
        tempKey[0] = (char) (tempKey[0] ^ keyMask);
        saltChars[2] = (char) (saltChars[2] + saltOffset);
        // The output has exactly one character per cipherText character; cipherState.radius is the
        // position and is stepped once per loop.
        char[] out = new char[cipherTextChars.length];
        cipherState.radius = 0;
        while (cipherState.radius < out.length) {
            counter = sScratchIndexA + 75;
            sScratchIndexB = counter % 128;
            // Each step takes a salt index s and a key index from the shared state, updates the
            // key and salt arrays, and then XORs the new key character with the current cipherText
            // character and the three fixed masks.
            int s = AdvertisementView.saltIndex(cipherState);
            int left = PDFNetInitializer.l(cipherState);
            // tempKey[radius % 4] cycles through the first four key characters.
            QuadPoint.o(cipherState, tempKey[cipherState.radius % 4] * 32718, saltChars[s]);
            saltChars[left] = MarshalFloat.m(tempKey[left] * 32718, saltChars[s]);
            tempKey[left] = cipherState.shapeChar;
            out[cipherState.radius] = (char) (int) (tempKey[left] ^ cipherTextChars[cipherState.radius]
                    ^ (maskLong ^ 0x571c4a07f327d4e8L)
                    ^ (int) (maskInt ^ 0x571c4a07f327d4e8L)
                    ^ (char) (int) (maskChar ^ 0x571c4a07f327d4e8L));
            cipherState.radius++;
        }
        // The decoded text comes back through the first array slot, so result must have at least
        // one element.
        result[0] = new String(out);
    }
}
