/*
 * Shows a dialog-styled activity where the user enters a user ID before the shared
 * RemoteSignatureHandler requests signing information. Pressing the request button, the keyboard's
 * Done action or releasing Enter calls performRequestInformation. That method stores the user ID
 * on the handler and starts the request call. In onResume the activity registers itself as the
 * handler's view. The handler's running and not-running callbacks show or hide the progress area
 * and lock or unlock the input. Cancel and skip end the dialog the same way as in the sign dialog,
 * with RESULT_CANCELED or result code 2 followed by AutoSteppingHandler.autoStepNext.
 */
package com.evberel.remotesignature;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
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

public class RemoteSignatureUserActivity extends FragmentActivity implements IRemoteSignatureView
{
    /**
     * Static, so these always hold the views of the most recently created instance; the listeners
     * and the handler callbacks read them from there.
     */
    static View sRequestInformationButton;
    static EditText sEditTextUserId;
    static View sRequestingInformationContainer;

    /**
     * Same teardown as the cancel button of the sign dialog. The document view is checked for
     * null before use.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            setViewEnabled(view, false);
            hideKeyboard();
            setResult(RESULT_CANCELED, new Intent());
            finish();
            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());
            if (null != AppMembers.sDocumentView)
                AppMembers.sDocumentView.setClickable(true);
            SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");
            if (null != AppMembers.sDocumentView)
                AppMembers.sDocumentView.unsetAktRect();
            // Auto stepping is switched off and not paused before autoStepNext is called.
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
            // Result code 2 lets the caller tell a skip apart from RESULT_CANCELED.
            setResult(2, new Intent());
            finish();
            // The 100 ms pause runs on a worker thread, and the follow-up is posted back to the UI
            // thread, so the UI thread never sleeps.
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
    private View.OnClickListener mRequestInformationClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The button is disabled before the request starts;
            // onWebserviceNotRunningRepresentation enables it again.
            setViewEnabled(view, false);
            hideKeyboard();
            performRequestInformation();
        }
    };
    private final TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
        {
            // Accepts the soft keyboard's Done action or the release of a hardware Enter key.
            // Key-down events and other actions return false, which leaves them to the default
            // handling.
            if (i == EditorInfo.IME_ACTION_DONE
                || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                performRequestInformation();
                return true;
            }
            else
            {
                return false;
            }
        }
    };
    private final TextWatcher mUserIdTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence chars, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence chars, int start, int before, int count)
        {
            // Enable request information button only if user ID is not empty
            setViewEnabled(sRequestInformationButton, chars.toString().length() > 0);
        }

        @Override
        public void afterTextChanged(Editable editable)
        {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must run before any content is set, which is why it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AppContext.mCurrentDialogActivity = this;
        setContentView(R.layout.remote_signature_user);
        // Sizes the window to its content, centers it, dims the background by 0.6 and ignores
        // touches outside, so it behaves as a modal dialog.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setFinishOnTouchOutside(false);

        View cancelButton = findViewById(R.id.RemoteSignatureCancelButton);
        View skipButton = findViewById(R.id.RemoteSignatureSkipButton);
        sRequestInformationButton = findViewById(R.id.RemoteSignatureRequestInformationButton);
        cancelButton.setOnClickListener(mCancelClickListener);
        skipButton.setOnClickListener(mSkipClickListener);
        sRequestInformationButton.setOnClickListener(mRequestInformationClickListener);
        // Starts disabled until the user ID watcher sees text.
        setViewEnabled(sRequestInformationButton, false);
        // investigate whether skip Button has to be visible
        if (null != RemoteSignatureHandler.sharedInstance().mSignatureRectangle)
        {
            // The skip button's visibility depends on the id of the handler's signature rectangle;
            // without a rectangle it is hidden.
            skipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(RemoteSignatureHandler.sharedInstance().mSignatureRectangle.mId));
        }
        else
        {
            // hide skip button if signature field should be set manually
            skipButton.setVisibility(View.INVISIBLE);
        }
        sRequestingInformationContainer = findViewById(R.id.rlRemoteSignatureRequestingInformationContainer);
        // Stays hidden until onWebserviceRunningRepresentation shows it.
        sRequestingInformationContainer.setVisibility(View.INVISIBLE);
        ProgressBar pb = findViewById(R.id.pbRemoteSignatureRequestingInformation);
        // Adopt color of progress bar to the primary one of the alert dialog
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.alertDialog_primaryColor), PorterDuff.Mode.SRC_ATOP);
        sEditTextUserId = findViewById(R.id.etRemoteSignatureUserID);
        sEditTextUserId.setOnEditorActionListener(mEditorActionListener);
        sEditTextUserId.addTextChangedListener(mUserIdTextWatcher);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // From here on the handler's callbacks reach this instance.
        RemoteSignatureHandler.sharedInstance().mRemoteSignatureView = this;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        DialogHandler.getInstance().setFragmentManager(this);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Clears the current dialog activity that onCreate set.
        AppContext.mCurrentDialogActivity = null;
    }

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

    /**
     * Left empty; this dialog shows no values from the handler.
     */
    @Override
    public void onUpdateValues()
    {

    }

    @Override
    public void onWebserviceRunningRepresentation()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // While the request runs, the progress area is shown and the user ID field and
                // button are both disabled.
                sRequestingInformationContainer.setVisibility(View.VISIBLE);
                sEditTextUserId.setEnabled(false);
                setViewEnabled(sRequestInformationButton, false);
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
                // Undoes the running state, so a new request can be made.
                sRequestingInformationContainer.setVisibility(View.INVISIBLE);
                sEditTextUserId.setEnabled(true);
                setViewEnabled(sRequestInformationButton, true);
            }
        });
    }


    @Override
    public void showErrorMessage(ErrorInfo error, WorkstepDocument document, WebServiceCall call)
    {
        // The dialog handler is pointed at this activity before the error is shown. When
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
        // The keyboard is hidden through the focused view's window token; with no focused view
        // nothing happens.
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    void performRequestInformation()
    {
        // The user ID is set on the handler before startRequestInformationCall is called.
        RemoteSignatureHandler.sharedInstance().mUserId = sEditTextUserId.getText().toString();
        RemoteSignatureHandler.sharedInstance().startRequestInformationCall(false);
    }
}
