/*
 * Shows a dialog-styled screen where the user picks a device id and requests a one-time password
 * for a remote signature, with the work done by RemoteSignatureHandler's shared instance. Views
 * are kept in static fields so the listeners and the IRemoteSignatureView callbacks can update
 * them. onResume registers this activity as the handler's view and, in user-id modes without an
 * OTP id, starts the information request. The request button's label chooses the next call: the
 * information call while it shows the information label, the OTP call after onUpdateValues
 * relabels it. Cancel and skip finish the activity with a result code and resume auto-stepping on
 * the document view.
 */
package com.evberel.remotesignature;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import com.evberel.remotesignature.RemoteSignatureHandler.RemoteSignatureParams;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Collections;

public class RemoteSignatureDeviceActivity extends FragmentActivity implements IRemoteSignatureView {

    /**
     * Static view references are reassigned on every onCreate and read by the listeners and
     * handler callbacks below.
     */
    static ListView sListViewDeviceIds;
    static EditText sEditTextSendOTPWith;
    static Button sRequestOTPButton;
    static View sRequestingOTPContainer;
    static TextView sTextViewRequestingOTPProcessingInfo;
    static View sLabelExpirationInformation;
    static ScrollView sScrollView;
    
    /**
     * Stores the tapped id as the selection, enables the request button and highlights only the
     * tapped row.
     */
    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // The shown item is selected: in device-id modes the list holds only the selected id.
            RemoteSignatureHandler.sharedInstance().mSelectedDeviceId = (String) parent.getItemAtPosition(pos);
            setViewEnabled(sRequestOTPButton, true);
            // Only visible rows are children, and the adapter position is compared with the child
            // index, so the two line up while the first visible row is position 0.
            for(int i = 0; i < sListViewDeviceIds.getChildCount(); i++){
                if(pos == i){
                    sListViewDeviceIds.getChildAt(i).setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.remote_signature_selected_list_item_bg_color));
                }else{
                    sListViewDeviceIds.getChildAt(i).setBackgroundColor(ContextCompat.getColor(AppContext.mContext,android.R.color.transparent));
                }
            }
        }
    };
    
    /**
     * Disables the button against repeat taps, tells the handler, returns RESULT_CANCELED, hands
     * the dialog fragment manager back to the document image and restarts auto-stepping.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setViewEnabled(v, false);
            RemoteSignatureHandler.sharedInstance().cancelClicked();
            hideKeyboard();
            RemoteSignatureDeviceActivity.this.setResult(Activity.RESULT_CANCELED, new Intent());
            RemoteSignatureDeviceActivity.this.finish();
            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());
            SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");
            // sDocumentView may be null here, so it is only touched after the null check.
            if (AppMembers.sDocumentView != null)
            {
                AppMembers.sDocumentView.setClickable(true);
                AppMembers.sDocumentView.unsetAktRect();
            }
            // Both flags are cleared first so autoStepNext runs with auto-stepping neither on nor
            // paused.
            AutoSteppingHandler.sAutostepping = false;
            AutoSteppingHandler.sAutosteppingPaused = false;
            AutoSteppingHandler.autoStepNext();
        }
    };
    
    /**
     * Finishes with the skip result, then resumes auto-stepping after a short delay.
     */
    private View.OnClickListener mSkipClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setViewEnabled(v, false);
            hideKeyboard();
            // result code 2 signals that the signature was skipped
            RemoteSignatureDeviceActivity.this.setResult(2, new Intent());
            RemoteSignatureDeviceActivity.this.finish();
            // The 100 ms sleep runs on a worker thread so finish() is not blocked. The document
            // view and auto-stepping are then touched back on the UI thread. An interrupt only
            // prints the trace; the UI work still runs.
            new Thread(new Runnable() {

                @Override
                public void run()
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    RemoteSignatureDeviceActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            AppMembers.sDocumentView.setClickable(true);
                            AutoSteppingHandler.autoStepNext();
                        }
                    });
                    
                }
            }).start();
        }
    };
    
    /**
     * Disables the button until a callback re-enables it, then starts the call that matches the
     * current label.
     */
    private View.OnClickListener mRequestOTPClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setViewEnabled(v, false);
            hideKeyboard();
            // onResume sets the label to RequestInformation in user-id modes, and onUpdateValues
            // changes it to RequestOTP, so the text acts as the state flag.
            if(sRequestOTPButton.getText().equals(RemoteSignatureDeviceActivity.this.getString(R.string.RemoteSignatureViewRequestInformation))){
                RemoteSignatureHandler.sharedInstance().startRequestInformationCall(true);
            }else{
                RemoteSignatureHandler.sharedInstance().startRequestOTPCall();
            }   
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Marks this as the current dialog activity; onPause clears it again.
        AppContext.mCurrentDialogActivity = RemoteSignatureDeviceActivity.this;
        setContentView(R.layout.remote_signature_device);
        
        // Sizing to content, centring, dimming what lies behind by 0.6 and clearing the background
        // make the activity look like a dialog.
        getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
           getWindow().setGravity(Gravity.CENTER);
           getWindow().getAttributes().dimAmount  =   0.6f;
           getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Taps outside the window do not close it, so only cancel or skip end it.
        this.setFinishOnTouchOutside(false);

        View cancelButton = this.findViewById(R.id.RemoteSignatureCancelButton);
        View skipButton = this.findViewById(R.id.RemoteSignatureSkipButton);
        sRequestOTPButton = (Button) findViewById(R.id.RemoteSignatureRequestOTPButton);
        // Starts disabled; the mode check below or updateDeviceIdList may enable it.
        setViewEnabled(sRequestOTPButton, false);
        
        cancelButton.setOnClickListener(mCancelClickListener);
        skipButton.setOnClickListener(mSkipClickListener);
        
        // The rectangle id decides skip visibility; with no rectangle the button is hidden but,
        // being INVISIBLE, still takes its layout space.
        if(RemoteSignatureHandler.sharedInstance().mSignatureRectangle != null){
            skipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(RemoteSignatureHandler.sharedInstance().mSignatureRectangle.mId));
        }else{
            skipButton.setVisibility(View.INVISIBLE);
        }
        
        sRequestOTPButton.setOnClickListener(mRequestOTPClickListener);
        
        sListViewDeviceIds = (ListView) this.findViewById(R.id.lvRemoteSignatureDeviceIds);
        sListViewDeviceIds.setOnItemClickListener(mListItemClickListener);
        
        sEditTextSendOTPWith = (EditText) this.findViewById(R.id.etRemoteSignatureSendOTPWith);
        // The channel field is display-only.
        sEditTextSendOTPWith.setClickable(false);
        sEditTextSendOTPWith.setEnabled(false);
        
        sLabelExpirationInformation = this.findViewById(R.id.tvRemoteSignatureViewHasBeenExpiredInformation);
        sLabelExpirationInformation.setVisibility(View.INVISIBLE);
        
        sScrollView = (ScrollView) this.findViewById(R.id.svRemoteSignatureScrollView);
        
        sTextViewRequestingOTPProcessingInfo = (TextView) this.findViewById(R.id.tvRemoteSignatureRequestingOTP);
        sRequestingOTPContainer = findViewById(R.id.rlRemoteSignatureRequestingOTPContainer);
        sRequestingOTPContainer.setVisibility(View.INVISIBLE);
        
        ProgressBar progress = (ProgressBar) findViewById(R.id.pbRemoteSignatureRequestingOTP);
        // Tints the spinner's indeterminate drawable with the dialog's primary colour.
        progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.alertDialog_primaryColor), PorterDuff.Mode.SRC_ATOP);
        
        // Once an OTP id exists, the channel is shown as "SMS".
        if(RemoteSignatureHandler.sharedInstance().mOtpId!=null){
            sEditTextSendOTPWith.setText("SMS");
        }
        
        // In DeviceIdOnly mode the request can start at once; other modes wait until a device id
        // is set.
        if(RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureParams.RemoteSignatureParamsDeviceIdOnly){
            setViewEnabled(sRequestOTPButton, true);
        }else{
            setViewEnabled(sRequestOTPButton, false);
        }
        updateDeviceIdList();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so handler callbacks reach the instance in front.
        RemoteSignatureHandler.sharedInstance().mRemoteSignatureView = this;
        // Checked in order: expiry, then a server-time error, then the normal start. Each flag is
        // cleared after use so its message appears once.
        if(RemoteSignatureHandler.sharedInstance().mHasSigningExpired){
            sLabelExpirationInformation.setVisibility(View.VISIBLE);
            
            sScrollView.post(new Runnable() {
                
                @Override
                public void run() {
                    // Posted so the scroll runs after layout and the expiry label at the bottom is
                    // visible.
                    sScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
            
            RemoteSignatureHandler.sharedInstance().mHasSigningExpired = false;
        } else if (RemoteSignatureHandler.sharedInstance().mShowServerTimeError)
        {
            RemoteSignatureHandler.sharedInstance().mShowServerTimeError = false;
            // Reports the server-time problem through showErrorMessage as an ErrorInfo with that
            // code and an empty second value, tied to the GetServerInformation_v1 call.
            showErrorMessage(new ErrorInfo("ERROR_210001", ""), WorkstepDocumentHandler.mWorkstepDocument, WebServiceCall.GetServerInformation_v1);
        }else{
            sLabelExpirationInformation.setVisibility(View.INVISIBLE);
            // Example: UserIdOnly with mOtpId null gives the information label, a disabled button,
            // the matching progress text and a started information call. With an OTP id, or in
            // DeviceIdOnly mode, nothing here runs.
            if((RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId || RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureParams.RemoteSignatureParamsUserIdOnly) && RemoteSignatureHandler.sharedInstance().mOtpId == null){
                sRequestOTPButton.setText(this.getString(R.string.RemoteSignatureViewRequestInformation));
                setViewEnabled(sRequestOTPButton, false);
                sTextViewRequestingOTPProcessingInfo.setText(this.getString(R.string.RemoteSignatureViewRequestUserInformation));
                RemoteSignatureHandler.sharedInstance().startRequestInformationCall(true);
            }
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Dialogs raised while this activity is visible use its fragment manager.
        DialogHandler.getInstance().setFragmentManager(this);
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        AppContext.mCurrentDialogActivity = null;
    }
    
    /**
     * A null view is ignored. A disabled view is drawn at alpha 0.5 and an enabled one at full
     * opacity.
     */
    void setViewEnabled(View v, boolean enabled){
        if(v == null) return;
        v.setEnabled(enabled);
        if(enabled){
            v.setAlpha(1f);
        }else{
            v.setAlpha(0.5f);
        }
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onWebserviceRunningRepresentation() {
        // Wrapped in runOnUiThread so the handler may call it from any thread. It shows progress,
        // blocks the list and button, hides the expiry label and scrolls down to the progress row.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                sRequestingOTPContainer.setVisibility(View.VISIBLE);
                sListViewDeviceIds.setClickable(false);
                setViewEnabled(sRequestOTPButton, false);
                sLabelExpirationInformation.setVisibility(View.INVISIBLE);
                
                sScrollView.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        sScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    @Override
    public void onWebserviceNotRunningRepresentation() {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                sRequestingOTPContainer.setVisibility(View.INVISIBLE);
                sListViewDeviceIds.setClickable(true);
                // With the information label still shown, the button stays disabled only for
                // UserIdOnly with an OTP id present. For example, UserIdAndDeviceId re-enables it.
                // Otherwise it is enabled only when a device id is selected.
                if(sRequestOTPButton.getText().equals(RemoteSignatureDeviceActivity.this.getString(R.string.RemoteSignatureViewRequestInformation))){
                    setViewEnabled(sRequestOTPButton, (RemoteSignatureHandler.sharedInstance().mOtpId !=null && RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureParams.RemoteSignatureParamsUserIdOnly)?false:true);
                }else{
                    setViewEnabled(sRequestOTPButton, RemoteSignatureHandler.sharedInstance().mSelectedDeviceId != null);
                }
                 
                sScrollView.post(new Runnable() {
                     
                    @Override
                    public void run() {
                        // Scrolls back to the top once the progress row is hidden.
                        sScrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                });
            }
        });
    }

    @Override
    public void onUpdateValues() {
        RemoteSignatureDeviceActivity.this.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Relabelling makes the next button tap start startRequestOTPCall instead of the
                // information call.
                sRequestOTPButton.setText(RemoteSignatureDeviceActivity.this.getString(R.string.RemoteSignatureViewRequestOTP));
                sTextViewRequestingOTPProcessingInfo.setText(RemoteSignatureDeviceActivity.this.getString(R.string.RemoteSignatureViewRequestingOTP));
                // Rebuilds the list from the values the handler has just updated.
                updateDeviceIdList();
                if(RemoteSignatureHandler.sharedInstance().mOtpId!=null){
                    sEditTextSendOTPWith.setText("SMS");
                }
            }
        });
    }

    @Override
    public void showErrorMessage(ErrorInfo errorInfo, WorkstepDocument workstepDocument, WebServiceCall webServiceCall) {
        // Points dialogs at this activity and closes the keyboard before the error is handled.
        DialogHandler.getInstance().setFragmentManager(this);
        hideKeyboard();
        // When parseErrorInfo returns true, the workstep document is removed from the list and
        // from its file.
        if (ErrorHandler.parseErrorInfo(workstepDocument, errorInfo, true, webServiceCall, null))
        {
            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
        }
    }
    
    /**
     * Device-id modes show a one-row list holding mSelectedDeviceId. Other modes list mDeviceIds
     * and preselect the first entry. Example: mDeviceIds [a, b] selects a, enables the button and
     * clicks row 0. An empty list selects nothing and leaves the button as it was.
     */
    void updateDeviceIdList(){
        boolean bDeviceIdSet = false;
        ArrayAdapter<String> arrayAdapter;
        if(RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId || RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureParams.RemoteSignatureParamsDeviceIdOnly){
            // The single row holds whatever mSelectedDeviceId is at this moment.
            arrayAdapter = new ArrayAdapter<>(this, R.layout.remote_signature_deviceid_listlayout, android.R.id.text1, Collections.singletonList(RemoteSignatureHandler.sharedInstance().mSelectedDeviceId));
            bDeviceIdSet = true; 
        }else{
            arrayAdapter = new ArrayAdapter<String>(this, R.layout.remote_signature_deviceid_listlayout, android.R.id.text1, RemoteSignatureHandler.sharedInstance().mDeviceIds);
            if(RemoteSignatureHandler.sharedInstance().mDeviceIds != null && RemoteSignatureHandler.sharedInstance().mDeviceIds.size() > 0){
                RemoteSignatureHandler.sharedInstance().mSelectedDeviceId = RemoteSignatureHandler.sharedInstance().mDeviceIds.get(0);
                bDeviceIdSet = true;
            }
        }
        sListViewDeviceIds.setAdapter(arrayAdapter);
        // Setting a new adapter already refreshes the list; the notify and invalidate calls ask
        // for another redraw.
        arrayAdapter.notifyDataSetChanged();
        sListViewDeviceIds.invalidate();
        if(bDeviceIdSet){ 
            setViewEnabled(sRequestOTPButton, true);
            // Posted so the click runs after the list is laid out. performItemClick invokes
            // mListItemClickListener for position 0, which sets the selection and highlights the
            // first on-screen child. The view passed in is a fresh one from getView, not that
            // child.
            sListViewDeviceIds.post(new Runnable(){
                @Override
                public void run() {
                    sListViewDeviceIds.performItemClick(sListViewDeviceIds.getAdapter().getView(0, null, null), 0, sListViewDeviceIds.getItemIdAtPosition(0));
                }
            });
        }
    }
    
    /**
     * Works only while some view has focus, because its window token is needed to hide the soft
     * keyboard.
     */
    void hideKeyboard(){
        View v = this.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
