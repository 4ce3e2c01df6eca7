/*
 * Shows a dialog-styled activity where the user enters a device password and a one-time password
 * (OTP) to sign remotely through the shared RemoteSignatureHandler. onCreate stores the views in
 * static fields, fills in the saved device password and asks the handler for the server time on a
 * worker thread. In onResume the activity registers itself as the handler's view. The handler then
 * calls back to show or hide the progress area, report errors, or push new values. onUpdateValues
 * draws the signature image and starts a one-second timer that counts down the handler's
 * mExpirationTimeSecondsLeft and calls signingExpired when it reaches zero. Cancel and skip finish
 * the dialog with RESULT_CANCELED or result code 2 and then call AutoSteppingHandler.autoStepNext.
 */
package com.evberel.remotesignature;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.evberel.enums.WebServiceCall;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.ErrorHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteSignatureSignActivity extends FragmentActivity implements IRemoteSignatureView
{
    /**
     * The view references are static, so they always point at the views of the most recently
     * created instance. The listeners and the handler callbacks below read them from there.
     */
    static EditText sEditTextDevicePassword;
    static EditText sEditTextOTP;
    static ImageView sImageViewSignature;
    static TextView sTextViewExpirationTime;
    static ScrollView sScrollView;
    static View sSignButton;
    static View sSigningInfoContainer;

    /**
     * Holds the countdown timer while it runs; stopTimer sets it back to null, so null means no
     * timer is active.
     */
    private Timer mTimerExpirationLabelUpdater = null;

    private View.OnClickListener mCancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // A disabled view gets no further clicks, so the teardown below runs once even if the
            // button is tapped twice quickly.
            setViewEnabled(view, false);
            hideKeyboard();
            setResult(RESULT_CANCELED, new Intent());
            finish();
            // The activity is finishing, so the dialog handler's fragment manager is pointed back
            // at the document image.
            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());
            // The document view may be null here, so it is only touched after a null check.
            if (null != AppMembers.sDocumentView)
                AppMembers.sDocumentView.setClickable(true);
            SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");
            if (null != AppMembers.sDocumentView)
                AppMembers.sDocumentView.unsetAktRect();
            // Both auto-stepping flags are cleared before autoStepNext is called, so it runs with
            // auto stepping switched off.
            AutoSteppingHandler.sAutostepping = false;
            AutoSteppingHandler.sAutosteppingPaused = false;
            AutoSteppingHandler.autoStepNext();
        }
    };
    private View.OnClickListener mSkipClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            setViewEnabled(view, false);
            hideKeyboard();
            // Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), which lets the
            // caller tell a skip apart from a cancel.
            setResult(2, new Intent());
            finish();
            // The 100 ms wait runs on a worker thread so the UI thread is not blocked. The
            // document view and autoStepNext are then touched back on the UI thread through
            // runOnUiThread.
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Short delay before continuing with auto stepping
                        Thread.sleep(100L);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AppMembers.sDocumentView.setClickable(true);
                            AutoSteppingHandler.autoStepNext();
                        }
                    });
                }
            });
            t.start();
        }
    };
    private View.OnClickListener mSignClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            setViewEnabled(view, false);
            hideKeyboard();
            // Points the dialog handler at this activity while the sign call runs.
            DialogHandler.getInstance().setFragmentManager(RemoteSignatureSignActivity.this);
            // Save the new entered device password
            RemoteSignatureHandler.sharedInstance().saveDevicePassword(sEditTextDevicePassword.getText().toString());
            RemoteSignatureHandler.sharedInstance().mOtp = sEditTextOTP.getText().toString();
            RemoteSignatureHandler.sharedInstance().startSignCall();
        }
    };
    private final TextWatcher mDevicePasswordTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence chars, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence chars, int start, int before, int count)
        {
            // Enable sign button only if device password and OTP are not empty
            setViewEnabled(sSignButton, chars.toString().length() > 0 && sEditTextOTP.getText().toString().length() != 0);
        }

        @Override
        public void afterTextChanged(Editable editable)
        {

        }
    };
    private final TextWatcher mOTPTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence chars, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence chars, int start, int before, int count)
        {
            // Enable sign button only if device password and OTP are not empty
            setViewEnabled(sSignButton, chars.toString().length() > 0 && sEditTextDevicePassword.getText().toString().length() != 0);
        }

        @Override
        public void afterTextChanged(Editable editable)
        {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature has to be called before any content is set, which is why it comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AppContext.mCurrentDialogActivity = this;
        setContentView(R.layout.remote_signature_sign);
        // Sizes the window to its content, centers it, dims what lies behind by 0.6, drops the
        // window background and ignores touches outside, so the activity looks like a modal
        // dialog.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setFinishOnTouchOutside(false);

        View cancelButton = findViewById(R.id.RemoteSignatureCancelButton);
        View skipButton = findViewById(R.id.RemoteSignatureSkipButton);
        sSignButton = findViewById(R.id.RemoteSignatureRequestInformationButton);
        cancelButton.setOnClickListener(mCancelClickListener);
        skipButton.setOnClickListener(mSkipClickListener);
        sSignButton.setOnClickListener(mSignClickListener);
        // The sign button starts disabled; only the two text watchers enable it.
        setViewEnabled(sSignButton, false);
        // investigate whether skip Button has to be visible
        if (null != RemoteSignatureHandler.sharedInstance().mSignatureRectangle)
        {
            skipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(RemoteSignatureHandler.sharedInstance().mSignatureRectangle.mId));
        }
        else
        {
            // hide skip button if signature field should be set manually
            skipButton.setVisibility(View.INVISIBLE);
        }
        sSigningInfoContainer = findViewById(R.id.rlRemoteSignatureSigningInfoContainer);
        // The progress area stays hidden until onWebserviceRunningRepresentation shows it.
        sSigningInfoContainer.setVisibility(View.INVISIBLE);
        ProgressBar pb = findViewById(R.id.pbRemoteSignatureSigningInfo);
        // Adopt color of progress bar to the primary one of the alert dialog
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.alertDialog_primaryColor), PorterDuff.Mode.SRC_ATOP);
        sEditTextDevicePassword = findViewById(R.id.etRemoteSignatureDevicePassword);
        sEditTextDevicePassword.addTextChangedListener(mDevicePasswordTextWatcher);
        sEditTextOTP = findViewById(R.id.etRemoteSignatureOTP);
        sEditTextOTP.addTextChangedListener(mOTPTextWatcher);
        sImageViewSignature = findViewById(R.id.ivRemoteSignatureSignature);
        sTextViewExpirationTime = findViewById(R.id.tvRemoteSignatureExpirationTime);
        sScrollView = findViewById(R.id.svRemoteSignatureScrollView);
        TextView devicePasswordView = findViewById(R.id.tvRemoteSignatureDevicePassword);
        devicePasswordView.setText(String.format("%s:", getString(R.string.RemoteSignatureViewDevicePassword)));
        TextView otpView = findViewById(R.id.tvRemoteSignatureOTP);
        otpView.setText(String.format("%s:", getString(R.string.RemoteSignatureViewOTP)));

        String devicePassword = RemoteSignatureHandler.sharedInstance().getDevicePassword();
        // setText fires the password watcher. The OTP field is still empty at this point, so the
        // sign button stays disabled.
        sEditTextDevicePassword.setText(devicePassword);
        if (null != devicePassword && devicePassword.length() > 0)
        {
            // With a stored password already filled in, focus jumps straight to the OTP field.
            sEditTextOTP.requestFocus();
        }

        // Request time difference from the server
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteSignatureHandler.sharedInstance().getServerTime();
            }
        });
        t.start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registering in onResume makes this instance the target of the handler's
        // IRemoteSignatureView callbacks.
        RemoteSignatureHandler.sharedInstance().mRemoteSignatureView = this;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppContext.mCurrentDialogActivity = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels the countdown so no timer tick touches the views after the activity is gone.
        stopTimer();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        DialogHandler.getInstance().setFragmentManager(this);
    }

    /**
     * First tick after 100 ms, then one tick per second. Any earlier timer is stopped before the
     * field is replaced with a new Timer, so only one timer runs at a time.
     */
    void startTimer()
    {
        stopTimer();
        mTimerExpirationLabelUpdater = new Timer();
        mTimerExpirationLabelUpdater.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask runs on the timer's own thread, which is why setExpirationTextView
                // changes the views only through runOnUiThread.
                setExpirationTextView();
            }
        }, 100, 1000);
    }

    private void stopTimer()
    {
        if (null != mTimerExpirationLabelUpdater)
        {
            mTimerExpirationLabelUpdater.cancel();
            mTimerExpirationLabelUpdater.purge();
            mTimerExpirationLabelUpdater = null;
        }
    }

    /**
     * Called once per timer tick. For example, 125 seconds left shows "2:05" and leaves 124. At
     * exactly 0 the timer is stopped, signingExpired is called and the value drops to -1. A
     * negative value on entry means expiry has already been handled, so the label is just hidden.
     */
    void setExpirationTextView()
    {
        if (RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft > 0)
        {
            // The minutes and seconds are copied into final locals because the Runnable below
            // reads them later on the UI thread.
            final int minutes = RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft / 60;
            final int seconds = RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft % 60;

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    sTextViewExpirationTime.setText(getString(R.string.RemoteSignatureViewExpiredInformation, String.format("%d:%02d", minutes, seconds)));
                }
            });
        }
        else
        {
            stopTimer();
            // Expire only once, when the countdown reaches exactly zero
            if (0 == RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft)
            {
                RemoteSignatureHandler.sharedInstance().signingExpired();
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Countdown already passed zero: hide the label
                        sTextViewExpirationTime.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
        // The decrement runs on every call, whichever branch was taken.
        RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft--;
    }

    /**
     * Accepts null and does nothing then. Disabled views are drawn at half opacity as a visual
     * cue.
     */
    void setViewEnabled(View view, boolean enabled)
    {
        if (null == view)
        {
            return;
        }

        view.setEnabled(enabled);
        if (enabled)
        {
            view.setAlpha(1.0f);
        }
        else
        {
            view.setAlpha(0.5f);
        }
    }

    @Override
    public void onWebserviceRunningRepresentation()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Shows the progress area and locks the sign button and both inputs while the web
                // service call is running.
                sSigningInfoContainer.setVisibility(View.VISIBLE);
                setViewEnabled(sSignButton, false);
                sEditTextDevicePassword.setClickable(false);
                sEditTextOTP.setClickable(false);
                // The scroll is posted so it runs after the newly visible progress area is laid
                // out, which brings it into view at the bottom.
                sScrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    @Override
    public void onWebserviceNotRunningRepresentation()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Reverses the running state: hides the progress area, re-enables the sign button
                // and inputs, and scrolls back to the top after layout.
                sSigningInfoContainer.setVisibility(View.INVISIBLE);
                setViewEnabled(sSignButton, true);
                sEditTextDevicePassword.setClickable(true);
                sEditTextOTP.setClickable(true);
                sScrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sScrollView.fullScroll(View.FOCUS_UP);
                    }
                });
            }
        });
    }

    @Override
    public void onUpdateValues()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Refreshes the label at once, then startTimer replaces any running timer with a
                // new one.
                setExpirationTextView();
                startTimer();
                // The signature bitmap is rendered at the image view's current width and height.
                sImageViewSignature.setImageBitmap(RemoteSignatureHandler.sharedInstance().createSignatureImage(sImageViewSignature.getWidth(), sImageViewSignature.getHeight(), true));
            }
        });
    }

    @Override
    public void showErrorMessage(ErrorInfo error, WorkstepDocument document, WebServiceCall call)
    {
        // The dialog handler is pointed at this activity before ErrorHandler shows the error. When
        // parseErrorInfo returns true, the workstep document is removed from the list and from its
        // file.
        DialogHandler.getInstance().setFragmentManager(this);
        hideKeyboard();
        boolean needToReset = ErrorHandler.parseErrorInfo(document, error, true, call, null);
        if (needToReset)
            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(document);
    }

    void hideKeyboard()
    {
        // Only a focused view carries the window token that the keyboard needs, so nothing happens
        // when no view has focus.
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
