/*
 * Turns signOnPhone error codes or raw server error strings into a localized title and message,
 * passes the message to the SDK listener, and, when the listener's answer allows it, shows both
 * through an ErrorHandler. One lazily created instance holds that ErrorHandler across calls, and
 * onDestroy drops both together. setFragmentManager only reaches an ErrorHandler that an earlier
 * handleError call has already created. When a result activity is given and handling gets past the
 * early returns, a SOPPermissionActivity is finished at the end.
 */
package com.evberel.signonphone;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.WebServiceResult;
import com.evberel.handler.ErrorHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature_sdk.R;
import com.evberel.ui.SOPPermissionActivity;
import com.evberel.workstepcontroller.ErrorInfo;

/**
 * Class that handles signOnPhone related errors
 *
 */
public class SOPErrorHandling {

    private static final String DEBUG_TAG = "SOPErrorHandling";

    /**
     * Set by sharedInstance on first use and cleared by onDestroy.
     */
    private static SOPErrorHandling sSOPErrorHandling;

    /**
     * Created on the first handleError call that has a non-null activity and an SDK answer of
     * true, then reused, so it stays bound to that first activity even when later calls pass a
     * different one.
     */
    private ErrorHandler mErrorHandler;

    private SOPErrorHandling() {
    }

    public static SOPErrorHandling sharedInstance() {
        if (sSOPErrorHandling == null) {
            sSOPErrorHandling = new SOPErrorHandling();
        }

        return sSOPErrorHandling;
    }

    /**
     * The ErrorHandler goes away with the instance, so the next sharedInstance call starts without
     * one.
     */
    public static void onDestroy() {
        sSOPErrorHandling = null;
    }

    /**
     * Handles signOnPhone related errors by mapping them to a localized title and message,
     * forwarding them to the SDK listener and showing an error dialog if required.
     *
     * @param resultActivity   Activity on which signOnPhone result state changes can be handled and
     *                         displayed.
     * @param errorCode        The received error code - null, if no error code available
     * @param errorMessage     The received error message - null, if no error message available
     * @param errorMessagePara Holds parametric errorMessage info. Text to embed into an errorMessage.
     */
    public void handleError(final FragmentActivity resultActivity, String errorCode, String errorMessage, String errorMessagePara) {
        SIGNificantLog.d(DEBUG_TAG, "ErrorCode: " + errorCode + ", ErrorMessage: " + errorMessage);

        // With neither a code nor a message, the generic title and the unknown-network text are
        // used, so the dialog still has content.
        if (errorCode == null && errorMessage == null) {
            errorCode = AppContext.mResources.getString(R.string.error_generic);
            errorMessage = AppContext.mResources.getString(R.string.error_network_unknown);
        }

        // A message without a code ends here: the SDK listener is not told, no dialog is shown and
        // no activity is finished.
        if (errorCode == null) {
            return;
        }

        // After this switch errorCode holds the dialog title. Every named case replaces both title
        // and message. A code that matches nothing, for example "ERR0006", passes through
        // unchanged as the title, with the original message.
        switch (errorCode) {
            case "ERR0002":
                errorCode = AppContext.mResources.getString(R.string.signonphone_dialog_title_token_error);
                // errorMessagePara fills a placeholder in the localized text. Cases whose string
                // takes no argument, such as ERR0005, ignore it.
                errorMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_no_task_found, errorMessagePara);
                break;
            case "ERR0003":
                errorCode = AppContext.mResources.getString(R.string.signonphone_dialog_title_token_error);
                errorMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_token_has_invalid_length, errorMessagePara);
                break;
            case "ERR0004":
                errorCode = AppContext.mResources.getString(R.string.signonphone_dialog_title_token_error);
                errorMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_token_was_modified, errorMessagePara);
                break;
            case "ERR0005":
                errorCode = AppContext.mResources.getString(R.string.signonphone_dialog_title_token_error);
                errorMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_task_already_processed);
                break;
            case "ERR0007":
                errorCode = AppContext.mResources.getString(R.string.signonphone_dialog_title_token_error);
                errorMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_token_was_modified, errorMessagePara);
                break;
            case "Invalid link error":
                errorCode = AppContext.mResources.getString(R.string.error_generic);
                errorMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_invalid_link);
                break;
            case "Token does not exist anymore":
                errorCode = AppContext.mResources.getString(R.string.signonphone_dialog_title_information);
                errorMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_token_does_not_exist_anymore, errorMessagePara);
                break;
            case "Finger is not allowed to sign":
                errorCode = AppContext.mResources.getString(R.string.warning_generic);
                errorMessage = AppContext.mResources.getString(R.string.dialog_message_finger_is_not_allowed_to_sign);
                break;
            case "Device is not allowed to sign":
                errorCode = AppContext.mResources.getString(R.string.warning_generic);
                errorMessage = AppContext.mResources.getString(R.string.dialog_message_device_is_not_allowed_to_sign);
                break;
            case "ERR_ACCESSORY_0001":
                errorCode = AppContext.mResources.getString(R.string.warning_generic);
                errorMessage = AppContext.mResources.getString(R.string.dialog_message_device_not_compatible_accessory);
                break;
            case "ERR_ACCESSORY_0002":
                errorCode = AppContext.mResources.getString(R.string.warning_generic);
                errorMessage = AppContext.mResources.getString(R.string.dialog_message_accessory_detached);
                break;
            default:
                if (errorCode.equals(WebServiceResult.BadPasswordException.toString())) {
                    // The credentials dialog opens on the current activity, not on resultActivity.
                    AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_SIGNONPHONE_AUTHENTIFICATION_DIALOG);

                    // without a known user name the credentials dialog is all that is shown
                    if (!SOPAuthenticationHandler.sharedInstance().isUsernameAvailable()) {
                        return;
                    }

                    errorCode = AppContext.mResources.getString(R.string.signonphone_dialog_title_wrong_user_credentials);
                    errorMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_wrong_user_credentials_without_scan_alert);
                } else if (errorCode.equals(WebServiceResult.WrongUserCredentialsWithScanAlert_Error.toString())) {
                    errorCode = AppContext.mResources.getString(R.string.signonphone_dialog_title_wrong_user_credentials);
                    errorMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_wrong_user_credentials_with_scan_alert);
                }
                break;
        }

        // The listener sees only the message and is called even when resultActivity is null. Its
        // return value decides whether the dialog below is shown.
        boolean sdkForwardsError = SdkEventListenerWrapper.sharedInstance().onSignatureViewFailedWithResult(errorMessage);
        if (resultActivity != null) {
            if (sdkForwardsError) {
                if (mErrorHandler == null) {
                    mErrorHandler = new ErrorHandler(resultActivity);
                }
                // The title here is the localized text from the switch when a case matched;
                // otherwise it is the raw code.
                ErrorInfo errorInfo = new ErrorInfo(errorCode, errorMessage);
                mErrorHandler.handleError(errorInfo);
            }

            // The permission screen is closed whether or not a dialog was shown.
            if (resultActivity instanceof SOPPermissionActivity) {
                resultActivity.finish();
            }
        }
    }

    /**
     * This has no effect until handleError has created the ErrorHandler. Call it after that to
     * redirect the dialog to a new fragment manager, for example after an activity is recreated.
     */
    public void setFragmentManager(FragmentManager supportFragmentManager) {
        if (mErrorHandler != null) {
            mErrorHandler.setFragmentManager(supportFragmentManager);
        }
    }
}
