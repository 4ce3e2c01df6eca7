/*
 * Runs the phone-side signing screen: it asks either a connected client (through mCommunication)
 * or the customer's web service for the task tied to mToken, shows the capture view once a task
 * description arrives, then encrypts and renders the drawn signature and sends both back. Socket
 * requests run on plain threads and post their results to the UI thread, while web-service
 * requests run as async tasks that call back into the handle…AsyncTaskResult methods. Two timers
 * drive the polling: a one-second getSignTask loop while waiting, and a two-second token check
 * while a task is shown. Failed requests are retried with a shrinking counter until
 * checkForLastRetry reports an error.
 */
package com.evberel.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SignatureModes;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.CanvasHelper;
import com.evberel.helper.Draw;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.XmlHandling;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.IBinding;
import com.evberel.signature.Packet;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;
import com.evberel.signonphone.SOPWebserviceType;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.signonphone.json.SOPJsonBuilder;
import com.evberel.signonphone.local.SOPSocketCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.CancelTaskResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.SetSignTaskResultResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCancelTaskResultAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetSignTaskAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareSetSignTaskResultAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.kobjects.base64.Base64;

public class SOPCaptureSignature extends AbstractSOPCaptureSignature<SOPSocketCommunication> implements ConfigChangeAwareAsyncTaskListener {

    /**
     * Keys shared by the saved-instance Bundle and the retained map, so onCreate can read the same
     * values from whichever one survives recreation. The connected-mode value stored under the
     * first key is whether the disconnect button was enabled when the state was saved.
     */
    private static final String LASTCONFIG_isConnectedMode = "isConnectedMode";
    private static final String LASTCONFIG_currentCustomer = "currentCustomer";

    /**
     * Keys read from the launching intent's extras in onCreate. The token and customer identify
     * the session, and has_description tells whether the task was already fetched before this
     * screen opened, which decides between showing the capture view at once and waiting for a
     * task.
     */
    public static final String BUNDLE_TOKEN = "token";
    public static final String BUNDLE_CUSTOMER = "customer";
    public static final String BUNDLE_HAS_DESCRIPTION = "has_description";

    /**
     * Creation ticks identify which task is on screen. Token-check responses are compared against
     * them, and a different value makes handleGetSignTaskResult fetch the task again with its
     * description.
     */
    public static final String BUNDLE_CREATION_TICKS = "creation_ticks";

    /**
     * The four sides of the document rectangle passed in the extras. onCreate uses them only when
     * all four keys are present; otherwise the view keeps its own rectangle.
     */
    public static final String BUNDLE_SIGNAREADOCLEFT = "signareaDoc_left";
    public static final String BUNDLE_SIGNAREADOCRIGHT = "signareaDoc_right";
    public static final String BUNDLE_SIGNAREADOCTOP = "signareaDoc_top";
    public static final String BUNDLE_SIGNAREADOCBOTTOM = "signareaDoc_bottom";


    /**
     * Extras placed in the result intent that finishWithResult hands back to the caller: the token
     * on error and disconnect paths, and a reconnect request when the client socket stops
     * answering.
     */
    public static final String INTENT_BUNDLE_TOKEN = "intent_bundle_token";
    public static final String INTENT_BUNDLE_DO_RECONNECT = "intent_bundle_do_reconnect";


    /**
     * Sent with every web-service request, named in the on-screen texts and SDK events, and
     * returned in the result intents.
     */
    private String mToken;
    /**
     * Comes from the extras when the task was fetched before start, or from reinitializeSigView
     * when a task arrives here; it is also embedded in the result JSON.
     */
    private long mCreationTicks;

    /**
     * Decides in onCreate whether the capture view is shown at once and whether the token-check
     * timer or the getSignTask poll starts.
     */
    private boolean mHasDescriptionAtStart = false;

    // Webservice related
    private String mCredentialsUsername;
    /**
     * Credentials are attached as an Authorization header on web-service requests whenever
     * SOPAuthenticationHandler says they should be added.
     */
    private String mCredentialsPassword;
    /**
     * The four mLast… signature fields hold the arguments of the latest web-service upload, so
     * retryWebservice can resend exactly the same payload after a failure.
     */
    private String mLastEncryptedSignatureData;
    private RectF mLastBoundingbox;
    private String mLastBase64SignatureImage;

    private AdditionalInformationConfigValues mLastAdditionalSignatureInformation;

    /**
     * Set whenever a web-service task starts; retryWebservice waits until this time plus
     * mWebServiceTimeout has passed before trying again.
     */
    private long mLastWebserviceStartTime = 0;
    /**
     * Replaced in onCreate by the resource value. Only the getSignTask path passes it to its
     * WebService; the upload and cancel paths build their WebService from the URL alone.
     */
    private int mWebServiceTimeout = 15000;

    private SOPCustomer mCurrentCustomer;

    /**
     * Foreground slot for upload and cancel tasks, and background slot for getSignTask. A new task
     * starts only when its slot is null or FINISHED, so a request issued while another of the same
     * slot is still in flight is dropped.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTask = null;
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTaskBackground = null;

    /**
     * Both timers are recreated on each start and nulled on stop; handleGetSignTaskResult tests
     * mTimerGetSignTask for null to decide whether polling must be started again.
     */
    private Timer mTimerGetSignTask = null;
    private Timer mTimerIsTokenValid = null;
    /**
     * Set after a successful upload or a server-side cancel. The next Active token-check response
     * that finds no poll timer running clears it and starts the one-second poll.
     */
    private boolean mStartGetSignTask = false;

    /**
     * True between onResume and onPause. The result handlers check it and, when it is false, stop
     * the view and timers and disconnect the socket instead of acting on the result.
     */
    private boolean mActivityRunning = false;
    /**
     * The flags of the latest web-service getSignTask, reused by retryWebservice and by the
     * decision in handleGetSignTaskAsyncTaskResult whether to retry at all.
     */
    private boolean mLastReturnDescription = false;
    private boolean mLastIsTokenValidRequest = false;

    /**
     * retryWebservice checks these after its wait, so a cancel or disconnect during the wait
     * suppresses the retry. Starting a request clears the flag of another kind: getSignTask clears
     * the upload flag, setSignTaskResult clears the getSignTask flag, and cancelTask clears its
     * own.
     */
    private boolean mStopRetryingGetSignTaskWebservice = false;
    private boolean mStopRetryingSetSignTaskWebservice = false;
    private boolean mStopRetryingCancelSignTaskWebservice = false;

    /**
     * Selects the "cancelled" wording in setConnectToText; it is cleared when a new task is
     * displayed.
     */
    private boolean mTaskWasCancelled = false;

    /**
     * Ensures onSignatureViewWillClose reaches the SDK listener once, even though several paths
     * lead to finishWithResult.
     */
    private boolean mSDKUserAlreadyInformed = false;

    /**
     * Once set, both timer starters return at once, so a late result or callback cannot restart
     * polling after disconnect has begun.
     */
    private boolean mDisconnectButtonClicked = false;

    /**
     * Reads credentials and timeout, then sets up the screen from the extras: either the capture
     * view for a task that is already known, or a waiting state. It then restores the
     * connected-mode flag and customer from retained or saved state, picks pen or touch input, and
     * starts one of the two polling timers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SIGNificantLog.d("SOPCaptureSignature", "SOPCaptureSignature, onCreate");
        super.onCreate(savedInstanceState);

        mDisconnectButtonClicked = false;

        mCredentialsUsername = AppContext.mPreferences.getString(getString(R.string.pref_key_signonphone_server_username), getString(R.string.pref_default_signonphone_server_username));
        mCredentialsPassword = AppContext.mPreferences.getString(getString(R.string.pref_key_signonphone_server_password), getString(R.string.pref_default_signonphone_server_password));

        // Integer.valueOf throws NumberFormatException if the resource text is not a plain
        // integer.
        mWebServiceTimeout = Integer.valueOf(getResources().getString(R.string.pref_default_signonphone_network_timeout));

        Bundle extras = getIntent().getExtras();
        boolean isConnectedMode = false;

        // Without extras, no token, customer or colors are set here; only the retained or saved
        // state read below can supply the customer.
        if (extras != null) {
            mHasDescriptionAtStart = extras.getBoolean(BUNDLE_HAS_DESCRIPTION);

            // settings were already pulled from server
            if (mHasDescriptionAtStart) {
                mCreationTicks = extras.getLong(BUNDLE_CREATION_TICKS);
                hideNotificationText();
                if (mSigView != null) {
                    if (extras.containsKey(BUNDLE_SIGNAREADOCLEFT) && extras.containsKey(BUNDLE_SIGNAREADOCRIGHT)
                            && extras.containsKey(BUNDLE_SIGNAREADOCTOP) && extras.containsKey(BUNDLE_SIGNAREADOCBOTTOM)) {
                        // RectF takes left, top, right, bottom, so the extras are read in that
                        // order rather than in the order the keys are declared.
                        RectF documentRect = new RectF(extras.getFloat(BUNDLE_SIGNAREADOCLEFT), extras.getFloat(BUNDLE_SIGNAREADOCTOP),
                                extras.getFloat(BUNDLE_SIGNAREADOCRIGHT), extras.getFloat(BUNDLE_SIGNAREADOCBOTTOM));
                        mSigView.setSOPSignRectDoc(documentRect);
                    }

                    mSigView.setShowWatermark(!mIsLicensed);
                    mSigView.setVisibility(View.VISIBLE);
                    mSigView.setEnabled(true);
                }
                if (mSignModeIndicator != null) {
                    mSignModeIndicator.setVisibility(View.VISIBLE);
                }
            }
            else {
                // No task yet: the ESAW app closes at once through the disconnect path and skips
                // all of the setup below, while other apps show a progress indicator until a task
                // arrives.
                if (AppContext.isESAWApp()) {
                    onDisconnectClicked();
                    return;
                } else {
                    mSigViewProgressContainer.setVisibility(View.VISIBLE);
                }
            }

            if (mSigView != null) {
                mSigView.setSlideUpSignatureField(true);
                mSigView.setDPI(96);
            }

            mToken = extras.getString(BUNDLE_TOKEN);
            mCurrentCustomer = (SOPCustomer) extras.getParcelable(BUNDLE_CUSTOMER);

            // A session connected to a client uses the static default colors; otherwise the colors
            // come from mCurrentCustomer, which must be non-null by this point.
            if (mConnectedToClient) {
                applyServerIdentifierColors();
            } else {
                applyCustomerColors();
            }
        }

        if (!mHasDescriptionAtStart) {
            setConnectToText();
        }

        if (mTexts != null && mTexts.containsKey("FieldDescription")) {
            applyFieldDescriptorChanges(mTexts.get("FieldDescription"));
        }

        this.toggleHeaderButtons(!mHasDescriptionAtStart);

        // Check whether we re-initializing a previously destroyed or stopped activity
        // (for example due to a screen rotation)
        final HashMap<String, Object> data = (HashMap<String, Object>) getLastNonConfigurationInstance();

        if (data == null)
        {
            SIGNificantLog.d("SOPCaptureSignature", "SOPCaptureSignature onCreate, keine daten aus getLastNonConfigurationInstance");
            if (savedInstanceState != null) {
                isConnectedMode = savedInstanceState.getBoolean(LASTCONFIG_isConnectedMode);
                mCurrentCustomer = (SOPCustomer) savedInstanceState.get(LASTCONFIG_currentCustomer);
            }
        } else {
            isConnectedMode = (Boolean) data.get(LASTCONFIG_isConnectedMode);
            mCurrentCustomer = (SOPCustomer) data.get(LASTCONFIG_currentCustomer);
        }

        // The flag holds whether the disconnect button was enabled when state was saved; when it
        // is true the capture view is stopped, otherwise a shown task gets its input mode chosen
        // here.
        if (isConnectedMode) {
            stopSigView();
        } else {
            if (mHasDescriptionAtStart) {
                boolean penEnabledInPrefs = PenDeviceDetector.isPenEnabledInPrefs();
                // Pen mode is chosen only when a pen is active and supported and also enabled in
                // the preferences; any other combination falls back to touch.
                SignatureModes currentSignMode = PenDeviceDetector.isAnyPenActiveAndSupported() && penEnabledInPrefs ? SignatureModes.SignatureMode_Pen : SignatureModes.SignatureMode_Touch;
                setNewSignatureMode(currentSignMode);
                showSignModeToastMessage();
            }
        }

        // The enroll app starts no timer. A task already known is watched by the two-second token
        // check; otherwise the one-second poll waits for a task.
        if (!AppContext.isEnrollApp()) {
            if (mHasDescriptionAtStart) //enable timer for isTokenValid
                startTimerIsTokenValid();
            else //start timer for getSignTask
                startTimerGetSignTask();
        }

        // post runs the loop after the spinner has been attached and laid out, so its item views
        // exist and can be recolored to the same foreground color as the buttons.
        if (mSignatureColorSpinner != null)
            mSignatureColorSpinner.post(() -> {
                for (int i = 0; i < mSignatureColorSpinner.getChildCount(); i++) {
                    TextView text = mSignatureColorSpinner.getChildAt(i).findViewById(R.id.spinner_signature_color_textview);
                    text.setTextColor(mConnectedToClient ? SOPCustomer.sDefaultSigButtonFg : mCurrentCustomer.mSigButtonFg);
                }
            });
    }

    /**
     * Back is never a plain close: the SDK listener is told the view failed, then the full
     * disconnect path runs.
     */
    @Override
    public void onBackPressed() {
        SdkEventListenerWrapper.sharedInstance().onSignatureViewFailedWithResult("onBackPressed");
        onDisconnectClicked();
    }

    /**
     * Enroll simply disconnects. Otherwise polling stops, retries of pending get and set requests
     * are blocked, the waiting text returns (except in ESAW), and a cancel request is sent with
     * the full retry count. The button is disabled only while this synchronous part runs.
     */
    @Override
    protected void onCancelSignatureClicked() {
        // disable cancel button since it can be clicked many times
        mCancelButton.setClickable(false);

        if (AppContext.isEnrollApp()) {
            onDisconnectClicked();
            return;
        }

        stopTimers();
        mTaskWasCancelled = true;

        setSignatureAvailable(false);
        mCurrentlyInSignMode = false;
        mStopRetryingSetSignTaskWebservice = true;
        mStopRetryingGetSignTaskWebservice = true;

        if (!AppContext.isESAWApp()) {
            setConnectToText();
            stopSigView();
        }
        // The retry counter comes from a resource string; each retry decrements it, and
        // checkForLastRetry stops once it reaches zero.
        cancelTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)));

        mCancelButton.setClickable(true);
    }

    /**
     * Only the enroll app clears the drawn strokes here and marks the signature unavailable again.
     */
    @Override
    protected void onRetrySignatureClicked() {
        if (AppContext.isEnrollApp()) {
            if (mSigView != null) {
                mSigView.clear();
                mSigView.reset();
            }
            setSignatureAvailable(false);
        }
    }

    @Override
    protected void onSkipSignatureClicked() {

    }

    /**
     * Clicking is disabled at once to ignore repeated taps, since onDisconnectClicked finishes the
     * activity.
     */
    @Override
    protected void onDisconnectSignatureClicked() {
        mDisconnectButton.setClickable(false);
        onDisconnectClicked();
    }

    /**
     * Whether the color choice is offered comes from a boolean resource, not from the task or the
     * customer.
     */
    @Override
    protected boolean isAllowedToAlterSignatureColor() {
        return AppContext.mResources.getBoolean(R.bool.pref_default_allow_change_sig_color);
    }

    @Override
    protected void onCreateOverflowButtonPopupMenu(PopupMenu popup) {
        // does nothing - not needed here
    }

    @Override
    protected boolean onOverflowButtonPopupMenuItemClicked(MenuItem menuItem) {
        return false;
    }

    /**
     * Checks every 2000 ms, after an initial 2000 ms delay, whether the shown task is still valid
     * by calling getSignTask with isTokenValidRequest set, on the Timer's own thread. The enroll
     * app and a started disconnect both prevent it.
     */
    private void startTimerIsTokenValid() {
        if (AppContext.isEnrollApp()) {
            return;
        }

        // if user pressed "disconnect" button, don't start polling anymore
        if (mDisconnectButtonClicked) {
            return;
        }

        mTimerIsTokenValid = new Timer();
        mTimerIsTokenValid.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SIGNificantLog.d("SOPCaptureSignature", "startTimerIsTokenValid getSignTask");
                getSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), false, true);
            }
        }, 2000, 2000);
    }

    /**
     * Polls every 1000 ms, after a 1000 ms delay, without asking for the description, so responses
     * only say whether a task exists; handleGetSignTaskResult then issues a separate request with
     * the description.
     */
    private void startTimerGetSignTask() {
        // Do not start a new timer if we already pushed "Disconnect button"
        if (mDisconnectButtonClicked) {
            return;
        }

        mTimerGetSignTask = new Timer();
        mTimerGetSignTask.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ": startTimerGetSignTask getSignTask");
                getSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), false, false);
            }
        }, 1000, 1000);
    }

    /**
     * cancel stops future runs and purge drops the cancelled tasks; nulling the field is what
     * handleGetSignTaskResult tests to decide whether the poll must be restarted.
     */
    private void stopTimerGetSignTask() {
        if (mTimerGetSignTask != null) {
            mTimerGetSignTask.cancel();
            mTimerGetSignTask.purge();
            mTimerGetSignTask = null;
        }
    }

    private void stopTimerIsTokenValid() {
        if (mTimerIsTokenValid != null) {
            mTimerIsTokenValid.cancel();
            mTimerIsTokenValid.purge();
            mTimerIsTokenValid = null;
        }
    }

    private void stopTimers() {
        stopTimerGetSignTask();
        stopTimerIsTokenValid();
    }

    /**
     * Timers run on their own threads and would keep issuing requests after finish, so they are
     * stopped here as well.
     */
    @Override
    public void finish() {
        super.finish();
        stopTimers();
    }

    /**
     * Common exit for results. The SDK close event fires at most once, a cancelled result clears
     * the drawn strokes, and a null intent is replaced with an empty one so the caller always
     * receives an Intent.
     */
    private void finishWithResult(int resultCode, Intent data) {
        stopTimers();

        if (!mSDKUserAlreadyInformed) {
            mSDKUserAlreadyInformed = true;
            SdkEventListenerWrapper.sharedInstance().onSignatureViewWillClose();
        }
        if (resultCode == Activity.RESULT_CANCELED)
        {
            if (mSigView != null)
                mSigView.clear();
        }

        setResult(resultCode, data != null ? data :new Intent());
        finish();
    }

    /**
     * Tints the button bar, progress bar, color spinner and the four action buttons with the
     * static default colors. If the action views are ImageButtons, assigning them to Button
     * variables throws ClassCastException, and the catch tints them as ImageButtons instead.
     */
    private void applyServerIdentifierColors() {
        findViewById(R.id.SigButtonBar).setBackgroundColor(SOPCustomer.sDefaultSigButtonBg);

        try {
            mProgressBarSigView.getIndeterminateDrawable().setColorFilter(SOPCustomer.sDefaultSigButtonBg, PorterDuff.Mode.SRC_IN);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (mSignatureColorSpinner != null) {
                // newDrawable creates a fresh drawable from the current background's constant
                // state, and the color filter is applied to that instance, which then replaces the
                // background.
                Drawable newBackground = mSignatureColorSpinner.getBackground().getConstantState().newDrawable();
                newBackground.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_ATOP);
                mSignatureColorSpinner.setBackground(newBackground);
            }

            Button acceptButton = findViewById(R.id.AcceptButton);
            if (acceptButton != null) {
                acceptButton.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                // getCompoundDrawables returns left, top, right, bottom, so index 0 is the icon
                // left of the text; buttons without one get only the text color.
                Drawable d = acceptButton.getCompoundDrawables()[0];
                if (d != null)
                    d.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
            }
            Button retryButton = findViewById(R.id.RetryButton);
            if (retryButton != null) {
                retryButton.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                Drawable d = retryButton.getCompoundDrawables()[0];
                if (d != null)
                    d.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
            }
            Button cancelButton = findViewById(R.id.CancelButton);
            if (cancelButton != null) {
                cancelButton.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                Drawable d = cancelButton.getCompoundDrawables()[0];
                if (d != null)
                    d.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
            }
            Button disconnectButton = findViewById(R.id.DisconnectButton);
            if (disconnectButton != null) {
                disconnectButton.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                Drawable d = disconnectButton.getCompoundDrawables()[0];
                if (d != null)
                    d.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
            }

        } catch (Exception ex) {
            // Fall back to image buttons

            ImageButton acceptButton = findViewById(R.id.AcceptButton);
            if (acceptButton != null)
                acceptButton.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
            ImageButton retryButton = findViewById(R.id.RetryButton);
            if (retryButton != null)
                retryButton.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
            ImageButton cancelButton = findViewById(R.id.CancelButton);
            if (cancelButton != null)
                cancelButton.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
            ImageButton disconnectButton = findViewById(R.id.DisconnectButton);
            if (disconnectButton != null)
                disconnectButton.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyCustomerColors() {
        // Same tinting as applyServerIdentifierColors but with the customer's colors. It also
        // darkens the navigation bar and gives each action button a pressed-state background.
        findViewById(R.id.SigButtonBar).setBackgroundColor(mCurrentCustomer.mSigButtonBg);

        try {
            mProgressBarSigView.getIndeterminateDrawable().setColorFilter(mCurrentCustomer.mSigButtonBg, PorterDuff.Mode.SRC_IN);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The navigation-bar color is set inside runOnUiThread, with the customer background color
        // passed to GeneralUtils.darkerColor with factor 0.8.
        runOnUiThread(() -> {
            // Navigation bar (Back Key, Home Button etc.)
            getWindow().setNavigationBarColor(GeneralUtils.darkerColor(mCurrentCustomer.mSigButtonBg, 0.8f));
        });

        try {
            if (mSignatureColorSpinner != null) {
                Drawable newBackground = mSignatureColorSpinner.getBackground().getConstantState().newDrawable();
                newBackground.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_ATOP);
                mSignatureColorSpinner.setBackground(newBackground);
            }

            // Pressed background: alpha is kept and each RGB channel is scaled by 0.8 and
            // truncated, so a channel of 200 becomes 160 and one of 255 becomes 204.
            int mSigButtonBackground = Color.argb(
                    Color.alpha(mCurrentCustomer.mSigButtonBg),
                    (int) (Color.red(mCurrentCustomer.mSigButtonBg) * 0.8f),
                    (int) (Color.green(mCurrentCustomer.mSigButtonBg) * 0.8f),
                    (int) (Color.blue(mCurrentCustomer.mSigButtonBg) * 0.8f));

            Button acceptButton = findViewById(R.id.AcceptButton);
            if (acceptButton != null) {
                acceptButton.setTextColor(mCurrentCustomer.mSigButtonFg);
                Drawable d = acceptButton.getCompoundDrawables()[0];
                if (d != null)
                    d.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
                // StateListDrawable uses the first state set that matches, so the pressed entry
                // must come before the empty set, which matches every state and leaves unpressed
                // buttons transparent.
                StateListDrawable acceptDrawable = new StateListDrawable();
                acceptDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(mSigButtonBackground));
                acceptDrawable.addState(new int[]{}, new ColorDrawable(0x00000000));
                acceptButton.setBackground(acceptDrawable);
            }
            Button retryButton = findViewById(R.id.RetryButton);
            if (retryButton != null) {
                retryButton.setTextColor(mCurrentCustomer.mSigButtonFg);
                Drawable d = retryButton.getCompoundDrawables()[0];
                if (d != null)
                    d.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
                StateListDrawable retryDrawable = new StateListDrawable();
                retryDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(mSigButtonBackground));
                retryDrawable.addState(new int[]{}, new ColorDrawable(0x00000000));
                retryButton.setBackground(retryDrawable);
            }
            Button cancelButton = findViewById(R.id.CancelButton);
            if (cancelButton != null) {
                cancelButton.setTextColor(mCurrentCustomer.mSigButtonFg);
                Drawable d = cancelButton.getCompoundDrawables()[0];
                if (d != null)
                    d.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
                StateListDrawable cancelDrawable = new StateListDrawable();
                cancelDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(mSigButtonBackground));
                cancelDrawable.addState(new int[]{}, new ColorDrawable(0x00000000));
                cancelButton.setBackground(cancelDrawable);
            }
            Button disconnectButton = findViewById(R.id.DisconnectButton);
            if (disconnectButton != null) {
                disconnectButton.setTextColor(mCurrentCustomer.mSigButtonFg);
                Drawable d = disconnectButton.getCompoundDrawables()[0];
                if (d != null)
                    d.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
                StateListDrawable disconnectDrawable = new StateListDrawable();
                disconnectDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(mSigButtonBackground));
                disconnectDrawable.addState(new int[]{}, new ColorDrawable(0x00000000));
                disconnectButton.setBackground(disconnectDrawable);
            }

        } catch (Exception ex) {
            // Fall back to image buttons

            ImageButton acceptButton = findViewById(R.id.AcceptButton);
            if (acceptButton != null)
                acceptButton.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
            ImageButton retryButton = findViewById(R.id.RetryButton);
            if (retryButton != null)
                retryButton.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
            ImageButton cancelButton = findViewById(R.id.CancelButton);
            if (cancelButton != null)
                cancelButton.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
            ImageButton disconnectButton = findViewById(R.id.DisconnectButton);
            if (disconnectButton != null)
                disconnectButton.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Encrypts mSignatureData with the certificate received from the server, or with the demo
     * certificate when unlicensed, bound to the task's binding XML, and returns the result as an
     * XML string. A missing binding yields null except in enroll, which encrypts without one;
     * encryption errors are logged and also yield null, which processCompletedSignature turns into
     * a cancelled result.
     */
    private String getEncryptedSignature() {
        mSignatureData.setUseCertificateFromFileSystem(false);
        mSignatureData.setCertificateFromServer(mBioEncryptCertificate);
        if (!mIsLicensed) {
            mSignatureData.setUseDemoCertificate(true);
        }

        IBinding binding = IBinding.getBindingFromString(mBindingXML);
        if (binding != null) {
            mSignatureData.setBinding(binding);
        } else {
            if (AppContext.isEnrollApp()) {
                // ENROLL, don't set binding
            } else {
                return null;
            }
        }

        try {
            return XmlHandling.elementToString(mSignatureData.Encrypt().ToElement());
        } catch (Exception e) {
            SIGNificantLog.e("SOPCaptureSignature", "Error while encrypting singature!", e);
        }

        return null;
    }

    /**
     * Renders the captured packets into a transparent PNG sized to the bounding box and returns it
     * Base64-encoded. Returns null only when the bitmap cannot be allocated, after showing the
     * out-of-memory dialog.
     */
    private String generateBase64SignatureImage(RectF boundingBox) {
        Canvas mergedBitmapCanvas = new Canvas();
        Path currentPath = new Path();
        currentPath.incReserve(200);
        Paint currentPathPaint = new Paint();
        currentPathPaint.setAntiAlias(true);
        currentPathPaint.setDither(true);
        currentPathPaint.setFilterBitmap(true);
        currentPathPaint.setStyle(Paint.Style.STROKE);
        currentPathPaint.setStrokeJoin(Paint.Join.ROUND);
        currentPathPaint.setStrokeCap(Paint.Cap.ROUND);

        // Stroke width comes from a preference string; Float.valueOf throws NumberFormatException
        // if it is not a number.
        float penWidth = Float.valueOf(AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigthickness), getResources().getString(R.string.pref_default_sigthickness)));
        currentPathPaint.setStrokeWidth(penWidth);

        BitmapFactory.Options bitmapOps = new BitmapFactory.Options();
        bitmapOps.inPreferredConfig = Bitmaps.getBestBitmapConfig();
        bitmapOps.inMutable = true;

        Bitmap mergedBitmap;
        try {
            // The bitmap size is the bounding box size rounded to the nearest pixel, so a box
            // 120.4 by 60.6 gives a 120 by 61 bitmap. A box that is empty or shorter than half a
            // pixel gets a size of one pixel in that direction. Only OutOfMemoryError is caught here.
            mergedBitmap = Bitmap.createBitmap(Math.max(1, (int) Math.rint(boundingBox.width())),
                    Math.max(1, (int) Math.rint(boundingBox.height())), bitmapOps.inPreferredConfig);
            // Clears the new bitmap to fully transparent so only the strokes and the unlicensed
            // watermark end up visible.
            mergedBitmap.eraseColor(0);
            mergedBitmapCanvas.setBitmap(mergedBitmap);
            if (!mIsLicensed) {
                CanvasHelper.drawWatermark(mergedBitmapCanvas);
            }
        } catch (OutOfMemoryError e) {
            showDialog(DIALOG_OUT_OF_MEMORY);
            return null;
        }

        // Now take all packets from the signature data
        Packet[] packets = mSignatureData.getSignatureData();

        // Deep Copy list of packets
        Packet[] fixedPackets = new Packet[packets.length];
        for (int i = 0; i < packets.length; i++) {
            fixedPackets[i] = new Packet(packets[i]);
        }

        // Each y is flipped against the signature-area height and then both coordinates are
        // shifted to the box origin. With height 300, box left 40 and top 200, a packet at (100,
        // 50) becomes y 250, then (60, 50).
        int signatureHeight = mSignatureData.getDeviceInfo().SignatureArea.getHeight();

        for (int i = 0; i < fixedPackets.length; i++) {
            // Fix the y-values within each packet
            fixedPackets[i].setYF(signatureHeight - fixedPackets[i].getYF());

            // Move the packets relative to the bounding box
            fixedPackets[i].setXF(fixedPackets[i].getXF() - boundingBox.left);
            fixedPackets[i].setYF(fixedPackets[i].getYF() - boundingBox.top);
        }

        // Arrays.asList gives a fixed-size view over the array; it is copied into an ArrayList for
        // rePaintSignature.
        List<Packet> listPackets = Arrays.asList(fixedPackets);
        ArrayList<Packet> arrayListPackets = new ArrayList<>(listPackets);

        int[] signatureColors = null;
        if (mSigView != null) {
            signatureColors = mSigView.getSignatureColorsWithIntArray();
        }

        // No matching colors from the view => use the preferred signature color for all packets
        if (signatureColors == null || signatureColors.length != packets.length) {
            signatureColors = new int[packets.length];
            int colorInt = Color.parseColor(AppContext.mPreferences.getString(getString(R.string.pref_key_sigcolor), getString(R.string.pref_default_sigcolor)));
            for (int i = 0; i < packets.length; i++) {
                signatureColors[i] = colorInt;
            }
        }

        // Offsets are zero because the packets were already moved into the bitmap's coordinate
        // space.
        Draw.rePaintSignature(mergedBitmapCanvas, currentPathPaint, currentPath, arrayListPackets, signatureColors, penWidth, 0.0f, 0.0f);

        ByteArrayOutputStream strm = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        mergedBitmap.compress(Bitmap.CompressFormat.PNG, 100, strm);
        return Base64.encode(strm.toByteArray());
    }

    /**
     * Shows the waiting text in one of three forms: the connected client's display name, a token
     * whose task was cancelled, or a plain token, each followed by the waiting-for-task line.
     * Whether a progress bar accompanies it comes from a boolean resource.
     */
    private void setConnectToText() {
        boolean showProgressBar = AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);

        if (mConnectedToClient) {
            showNotificationText(showProgressBar, getString(R.string.signonphone_TextViewConnectedToClient, mServerIdentifier.getDisplayName()) + "\n" + getString(R.string.signonphone_TextViewWaitingForSigningTask));
        } else if (mTaskWasCancelled) {
            showNotificationText(showProgressBar, getString(R.string.signonphone_text_view_connected_with_token_cancelled, mToken) + "\n" + getString(R.string.signonphone_TextViewWaitingForSigningTask));
        } else {
            showNotificationText(showProgressBar, getString(R.string.signonphone_text_view_connected_with_token, mToken) + "\n" + getString(R.string.signonphone_TextViewWaitingForSigningTask));
        }
    }

    /**
     * Sends the signature result, either over the client socket or via the customer's web service.
     */
    private void setSignTaskResult(final int retryCounter, final RectF boundingBox, final String encryptedSignatureData,
                                   final String base64SignatureImage, final AdditionalInformationConfigValues additionalSignatureInformation) {
        // With the retry counter used up, an error is shown instead and nothing is sent.
        if (checkForLastRetry(retryCounter))
            return;

        // Polling is stopped while the upload is in flight; handleSetSignTaskResult starts it
        // again through a token check after a successful upload.
        stopTimers();

        SIGNificantLog.d("SOPCaptureSignature", "setSignTaskResult called");

        // Socket path: the request runs on a new thread and the result is posted to the UI thread.
        // A null result means the client did not answer, so the activity finishes cancelled with a
        // reconnect request, at most once because mActivityRunning is cleared first.
        if (mConnectedToClient) {
            String json = SOPJsonBuilder.setSignTaskResultWithToken(null, mCreationTicks, encryptedSignatureData, base64SignatureImage, boundingBox, additionalSignatureInformation);
            Thread t = new Thread(() -> {
                SetSignTaskResultResult result = mCommunication.setSignTask(json);
                AppContext.mCurrentActivity.runOnUiThread(() -> {
                    if (result == null) {
                        if (mActivityRunning) {
                            mActivityRunning = false;
                            Intent data = new Intent();
                            data.putExtra(INTENT_BUNDLE_DO_RECONNECT, true);
                            finishWithResult(Activity.RESULT_CANCELED, data);
                        }
                    } else {
                        handleSetSignTaskResult(result);
                    }
                });
            });
            t.start();
        } else {
            // If an upload or cancel task is still running in the foreground slot, this call sends
            // nothing.
            if (mAsyncWebServiceTask == null || mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
                WebService ws = new WebService(mCurrentCustomer.mCustomerURL);

                if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword)) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);
                    ws.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
                }
                mAsyncWebServiceTask = new ConfigChangeAwareSetSignTaskResultAsyncTask(this, ws, retryCounter,
                        this.mToken, mCreationTicks, encryptedSignatureData, base64SignatureImage, boundingBox, additionalSignatureInformation);

                mAsyncWebServiceTask.setListener(this);
                // Kept so retryWebservice can resend the same payload.
                this.mLastEncryptedSignatureData = encryptedSignatureData;
                this.mLastBoundingbox = boundingBox;
                this.mLastBase64SignatureImage = base64SignatureImage;
                mLastAdditionalSignatureInformation = additionalSignatureInformation;
                mLastWebserviceStartTime = System.currentTimeMillis();
                // Starting an upload allows GetSignTask retries again, which an earlier cancel may
                // have blocked.
                mStopRetryingGetSignTaskWebservice = false;
                mAsyncWebServiceTask.execute(new Void[0]);
            }
        }
    }

    /**
     * Applies an upload result from either path. It re-enables the disconnect button that
     * processCompletedSignature disabled and, if the activity is no longer running, tears down and
     * disconnects the socket instead. On success it sends a token check with mStartGetSignTask
     * set, whose Active answer then starts the one-second poll, and shows a toast and fires the
     * SDK accepted event; on failure the server's error is shown.
     */
    private void handleSetSignTaskResult(SetSignTaskResultResult result) {
        if (result == null) {
            result = new SetSignTaskResultResult();
        }

        if (mDisconnectButton != null) {
            mDisconnectButton.setClickable(true);
            setViewEnabled(mDisconnectButton, true);
        }

        // Happens, when another task (getSignTask) is running and now gets finished before this setSignTask....
        if (!mActivityRunning) {
            stopSigView();
            stopTimers();


            if (mCommunication != null) {
                new Thread(() -> {
                    mCommunication.disconnect();
                }).start();
            }
            return;
        }

        if (result.isSuccess()) {
            // WebService was successful

            //Now we can start the getSignTask Timer
            mStartGetSignTask = true;
            getSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), false, true);

            runOnUiThread(() -> {
                String successfullyToastMessage = getString(R.string.signonphone_toast_message_sign_successful, new Date().toString());
                SIGNificantToast toast = SIGNificantToast.makeText(AppContext.mContext, successfullyToastMessage, Toast.LENGTH_SHORT);
                toast.show();
                SdkEventListenerWrapper.sharedInstance().onSignatureAccepted(mToken);
            });
        } else {
            handleError(result.getErrorCode(), result.getErrorMessage(), true);
        }
    }

    /**
     * Dispatches a web-service upload result. A typed result is handled directly. An ErrorInfo or
     * unknown result becomes an error dialog when the retry preference is off, or a delayed retry
     * when it is on. Any exception while handling is shown as a generic error. The foreground slot
     * is cleared afterwards so the next request can start; a null result only clears the slot.
     */
    @Override
    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result, int retryCounter) {
        if (result != null) {
            try {
                if (result instanceof SetSignTaskResultResult) {
                    SetSignTaskResultResult checkedResult = (SetSignTaskResultResult) result;
                    handleSetSignTaskResult(checkedResult);
                    this.mAsyncWebServiceTask = null;
                } else {
                    if (result instanceof ErrorInfo && !AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                        ErrorInfo errorInfo = (ErrorInfo) result;
                        SIGNificantLog.w("SOPCaptureSignature", "Error result: " + errorInfo.getErrorID());
                        handleError(errorInfo.getErrorID(), errorInfo.getErrorMessage(), true);
                        this.mAsyncWebServiceTask = null;
                    } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                        SIGNificantLog.w("SOPCaptureSignature", "Unknown result form server");
                        String errorCode = getString(R.string.error_generic);
                        String errorMessage = getString(R.string.signonphone_dialog_text_unknown_server_error);
                        handleError(errorCode, errorMessage, true);
                    } else {
                        if (result instanceof ErrorInfo) {
                            ErrorInfo errorInfo = (ErrorInfo) result;
                            SIGNificantLog.w("SOPCaptureSignature", "Retry webservice, because of occurring error result: " + errorInfo.getErrorID() + ", message: " + errorInfo.getErrorMessage());
                        }
                        retryWebservice(SOPWebserviceType.SetSignTask, retryCounter);
                    }
                }
            } catch (Exception ex) {
                SIGNificantLog.w("SOPCaptureSignature", "Error occuried, please try again: " + ex);

                String errorCode = getString(R.string.error_generic);
                String errorMessage = getString(R.string.signonphone_dialog_text_unknown_error);
                handleError(errorCode, errorMessage, true);
            }
        }

        this.mAsyncWebServiceTask = null;


    }

    /**
     * Asks for the current task. returnDescription requests the full task with image and areas,
     * and isTokenValidRequest marks a check of an already shown task. The enroll app never asks,
     * and an exhausted retry counter shows an error instead of sending. The device id and IP
     * address go with every request.
     */
    void getSignTask(final int retryCounter, final boolean returnDescription, final boolean isTokenValidRequest) {
        if (AppContext.isEnrollApp())
            return;

        if (checkForLastRetry(retryCounter))
            return;

        String deviceId = DeviceUuidFactory.getEmailAndDeviceIdAsString(this);
        String ipAddr = IpAddressUtils.getDeviceIPAddress();

        if (mConnectedToClient) {

            String json = SOPJsonBuilder.getSignTaskWithToken_V1(null, deviceId, ipAddr, returnDescription);
            // The socket request runs off the UI thread and its result is applied on the UI thread
            // only while the activity is running. A null answer finishes with a reconnect request.
            Thread t = new Thread(() -> {
                if (mCommunication != null) {
                    GetSignTaskResult result = mCommunication.getSignTask(json);

                    AppContext.mCurrentActivity.runOnUiThread(() -> {
                        if (mActivityRunning) {
                            if (result == null) {
                                mActivityRunning = false;
                                Intent data = new Intent();
                                data.putExtra(INTENT_BUNDLE_DO_RECONNECT, true);
                                finishWithResult(Activity.RESULT_CANCELED, data);
                            } else {
                                handleGetSignTaskResult(result, returnDescription, isTokenValidRequest);
                            }
                        }
                    });
                }
            });
            t.start();
        } else {
            // Uses the background slot, so a poll tick while another getSignTask is still running
            // is skipped rather than queued.
            if (mAsyncWebServiceTaskBackground == null || mAsyncWebServiceTaskBackground.getStatus() == AsyncTask.Status.FINISHED) {
                WebService ws = new WebService(mCurrentCustomer.mCustomerURL, mWebServiceTimeout);

                if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword)) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);
                    ws.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
                }
                mAsyncWebServiceTaskBackground = new ConfigChangeAwareGetSignTaskAsyncTask(this, ws,
                        retryCounter, this.mToken, deviceId, ipAddr, returnDescription, isTokenValidRequest);

                mAsyncWebServiceTaskBackground.setListener(this);
                this.mLastReturnDescription = returnDescription;
                this.mLastIsTokenValidRequest = isTokenValidRequest;
                mLastWebserviceStartTime = System.currentTimeMillis();
                mStopRetryingSetSignTaskWebservice = false;

                mAsyncWebServiceTaskBackground.execute(new Void[0]);
            }
        }
    }

    /**
     * Returns true and posts a generic network error to the UI thread once the counter is zero or
     * below. If the resource holds 3, the first call and retries with 2 and 1 are sent, and the
     * retry with 0 shows the error.
     */
    private boolean checkForLastRetry(int retryCounter) {
        // Once the retry counter is used up, show a network error
        SIGNificantLog.w("checkForLastRetry = 0 => Show error: " + retryCounter);
        if (retryCounter <= 0) {
            SIGNificantLog.w("checkForLastRetry = 0 => Show error");
            runOnUiThread(() -> {
                String errorCode = WebServiceResult.Network_Generic_Error.toString();
                String errorMessage = "";
                handleError(errorCode, errorMessage, false);
            });
            return true;
        }
        return false;
    }

    /**
     * Applies a getSignTask result from either path. It tears down when the activity is no longer
     * running, handles Active tasks according to the kind of request, reports the inactive and
     * deleted states through handleError, and shows the server error when the request failed.
     */
    private void handleGetSignTaskResult(GetSignTaskResult result, boolean returnDescription, boolean isTokenValid) {
        //Happens, When another task (setSignTask) is running and now gets finished before this getSignTask....
        if (!mActivityRunning) {
            stopSigView();
            stopTimers();

            if (mCommunication != null) {
                new Thread(() -> {
                    mCommunication.disconnect();
                }).start();
            }
            return;
        }

        if (result.isSuccess()) {
            switch (result.getTaskState()) {
                case Active:
                    // Token-check answers: with no poll timer and mStartGetSignTask set, the poll
                    // starts. No description means the server cancelled the task, so the UI
                    // reverts and another token check with mStartGetSignTask set follows, which
                    // then starts the poll. Different creation ticks mean a new task replaced the
                    // shown one, so it is fetched with its description. Matching ticks change
                    // nothing.
                    if (isTokenValid) {
                        if (mTimerGetSignTask == null && mStartGetSignTask) {
                            SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + isTokenValidRequest + mStartGetSignTask = " + mStartGetSignTask);
                            mStartGetSignTask = false;
                            startTimerGetSignTask();
                            return;
                        } else {
                            if (!result.hasDescription()) {
                                //So the task was cancelled from the server
                                SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + isTokenValidRequest + no description");
                                mTaskWasCancelled = true;

                                // The SDK cancel event fires only when a task was actually on
                                // screen.
                                if (mCurrentlyInSignMode) {
                                    mCurrentlyInSignMode = false;
                                    SdkEventListenerWrapper.sharedInstance().onSignatureCancelled(mToken);
                                }
                                runOnUiThread(() -> {
                                    if (!AppContext.isESAWApp()) {
                                        setConnectToText();
                                        stopSigView();
                                    }
                                });

                                stopTimers();
                                mAsyncWebServiceTaskBackground = null;

                                mStartGetSignTask = true;
                                getSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), false, true);
                            } else if (result.getCreationTicks() != mCreationTicks) {
                                SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + isTokenValidRequest + returnDescription + wrong creation tick");
                                stopTimers();
                                mAsyncWebServiceTaskBackground = null;
                                getSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), true, false);
                            }
                        }
                        mAsyncWebServiceTaskBackground = null;
                    } else if (result.hasDescription()) {
                        if (returnDescription && result.getSigningBackgroundImage() != null) {
                            SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + description + returnDescription");

                            reinitializeSigView(result);
                            startTimerIsTokenValid();
                            mTaskWasCancelled = false;
                        } else {
                            SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + description + no returnDescription");
                            // Request the task again, this time with its description
                            stopTimerGetSignTask();
                            mAsyncWebServiceTaskBackground = null;
                            getSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), true, false);
                        }
                    } else {
                        SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + no description");

                        if (mTimerGetSignTask == null) {
                            startTimerGetSignTask();
                        }


                        runOnUiThread(() -> {
                            if (!AppContext.isESAWApp()) {
                                setConnectToText();
                                stopSigView();
                            }
                        });
                    }
                    break;
                // The three inactive states each show an information dialog naming the token,
                // passing false as the last argument of handleError.
                case InactiveAccepted:
                    SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: Accepted");
                    String errorCode = getString(R.string.signonphone_dialog_title_information);
                    String errorMessage = getString(R.string.signonphone_dialog_text_accepted, mToken);

                    handleError(errorCode, errorMessage, false);
                    break;
                case InactiveRejected:
                    SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: Rejected");
                    errorCode = getString(R.string.signonphone_dialog_title_information);
                    errorMessage = getString(R.string.signonphone_dialog_text_rejected, mToken);

                    handleError(errorCode, errorMessage, false);
                    break;
                case InactiveUndefined:
                    SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: InactiveUndefined");
                    errorCode = getString(R.string.signonphone_dialog_title_information);
                    errorMessage = getString(R.string.signonphone_dialog_text_inactive_undefined, mToken);

                    handleError(errorCode, errorMessage, false);
                    break;
                // A deleted task found during a token check is reported as an error; found while
                // waiting, it is reported with the success title and text.
                case Deleted:
                    SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: Deleted");
                    if (isTokenValid) {
                        // handle error and display dialog
                        errorCode = "Token does not exist anymore";
                        errorMessage = getString(R.string.signonphone_dialog_text_token_does_not_exist_anymore, mToken);
                        handleError(errorCode, errorMessage, true);
                    } else {
                        // return
                        errorCode = getString(R.string.signonphone_dialog_title_success);
                        errorMessage = getString(R.string.signonphone_dialog_text_success_signatures);
                        handleError(errorCode, errorMessage, false);
                    }
                    break;
            }
        } else {
            handleError(result.getErrorCode(), result.getErrorMessage(), true);
        }
    }

    /**
     * Dispatches a web-service getSignTask result the same way as the upload handler, except that
     * with the retry preference on, only a request that asked for the description is retried. A
     * failed poll or token check is not retried here. The background slot is cleared at the end.
     */
    @Override
    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, int retryCounter, boolean returnDescription, boolean isTokenValid) {
        if (result != null) {
            try {
                if (result instanceof GetSignTaskResult) {
                    GetSignTaskResult checkedResult = (GetSignTaskResult) result;
                    handleGetSignTaskResult(checkedResult, returnDescription, isTokenValid);
                    this.mAsyncWebServiceTaskBackground = null;
                } else {
                    if (result instanceof ErrorInfo && !AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                        ErrorInfo errorInfo = (ErrorInfo) result;
                        SIGNificantLog.w("SOPCaptureSignature", "Error result: " + errorInfo.getErrorID());
                        handleError(errorInfo.getErrorID(), errorInfo.getErrorMessage(), true);
                    } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                        SIGNificantLog.w("SOPCaptureSignature", "Unknown result form server");
                        String errorCode = getString(R.string.error_generic);
                        String errorMessage = getString(R.string.signonphone_dialog_text_unknown_server_error);
                        handleError(errorCode, errorMessage, true);
                    } else {
                        if (result instanceof ErrorInfo) {
                            ErrorInfo errorInfo = (ErrorInfo) result;
                            SIGNificantLog.w("SOPCaptureSignature", "Retry webservice, because of occurring error result: " + errorInfo.getErrorID() + ", message: " + errorInfo.getErrorMessage());
                        }

                        if (this.mLastReturnDescription) {
                            retryWebservice(SOPWebserviceType.GetSignTask, retryCounter);
                        }
                    }
                }
            } catch (Exception ex) {
                SIGNificantLog.w("SOPCaptureSignature", "Error occuried, please try again: " + ex);

                String errorCode = getString(R.string.error_generic);
                String errorMessage = getString(R.string.signonphone_dialog_text_unknown_error);
                handleError(errorCode, errorMessage, true);
            }
        }
        this.mAsyncWebServiceTaskBackground = null;
    }

    /**
     * Retries on a new thread after waiting until the timeout of the last request has run out. For
     * example, a request started at 10000 ms with a 15000 ms timeout that failed at 12000 ms waits
     * 13000 ms; a failure after the window retries at once. The stop flags are read after the
     * wait, so a cancel or disconnect during it suppresses the retry.
     */
    private void retryWebservice(SOPWebserviceType serviceType, int retryCounter) {
        // Clears the foreground slot so that a retried upload or cancel passes the slot check.
        this.mAsyncWebServiceTask = null;

        long endTime = System.currentTimeMillis();
        final long diffTime = mLastWebserviceStartTime + mWebServiceTimeout - endTime;

        Thread t = new Thread(() -> {
            // Wait until the timeout of the last request has passed
            if (diffTime > 0) {
                try {
                    Thread.sleep(diffTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            switch (serviceType) {
                case GetSignTask:
                    if (!this.mStopRetryingGetSignTaskWebservice)
                        this.getSignTask(retryCounter - 1, this.mLastReturnDescription, this.mLastIsTokenValidRequest);
                    break;
                case SetSignTask:
                    if (!this.mStopRetryingSetSignTaskWebservice)
                        this.setSignTaskResult(retryCounter - 1,
                                this.mLastBoundingbox,
                                this.mLastEncryptedSignatureData,
                                this.mLastBase64SignatureImage,
                                this.mLastAdditionalSignatureInformation);
                    break;
                case CancelTask:
                    if (!this.mStopRetryingCancelSignTaskWebservice)
                        this.cancelTask(retryCounter - 1);
                    break;
            }
        });
        t.start();
    }

    /**
     * Displays a newly fetched task on the UI thread and stores what later steps need: the binding
     * and certificate for encryption, the creation ticks for token checks, and the license flag
     * for watermarks. Areas arrive as [x, y, width, height] lists of Float and become left, top,
     * right, bottom, so [100, 400, 300, 120] gives (100, 400, 400, 520). Any non-Float element
     * throws ClassCastException.
     */
    private void reinitializeSigView(GetSignTaskResult result) {
        runOnUiThread(() -> {
            if (mSigView != null) {
                mSigView.setBackgroundImagePath(FileHandler.generateSignOnPhoneSigViewBackgroundImage(mToken, Base64.decode(result.getSigningBackgroundImage())));

                mSigView.setSignRectDoc(new RectF((Float) result.getSigningAreaInPixelsFromUpperLeft().get(0),
                        (Float) result.getSigningAreaInPixelsFromUpperLeft().get(1),
                        (Float) result.getSigningAreaInPixelsFromUpperLeft().get(0) + (Float) result.getSigningAreaInPixelsFromUpperLeft().get(2),
                        (Float) result.getSigningAreaInPixelsFromUpperLeft().get(1) + (Float) result.getSigningAreaInPixelsFromUpperLeft().get(3)
                ));

                // here we account for SDK "withinfield" parameter
                mSigView.setSigPositioning(result.getSignaturePositioning());

                // The document area is applied only when the server sent one; otherwise the view
                // keeps its previous rectangle.
                if (!result.getDocumentAreaInPixelsFromUpperLeft().isEmpty()) {
                    mSigView.setSOPSignRectDoc(new RectF((Float) result.getDocumentAreaInPixelsFromUpperLeft().get(0),
                            (Float) result.getDocumentAreaInPixelsFromUpperLeft().get(1),
                            (Float) result.getDocumentAreaInPixelsFromUpperLeft().get(0) + (Float) result.getDocumentAreaInPixelsFromUpperLeft().get(2),
                            (Float) result.getDocumentAreaInPixelsFromUpperLeft().get(1) + (Float) result.getDocumentAreaInPixelsFromUpperLeft().get(3)
                    ));
                }

                // server defines if he's using a "full-screen image" task, here we need to set the mode
                boolean isFullscreenImageTask = result.getShowSignatureBackgroundAsFullscreen();

                // A full-screen background disables the slide-up signature field, and the reverse.
                mSigView.setShowSignatureBackgroundAsFullScreen(isFullscreenImageTask);
                mSigView.setSlideUpSignatureField(!isFullscreenImageTask);

                mBindingXML = result.getBindingXml();
                mBioEncryptCertificate = result.getBiometricEncryptionCertificate();
                mTexts = result.getTexts();
                // When no FieldDescription text is sent, an empty string is applied so the
                // previous task's description does not remain.
                if (mTexts != null && mTexts.containsKey("FieldDescription")) {
                    applyFieldDescriptorChanges(mTexts.get("FieldDescription"));
                } else {
                    applyFieldDescriptorChanges("");
                }

                mIsLicensed = result.isLicensed();
                mCreationTicks = result.getCreationTicks();

                // The view is reset before it is shown so strokes from an earlier task are gone,
                // and the signature stays unavailable until something is drawn.
                mSigView.reset();
                hideNotificationText();

                mSigView.setShowWatermark(!mIsLicensed);
                mSigView.setVisibility(View.VISIBLE);
                mSigView.setEnabled(true);
                if (mSignModeIndicator != null) {
                    mSignModeIndicator.setVisibility(View.VISIBLE);
                }

                toggleHeaderButtons(false);
                mCurrentlyInSignMode = true;
                setSignatureAvailable(false);

                SdkEventListenerWrapper.sharedInstance().onSignatureTaskWillBeDisplayed(mToken);
            }
        });
    }

    /**
     * Sends a cancel for the current task. On the socket path the request runs on a new thread,
     * which restarts the poll afterwards, and the SDK cancel event fires immediately without
     * waiting for the answer. On the web path the request and event happen only when the
     * foreground slot is free, and the poll is restarted by handleCancelTaskAsyncTaskResult.
     */
    private void cancelTask(int retryCounter) {
        if (checkForLastRetry(retryCounter))
            return;

        SIGNificantLog.d("SOPCaptureSignature", "cancelTask called");

        if (mConnectedToClient) {

            String json = SOPJsonBuilder.cancelTask_V1("");

            Thread t = new Thread(() -> {
                mCommunication.cancelTask(json);
                startTimerGetSignTask();
            });
            t.start();

            SdkEventListenerWrapper.sharedInstance().onSignatureCancelled(mToken);
        } else {
            if (mAsyncWebServiceTask == null || mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
                WebService ws = new WebService(mCurrentCustomer.mCustomerURL);

                if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword)) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);
                    ws.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
                }
                mAsyncWebServiceTask = new ConfigChangeAwareCancelTaskResultAsyncTask(this, ws, retryCounter, this.mToken);

                mAsyncWebServiceTask.setListener(this);
                this.mStopRetryingCancelSignTaskWebservice = false;
                mAsyncWebServiceTask.execute(new Void[0]);

                SdkEventListenerWrapper.sharedInstance().onSignatureCancelled(mToken);
            }
        }
    }

    /**
     * A typed cancel result restarts the poll whether or not it succeeded, and a failure is shown
     * as an error. Other results stop the timers and show an error when the retry preference is
     * off, or show a canceling text and retry when it is on. The foreground slot is cleared
     * afterwards.
     */
    @Override
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result, int retryCounter) {
        SIGNificantLog.d("SOPCaptureSignature", "handleCancelTaskAsyncTaskResult");

        if (result != null) {
            try {
                if (result instanceof CancelTaskResult) {
                    CancelTaskResult checkedResult = (CancelTaskResult) result;
                    startTimerGetSignTask();
                    if (!checkedResult.isSuccess()) {
                        String errorCode = getString(R.string.error_generic);
                        String errorMessage = getString(R.string.signonphone_dialog_text_cannot_cancel_task);
                        handleError(errorCode, errorMessage, true);
                    }

                    this.mAsyncWebServiceTask = null;
                } else {
                    if (result instanceof ErrorInfo && !AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                        stopTimers();
                        ErrorInfo errorInfo = (ErrorInfo) result;
                        SIGNificantLog.w("SOPCaptureSignature", "Error result: " + errorInfo.getErrorID());
                        handleError(errorInfo.getErrorID(), errorInfo.getErrorMessage(), true);
                    } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                        stopTimers();
                        SIGNificantLog.w("SOPCaptureSignature", "Unknown result form server");
                        String errorCode = getString(R.string.error_generic);
                        String errorMessage = getString(R.string.signonphone_dialog_text_cannot_cancel_task);
                        handleError(errorCode, errorMessage, true);
                    } else {
                        if (result instanceof ErrorInfo) {
                            ErrorInfo errorInfo = (ErrorInfo) result;
                            SIGNificantLog.w("SOPCaptureSignature", "Retrying canceling because of error result: " + errorInfo.getErrorID());
                        }

                        showNotificationText(AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar), getString(R.string.signonphone_dialog_text_canceling_task));
                        retryWebservice(SOPWebserviceType.CancelTask, retryCounter);
                    }
                }
            } catch (Exception ex) {
                stopTimers();
                SIGNificantLog.w("SOPCaptureSignature", "Error occuried, please try again: " + ex);
                String errorCode = getString(R.string.error_generic);
                String errorMessage = getString(R.string.signonphone_dialog_text_cannot_cancel_task);
                handleError(errorCode, errorMessage, true);
            }
        }
        this.mAsyncWebServiceTask = null;
    }

    /**
     * Hiding the header means a task is on screen, so sign mode is set and the SDK listener is
     * told the task will be displayed.
     */
    @Override
    protected void toggleHeaderButtons(boolean isHeaderVisible) {
        super.toggleHeaderButtons(isHeaderVisible);

        if (!isHeaderVisible) {
            mCurrentlyInSignMode = true;
            SdkEventListenerWrapper.sharedInstance().onSignatureTaskWillBeDisplayed(mToken);
        }
    }

    /**
     * After the superclass accepts completion, a signature with packets on a view that is not
     * invisible is encrypted, rendered and sent, or returned as JSON in enroll. With no packets, a
     * please-sign toast appears instead. Only the encryption and image failures return false,
     * after finishing the activity cancelled; the method returns true otherwise.
     */
    @Override
    protected boolean processCompletedSignature(boolean isCaptureComplete) {
        if (!super.processCompletedSignature(isCaptureComplete)) {
            return false;
        }

        // check whether there are signature packets available
        if (mSigView != null && mSigView.getSignaturePackets() != null && mSigView.getSignaturePackets().size() > 0) {
            if (mSigView.getVisibility() != View.INVISIBLE) {
                // Stops the capture view and the token check and disables disconnect while the
                // result is on its way; handleSetSignTaskResult enables disconnect again.
                stopSigView();
                stopTimerIsTokenValid();

                if (mDisconnectButton != null) {
                    mDisconnectButton.setClickable(false);
                    setViewEnabled(mDisconnectButton, false);
                }
                showNotificationText(AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar), getString(R.string.signonphone_text_view_progress_signing_document));
                // Map the signature bounding box to document coordinates
                RectF signatureAreaRectDoc = mSigView.getSignatureBoundingBoxRectF();
                RectF actualSignarea = new RectF();
                mSigView.getScreen2DocMatrix().mapRect(actualSignarea, signatureAreaRectDoc);
                if (mSigView.getSigPositioning() == SigPositioningType.withinfield) {
                    if (actualSignarea.left < mSigView.getSignRectDoc().left) {
                        actualSignarea.left = mSigView.getSignRectDoc().left;
                    }
                    if (actualSignarea.right > mSigView.getSignRectDoc().right) {
                        actualSignarea.right = mSigView.getSignRectDoc().right;
                    }
                    if (actualSignarea.top < mSigView.getSignRectDoc().top) {
                        actualSignarea.top = mSigView.getSignRectDoc().top;
                    }
                    if (actualSignarea.bottom > mSigView.getSignRectDoc().bottom) {
                        actualSignarea.bottom = mSigView.getSignRectDoc().bottom;
                    }
                }
                // Signature data is written into the container first, so the container read next
                // and used for encryption and rendering holds the current strokes.
                mSigView.StoreSignature2SignatureDataContainer(false);
                // Retrieve current signature data
                mSignatureData = mSigView.getSignatureDataContainer();

                String base64EncyptedSignature = getEncryptedSignature();

                // Check that we have a valid signature base64 encrypted string
                if (base64EncyptedSignature == null) {
                    Intent data = new Intent();
                    data.putExtra(INTENT_BUNDLE_TOKEN, mToken);
                    data.putExtra("intent_error_code", "Error");
                    data.putExtra("intent_error_message", "Encrypting signature failed");
                    finishWithResult(Activity.RESULT_CANCELED, data);
                    return false;
                }

                // The image is rendered from the unmapped box, while the clamped document box is
                // what goes into the result.
                String base64SignatureImage = this.generateBase64SignatureImage(signatureAreaRectDoc);

                // Check that we have a valid signature image string
                if (base64SignatureImage == null) {
                    Intent data = new Intent();
                    data.putExtra(INTENT_BUNDLE_TOKEN, mToken);
                    data.putExtra("intent_error_code", "Error");
                    data.putExtra("intent_error_message", "Generating signature image failed");
                    finishWithResult(Activity.RESULT_CANCELED, data);
                    return false;
                }

                // Device details from the signature data and extra details from the SDK listener
                // are concatenated, with either missing part taken as an empty string.
                String extentOfDeviceInfo = null;
                if (mSignatureData != null && mSignatureData.getDeviceInfo() != null && mSignatureData.getDeviceInfo().Device != null) {
                    extentOfDeviceInfo = mSignatureData.getDeviceInfo().Device.toString();
                }

                String extentDeviceInfo = SdkEventListenerWrapper.sharedInstance().getAdditionalDeviceInformation();

                AdditionalInformationConfigValues additionalInformation = new AdditionalInformationConfigValues();
                additionalInformation.mDeviceInformation = (extentOfDeviceInfo == null ? "" : extentOfDeviceInfo) + (extentDeviceInfo == null ? "" : extentDeviceInfo);

                if (AppContext.isEnrollApp()) {
                    this.setEnrollSignTaskResult(base64EncyptedSignature, base64SignatureImage, actualSignarea, additionalInformation);
                } else {
                    this.setSignTaskResult(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)),
                            actualSignarea, base64EncyptedSignature, base64SignatureImage, additionalInformation);
                }
            }
        } else {
            // A single toast instance is reused and is not shown again while it is still visible.
            runOnUiThread(() -> {
                SIGNificantLog.d("SOPCaptureSignature", "SOPCaptureSignature captureCompleteListener, leere mSignatureData, bzw. leere getSignatureData(), also keine signature da!");

                if (this.mPleaseSignFirstToast == null) {
                    this.mPleaseSignFirstToast = SIGNificantToast.makeText(AppContext.mContext, getString(R.string.toast_message_no_signature_available), Toast.LENGTH_SHORT);
                }
                if (!this.mPleaseSignFirstToast.isShown()) {
                    this.mPleaseSignFirstToast.show();
                }
            });
        }

        return true;
    }

    /**
     * Builds the same JSON as an upload and returns it to the caller in the result intent instead
     * of sending it. mActivityRunning is cleared afterwards so late callbacks take the teardown
     * path.
     */
    private void setEnrollSignTaskResult(String base64EncyptedSignature, String base64SignatureImage,
                                         RectF signatureAreaRectDoc, AdditionalInformationConfigValues additionalInformation) {
        String json = SOPJsonBuilder.setSignTaskResultWithToken(null, mCreationTicks, base64EncyptedSignature,
                base64SignatureImage, signatureAreaRectDoc, additionalInformation);

        Intent data = new Intent();
        data.putExtra("EnrollCaptureSignatureResult", json);

        finishWithResult(Activity.RESULT_OK, data);

        mActivityRunning = false;
    }

    /**
     * Finishes the activity with a disconnect request for the current token.
     */
    private void disconnect() {
        // The caller sees a cancelled result carrying a disconnect request and the token.
        Intent data = new Intent();
        data.putExtra("intent_bundle_do_disconnect", true);
        data.putExtra(INTENT_BUNDLE_TOKEN, mToken);
        finishWithResult(Activity.RESULT_CANCELED, data);
    }

    /**
     * Click on the 'disconnect' button from the header.
     */
    public void onDisconnectClicked() {
        // Use this flag for don't starting any timer when we set this after onCreate.
        mDisconnectButtonClicked = true;

        // The stop flags below make retry threads still sleeping in retryWebservice exit without
        // sending anything.
        stopTimers();
        setSignatureAvailable(false);

        mStopRetryingSetSignTaskWebservice = true;
        mStopRetryingGetSignTaskWebservice = true;
        mStopRetryingCancelSignTaskWebservice = true;

        // Trigger 'disconnect' workflow.
        disconnect();
    }

    /**
     * Stops polling only; the activity stays open.
     */
    public void closeSignatureView() {
        stopTimers();
    }

    /**
     * The connected-mode value is whether the disconnect button is enabled; onCreate stops the
     * capture view when it reads true. The customer is stored as Serializable and read back with
     * get.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(LASTCONFIG_isConnectedMode, mDisconnectButton != null && mDisconnectButton.isEnabled());
        savedInstanceState.putSerializable(LASTCONFIG_currentCustomer, mCurrentCustomer);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Adds the same two values to the superclass's map, which must be a non-null HashMap; onCreate
     * prefers this map over the saved Bundle.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        SIGNificantLog.d("SOPCaptureSignature", "SOPCaptureSignature, onRetainNonConfigurationInstance");
        HashMap<String, Object> data = (HashMap<String, Object>) super.onRetainNonConfigurationInstance();
        data.put(LASTCONFIG_isConnectedMode, mDisconnectButton != null && mDisconnectButton.isEnabled());
        data.put(LASTCONFIG_currentCustomer, mCurrentCustomer);
        return data;
    }

    /**
     * Outside enroll, leaving the screen ends the session: polling stops, the activity finishes
     * with a disconnect request, and in-flight results find mActivityRunning false and tear down.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SIGNificantLog.d("Significant", "SOPCaptureSignature, onPause!");

        if (AppContext.isEnrollApp()) {
            // in enroll mode the activity stays open while paused
        } else {
            stopTimers();
            disconnect();
            mActivityRunning = false;
        }
    }

    /**
     * Result handlers act only while this flag is true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mActivityRunning = true;
    }

    //===========================================================
    // Unused implementations of wsCallbacks
    //===========================================================

    @Override
    public void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument wd) {
    }

    @Override
    public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType returnType) {
    }

    @Override
    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnType) {
    }

    @Override
    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, int version) {
    }

    @Override
    public void handleGetServerInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetServerConfigInfoResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetUserInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleTaskProgress(String currentOperation, int progress) {
    }

    @Override
    public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnType) {
    }

    @Override
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result, int tokenLength) {
    }

    @Override
    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnType) {
    }

    @Override
    public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnType) {
    }

    @Override
    public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnType) {
    }

    @Override
    public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType returnType) {
    }

    @Override
    public void handleLoadBulkloadingXMLAsyncTaskResult(String bulkLoadingXML) {
    }

    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType returnType) {
    }

    @Override
    public void handleLoadMappingLogoAsyncTaskResult(byte[] mappingLogoBytes) {
    }

    @Override
    public void handleCancelTransactionCode_v1Result(WorkstepControllerResult result, String transactionCode) {
    }

    @Override
    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result, DummyWebServiceConnectionAction action) {
    }

    @Override
    public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result) {
    }

    @Override
    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleEnrollTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleAddBioUserResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleAddProfileResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetLicense_v1Result(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnType) {
    }
}
