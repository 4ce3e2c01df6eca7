/*
 * Runs a signing session on the phone that is driven by a connected USB accessory. onCreate checks
 * accessory support and binds AccessoryService, and onResume connects the communication and
 * registers for data read from it. onAccessoryCommunicationDataRead moves each message to the UI
 * thread and handles it by type: device information, a signing task, a clicked clickable area or a
 * key exchange. Local button handlers change local state and then forward a named clickable area
 * to the accessory, while clicks coming from the accessory call the same handle methods without
 * forwarding, so they are not echoed back. Two timers, one for no user interaction (cancel) and
 * one for signature finished (accept), frame each task, and every exit ends in finish() with
 * RESULT_CANCELED.
 */
package com.evberel.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.hardware.usb.UsbAccessory;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.evberel.accessory.AccessoryService;
import com.evberel.accessory.AccessoryServiceConnection;
import com.evberel.accessory.IAccessorySetupListener;
import com.evberel.handler.FileHandler;
import com.evberel.handler.NotificationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.notification.BaseNotification;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.IBinding;
import com.evberel.signature.Packet;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.accessory.AbstractAccessoryData;
import com.evberel.signonphone.data.accessory.AccessoryClickableArea;
import com.evberel.signonphone.data.accessory.ClickableAreaClickedAccessoryData;
import com.evberel.signonphone.data.accessory.DeviceInformationAccessoryData;
import com.evberel.signonphone.data.accessory.ExchangeEncryptionPublicKeyAccessoryData;
import com.evberel.signonphone.data.accessory.SignatureTaskAccessoryData;
import com.evberel.signonphone.local.SOPAccessoryCommunication;

import java.util.Timer;
import java.util.TimerTask;

import org.kobjects.base64.Base64;

public class SOPCaptureAccessorySignature extends AbstractSOPCaptureSignature<SOPAccessoryCommunication>
        implements IAccessorySetupListener, SOPAccessoryCommunication.AccessoryCommunicationDataReadListener {
    
    private static final String DEBUG_TAG = "SOPCaptureAccessorySignature";
    
    /**
     * Task being signed, or null when none is active. startSigningProcess sets it, and stopSigView
     * and handleCancelSignature clear it. Its clickable areas decide the skip and overflow
     * buttons, and its two timeouts feed the timers.
     */
    private SignatureTaskAccessoryData mCurrentSigningTask;
    
    /**
     * Null means no timeout is pending. A new Timer is created on every start because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer mNoUserInteractionTimeoutTimer = null;
    private Timer mSignatureFinishedTimeoutTimer = null;
    /**
     * Stays null when the accessory is unsupported, because onCreate returns before creating it,
     * and is set back to null in onDestroy. alterAccessoryServiceForegroundNotificationText checks
     * for null before using it.
     */
    private AccessoryServiceConnection mAccessoryServiceConnection = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        final boolean isAccessoryActive =
                AccessoryService.supportsUSBAccessoryAndIsItEnabled(SOPCaptureAccessorySignature.this);
        SIGNificantLog.i(DEBUG_TAG, "Supporting accessory signing: " + isAccessoryActive);
        // Ends with ERR_ACCESSORY_0001 before anything is bound, so onDestroy finds a null
        // connection and skips unbinding.
        if(!isAccessoryActive) {
            endSigningProcess("ERR_ACCESSORY_0001");
            return;
        }

        // The foreground notification follows the binding state: once bound it says it is waiting
        // for a signing task, and once unbound it says it is waiting for a connection. super runs
        // before each text change.
        mAccessoryServiceConnection = new AccessoryServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                super.onServiceConnected(name, service);
                alterAccessoryServiceForegroundNotificationText(R.string.accessory_foregroundservice_notification_sigtask_waiting);
            }
    
            @Override
            public void onServiceDisconnected(ComponentName name) {
                super.onServiceDisconnected(name);
                alterAccessoryServiceForegroundNotificationText(R.string.accessory_foregroundservice_notification_connection_waiting);
            }
        };
        // This registration delivers onAccessoryDetached, which ends the session with
        // ERR_ACCESSORY_0002. onDestroy removes it again.
        mAccessoryServiceConnection.addAccessorySetupListener(this);
        
        final Intent accessoryServiceIntent = new Intent(SOPCaptureAccessorySignature.this, AccessoryService.class);
        bindService(accessoryServiceIntent, mAccessoryServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onResume() {
        
        super.onResume();
    
        // Connects only when not yet connected and both communication and server identifier exist.
        // The read listener is added before connect() so that data arriving straight after
        // connecting reaches this activity.
        if(!mConnectedToClient && mCommunication != null && mServerIdentifier != null) {
            mCommunication.addAccessoryCommunicationDataReadListener(this);
            mCommunication.connect(mServerIdentifier);
            mConnectedToClient = mCommunication.isConnected();
        }
        // Recomputed even when the branch above was skipped, so the flag matches the real
        // connection state after any pause. stopSigView then drops any half-drawn task, so a
        // resumed screen always starts at the waiting text.
        mConnectedToClient = mCommunication != null && mCommunication.isConnected();
        stopSigView();
    
        showConnectedToText();
    }
    
    @Override 
    protected void onPause() {
      
        super.onPause();
        
        // Leaving the screen in the middle of a signature cancels it, and onCancelSignatureClicked
        // also forwards "Cancel" to the accessory when connected.
        if (mCurrentlyInSignMode) {
            SIGNificantLog.i(DEBUG_TAG, "SOPCaptureAccessorySignature activity was paused," +
                    " while currently applying any signature! Thus we need to cancel it now...");
            onCancelSignatureClicked();
        }
    }
    
    @Override
    public void onDestroy() {
        
        super.onDestroy();
    
        // Runs only when the activity is really finishing. The notification is reset to
        // connection-waiting before unbinding, while the connection can still reach it.
        if (isFinishing() && mAccessoryServiceConnection != null) {
            alterAccessoryServiceForegroundNotificationText(R.string.accessory_foregroundservice_notification_connection_waiting);
            unbindService(mAccessoryServiceConnection);
            mAccessoryServiceConnection.removeAccessorySetupListener(this);
            mAccessoryServiceConnection = null;
        }
    }
    
    @Override
    public void onBackPressed() {
        
        // Back first cancels any running signature and reports the failure to the SDK listener.
        // onDisconnectSignatureClicked then ends the activity with no error code.
        if (mCurrentlyInSignMode) {
            SIGNificantLog.i(DEBUG_TAG, "SOPCaptureAccessorySignature activity was paused," +
                    " while currently applying any signature! Thus we need to cancel it now...");
            onCancelSignatureClicked();
        }
        SdkEventListenerWrapper.sharedInstance().onSignatureViewFailedWithResult("onBackPressed");
        
        onDisconnectSignatureClicked();
    }
    
    private void showConnectedToText() {
        
        // update the connected to line to display information about our connected client
        final boolean showProgressBar = AppContext.mResources.getBoolean(
                R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);
        String waitingForSigningTaskText;
        
        waitingForSigningTaskText = getString(R.string.signonphone_TextViewWaitingForSigningTask);
    
        // When connected, the client line is placed above the waiting text, giving for example
        // "connected to <display name>\n<waiting for signing task>".
        if(mConnectedToClient) {
            waitingForSigningTaskText = getString(
                    R.string.signonphone_TextViewConnectedToClient, mServerIdentifier.getDisplayName()) +
                    "\n" + waitingForSigningTaskText;
        }

        showNotificationText(showProgressBar, waitingForSigningTaskText);
    }
    
    @Override
    protected void onCancelSignatureClicked() {
    
        mCancelButton.setClickable(false);
        
        // Local state is reset before "Cancel" is forwarded. Forwarding is skipped when not
        // connected, so the cancel stays local.
        handleCancelSignature();
        
        if(mConnectedToClient && mCommunication != null) {
            mCommunication.forwardClickableAreaClicked(new AccessoryClickableArea("Cancel"));
        }
    
        mCancelButton.setClickable(true);
    }
    
    /**
     * The task is nulled before setSignatureAvailable(false). That call restarts the
     * no-interaction timer only when a task exists, so this order keeps a cancelled task from
     * arming a fresh timeout.
     */
    private void handleCancelSignature() {
        
        mCurrentSigningTask = null;
        mCurrentlyInSignMode = false;
        
        setSignatureAvailable(false);
        
        stopSigView();
    
        showConnectedToText();
    }
    
    @Override
    protected void onRetrySignatureClicked() {
    
        handleRetrySignature();
        
        if(mConnectedToClient && mCommunication != null) {
            mCommunication.forwardClickableAreaClicked(new AccessoryClickableArea("Retry"));
        }
    }
    
    /**
     * Unlike cancel, the task and sign mode are kept. setSignatureAvailable(false) therefore stops
     * the finished timer and restarts the no-interaction timer with the task's timeout.
     */
    private void handleRetrySignature() {
    
        // the user only clicked on restart the signing process
        if (mSigView != null) {
            mSigView.clear();
        }
        setSignatureAvailable(false);
    }
    
    /**
     * Skip uses the same local reset as cancel and differs only in the area name sent to the
     * accessory.
     */
    @Override
    protected void onSkipSignatureClicked() {
    
        handleCancelSignature();
        
        if(mConnectedToClient && mCommunication != null) {
            mCommunication.forwardClickableAreaClicked(new AccessoryClickableArea("Skip"));
        }
    }
    
    @Override
    protected void onDisconnectSignatureClicked() {
    
        // The read listener is removed only when connected. endSigningProcess then reports the
        // connection state in intent_bundle_do_disconnect.
        if(mConnectedToClient && mCommunication != null) 
            mCommunication.removeAccessoryCommunicationDataReadListener(this);
        
        endSigningProcess();
    }
    
    @Override
    protected void onCreateOverflowButtonPopupMenu(PopupMenu popupMenu) {
    
        // The menu is built only while signing a task that carries clickable areas. Otherwise it
        // stays empty.
        if(!mConnectedToClient || !mCurrentlyInSignMode ||
                mCurrentSigningTask == null || mCurrentSigningTask.mClickableAreas == null) 
            return;
        
        // Menu item ids are 1-based positions in mClickableAreas, and
        // onOverflowButtonPopupMenuItemClicked maps them back with id - 1. For areas [A handled in
        // the top bar, B not], only B is added, with id 2.
        for (int i = 1; i <= mCurrentSigningTask.mClickableAreas.size(); i++) {
    
            AccessoryClickableArea accessoryClickableArea = mCurrentSigningTask.mClickableAreas.get(i - 1);
            
            if(accessoryClickableArea != null && accessoryClickableArea.isNotHandledInTopbar()) {
                final MenuItem menuItem = 
                        popupMenu.getMenu().add(Menu.NONE, i, i, accessoryClickableArea.mName);
                
                // a clickable area that requires signature data is only enabled, when that data (packets) are available
                menuItem.setEnabled(
                        !accessoryClickableArea.mNeedsSignatureData || 
                        ( mSigView != null && mSigView.hasSignaturePackets() ));
            }
        }
    }
    
    @Override
    protected boolean onOverflowButtonPopupMenuItemClicked(MenuItem item) {
    
        if(!mConnectedToClient || mCommunication == null || !mCurrentlyInSignMode ||
                mCurrentSigningTask == null || mCurrentSigningTask.mClickableAreas == null) 
            return false;
        
        // The bounds check rejects ids that no longer fit the list, for example after a new task
        // with fewer areas. Such a click returns false and forwards nothing.
        int touchedClickableAreaIndex = (item.getItemId() - 1);
        if(touchedClickableAreaIndex >= 0 && touchedClickableAreaIndex < mCurrentSigningTask.mClickableAreas.size()) {
            
            AccessoryClickableArea accessoryClickableArea = mCurrentSigningTask.mClickableAreas.get(touchedClickableAreaIndex);
            if(accessoryClickableArea != null) {
                // The area only goes to the accessory and no local state changes here. Any
                // reaction arrives later as accessory data.
                mCommunication.forwardClickableAreaClicked(accessoryClickableArea);
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected void toggleHeaderButtons(boolean enable) {
    
        // After the base handling, the skip and overflow buttons are decided from the current
        // task's areas alone, whatever the value of enable.
        super.toggleHeaderButtons(enable);
        
        if(mSkipButton != null) {
    
            boolean toggleSkipButton = false;
            // The skip button appears only for an area named "skip" in any case, and the first
            // match decides. If that area needs signature data, the button stays hidden until the
            // view has packets.
            if(mConnectedToClient && mCurrentlyInSignMode && mCurrentSigningTask != null && mCurrentSigningTask.mClickableAreas != null) {
                for(AccessoryClickableArea accessoryClickableArea : mCurrentSigningTask.mClickableAreas) {
    
                    if(accessoryClickableArea != null && !TextUtils.isEmpty(accessoryClickableArea.mName)
                            && accessoryClickableArea.mName.equalsIgnoreCase("Skip")) {
        
                        // a clickable area that requires signature data is only enabled, when that data (packets) are available
                        toggleSkipButton = !accessoryClickableArea.mNeedsSignatureData || 
                                ( mSigView != null && mSigView.hasSignaturePackets() );
                        break;
                    }
                }
            }
        
            mSkipButton.setEnabled(toggleSkipButton);
            mSkipButton.setVisibility(toggleSkipButton ? View.VISIBLE : View.GONE);
        }
    
        if(mOverflowButton != null) {
            boolean toggleOverflowButton = false;
            // The overflow button appears if at least one area is not handled in the top bar,
            // which matches the items that onCreateOverflowButtonPopupMenu adds.
            if(mConnectedToClient && mCurrentlyInSignMode && mCurrentSigningTask != null && mCurrentSigningTask.mClickableAreas != null) {
                for(AccessoryClickableArea accessoryClickableArea : mCurrentSigningTask.mClickableAreas) {
            
                    if(accessoryClickableArea != null && accessoryClickableArea.isNotHandledInTopbar()) {
                        toggleOverflowButton = true;
                        break;
                    }
                }
            }
    
            mOverflowButton.setEnabled(toggleOverflowButton);
            mOverflowButton.setVisibility(toggleOverflowButton ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    protected boolean isAllowedToAlterSignatureColor() {
        // The stroke color comes from the task's mStrokeColor in startSigningProcess.
        return false;
    }
    
    @Override
    protected boolean processCompletedSignature(boolean isClick) {
    
        // "Accept" is forwarded only if the local accept succeeded. The signature-finished timer
        // also arrives here with isClick true.
        boolean returnValue = handleAcceptSignature(isClick);

        if(returnValue && mConnectedToClient && mCommunication != null) {
            mCommunication.forwardClickableAreaClicked(new AccessoryClickableArea("Accept"));
        }
    
        return returnValue;
    }
    
    private boolean handleAcceptSignature(boolean isClick) {
        
        // A rejection from the base returns false with no state change, so
        // processCompletedSignature forwards nothing.
        if (!super.processCompletedSignature(isClick)) {
            return false;
        }
    
        // The progress text appears only when packets were drawn. The method returns true even
        // without packets.
        if(mSigView != null && mSigView.getSignaturePackets() != null && mSigView.getSignaturePackets().size() > 0) {
    
            stopSigView();
            
            // Disable disconnect button
            if (mDisconnectButton != null) {
                // The disconnect button is disabled and enabled again in the same UI-thread call,
                // around the progress text.
                mDisconnectButton.setClickable(false);
                setViewEnabled(mDisconnectButton, false);
            }
    
            // show the signing progress text
            final boolean showProgressBar = AppContext.mResources.getBoolean(
                    R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);
    
            showNotificationText(showProgressBar, getString(R.string.signonphone_text_view_progress_signing_document));
    
            // Reenable disconnect button
            if (mDisconnectButton != null) {
                mDisconnectButton.setClickable(true);
                setViewEnabled(mDisconnectButton, true);
            }
        }
    
        return true;
    }
    
    @Override
    public void setSignatureAvailable(boolean available) {
        
        super.setSignatureAvailable(available);
        
        // Once a signature exists, the no-interaction timeout no longer applies. Losing it stops
        // the finished timer and rearms the no-interaction timer, but only while a task is active.
        if(available) {
            stopNoUserInteractionTimeout();
        } else {
            stopSignatureFinishedTimeout();
            if(mCurrentSigningTask != null) {
                startNoUserInteractionTimeout(mCurrentSigningTask.mNoUserInteractionTimeout);
            }
        }
    }
    
    @Override
    protected void stopSigView() {
        
        // Sign mode and task are cleared before the base stops the view, so the view is already
        // treated as idle when super runs. Both timers are stopped and the notification goes back
        // to waiting for a task.
        mCurrentlyInSignMode = false;
        mCurrentSigningTask = null;
        
        super.stopSigView();
    
        alterAccessoryServiceForegroundNotificationText(R.string.accessory_foregroundservice_notification_sigtask_waiting);
        
        stopNoUserInteractionTimeout();
        stopSignatureFinishedTimeout();
    }
    
    private void endSigningProcess() {
        
        endSigningProcess(null, null);
    }
    
    private void endSigningProcess(String errorCode) {
    
        endSigningProcess(errorCode, "Error");
    }
    
    /**
     * Every exit reports RESULT_CANCELED. Null or empty strings are left out of the intent, so
     * endSigningProcess("ERR_ACCESSORY_0002") puts that code, the message "Error" and the current
     * connection flag into the intent.
     */
    private void endSigningProcess(String errorCode, String errorMessage) {
        
        Intent returnIntent = new Intent();
    
        if (!TextUtils.isEmpty(errorCode)) {
            returnIntent.putExtra("intent_error_code", errorCode);
        }
    
        if (!TextUtils.isEmpty(errorMessage)) {
            returnIntent.putExtra("intent_error_message", errorMessage);
        }
    
        returnIntent.putExtra("intent_bundle_do_disconnect", mConnectedToClient);
        
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }
    
    @Override
    public void notifySignaturePacketAdded(Packet packet) {
        // Each packet restarts the finished timer, so it counts from the last stroke point. With a
        // 3000 ms timeout, accept fires 3 s after the pen last moved.
        stopNoUserInteractionTimeout();
        if(mCurrentSigningTask != null && mConnectedToClient) {
            startSignatureFinishedTimeout(mCurrentSigningTask.mSignatureFinishedTimeout);
        }
        // Packets are streamed live to the accessory only while connected and in sign mode.
        if(mCommunication != null && mConnectedToClient && mCurrentlyInSignMode) {
            mCommunication.forwardSignaturePacket(packet);
        }
    }
    
    
    
    
    //////////////////////// IAccessorySetupListener functions ////////////////////////
    
    @Override
    public void onAccessoryAttached(UsbAccessory attachedAccessory, boolean hasAccessoryPermissions) {
        // nothing to do here
    }
    
    @Override
    public void onAccessoryPermissionGranted(UsbAccessory attachedAccessory, boolean isAccessoryAttached) {
        // nothing to do here
    }
    
    @Override
    public void onAccessoryDetached(UsbAccessory accessory) {
        
        endSigningProcess("ERR_ACCESSORY_0002");
    }
    
    
    
    
    
    //////////////////////// AccessoryCommunicationDataReadListener functions ////////////////////////
    
    @Override
    public <TAccessoryData extends AbstractAccessoryData> void onAccessoryCommunicationDataRead(final int requestId, final TAccessoryData accessoryData) {
    
        // The callback can come from a non-UI thread, so all handling is posted to the UI thread.
        // The connection state is checked inside the runnable because it may change before the
        // runnable runs, and unknown data types are ignored.
        runOnUiThread(() -> {
    
            if (mCommunication == null || !mConnectedToClient)
                return;
    
            // The reply reuses the requesting requestId, and the device information is null when
            // there is no signature view.
            if (accessoryData instanceof DeviceInformationAccessoryData) {
                ((SOPAccessoryCommunication) mCommunication).forwardDeviceInformation(requestId,
                        mSigView != null ? mSigView.getDeviceInformation() : null);
    
            } else if (accessoryData instanceof SignatureTaskAccessoryData) {
                startSigningProcess(requestId, (SignatureTaskAccessoryData) accessoryData);
            } else if (accessoryData instanceof ClickableAreaClickedAccessoryData) {
    
                final ClickableAreaClickedAccessoryData clickableAreaClickedAccessoryData =
                        (ClickableAreaClickedAccessoryData) accessoryData;
    
                final AccessoryClickableArea clickableArea = clickableAreaClickedAccessoryData.mClickableArea;
    
                // Clicks that need signature data are dropped while the view has no packets, which
                // matches the rule the local buttons apply.
                if (clickableArea == null || TextUtils.isEmpty(clickableArea.mName) ||
                        (clickableArea.mNeedsSignatureData && (mSigView == null || !mSigView.hasSignaturePackets()))
                ) {
                    return;
                }
    
                // The switch is case-sensitive, unlike the skip button check. Names other than
                // these four, including "Skip", are ignored, and none of these branches forwards
                // anything back.
                switch (clickableArea.mName) {
                    case "Accept":
                    case "SignatureAccepted":
                        handleAcceptSignature(true);
                        break;
                    case "Retry":
                        handleRetrySignature();
                        break;
                    case "Cancel":
                        handleCancelSignature();
                        break;
                    default:
                        // do nothing
                }
            } else if (accessoryData instanceof ExchangeEncryptionPublicKeyAccessoryData) {

                // The accessory's elliptic-curve public key X and Y coordinates are passed on
                // together with the requestId.
                ExchangeEncryptionPublicKeyAccessoryData exchangeEncryptionPublicKeyAccessoryData =
                        (ExchangeEncryptionPublicKeyAccessoryData)accessoryData;
        
                ((SOPAccessoryCommunication) mCommunication).exchangePublicKeys(
                        requestId,
                        exchangeEncryptionPublicKeyAccessoryData.getEncryptionPublicKeyEllipticCurveX(),
                        exchangeEncryptionPublicKeyAccessoryData.getEncryptionPublicKeyEllipticCurveY());
            }
        });
    }
    
    /**
     * Without a signature view the task is ignored and no state changes.
     */
    private void startSigningProcess(final int requestId, final SignatureTaskAccessoryData signatureTaskAccessoryData) {
        
        if ( signatureTaskAccessoryData == null || mSigView == null ) {
            return;
        }
    
        // Task and sign mode are set first, because toggleHeaderButtons and setSignatureAvailable
        // below read them.
        mCurrentSigningTask = signatureTaskAccessoryData;
    
        mCurrentlyInSignMode = true;
        
        alterAccessoryServiceForegroundNotificationText(R.string.accessory_foregroundservice_notification_sigtask_applying);
        
        // requestId 7 gives "SoPAccessorySignature_7", which is used both for the background image
        // file and for the SDK display event.
        final String sessionTag = "SoPAccessorySignature_" + requestId;
    
        // update the Signature View's values
        mSigView.setBackgroundImagePath(
                FileHandler.generateSignOnPhoneSigViewBackgroundImage(
                        sessionTag, signatureTaskAccessoryData.mSignatureBackgroundImage));
    
        // Either area is optional, and when it is absent its setter is not called.
        if(signatureTaskAccessoryData.mSignatureAreaInPixelsFromUpperLeft != null) {
            mSigView.setSignRectDoc(new RectF(
                    (float)signatureTaskAccessoryData.mSignatureAreaInPixelsFromUpperLeft.left(),
                    (float)signatureTaskAccessoryData.mSignatureAreaInPixelsFromUpperLeft.top(),
                    (float)signatureTaskAccessoryData.mSignatureAreaInPixelsFromUpperLeft.right(),
                    (float)signatureTaskAccessoryData.mSignatureAreaInPixelsFromUpperLeft.bottom()));
        }
    
        mSigView.setSigPositioning(mCurrentSigningTask.mSignaturePositioning);
    
        if(signatureTaskAccessoryData.mDocumentAreaInPixelsFromUpperLeft != null) {
            mSigView.setSOPSignRectDoc(new RectF(
                    (float)signatureTaskAccessoryData.mDocumentAreaInPixelsFromUpperLeft.left(),
                    (float)signatureTaskAccessoryData.mDocumentAreaInPixelsFromUpperLeft.top(),
                    (float)signatureTaskAccessoryData.mDocumentAreaInPixelsFromUpperLeft.right(),
                    (float)signatureTaskAccessoryData.mDocumentAreaInPixelsFromUpperLeft.bottom()));
        }
    
        mSigView.setShowSignatureBackgroundAsFullScreen(false);
        mSigView.setSlideUpSignatureField(true); 
    
        mBindingXML = IBinding.toString(mCurrentSigningTask.mSignatureBinding);
    
        // The biometric encryption certificate bytes are Base64-encoded into the base-class field.
        mBioEncryptCertificate = Base64.encode(signatureTaskAccessoryData.mBiometricEncryptionCertificate);
    
        mTexts = signatureTaskAccessoryData.mTexts;
        // The field description is "" when the task has no texts or no FieldDescription entry.
        String fieldDescription = "";
        if (mTexts != null && mTexts.containsKey("FieldDescription")) {
            fieldDescription = mTexts.get("FieldDescription");
        }
        applyFieldDescriptorChanges(fieldDescription);
    
        mIsLicensed = signatureTaskAccessoryData.mIsLicensed;
    
        mSigView.setSignatureColor(signatureTaskAccessoryData.mStrokeColor);
        mSigView.setStrokeThickness(signatureTaskAccessoryData.mStrokeThickness);
    
        // All view settings are applied before reset() and before the view is shown and enabled.
        mSigView.reset();
    
        hideNotificationText();
    
        // The watermark appears only for tasks that are not licensed.
        mSigView.setShowWatermark(!mIsLicensed);
        mSigView.setVisibility(View.VISIBLE);
        mSigView.setEnabled(true);
        if (mSignModeIndicator != null) {
            mSignModeIndicator.setVisibility(View.VISIBLE);
        }
    
        toggleHeaderButtons(false);
    
        // With the task now set, this arms the no-interaction timer using the task's timeout.
        setSignatureAvailable(false);
    
        SdkEventListenerWrapper.sharedInstance().onSignatureTaskWillBeDisplayed(sessionTag);
    }
    
    private void startNoUserInteractionTimeout(long noUserInteractionTimeout) {
        // Any pending timer is cancelled first, so at most one no-interaction timeout is live. A
        // timeout of zero or less leaves none, and the delay is in milliseconds.
        if(mNoUserInteractionTimeoutTimer != null) {
            mNoUserInteractionTimeoutTimer.cancel();
            mNoUserInteractionTimeoutTimer.purge();
            mNoUserInteractionTimeoutTimer = null;
        }
        if(noUserInteractionTimeout > 0) {
            mNoUserInteractionTimeoutTimer = new Timer();
            mNoUserInteractionTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the cancel is posted to the UI
                    // thread. The cancel also forwards "Cancel" to the accessory.
                    runOnUiThread(() -> {
                        onCancelSignatureClicked();
                    });
                }
            }, noUserInteractionTimeout);
        }
    }
    
    private void stopNoUserInteractionTimeout() {
        if(mNoUserInteractionTimeoutTimer != null) {
            mNoUserInteractionTimeoutTimer.cancel();
            mNoUserInteractionTimeoutTimer.purge();
            mNoUserInteractionTimeoutTimer = null;
        }
    }
    
    private void startSignatureFinishedTimeout(long signatureFinishedTimeout) {
        if(mSignatureFinishedTimeoutTimer != null) {
            mSignatureFinishedTimeoutTimer.cancel();
            mSignatureFinishedTimeoutTimer.purge();
            mSignatureFinishedTimeoutTimer = null;
        }
        // Same replace-then-schedule rule as the no-interaction timer, and a value of zero or less
        // disables the timeout.
        if(signatureFinishedTimeout > 0) {
            mSignatureFinishedTimeoutTimer = new Timer();
            mSignatureFinishedTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        // On expiry this accepts locally and forwards "Accept" as if the user had
                        // confirmed.
                        processCompletedSignature(true);
                    });
                }
            }, signatureFinishedTimeout);
        }
    }
    
    private void stopSignatureFinishedTimeout() {
        if(mSignatureFinishedTimeoutTimer != null) {
            mSignatureFinishedTimeoutTimer.cancel();
            mSignatureFinishedTimeoutTimer.purge();
            mSignatureFinishedTimeoutTimer = null;
        }
    }
    
    void alterAccessoryServiceForegroundNotificationText(int resourceId) {
        
        // Resource id 0 is treated as no text, and nothing happens without a bound connection or a
        // foreground notification.
        if (resourceId == 0 || mAccessoryServiceConnection == null) {
            return;
        }
        
        final BaseNotification foregroundServiceNotification =
                mAccessoryServiceConnection.getAccessoryServiceForegroundNotification();
        
        if (foregroundServiceNotification != null) {
            
            // The title id is changed on the service's notification object, and the notification
            // is then shown again through NotificationHandler.
            foregroundServiceNotification.setContentTitleId(resourceId);
            NotificationHandler.sharedInstance().showNotification(
                    SOPCaptureAccessorySignature.this, foregroundServiceNotification, true);
        }
    }
}
