/*
 * Turns error reports into user-facing dialogs and SDK error callbacks. An ErrorHandler instance
 * is bound to a FragmentActivity. It resolves an ErrorInfo ID to a localized string through
 * reflection on R.string, then picks a GenericSimpleDialog type by comparing the ID with
 * WebServiceResult names. The static parseErrorInfo attaches a workstep error to a document and
 * treats the current document differently from others. Whenever it shows a dialog it first asks
 * SdkManager, and it marks a given sync state as failed. showErrorDialog and
 * getSpecificErrorMessage are the shared path where a message can be replaced by a numbered
 * wsc_error_ string resource.
 */
package com.evberel.handler;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.AllowingStateLossDialogFragment;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.SyncStateManager;

import exceptions.WebServiceWrongResultException;

import java.lang.reflect.Field;

/**
 * Instance methods need an activity and fragment manager for showing dialogs; the static methods
 * go through AppContext and DialogHandler instead.
 */
public class ErrorHandler {
    private static final String TAG = ErrorHandler.class.getSimpleName();
    static final String DOCUMENT_NOT_EXISTS_ERROR_CODE = "ERROR_12461";
    private static final int DOCUMENT_NOT_EXISTS_ERROR = 12461;
    private static final String ERROR_PREFIX = "ERROR_";
    private FragmentActivity mActivity;
    /**
     * Starts as the activity's support fragment manager; setFragmentManager can replace it, and
     * handleError always uses whatever is stored here at call time.
     */
    private FragmentManager mFragmentManager;

    public ErrorHandler(FragmentActivity activity) {
        this.mActivity = activity;
        mFragmentManager = this.mActivity.getSupportFragmentManager();
    }

    /**
     * Shortcut for errors that carry no bio user or profile name; the bundles built for those
     * dialog types then hold null values.
     */
    public void handleError(ErrorInfo errorInfo) {
        handleError(errorInfo, null, null);

    }

    /**
     * A null errorInfo is ignored without any dialog. Otherwise exactly one dialog is built,
     * because every branch of the chain below assigns one, but it is shown only while AppContext's
     * current activity exists and is not finishing.
     */
    public void handleError(ErrorInfo errorInfo, String bioUserName, String profileName) {
        if (errorInfo != null) {
            int errorMessageId = -1;
            Field errorField = null;
            // Looks up a static R.string field named exactly like the error ID; getInt ignores its
            // argument for a static field. Any failure, such as a missing field or a null ID, is
            // swallowed and leaves errorField null or the ID at -1.
            try {
                errorField = R.string.class.getDeclaredField(errorInfo.mErrorID);
                errorMessageId = errorField.getInt(errorField);
            } catch (Exception e) {
            }

            // Only when the ID names a string resource is the message replaced by its localized
            // text.
            if (errorField != null && errorMessageId != -1) {
                // The ERR0016 string is formatted with the product name as its argument; all other
                // strings are used unformatted.
                if (errorInfo.mErrorID.equals(AppContext.mResources.getResourceEntryName(R.string.ERR0016))) {
                    errorInfo.mErrorMessage = mActivity.getString(errorMessageId, AppContext.getProductName());
                } else {
                    errorInfo.mErrorMessage = mActivity.getString(errorMessageId);
                }
                // After a successful lookup the ID itself becomes the generic error text, so the
                // comparisons below see that text and not the original ID.
                errorInfo.mErrorID = mActivity.getString(R.string.error_generic);
            }

            // A null error ID is compared as an empty string, so it falls through to the
            // UNKNOWN_ERROR dialog.
            String errorId = errorInfo.getErrorID() != null ? errorInfo.getErrorID() : "";

            SIGNificantLog.d(TAG,errorInfo.getErrorID() + " occurred!");

            // Check errortype
            AllowingStateLossDialogFragment dialog = null;

            // Matches the ID against the string form of each WebServiceResult constant; a dialog
            // that names a user or profile receives it in a Bundle under the key its dialog type
            // reads.
            if (errorId.equals(WebServiceResult.DeviceProfileAlreadyEnrolled.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_ALREADY_ENROLLED);
            } else if (errorId.equals(WebServiceResult.BioUserUnknown.toString())) {
                Bundle bioUserBundle = new Bundle();
                bioUserBundle.putString("BIOUSER_UNKNOWN_BIOUSER", bioUserName);
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.BIOUSER_UNKNOWN, bioUserBundle);
            } else if (errorId.equals(WebServiceResult.EncryptedSignatureDataDecryptionFailed.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.SIGNATURE_DECYPTION_FAILD);
            } else if (errorId.equals(WebServiceResult.Network_Generic_Error.toString())
                    || errorId.equals(WebServiceResult.NoInternetConnection.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
            } else if (errorId.equals(WebServiceResult.MalformedURLError.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.MALFORMED_URL);
            } else if (errorId.equals(WebServiceResult.WebService_Generic_Error.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.GENERIC_ERROR);
            } else if (errorId.equals(WebServiceResult.ProfileUnknown.toString())) {
                Bundle profileUnknownBundle = new Bundle();
                profileUnknownBundle.putString("PROFILE_UNKNOWN_PROFILE", profileName);
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_UNKNOWN, profileUnknownBundle);
            } else if (errorId.equals(WebServiceResult.NoProfileToCompare.toString())) {
                // check if we have a valid profile name to prefill dialog, otherwise use standard info box
                if (profileName != null && profileName.length() > 0) {
                    Bundle profileInactiveBundle = new Bundle();
                    profileInactiveBundle.putString("PROFILE_INACTIVE_PROFILE", profileName);
                    dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_INACTIVE, profileInactiveBundle);

                } else {
                    dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.NO_PROFILE_TO_COMPARE);
                }
            } else if (errorId.equals(WebServiceResult.BioUserInactive.toString())) {
                Bundle bioUserBundle = new Bundle();
                bioUserBundle.putString("BIOUSER_INACTIVE_BIOUSER", bioUserName);
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.BIOUSER_INACTIVE, bioUserBundle);
            } else if (errorId.equals(WebServiceResult.SignaturePlausibilityCheckFailed.toString())) {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_SIGNATURE);
            } else if (errorId.equals(WebServiceResult.ProfileNotActive.toString())) {
                // Unlike NoProfileToCompare, this branch always uses the profile-inactive dialog,
                // even when profileName is null or empty.
                Bundle profileUnknownBundle = new Bundle();
                profileUnknownBundle.putString("PROFILE_INACTIVE_PROFILE", profileName);
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_INACTIVE, profileUnknownBundle);
            } else {
                // Any ID that matches no known result, including the empty string used for a null
                // ID, is shown with its raw ID as the title and its current message as the text.
                Bundle unknownErrorBundle = new Bundle();
                unknownErrorBundle.putString("UNKNOWN_ERROR_TITLE", errorInfo.getErrorID());
                unknownErrorBundle.putString("UNKNOWN_ERROR_MESSAGE", errorInfo.getErrorMessage());
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.UNKNOWN_ERROR, unknownErrorBundle);
            }

            // show dialog only while the current activity is still alive
            if (AppContext.mCurrentActivity != null &&
                    !AppContext.mCurrentActivity.isFinishing()) {
                // Uses the stored fragment manager, not the one of AppContext's current activity,
                // even though the check above looks at that activity.
                dialog.show(mFragmentManager.beginTransaction(), "Generic_Error");
            }
        }
    }

    /**
     * Lets callers route dialogs to another fragment manager, for example one belonging to a
     * fragment.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Returns true only when the error ID maps to the same string resource as ERROR_12461. For
     * example, "ERROR-12461" becomes "ERROR_12461" after the dash replacement and returns true.
     * mWorkstepErrorInfo and its ID must not be null, because both are dereferenced and a
     * NullPointerException is not among the caught exceptions.
     */
    public static boolean parseErrorInfo(WorkstepDocument document, ErrorInfo mWorkstepErrorInfo, boolean showDialog, WebServiceCall webServiceCalled, String syncStateId) {
        boolean documentHasBeenClosed = false;
        if (document == null) {
            // use dummy document to avoid null pointers
            document = new WorkstepDocument("adhoc_dummy");
        }

        // Stores the error on the document before branching, so the error-info check below reads
        // this same value.
        document.mWorkstepErrorInfo = mWorkstepErrorInfo;
        Field field;
        int errorId = -1;

        // Error IDs with dashes are mapped to resource names by turning dashes into underscores; a
        // missing resource leaves errorId at -1, which selects the generic branches below.
        try {
            field = R.string.class.getDeclaredField(
                    mWorkstepErrorInfo.mErrorID.replace("-", "_"));
            errorId = field.getInt(field);
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Resolves the document-not-exists code the same way, so the comparison below is between
        // two resource IDs and not between strings.
        int errorDocumentDeleted = -1;
        try {
            field = R.string.class.getDeclaredField(DOCUMENT_NOT_EXISTS_ERROR_CODE);
            errorDocumentDeleted = field.getInt(field);
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        // The -1 guard keeps two failed lookups from counting as a match.
        if (errorId != -1 && errorId == errorDocumentDeleted) {
            documentHasBeenClosed = true;
        }

        SIGNificantLog.d("DocumentImage, parseErrorInfo, ErrorId: " + mWorkstepErrorInfo.mErrorID + ", ErrorMessage: " + mWorkstepErrorInfo.mErrorMessage);

        String workstepId = document.getWorkstepId();
        // Reference comparison: only the document instance held by WorkstepDocumentHandler gets
        // the localized message stored on it and the pending after-sync actions cleared.
        if (document == WorkstepDocumentHandler.mWorkstepDocument) {
            if (errorId != -1) {

                document.mLocalizedErrorMessage = AppContext.mResources.getString(errorId);
                WebServiceWrongResultException exception = new WebServiceWrongResultException(document.mLocalizedErrorMessage);
                SIGNificantLog.e("Significant", "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei workstepdocument mit id: " + document.getWorkstepId(), null);
                // SdkManager is told about every resolved error whether or not showDialog is set;
                // a true result means the SDK handles it, so no dialog appears.
                boolean callbackShouldBeCalled = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Server_Error, webServiceCalled, exception, workstepId);
                if (showDialog && !callbackShouldBeCalled) {
                    Bundle actualErrorParams = new Bundle();
                    actualErrorParams.putString("DialogParameter_LocalizedErrorMessage", document.mLocalizedErrorMessage);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, actualErrorParams);
                }

                // Drops queued follow-up actions because the sync of the current document failed.
                Action2CallAfterSyncHandler.clear();
            } else {
                SIGNificantLog.e("Significant", "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)", null);
                if (showDialog) {
                    String message = "";
                    String errorIdentifier = "";
                    if (document.mWorkstepErrorInfo != null) {
                        message = AppContext.mResources.getString(R.string.error_getworkstepinfo_v1) + ":\n" + AppContext.mResources.getString(R.string.error_code) + ": " + document.mWorkstepErrorInfo.mErrorID;

                        errorIdentifier = document.mWorkstepErrorInfo.mErrorID;
                    }

                    showErrorDialog(errorIdentifier, message, WebServiceResult.WebService_Server_Error, webServiceCalled, workstepId, GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR);

                }
                Action2CallAfterSyncHandler.clear();
            }
        } else {
            // For a document other than the current one, the message is prefixed with the
            // old-workstep failure text and is not stored on the document.
            if (errorId != -1) {
                String errorMessage = AppContext.mResources.getString(R.string.error_workstep_old_failed) + "\n" + AppContext.mResources.getString(errorId);
                WebServiceWrongResultException exception = new WebServiceWrongResultException(errorMessage);
                SIGNificantLog.e("Significant", "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei NICHT aktuellem workstepdocument mit id: " + document.getWorkstepId() + ", mit folgender meldung: " + errorMessage, null);
                boolean callbackShouldBeCalled = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Server_Error, webServiceCalled, exception, workstepId);
                if (showDialog && !callbackShouldBeCalled) {
                    Bundle actualErrorParams = new Bundle();
                    actualErrorParams.putString("DialogParameter_LocalizedErrorMessage", errorMessage);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, actualErrorParams);
                }
            } else {
                SIGNificantLog.e("Significant", "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)", null);
                if (showDialog) {
                    // Unresolved IDs produce a raw message built from the ID and the server
                    // message; showErrorDialog may still replace it with a wsc_error_ resource.
                    String message = AppContext.mResources.getString(R.string.error_workstep_old_failed) + "\n"
                            + AppContext.mResources.getString(R.string.error_getworkstepinfo_v1) + ":\n"
                            + mWorkstepErrorInfo.mErrorID + "\n" + mWorkstepErrorInfo.mErrorMessage;
                    showErrorDialog(mWorkstepErrorInfo.mErrorID, message, WebServiceResult.WebService_Server_Error,  webServiceCalled, workstepId, GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR);

                }
            }
        }
        // Runs for both current and other documents, whenever a sync state ID is passed.
        if (syncStateId != null) {
            SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(syncStateId, SyncState.error);

            // refresh drawer, as we have changed the syncstate
            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
        }


        return documentHasBeenClosed;
    }

    /**
     * Reports the error to SdkManager first and shows the dialog only when that call returns
     * false. The message passed in is the fallback for getSpecificErrorMessage.
     */
    public static void showErrorDialog(String errorIdentifier, String message, WebServiceResult webServiceResult, WebServiceCall webServiceCall, String workstepId, GenericSimpleDialog.DialogType dialogType) {
        WebServiceWrongResultException exception = new WebServiceWrongResultException(message);
        boolean callbackShouldBeCalled = SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, webServiceCall, exception, workstepId);
        if (!callbackShouldBeCalled) {
            String specificErrorMessage = getSpecificErrorMessage(errorIdentifier, message);

            // An empty result, for example when both the identifier and the message are empty,
            // falls back to the generic error text.
            String errorMessage =  TextUtils.isEmpty(specificErrorMessage) ? AppContext.mResources.getString(R.string.error_generic_text) : specificErrorMessage;
            Bundle actualErrorParams = new Bundle();
            actualErrorParams.putString("DialogParameter_WorkstepInfoErrorMessage", errorMessage);
            DialogHandler.getInstance().showGenericDialog(dialogType, actualErrorParams);
        }
    }

    /**
     * Returns defaultMessage unchanged for an empty identifier or when no matching resource
     * exists. Otherwise the identifier's digits select a resource: "ERROR_12461" keeps "12461",
     * giving "wsc_error_12461".
     */
    public static String getSpecificErrorMessage(String errorIdentifier, String defaultMessage) {
        if (!TextUtils.isEmpty(errorIdentifier)) {
            // Keeps digits and dots only; an identifier without digits yields "wsc_error_", which
            // is looked up like any other name.
            String onlyNumerics = errorIdentifier.replaceAll("[^\\d.]", "");
            String messageID = "wsc_error_" + onlyNumerics;
            int testId = AppContext.mResources.getIdentifier(messageID, "string", AppContext.mContext.getPackageName());
            if (testId != 0) { // 0 means testId is not available
                try {
                    // Overwrites the parameter only on success, so any failure returns the
                    // caller's message.
                    defaultMessage = AppContext.mResources.getString(testId);
                }catch (Exception ex){
                    // nothing to do because the error message is already setup
                }
            }
        }
        return defaultMessage;
    }
}
