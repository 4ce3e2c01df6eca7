package com.evberel.handler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import com.evberel.enums.BaseResult;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Compress;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.XmlHandling;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.GetLicenseDetailsForUserResult;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.thread.AsyncMethods;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import exceptions.WebServiceWrongResultException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Listener that turns each finished web service task into UI, sync state and file changes. The
 * pending task lives in the static DocumentImage.mAsyncWebServiceTask, and every branch reads what
 * it needs from that task before removing it.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {

    @Override
    public void handleAsyncTaskResult(WebServiceResult ergebnis, WorkstepDocument nextWorkstepDocument) {
        // Any Throwable is passed to rethrow$, so checked exceptions leave the method unchanged
        // and are never swallowed.
        try {
            if (DocumentImage.mAsyncWebServiceTask != null) {
                // License results are handled before the general dispatch below and return early.
                // They never reach the workstep switch.
                if (ergebnis == WebServiceResult.LicenseConfigurationProcessed) {
                    SharedPreferences preferences = LicenseHandler.getLicensePreference();
                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // The license email is stored under the server as key, so each server
                        // keeps its own activation email.
                        editor.putString(
                                DocumentImage.mAsyncWebServiceTask.mWebService.getServer(),
                                DocumentImage.mAsyncWebServiceTask
                                        .getLicenseConfigurationEmail());
                        editor.apply();
                    }

                    // A plain substring test on the license XML. A change in whitespace or
                    // formatting of this element in the response would send the flow to the
                    // "activated" branch.
                    if (DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString().contains("<ActiveState>0</ActiveState>")) {
                        // urlPre and email are read before the task is removed, because removal
                        // replaces the static reference with the value returned by
                        // removeAsyncWebServiceTask.
                        String urlPre = DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre();
                        String email =
                                DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationEmail();
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        // The license is inactive here, so the client list for this user is
                        // fetched next. The result comes back through this handler as
                        // GetLicenseDetailsForUserProcessed.
                        LicenseHandler.getLicenseDetailsForUser_v1(urlPre, email);
                    } else {
                        SIGNificantToast.makeText(
                                AppContext.mContext,
                                AppContext.mResources
                                        .getString(R.string.device_activated),
                                Toast.LENGTH_LONG).show();
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        SdkManager.sharedInstance().onProductGotLicensed();
                    }


                    return;
                } else if (ergebnis == WebServiceResult.GetLicenseDetailsForUserProcessed) {
                    WorkstepControllerResult workstepControllerResult =
                            DocumentImage.mAsyncWebServiceTask
                                    .mWorkstepControllerResult;
                    // Only an ok result is handled in this branch. Any other result falls through
                    // to the general handling below with the task still set.
                    if (workstepControllerResult.mBaseResult == BaseResult.ok) {
                        GetLicenseDetailsForUserResult getLicenseDetailsForUserResult =
                                new GetLicenseDetailsForUserResult(
                                        workstepControllerResult.mOkInfo);
                        //das sind die clients, die diese urlPre/APIKEY combination
                        // benutzen. Ist dieses Gerät bereits aktiviert?
                        String emailAndHash =
                                DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);
                        boolean alreadyActivated = false;

                        // A non-empty list means the license is already in use by some clients. An
                        // empty list means no client is registered yet, and this device is
                        // activated directly in the else branch.
                        if (getLicenseDetailsForUserResult.getClientIdentifiers().length > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("licenseResult", getLicenseDetailsForUserResult);
                            // This stores the license configuration XML string under the key
                            // "ActivationEmail". The receiver of dialog 75 reads it under that
                            // key.
                            bundle.putString("ActivationEmail", DocumentImage.mAsyncWebServiceTask
                                    .getLicenseConfigurationXMLString());
                            bundle.putString("urlPre", DocumentImage.mAsyncWebServiceTask
                                    .mWebService.getURLpre());

                            // The loop stops at the first match. Duplicate identifiers do not
                            // change the result.
                            for (int i = 0;
                                 i < getLicenseDetailsForUserResult.getClientIdentifiers().length;
                                 i++) {
                                if (getLicenseDetailsForUserResult.getClientIdentifiers()[i]
                                        .equalsIgnoreCase(emailAndHash)) {
                                    alreadyActivated = true;
                                    break;
                                }
                            }
                            if (alreadyActivated) {
                                SharedPreferences preferences =
                                        LicenseHandler.getLicensePreference();
                                if (preferences != null) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // This branch writes the configuration XML string, not the
                                    // email that the LicenseConfigurationProcessed branch writes
                                    // under the same server key.
                                    editor.putString(
                                            DocumentImage.mAsyncWebServiceTask
                                                    .mWebService.getServer(),
                                            DocumentImage.mAsyncWebServiceTask
                                                    .getLicenseConfigurationXMLString());
                                    editor.apply();
                                }

                                SIGNificantToast.makeText(
                                        AppContext.mContext,
                                        AppContext.mResources
                                                .getString(R.string.device_already_activated),
                                        Toast.LENGTH_LONG).show();
                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                SdkManager.sharedInstance().onProductGotLicensed();
                            } else {
                                // Dialog 75 is shown, and the task removed, only when the SDK
                                // listener does not handle the failure itself by returning true.
                                // When it does handle it, the task stays set.
                                if (!SdkManager.sharedInstance()
                                        .onProductFailedToBeLicensed(null)) {
                                    AppContext.mCurrentActivity
                                            .showDialog(75, bundle);
                                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                }
                            }
                        } else {
                            // Every value the update call needs is copied out before the task is
                            // removed.
                            String urlPre = DocumentImage.mAsyncWebServiceTask
                                    .mWebService.getURLpre();
                            String appName = TransactionInformation.mNameProductName;
                            String appVersion = SdkManager.getAppVersion();
                            String appBuildTimestampAsString = SdkManager.getAppBuildDate();
                            String licenseKeyEmail = DocumentImage.mAsyncWebServiceTask
                                    .getLicenseConfigurationXMLString();
                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                            // The final true is passed through unchanged to
                            // updateLicenseActiveState_v1.
                            LicenseHandler.updateLicenseActiveState_v1(urlPre, licenseKeyEmail,
                                    emailAndHash, appName, appVersion,
                                    appBuildTimestampAsString, true);
                        }
                        // Whatever branch ran, an ok license-details result never reaches the
                        // switch below.
                        return;
                    }
                }
            }

            // Both flags stay false for offline results and for tasks without request data. Later
            // branches use them to decide whether to notify the signature capture or the remote
            // signing handler.
            boolean bioVerificationWasUsed = false;
            boolean remoteSignatureWasUsed = false;

            SIGNificantLog.d("WorkstepControllerResult: ergebnis: init bioVerificationWasUsed" +
                    " 1: false");
            if ((ergebnis != AppMembers.sOfflineResult) && (DocumentImage.mAsyncWebServiceTask != null)
                    && (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null)
                    && (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0)) {

                // Only the first request data entry is looked at. Later entries in the list never
                // set these flags.
                bioVerificationWasUsed = DocumentImage
                        .mAsyncWebServiceTask
                        .mWorkstepWebserviceRequestDataArrayList
                        .get(0).mUseBioVerification;

                // a remote signature carries the Dalnedor OTP and device password
                remoteSignatureWasUsed = (DocumentImage
                        .mAsyncWebServiceTask
                        .mWorkstepWebserviceRequestDataArrayList
                        .get(0)
                        .mSignatureConfig != null
                        && DocumentImage
                        .mAsyncWebServiceTask
                        .mWorkstepWebserviceRequestDataArrayList
                        .get(0).mSignatureConfig.mAdditionalInformationConfigValues != null
                        && DocumentImage
                        .mAsyncWebServiceTask
                        .mWorkstepWebserviceRequestDataArrayList
                        .get(0).mSignatureConfig.mAdditionalInformationConfigValues.mDalnedorOtp != null
                        && DocumentImage
                        .mAsyncWebServiceTask
                        .mWorkstepWebserviceRequestDataArrayList
                        .get(0).mSignatureConfig.mAdditionalInformationConfigValues.mDalnedorDevicePassword != null);
            }

            // Any result other than a signed workstep, after a request that used bio verification,
            // counts as a failed verification. The capture screen is told so that it stops
            // waiting.
            if ((ergebnis != WebServiceResult.SignedWorkstepDocument_v1)
                    && (bioVerificationWasUsed)) {
                SIGNificantLog
                        .e("Significant",
                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other error while trying the bioverification!",
                                null);
                DocumentImage
                        .sendBroadcast2CaptureSignature(
                                3,
                                -1);
            }

            // The document found by the task's server workstep id takes precedence over the passed
            // document. The passed document is only the fallback when there is no task or no id.
            WorkstepDocument aktWorkstepDocument = nextWorkstepDocument;
            if ((DocumentImage.mAsyncWebServiceTask != null)
                    && (DocumentImage.mAsyncWebServiceTask.mWorkstepId != null)) {
                aktWorkstepDocument = WorkstepDocumentHandler
                        .findWorkstepDocumentByIdOnServer(DocumentImage.mAsyncWebServiceTask.mWorkstepId);
            }

            // A null result means the task ended without a usable result. This always ends in
            // setupWorkstepMode and a return, so the switch below never sees null.
            if (ergebnis == null) {
                Exception exception = null;
                WebServiceCall webservice2Call = null;
                String workstepId = null;

                // Exception, call and id are saved before removal, so they can still be handed to
                // the SDK error callback after the task is gone.
                if (DocumentImage.mAsyncWebServiceTask != null) {
                    exception = DocumentImage.mAsyncWebServiceTask.mException;
                    webservice2Call = DocumentImage
                            .mAsyncWebServiceTask.mWebservice2Call;

                    // The finish action is reported as failed while the task still exists, because
                    // it needs the task's call type.
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(
                                    DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null,
                            aktWorkstepDocument);

                    workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                }

                Action2CallAfterSyncHandler.clear();
                SIGNificantLog
                        .d("DocumentImage, handleAsyncTaskResult, result from AsyncTask is null!");
                DialogHelper.removeProgressDialog();
                DialogHandler.getInstance().mProgressDialog = null;

                // The generic unknown-network dialog appears only when the SDK listener returns
                // false, meaning it did not handle the error.
                if (!SdkManager.sharedInstance()
                        .onWebServiceResultError(ergebnis, webservice2Call,
                                exception, workstepId)) {

                    DialogHandler
                            .getInstance()
                            .showGenericDialog(
                                    GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                }

                WorkstepDocumentHandler
                        .setupWorkstepMode();
                return;
            }

            boolean invalidateWorkstepDocumentList = true;

            // dispatched on the ordinal of the result
            switch (ergebnis.ordinal()) {
                // These two ordinals share one error path. It marks the workstep's sync state as
                // error, switches the drawer to the sync list and shows the generic network error.
                case 72:
                case 48: {
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    // This reads mWorkstepId without a null check, so this path assumes a task is
                    // present.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance()
                            .setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, aktWorkstepDocument);
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler
                                .getInstance()
                                .showGenericDialog(
                                        GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                    }
                    break;
                }
                // Same sequence as above; only the dialog differs.
                case 47: {
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance()
                            .setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, aktWorkstepDocument);
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler
                                .getInstance()
                                .showGenericDialog(
                                        GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                    }
                    break;
                }
                // Same sequence again, ending in the generic web service error dialog.
                case 49: {
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance()
                            .setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, aktWorkstepDocument);
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler
                                .getInstance()
                                .showGenericDialog(
                                        GenericSimpleDialog.DialogType.WEBSERVICE_GENERIC_ERROR);
                    }
                    break;
                }
                // This error path tries to show the server's own localized message before falling
                // back to a generic dialog.
                case 59: {
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance()
                            .setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, aktWorkstepDocument);
                    // The controller result is kept in a local before the task is removed, so the
                    // error info is still readable afterwards.
                    WorkstepControllerResult workstepControllerResult =
                            DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    int errorStringId = -1;
                    int errorStringIdDocumentUnencrypted = -1;

                    //extract the errorMessage
                    if (workstepControllerResult != null && workstepControllerResult.mBaseResult == BaseResult.failed &&
                            workstepControllerResult.mErrorInfo != null && workstepControllerResult.mErrorInfo
                            .mErrorID != null) {
                        try {
                            // The server error id is mapped to a string resource by name, with
                            // dashes replaced by underscores. For example, an id "ERROR-100" looks
                            // up R.string.ERROR_100. An unknown id throws NoSuchFieldException and
                            // leaves errorStringId at -1.
                            Field field = R.string.class.getDeclaredField(workstepControllerResult
                                    .mErrorInfo.mErrorID.replace("-", "_"));
                            // The fields are static, so the object passed to getInt is ignored.
                            errorStringId = field.getInt(field);

                            // This second lookup sits in the same try. If the first lookup fails,
                            // this one is skipped and both ids stay -1.
                            field = R.string.class.getDeclaredField("ERROR_12461");
                            errorStringIdDocumentUnencrypted = field.getInt(field);
                        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
                            e.printStackTrace();
                        }
                    }

                    Action2CallAfterSyncHandler.clear();

                    if ((!SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId))) {
                        // -1 means no matching resource was found, so a plain wrong-result dialog
                        // is shown instead of the server text.
                        if (errorStringId != -1) {
                            SIGNificantLog
                                    .e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WebService_Wrong_Result_Error, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR)",
                                            null);
                            Bundle bundle = new Bundle();
                            bundle.putString(
                                    "DialogParameter_LocalizedErrorMessage",
                                    AppContext.mResources.getString(errorStringId));

                            DialogHandler
                                    .getInstance()
                                    .showGenericDialog(
                                            GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR,
                                            bundle);
                        } else {
                            DialogHandler
                                    .getInstance()
                                    .showGenericDialog(
                                            GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                        }
                    }
                    // For this one error id the local document is deleted from both the list and
                    // the file. The return also skips the global sync state update below.
                    if (errorStringId != -1 && errorStringId == errorStringIdDocumentUnencrypted) {
                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                        return;
                    }

                    DocumentImage.updateGlobalSyncState();
                    break;
                }
                // Unlike the cases above, the task is removed before anything else. The document
                // is passed to dialog 52 in a bundle.
                case 60: {
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("processingWorkstepDocument", aktWorkstepDocument);
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
                        AppContext.mCurrentActivity.showDialog(52, bundle);
                    }
                    // The document is marked unsynced rather than error, so it stays a candidate
                    // for another sync.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            aktWorkstepDocument.getWorkstepIdOnServer(), SyncState.unsynced);
                    DocumentImage.updateGlobalSyncState();
                    break;
                }
                // This case keeps the task. A clone is made before removal and put back as the
                // static task afterwards, so the same call can be run again from dialog 68.
                case 61:
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    if (DocumentImage.mAsyncWebServiceTask != null) {
                        // the task is kept for a later retry
                        ConfigChangeAwareAsyncTaskGeneral taskCopy = DocumentImage.mAsyncWebServiceTask.clone();
                        // The SDK listener is told here whatever it returns, and dialog 68 is
                        // shown regardless.
                        SdkManager.sharedInstance().onWebServiceResultError(
                                ergebnis,
                                DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                                DocumentImage.mAsyncWebServiceTask.mException,
                                DocumentImage.mAsyncWebServiceTask.mWorkstepId);
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        DocumentImage.mAsyncWebServiceTask = taskCopy;
                        AppContext.mCurrentActivity.showDialog(68);
                        // With no document open, only the title is refreshed to match the state.
                        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
                            AppContext.getDocumentImage().refreshDocumentTitle();
                        }
                    }
                    break;
                case 58:
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler
                                .getInstance()
                                .showGenericDialog(
                                        GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    break;
                // Envelope content: every document of the envelope is written to the shared folder
                // and then zipped. The zip is either sent or saved next to the document.
                case 18:
                case 19: {
                    SIGNificantLog.d("handleAsyncTaskResult ... entered EnvelopeContent_v3");

                    // The list comes from the task, so it is read before the task is removed.
                    ArrayList<WorkstepControllerResult> workstepControllerResultList = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResultList;

                    if (workstepControllerResultList != null && !workstepControllerResultList.isEmpty()) {
                        SendOrExportFileMode sendOrExportFileMode = DocumentImage.mAsyncWebServiceTask
                                .mSendOrExportFileMode;
                        DocumentContentNeeded4 save4Mode = DocumentImage.mAsyncWebServiceTask.mSave4Mode;
                        WorkstepControllerResult workstepControllerResult = DocumentImage.mAsyncWebServiceTask
                                .mWorkstepControllerResult;

                        WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                        String workstepId = null;

                        // This check is always true at this point, because the task was already
                        // dereferenced above.
                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }

                        // Aufraeumen
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        // The document and its page images are refreshed from the main result. A
                        // failure is only logged, and the zipping continues.
                        if (workstepControllerResult != null) {
                            try {
                                WorkstepDocumentHandler
                                        .updateWorkstepDocumentFromWorkstepControllerResult(
                                                aktWorkstepDocument, ergebnis,
                                                workstepControllerResult, null, true);

                                aktWorkstepDocument.mGetAllImageDocIds = true;
                                WorkstepDocumentHandler
                                        .getWorkstepDocumentImages_v1(aktWorkstepDocument);
                            } catch (UnsupportedWorkstepinformationException e1) {
                                e1.printStackTrace();
                            } catch (InvalidWorkstepinformationException e1) {
                                e1.printStackTrace();
                            }
                        }

                        File targetDirectory = SIGNificantFileProvider.getSharedFolder();
                        String zipDirectory;
                        // When exporting, the zip is placed next to the document file. When
                        // sending, it is placed in the shared folder.
                        if (ergebnis == WebServiceResult.EnvelopeContent_v3) {
                            zipDirectory = aktWorkstepDocument.getDocument().getFilePathOnly();
                        } else {
                            zipDirectory = targetDirectory.getAbsolutePath();
                        }
                        String zipFileName = aktWorkstepDocument.getDocument().getProcessedFilename();
                        // The name is cut at the last ".pdf" only when that is not at the start.
                        // For example, "contract.pdf" becomes "contract"; a name ".pdf" stays as
                        // it is.
                        if (zipFileName != null) {
                            int extensionIndex = zipFileName.lastIndexOf(".pdf");
                            if (extensionIndex > 0) {
                                //Extension gefunden
                                zipFileName = zipFileName.substring(0, extensionIndex);
                            }
                        }
                        // If no usable name is found, the workstep name plus "_envelopeDocuments"
                        // is used. For example, "Lease" gives "Lease_envelopeDocuments.zip".
                        if (zipFileName == null || zipFileName.isEmpty()) {
                            zipFileName = aktWorkstepDocument.mWorkstepName + "_envelopeDocuments";
                        }
                        String zipFullPath = zipDirectory + File.separator + zipFileName + ".zip";

                        // The array has one slot per result. Its slots are only all filled if the
                        // loop below runs to the end without a break.
                        String[] pathsToFilesToAdd2Zip = new String[workstepControllerResultList.size()];

                        boolean performZipping = true;
                        // The list is invalidated again only on an error inside the loop.
                        invalidateWorkstepDocumentList = false;

                        for (int i = 0; i < workstepControllerResultList.size(); ++i) {
                            workstepControllerResult = workstepControllerResultList.get(i);

                            if (workstepControllerResult != null &&
                                    workstepControllerResult.mBaseResult == BaseResult.ok) {
                                FileContainer fileContainer;

                                String fileName;
                                try {
                                    fileContainer = FileContainer
                                            .FromXmlElement(workstepControllerResult
                                                    .mOkInfo
                                                    .getChild("FileContainer"));

                                    SIGNificantLog
                                            .i("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer id: "
                                                            + fileContainer
                                                            .getDocumentId());
                                    SIGNificantLog
                                            .i("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer filename: "
                                                            + fileContainer
                                                            .getSourceFileName());

                                    // Files are numbered from 1 in list order, and the number
                                    // prefix keeps names unique inside the zip.
                                    if (sendOrExportFileMode == SendOrExportFileMode.original) {
                                        fileName = (i + 1) + "_" + fileContainer
                                                .getProcessedSourceFileName();
                                    } else if (sendOrExportFileMode == SendOrExportFileMode.flattened) {
                                        fileName = (i + 1) + "_" + fileContainer
                                                .getProcessedFlattenedSourceFileName();
                                    } else {
                                        //bei beiden Dokumenten wechseln sich Original und Flattened ab
                                        int fileNumer = (i + 2) / 2;
                                        //gerader Index: Original
                                        if (i % 2 == 0) {
                                            fileName = (fileNumer) + "_" + fileContainer
                                                    .getProcessedSourceFileName();
                                        } else {
                                            fileName = (fileNumer) + "_" + fileContainer
                                                    .getProcessedFlattenedSourceFileName();
                                        }
                                    }

                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    invalidateWorkstepDocumentList = true;
                                    if (!SdkManager.sharedInstance()
                                            .onWebServiceResultError(
                                                    WebServiceResult.DocumentContent_v3_Error,
                                                    webservice2Call, e, workstepId)) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    // A break here leaves the loop, not the switch. performZipping
                                    // stays true, so zipping still runs with the slots that were
                                    // filled.
                                    break;
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    invalidateWorkstepDocumentList = true;
                                    if (!SdkManager.sharedInstance()
                                            .onWebServiceResultError(
                                                    WebServiceResult.DocumentContent_v3_Error,
                                                    webservice2Call, e, workstepId)) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    invalidateWorkstepDocumentList = true;
                                    break;
                                }

                                FileOutputStream out = null;
                                try {
                                    // Every file is written to the shared folder, whatever the
                                    // final zip location is.
                                    File file = new File(targetDirectory, fileName);

                                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file: "
                                            + targetDirectory.getAbsolutePath() + File.separator
                                            + fileName);

                                    out = new FileOutputStream(file);
                                    out.write(fileContainer.getSourceFileContent());
                                    pathsToFilesToAdd2Zip[i] = file.getAbsolutePath();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A write failure stops the zipping altogether, so no partial
                                    // zip is created from this path.
                                    performZipping = false;
                                    invalidateWorkstepDocumentList = true;
                                    SIGNificantLog
                                            .e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!",
                                                    e);
                                    if (!SdkManager
                                            .sharedInstance()
                                            .onWebServiceResultError(
                                                    WebServiceResult.DocumentContent_v3_Error,
                                                    webservice2Call,
                                                    e, workstepId)) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    break;
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    performZipping = false;
                                    invalidateWorkstepDocumentList = true;
                                    SIGNificantLog
                                            .e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!",
                                                    e);
                                    if (!SdkManager.sharedInstance()
                                            .onWebServiceResultError(
                                                    WebServiceResult.DocumentContent_v3_Error,
                                                    webservice2Call,
                                                    e, workstepId)) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    break;
                                } finally {
                                    // The stream is closed whether the write succeeded or failed.
                                    GeneralUtils.closeQuietly(out);
                                }

                            } else {
                                // A result that is missing or not ok also stops the loop.
                                // performZipping is left as it was.
                                invalidateWorkstepDocumentList = true;
                                if (!SdkManager.sharedInstance()
                                        .onWebServiceResultError(
                                                WebServiceResult.DocumentContent_v3_Error,
                                                webservice2Call, null,
                                                workstepId)) {
                                    DialogHandler
                                            .getInstance()
                                            .showGenericDialog(
                                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            }
                        }

                        //if not everything went bad, we go on
                        if (performZipping) {
                            Compress compresser = new Compress(pathsToFilesToAdd2Zip, zipFullPath);
                            compresser.zip();

                            // Any other result leaves the zip in place without sending or showing
                            // it.
                            if (ergebnis == WebServiceResult.EnvelopeContent_v3Ready2Send) {
                                WorkstepDocumentHandler.sendDocumentZip(zipFullPath, save4Mode);
                                DocumentImage.updateGlobalSyncState();

                            } else if (ergebnis == WebServiceResult.EnvelopeContent_v3) {
                                Bundle bundleExport = new Bundle();
                                bundleExport.putString(
                                        "DOCUMENTSAVED_PATH",
                                        zipFullPath);
                                DialogHandler
                                        .getInstance()
                                        .showGenericDialog(
                                                GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED,
                                                bundleExport);
                                DocumentImage.updateGlobalSyncState();
                            }
                        }

                        // The progress dialog is removed only at the end of the whole envelope
                        // flow, after sending or showing the dialog.
                        DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
                    } else {
                        SIGNificantLog
                                .e("Significant",
                                        "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, (Envelope)DocumentContent_v3 failed!",
                                        null);
                        // The task is expected to be non-null here, because the list was read from
                        // it to reach this branch.
                        String workstepId = null;

                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }

                        // Aufraeumen
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
                        // This reads mWebservice2Call from the static task right after it was
                        // replaced by the return value of removeAsyncWebServiceTask.
                        if (!SdkManager.sharedInstance().onWebServiceResultError(
                                WebServiceResult.DocumentContent_v3_Error,
                                DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null,
                                workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(
                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                    }
                    break;
                }
                // Single document content, with an optional second flattened file when the mode is
                // "both". The task's main controller result must be present for this branch.
                case 16:
                case 17: {
                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult != null) {
                        WorkstepControllerResult workstepControllerResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                        WorkstepControllerResult workstepControllerResult2 = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult2;
                        SendOrExportFileMode exportFileMode = DocumentImage.mAsyncWebServiceTask.mSendOrExportFileMode;
                        DocumentContentNeeded4 save4Mode = DocumentImage.mAsyncWebServiceTask.mSave4Mode;
                        ArrayList<WorkstepControllerResult> workstepControllerResultList = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResultList;

                        WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                        String workstepId = null;

                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }

                        // Aufraeumen
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        // The document is refreshed from the first list entry, not from the main
                        // result. A failure is only logged.
                        if (workstepControllerResultList != null && workstepControllerResultList.size() > 0) {
                            try {
                                WorkstepDocumentHandler
                                        .updateWorkstepDocumentFromWorkstepControllerResult(
                                                aktWorkstepDocument, ergebnis,
                                                workstepControllerResultList.get(0), null, true);

                                aktWorkstepDocument.mGetAllImageDocIds = true;
                                WorkstepDocumentHandler
                                        .getWorkstepDocumentImages_v1(aktWorkstepDocument);
                            } catch (UnsupportedWorkstepinformationException e1) {
                                e1.printStackTrace();
                            } catch (InvalidWorkstepinformationException e1) {
                                e1.printStackTrace();
                            }
                        }

                        if (workstepControllerResult.mBaseResult == BaseResult.ok) {
                            FileContainer fileContainer;
                            FileContainer fileContainer2;

                            String fileName;
                            String fileName2;

                            try {
                                fileContainer = FileContainer
                                        .FromXmlElement(workstepControllerResult
                                                .mOkInfo
                                                .getChild("FileContainer"));

                                SIGNificantLog
                                        .i("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer id: "
                                                        + fileContainer
                                                        .getDocumentId());
                                SIGNificantLog
                                        .i("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer filename: "
                                                        + fileContainer
                                                        .getSourceFileName());
                                // The output name follows the export mode. It is the processed
                                // file name unless the mode is flattened.
                                fileName = aktWorkstepDocument.getDocument().getProcessedFilename();
                                if (exportFileMode == SendOrExportFileMode.flattened) {
                                    fileName = aktWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                                }
                                // In "both" mode, the second result must hold the flattened
                                // container. If it is null, the NullPointerException handler below
                                // reports a content error.
                                if (exportFileMode == SendOrExportFileMode.both) {
                                    //dann hole hier noch das Flattened
                                    fileContainer2 = FileContainer
                                            .FromXmlElement(workstepControllerResult2
                                                    .mOkInfo
                                                    .getChild("FileContainer"));
                                    fileName2 = aktWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                                } else {
                                    fileContainer2 = null;
                                    fileName2 = null;
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                DialogHelper.removeProgressDialog();
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (!SdkManager.sharedInstance()
                                        .onWebServiceResultError(
                                                WebServiceResult.DocumentContent_v3_Error,
                                                webservice2Call, e, workstepId)) {
                                    DialogHandler
                                            .getInstance()
                                            .showGenericDialog(
                                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                DialogHelper.removeProgressDialog();
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (!SdkManager.sharedInstance()
                                        .onWebServiceResultError(
                                                WebServiceResult.DocumentContent_v3_Error,
                                                webservice2Call, e, workstepId)) {
                                    DialogHandler
                                            .getInstance()
                                            .showGenericDialog(
                                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Other exceptions end the case silently. The progress dialog
                                // stays up.
                                break;
                            }

                            FileOutputStream out = null;
                            try {
                                String fnamemitpfad;
                                // When sending, the file goes to the shared folder. When
                                // exporting, it goes next to the document.
                                if (ergebnis != WebServiceResult.DocumentContent_v3) {
                                    fnamemitpfad = SIGNificantFileProvider.getSharedFolder().getAbsolutePath();
                                } else {
                                    fnamemitpfad = aktWorkstepDocument.getDocument().getFilePathOnly();
                                }
                                File file = new File(fnamemitpfad,
                                        fileName);
                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, GetDocumentContent_v1 file: "
                                        + fnamemitpfad + "/"
                                        + fileName);
                                out = new FileOutputStream(file);
                                out.write(fileContainer.getSourceFileContent());
                                // The first stream is closed before the second file is opened, so
                                // only one stream is ever open at a time.
                                if (exportFileMode == SendOrExportFileMode.both) {
                                    GeneralUtils.closeQuietly(out);
                                    file = new File(fnamemitpfad, fileName2);
                                    out = new FileOutputStream(file);
                                    out.write(fileContainer2.getSourceFileContent());
                                }

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                SIGNificantLog
                                        .e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                e);
                                DialogHelper.removeProgressDialog();
                                DialogHandler.getInstance().mProgressDialog = null;

                                if (!SdkManager.sharedInstance()
                                        .onWebServiceResultError(
                                                WebServiceResult.DocumentContent_v3_Error,
                                                webservice2Call,
                                                e, workstepId)) {
                                    DialogHandler
                                            .getInstance()
                                            .showGenericDialog(
                                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                SIGNificantLog
                                        .e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                e);
                                DialogHelper.removeProgressDialog();
                                DialogHandler.getInstance().mProgressDialog = null;

                                if (!SdkManager.sharedInstance()
                                        .onWebServiceResultError(
                                                WebServiceResult.DocumentContent_v3_Error,
                                                webservice2Call,
                                                e, workstepId)) {
                                    DialogHandler
                                            .getInstance()
                                            .showGenericDialog(
                                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            } finally {
                                GeneralUtils.closeQuietly(out);
                            }

                            // fileName2 is null unless the mode is "both". sendDocument receives
                            // it as it is.
                            if (ergebnis == WebServiceResult.DocumentContent_v3Ready2Send) {
                                WorkstepDocumentHandler.sendDocument(fileName, fileName2, save4Mode);
                                DocumentImage.updateGlobalSyncState();
                                return;
                            }
                            if (ergebnis == WebServiceResult.DocumentContent_v3) {
                                if (aktWorkstepDocument != null
                                        && aktWorkstepDocument.getDocument() != null) {
                                    Bundle bundleExport = new Bundle();

                                    // A null fileName2 means a single file was written, so the
                                    // dialog shows the path for that one file.
                                    if (fileName2 == null) {
                                        if (exportFileMode == SendOrExportFileMode.flattened) {
                                            bundleExport.putString(
                                                    "DOCUMENTSAVED_PATH",
                                                    FilePathHelper
                                                            .removeEmulatedFromPath(aktWorkstepDocument
                                                                    .getDocument()
                                                                    .getFilePathOnly())
                                                            + "/"
                                                            + aktWorkstepDocument
                                                            .getDocument()
                                                            .getProcessedFlattenedFilename());

                                            DialogHandler
                                                    .getInstance()
                                                    .showGenericDialog(
                                                            GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED,
                                                            bundleExport);
                                        } else {
                                            bundleExport.putString(
                                                    "DOCUMENTSAVED_PATH",
                                                    FilePathHelper
                                                            .removeEmulatedFromPath(aktWorkstepDocument
                                                                    .getDocument()
                                                                    .getFilePathOnly())
                                                            + "/"
                                                            + aktWorkstepDocument
                                                            .getDocument()
                                                            .getProcessedFilename());

                                            DialogHandler
                                                    .getInstance()
                                                    .showGenericDialog(
                                                            GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED,
                                                            bundleExport);
                                        }
                                    } else {

                                        //bei beiden muss es fuer beide angezeigt werden...
                                        bundleExport.putString(
                                                "DOCUMENTSAVED_PATH",
                                                FilePathHelper
                                                        .removeEmulatedFromPath(aktWorkstepDocument
                                                                .getDocument()
                                                                .getFilePathOnly())
                                                        + "/"
                                                        + aktWorkstepDocument
                                                        .getDocument()
                                                        .getProcessedFilename() + " and " +
                                                        FilePathHelper
                                                                .removeEmulatedFromPath(aktWorkstepDocument
                                                                        .getDocument()
                                                                        .getFilePathOnly()
                                                                        + "/"
                                                                        + aktWorkstepDocument
                                                                        .getDocument()
                                                                        .getProcessedFlattenedFilename()));
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED,
                                                        bundleExport);
                                    }
                                }

                                DocumentImage.updateGlobalSyncState();
                                return;
                            }
                            // This is reached only for results that are neither Ready2Send nor a
                            // plain export. The document list is then left as it is.
                            invalidateWorkstepDocumentList = false;
                            break;
                        }

                        // A result that is not ok ends here with a content error.
                        DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
                        if (!SdkManager.sharedInstance().onWebServiceResultError(
                                WebServiceResult.DocumentContent_v3_Error,
                                webservice2Call, null, workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(
                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                        break;
                    }
                    SIGNificantLog
                            .e("Significant",
                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, DocumentContent_v1 failed!",
                                    null);
                    String workstepId = null;

                    if (DocumentImage.mAsyncWebServiceTask != null) {
                        workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    }

                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    if (!SdkManager.sharedInstance().onWebServiceResultError(
                            WebServiceResult.DocumentContent_v3_Error,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            null, workstepId)) {
                        DialogHandler.getInstance().showGenericDialog(
                                GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    break;
                }
                // For a report-added result, the task is only removed. Nothing else changes.
                case 20:
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ReportAdded!");
                    invalidateWorkstepDocumentList = false;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 22:
                case 31:
                case 33:
                case 34:
                case 35: {
                    // Workstep actions. The online path handles a server result; the offline path
                    // runs after the break at the end of this block.
                    if (ergebnis != AppMembers.sOfflineResult && !aktWorkstepDocument.isOffline()) {
                        if (DocumentImage.mAsyncWebServiceTask != null
                                && DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult != null) {
                            DialogHelper.removeProgressDialog();
                            DialogHandler.getInstance().mProgressDialog = null;
                            // Without any document list and without a document on the task,
                            // nothing can be updated. The whole flow is reset.
                            if (WorkstepDocumentHandler.mWorkstepDocumentList == null
                                    && DocumentImage.mAsyncWebServiceTask.mWorkstepDocument == null) {
                                SdkEventListenerWrapper.sharedInstance().onSDKError(
                                        ApplicationEventListener.SDKError.WorkstepListIsNull, null, null);
                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                Action2CallAfterSyncHandler.clear();
                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, online result, mWorkstepDocumentList is null!");
                                DialogHandler
                                        .getInstance()
                                        .showGenericDialog(
                                                GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                                WorkstepDocumentHandler.setupWorkstepMode();
                                return;
                            }

                            // This must be computed before removal. It later decides whether
                            // finish or reject first reloads page images.
                            boolean hasTextAnnotations =
                                    DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null
                                    && DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0
                                    && DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations != null
                                    && DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations.size() > 0;

                            WorkstepControllerResult workstepControllerResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                            WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                            String transactionInformationXMLString = DocumentImage.mAsyncWebServiceTask.getTransactionInformationXMLString();
                            String transactionId;
                            try {
                                // A transaction id that cannot be parsed is set to null. That
                                // later forces a workstep information reload.
                                transactionId = TransactionInformation.FromXMLString(transactionInformationXMLString).mTransactionId;
                            } catch (Exception e) {
                                SIGNificantLog.w("Retrieving transactionId for webservice with failed result did not succeed...");
                                transactionId = null;
                            }

                            ArrayList<WorkstepModification> serverModifications;
                            // Server modifications are only fetched for a failed result, to check
                            // whether the transaction actually reached the server.
                            if (workstepControllerResult != null
                                    && workstepControllerResult.mBaseResult == BaseResult.failed) {
                                serverModifications = AsyncMethods.retrieveServerModifications(
                                        DocumentImage.mAsyncWebServiceTask.mWebService,
                                        aktWorkstepDocument.getWorkstepIdOnServer(),
                                        transactionInformationXMLString);
                            } else {
                                serverModifications = new ArrayList<>();
                            }

                            // Aufraeumen
                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                            // A null controller result is logged and treated like success: the
                            // code skips straight to the common update after this block.
                            if (workstepControllerResult == null) {
                                SIGNificantLog.d("WorkstepControllerResult ist ein dummy result!");
                            } else {
                                if (workstepControllerResult.mBaseResult != BaseResult.ok) {
                                    boolean reloadWorkstepInformation = transactionId == null;
                                    boolean showError;

                                    // the failed transaction may already have been executed on the server
                                    boolean alreadyExecutedOnServer = false;
                                    if (serverModifications != null) {
                                        for (WorkstepModification modification : serverModifications) {
                                            // With a null transactionId this compares each
                                            // modification id to null, so no match is found.
                                            if (modification.getTransactionId().equals(transactionId)) {
                                                alreadyExecutedOnServer = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (alreadyExecutedOnServer) {
                                        SIGNificantLog.d("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult, BaseResult.failed received, but transaction with id '"
                                                        + transactionId
                                                        + "' previously got executed on the server successfully! Therefore no error message will be shown and the WSInfo should get updated as well as the page images...");
                                        SIGNificantLog.w("Significant",
                                                "=> Ignored WSC error:\n"
                                                        + workstepControllerResult.mErrorInfo.getErrorID()
                                                        + " - "
                                                        + workstepControllerResult.mErrorInfo.getErrorMessage());
                                        showError = false;
                                        reloadWorkstepInformation = true;
                                    } else {
                                        showError = true;
                                    }

                                    // The remote signing handler is always told the outcome, even
                                    // when the error itself is ignored.
                                    if (remoteSignatureWasUsed) {
                                        RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
                                    }
                                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                                            aktWorkstepDocument.getWorkstepId(), SyncState.error);
                                    NavigationDrawerHandler.sharedInstance()
                                            .setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                                    boolean bioVerificationSign = ergebnis == WebServiceResult.SignedWorkstepDocument_v1
                                            && bioVerificationWasUsed;
                                    SIGNificantLog.i("Significant",
                                            "WorkstepControllerResult ergebnis f\u00fcr workstep mit id: "
                                                    + aktWorkstepDocument.getWorkstepId() + ": "
                                                    + workstepControllerResult.mBaseResult);

                                    // The detailed bio verification error handling applies only to
                                    // the document on screen during a biometric signing.
                                    if (aktWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument
                                            && bioVerificationSign) {
                                        aktWorkstepDocument.mWorkstepErrorInfo = workstepControllerResult.mErrorInfo;

                                        int errorStringId = -1;
                                        int errorStringIdBioVerificationFailed = -1;
                                        int errorStringIdUserSuspended = -1;
                                        int errorStringIdDecryptionFailed = -1;
                                        int errorStringIdDocumentUnencrypted = -1;
                                        try {
                                            // The same name-based resource lookup as above. Any
                                            // failed lookup leaves the later ids at -1.
                                            Field field = R.string.class.getDeclaredField(
                                                    aktWorkstepDocument.mWorkstepErrorInfo.mErrorID.replace("-", "_"));
                                            errorStringId = field.getInt(field);

                                            field = R.string.class.getDeclaredField("ERROR_12864");
                                            errorStringIdBioVerificationFailed = field.getInt(field);

                                            field = R.string.class.getDeclaredField("ERROR_13407");
                                            errorStringIdUserSuspended = field.getInt(field);

                                            field = R.string.class.getDeclaredField("ERROR_13409");
                                            errorStringIdDecryptionFailed = field.getInt(field);

                                            field = R.string.class.getDeclaredField("ERROR_12461");
                                            errorStringIdDocumentUnencrypted = field.getInt(field);
                                        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
                                            e.printStackTrace();
                                        }

                                        SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ErrorId: "
                                                + aktWorkstepDocument.mWorkstepErrorInfo.mErrorID
                                                + ", ErrorMessage: "
                                                + aktWorkstepDocument.mWorkstepErrorInfo.mErrorMessage);

                                        // Specific error ids are sent to the capture screen with
                                        // their numbers. Those cases do not reload the workstep
                                        // information.
                                        if (errorStringId != -1 && errorStringId == errorStringIdBioVerificationFailed) {
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification failed!",
                                                    null);
                                            DocumentImage.sendBroadcast2CaptureSignature(12864, errorStringId);
                                            reloadWorkstepInformation = false;
                                        } else if (errorStringId != -1 && errorStringId == errorStringIdDecryptionFailed) {
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification decryption failed!",
                                                    null);
                                            DocumentImage.sendBroadcast2CaptureSignature(13409, errorStringId);
                                            reloadWorkstepInformation = false;
                                        } else if (errorStringId == -1 || errorStringId != errorStringIdUserSuspended) {
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other sync error while trying the bioverification!",
                                                    null);
                                            DocumentImage.sendBroadcast2CaptureSignature(3, -1);
                                            Action2CallAfterSyncHandler.clear();
                                            if (errorStringId != -1) {
                                                aktWorkstepDocument.mLocalizedErrorMessage = AppContext.mResources.getString(errorStringId);
                                                WebServiceWrongResultException wrongResultException =
                                                        new WebServiceWrongResultException(aktWorkstepDocument.mLocalizedErrorMessage);
                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei workstepdocument mit id: "
                                                                + aktWorkstepDocument.getWorkstepId(), null);
                                                SIGNificantLog.d("Original error message: ",
                                                        workstepControllerResult.mErrorInfo.mErrorMessage);
                                                if (showError && !SdkManager.sharedInstance().onWebServiceResultError(
                                                        WebServiceResult.BioVerification_Error,
                                                        webservice2Call, wrongResultException,
                                                        aktWorkstepDocument.getWorkstepId())) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("DialogParameter_LocalizedErrorMessage",
                                                            aktWorkstepDocument.mLocalizedErrorMessage);
                                                    DialogHandler
                                                            .getInstance()
                                                            .showGenericDialog(
                                                                    GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR,
                                                                    bundle);
                                                }
                                                // This id removes the local document. The return
                                                // skips saving it back to file below.
                                                if (errorStringId == errorStringIdDocumentUnencrypted) {
                                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                                    return;
                                                }
                                            } else {
                                                SIGNificantLog.e("Significant",
                                                        "DocumentImage, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)",
                                                        null);
                                                if (showError) {
                                                    // This checks mWorkstepErrorInfo on the document,
                                                    // which was set from the same error info just above.
                                                    String errorMessage = aktWorkstepDocument.mWorkstepErrorInfo != null
                                                            ? AppContext.mResources.getString(R.string.error_getworkstepinfo_v1)
                                                            + ":\n"
                                                            + AppContext.mResources.getString(R.string.error_code)
                                                            + ": "
                                                            + workstepControllerResult.mErrorInfo.mErrorID
                                                            + "\n"
                                                            + workstepControllerResult.mErrorInfo.mErrorMessage
                                                            : "";
                                                    ErrorHandler.showErrorDialog(workstepControllerResult.mErrorInfo.mErrorID,
                                                            errorMessage,
                                                            WebServiceResult.BioVerification_Error,
                                                            webservice2Call,
                                                            aktWorkstepDocument.getWorkstepId(),
                                                            GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR);
                                                }
                                            }
                                        } else {
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification User Suspended error!",
                                                    null);
                                            DocumentImage.sendBroadcast2CaptureSignature(13407, errorStringId);
                                            reloadWorkstepInformation = false;
                                        }
                                    } else if (showError && ErrorHandler.parseErrorInfo(aktWorkstepDocument,
                                            workstepControllerResult.mErrorInfo, true,
                                            webservice2Call, null)) {
                                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                        return;
                                    }
                                    // All failed results that reach here still save the document
                                    // and reset the workstep mode. The information reload happens
                                    // only when it was asked for above.
                                    aktWorkstepDocument.removeOldOfflineFiles();
                                    WorkstepDocumentHandler.saveWorkstepDocument2File(aktWorkstepDocument);
                                    DocumentImage.updateGlobalSyncState();
                                    Action2CallAfterSyncHandler.clear();
                                    WorkstepDocumentHandler.setupWorkstepMode();
                                    if (reloadWorkstepInformation) {
                                        WorkstepDocumentHandler.getWorkstepInformation_v1(aktWorkstepDocument);
                                    }
                                    WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
                                    return;
                                }

                                if (remoteSignatureWasUsed) {
                                    RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                                }
                                // A document already synced through OfflineWorkstepsSynced is not
                                // updated a second time from the result.
                                boolean alreadySynced = aktWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument
                                        && ergebnis == WebServiceResult.OfflineWorkstepsSynced
                                        ? aktWorkstepDocument.isSynced() : false;
                                SIGNificantLog.d("WorkstepControllerResult ergebnis f\u00fcr workstep mit id: "
                                        + aktWorkstepDocument.getWorkstepId() + ": "
                                        + workstepControllerResult.mBaseResult);
                                try {
                                    // An ok result without a WorkStepInformation element counts as
                                    // a download failure, and the local document is removed.
                                    if (workstepControllerResult.mOkInfo.getChild("WorkStepInformation") == null) {
                                        if (!SdkManager.sharedInstance().onWebServiceResultError(
                                                WebServiceResult.WorkstepInformation_v1_Error,
                                                webservice2Call, null,
                                                aktWorkstepDocument.getWorkstepId())) {
                                            DialogHandler
                                                    .getInstance()
                                                    .showGenericDialog(
                                                            GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                        }
                                        SIGNificantLog.e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!",
                                                null);
                                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                        return;
                                    }
                                    if (!alreadySynced) {
                                        WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(
                                                aktWorkstepDocument, ergebnis, workstepControllerResult, null, true);
                                    }
                                    boolean bioVerificationSign = ergebnis == WebServiceResult.SignedWorkstepDocument_v1
                                            && bioVerificationWasUsed;
                                    // The bio verification ok signal is queued as a post-sync
                                    // action rather than sent at once.
                                    if (aktWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument
                                            && bioVerificationSign) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(
                                                PostSyncAction.SendBroadcast2CaptureSignatureBioVerificationOk);
                                    }
                                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSynced(
                                            aktWorkstepDocument.getWorkstepId(),
                                            aktWorkstepDocument.getWorkstepIdOnServer());
                                    // This uses the current rectangle of the document view to find
                                    // the task that has just been finished.
                                    if (bioVerificationWasUsed && (ergebnis == WebServiceResult.SignedWorkstepDocument_v1
                                            && AppMembers.sDocumentView.mAktRect != null)) {
                                        Task taskById = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
                                                .getTaskById(AppMembers.sDocumentView.mAktRect.mId);
                                        SdkEventListenerWrapper.sharedInstance().didFinishTask(taskById);
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: "
                                                    + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(
                                            WebServiceResult.WebService_Wrong_Result_Error,
                                            webservice2Call, e, aktWorkstepDocument.getWorkstepId())) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                    return;
                                } catch (UnsupportedWorkstepinformationException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: "
                                                    + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(
                                            WebServiceResult.UnsupportedWorkstepInformation_Error,
                                            webservice2Call, e, aktWorkstepDocument.getWorkstepId())) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                    return;
                                } catch (InvalidWorkstepinformationException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: "
                                                    + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(
                                            WebServiceResult.InvalidWorkstepInformation_Error,
                                            webservice2Call, e, aktWorkstepDocument.getWorkstepId())) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                    return;
                                }
                            }

                            DocumentImage.updateGlobalSyncState();
                            WorkstepDocumentHandler.setupWorkstepMode();
                            WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();
                            // The named cases use the enum constants, unlike the outer switch on
                            // ordinals.
                            switch (ergebnis) {
                                case FinishedWorkstep_v1:
                                    SdkEventListenerWrapper.sharedInstance().onFinishDocument(
                                            aktWorkstepDocument.getWorkstepIdOnServer(), true);
                                    // With text annotations, the finish action is deferred until
                                    // the page images have been reloaded.
                                    if (hasTextAnnotations) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                                        aktWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                        // This break ends the inner switch. The code then
                                        // continues to the global sync state update and the
                                        // return.
                                        break;
                                    }
                                    Action2CallAfterSyncHandler.callFinishAction(true,
                                            WorkstepDocumentHandler.mWorkstepDocument, FinishType.Finish);
                                    break;
                                case RejectedWorkstep_v1:
                                    SdkEventListenerWrapper.sharedInstance().onRejectDocument(
                                            WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer(), true);
                                    if (hasTextAnnotations) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                                        aktWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                        break;
                                    }
                                    Action2CallAfterSyncHandler.callFinishAction(true,
                                            aktWorkstepDocument, FinishType.Reject);
                                    break;
                                case AttachmentToWorkstepDocument_v1Added:
                                    if (!AutoSteppingHandler.sAutostepping) {
                                        SIGNificantToast.makeText(AppContext.mContext,
                                                AppContext.mResources.getString(R.string.hint_file_added),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    if (hasTextAnnotations) {
                                        aktWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    }
                                    NavigationDrawerHandler
                                            .sharedInstance()
                                            .setCurrentNavigationDrawerMode(
                                                    NavigationDrawerModes.AttachmentList,
                                                    true);
                                    break;
                                case DocumentToWorkstepDocument_v1Appended:
                                    if (!AutoSteppingHandler.sAutostepping) {
                                        SIGNificantToast.makeText(AppContext.mContext,
                                                AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    break;
                                case SignedWorkstepDocument_v1:
                                    // Bio verification and remote signing drive their own next
                                    // step, so auto-stepping is only queued for plain signatures.
                                    if (!bioVerificationWasUsed && !remoteSignatureWasUsed) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    }
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    // An ad hoc signature rectangle is removed once the server has
                                    // applied it.
                                    if (AppMembers.sDocumentView.mAktRect != null
                                            && AppMembers.sDocumentView.mAktRect.isSignatureAdhoc()) {
                                        aktWorkstepDocument.mRects.remove(AppMembers.sDocumentView.mAktRect);
                                    }
                                    break;
                                case FilledFormsGroup_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    break;
                                case ConfirmReadingResult_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    break;
                                case AddPictureAnnotation_v1_Result:
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    if (AppMembers.sDocumentView.mPictureRect != null
                                            && AppMembers.sDocumentView.mPictureRect.isPictureAdhoc()) {
                                        aktWorkstepDocument.mPictureRects.remove(AppMembers.sDocumentView.mPictureRect);
                                    }
                                    break;
                                case UndoneLastAction_v1:
                                    // Bitmaps from the last offline file index onward are
                                    // invalidated before the images are fetched again.
                                    aktWorkstepDocument.invalidateBitmapReferences(aktWorkstepDocument.mOfflineFilenames.size() - 1);
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallSDKOnWorkstepUndoneWithOnline);
                                    NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
                                    break;
                                case FreeHandAnnotations_v1Added:
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    break;
                                default:
                                    if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    break;
                            }
                            DocumentImage.updateGlobalSyncState();
                            return;
                        }

                        // The task exists but has no controller result, meaning the server gave no
                        // answer. The action is applied offline, and the app switches to offline
                        // mode.
                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            // no result from the server: continue offline
                            AppMembers.sIsOffline = true;
                            switch (ergebnis) {
                                case FinishedWorkstep_v1:
                                    // Only the first request data entry is replayed offline. The
                                    // task is removed after reading it, before the offline handler
                                    // runs.
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        WorkstepDocumentHandler.offlineFinish(workstepWebserviceRequestData,
                                                aktWorkstepDocument);
                                    }
                                    break;
                                case RejectedWorkstep_v1:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        // Reject applies to the document on screen, not to
                                        // aktWorkstepDocument.
                                        WorkstepDocumentHandler
                                                .offlineReject(
                                                        workstepWebserviceRequestData,
                                                        WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    break;
                                case AttachmentToWorkstepDocument_v1Added:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        AttachAndAppendHandler.offlineFileAttach(workstepWebserviceRequestData,
                                                ".jpg");

                                        NavigationDrawerHandler
                                                .sharedInstance()
                                                .setCurrentNavigationDrawerMode(
                                                        NavigationDrawerModes.AttachmentList,
                                                        true);
                                    }
                                    break;
                                case DocumentToWorkstepDocument_v1Appended:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData
                                                workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask
                                                        .mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        AttachAndAppendHandler.offlineAppendDocument(
                                                workstepWebserviceRequestData, aktWorkstepDocument);
                                    }
                                    break;
                                case SignedWorkstepDocument_v1:
                                    // With an immediate sign connection in the client app, a
                                    // signature is never stored offline. The user sees a sync
                                    // failure instead.
                                    boolean immediateSignConnection = AppContext.isClientApp()
                                            && AppContext.mPreferences.getBoolean(
                                            AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection),
                                            AppContext.mResources.getBoolean(R.bool.pref_default_immediate_sign_connection));
                                    // A remote signature cannot be completed offline, so it is
                                    // reported as failed.
                                    if (remoteSignatureWasUsed) {
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.REMOTE_SIGN_SYNC_FAILED);
                                    } else if (immediateSignConnection) {
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.IMMEDIATE_SIGN_SYNC_FAILED);
                                    } else if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        SignHandler.offlineSign(workstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);

                                        if (!(ThumbnailHandler.sharedInstance().mThumbnailListView == null)) {
                                            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                        }
                                    }

                                    break;
                                case FilledFormsGroup_v1:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        FormFillingHandler.offlineFillFormsGroup(workstepWebserviceRequestData);
                                    }
                                    break;
                                case ConfirmReadingResult_v1:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        ConfirmReadingHandler.offlineConfirmRead(
                                                workstepWebserviceRequestData, aktWorkstepDocument);
                                    }
                                    break;
                                case AddPictureAnnotation_v1_Result:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        PictureAnnotationHandler.sharedInstance().offlinePictureAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);
                                    }
                                    break;
                                case RotateWorkstepDocumentPages_v1_Result:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        RotateDocumentHandler.sharedInstance().offlineRotate(workstepWebserviceRequestData);
                                    }
                                    break;
                                case FreeHandAnnotations_v1Added:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        FreehandAnnotationHandler.sharedInstance().offlineFreehandAnnotate(workstepWebserviceRequestData);
                                    }
                                    break;
                                default:
                                    // Actions without an offline handler are reported as download
                                    // errors.
                                    WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                                    String workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;

                                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                    SIGNificantLog.e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + ergebnis + " failed!", null);

                                    Action2CallAfterSyncHandler.clear();
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(
                                            WebServiceResult.WorkstepInformation_v1_Error, webservice2Call,
                                            null, workstepId)) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                    }
                                    break;
                            }
                        } else {
                            // With no task at all, only the failure is reported. Nothing is
                            // applied offline.
                            SIGNificantLog.e("Significant",
                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + ergebnis + " failed!", null);
                            String workstepId = null;

                            if (DocumentImage.mAsyncWebServiceTask != null) {
                                workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                            }

                            // Aufraeumen
                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                            Action2CallAfterSyncHandler.clear();
                            if (!SdkManager.sharedInstance().onWebServiceResultError(
                                    ergebnis, null, null, workstepId)) {
                                DialogHandler
                                        .getInstance()
                                        .showGenericDialog(
                                                GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                            }
                        }
                        // After an online result the whole case ends here, and the offline
                        // handling below is skipped.
                        invalidateWorkstepDocumentList = false;
                        break;
                    }

                    // offline result or offline workstep document
                    if (remoteSignatureWasUsed) {
                        RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                    }

                    // A document created from a template that has not yet reached the server gets
                    // its expiry from the stored configuration time to live.
                    if ((aktWorkstepDocument != null)
                            && (aktWorkstepDocument.isTemplateCreatedDocumentNotYetSyncedWithServer())) {
                        FileInputStream instream = null;
                        int timeToLive = -1;
                        try {
                            File file = new File(
                                    AbsoluteFile
                                            .getAbsoluteInternalAppDirPath2WorkstepFile(aktWorkstepDocument
                                                    .getWorkstepId())
                                            + File.separator
                                            + "originalWorkstepConfiguration.xml");
                            instream = new FileInputStream(file);

                            // The resource default is used when the file or its value is missing.
                            // Integer.valueOf throws if that resource is not numeric.
                            timeToLive = XmlHandling
                                    .getTimeToLiveFromConfigXML(
                                            instream,
                                            Integer.valueOf(
                                                    AppContext.mResources.getString(
                                                            R.string.pref_default_timetolive)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            timeToLive = Integer.valueOf(
                                    AppContext.mResources.getString(
                                            R.string.pref_default_timetolive));
                        } finally {
                            GeneralUtils.closeQuietly(instream);
                        }

                        // A time to live of 0 leaves the expiry date unset. Any other value, in
                        // minutes, is added to the current time.
                        if (timeToLive != 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.MINUTE, timeToLive);
                            aktWorkstepDocument.mWorkstepInfo.mExpireDate = calendar.getTime();
                        }
                    }

                    // always overload this workstep if it is at hand
                    if (WorkstepDocumentHandler.mWorkstepDocument == (aktWorkstepDocument)) {
                        WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true,
                                ergebnis == WebServiceResult.AttachmentToWorkstepDocument_v1Added,
                                true);
                    }
                    WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

                    switch (ergebnis) {
                        case FinishedWorkstep_v1:
                        case RejectedWorkstep_v1: {
                            FinishType type;
                            if (ergebnis == WebServiceResult.FinishedWorkstep_v1) {
                                SdkEventListenerWrapper.sharedInstance()
                                        .onFinishDocument(aktWorkstepDocument.getWorkstepId(), false);
                                type = FinishType.Finish;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                            } else {
                                SdkEventListenerWrapper.sharedInstance()
                                        .onRejectDocument(aktWorkstepDocument.getWorkstepId(), false);
                                type = FinishType.Reject;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                            }
                            // With false, the finish action runs as an offline finish. The client
                            // app then tries to sync at once.
                            Action2CallAfterSyncHandler.callFinishAction(false, aktWorkstepDocument, type);
                            if (AppContext.isClientApp()) {
                                WorkstepDocumentHandler.syncWorkstepDocument(aktWorkstepDocument,
                                        aktWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument,
                                        aktWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument);
                            }
                            break;
                        }
                        case AttachmentToWorkstepDocument_v1Added:
                            if (!AutoSteppingHandler.sAutostepping) {
                                // Toasts must be shown on the main thread. From a background
                                // thread they are posted to the main looper.
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    SIGNificantToast.makeText(AppContext.mContext,
                                            AppContext.mResources.getString(R.string.hint_file_added),
                                            Toast.LENGTH_LONG).show();
                                    break;
                                }
                                new Handler(Looper.getMainLooper()).post(() -> SIGNificantToast.makeText(AppContext.mContext,
                                        AppContext.mResources.getString(R.string.hint_file_added),
                                        Toast.LENGTH_LONG).show());
                                break;
                            }
                            // During auto-stepping no toast is shown; the flow moves to the next
                            // step instead.
                            AutoSteppingHandler.autoStepNext();
                            break;
                        case DocumentToWorkstepDocument_v1Appended:
                            if (!AutoSteppingHandler.sAutostepping) {
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    SIGNificantToast.makeText(AppContext.mContext,
                                            AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                            Toast.LENGTH_LONG).show();
                                    break;
                                }
                                new Handler(Looper.getMainLooper()).post(() -> SIGNificantToast.makeText(AppContext.mContext,
                                        AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                        Toast.LENGTH_LONG).show());
                                break;
                            }
                            AutoSteppingHandler.autoStepNext();
                            break;
                        case SignedWorkstepDocument_v1:
                        case FilledFormsGroup_v1:
                        case ConfirmReadingResult_v1:
                        case AddPictureAnnotation_v1_Result:
                        case RotateWorkstepDocumentPages_v1_Result:
                            AutoSteppingHandler.autoStepNext();
                            break;
                        case UndoneLastAction_v1:
                            SdkEventListenerWrapper.sharedInstance()
                                    .onWorkstepUndone(aktWorkstepDocument.getWorkstepId(), false);
                            break;
                        default:
                            break;
                    }
                    DocumentImage.updateGlobalSyncState();
                    return;
                }
                // Ordinals not listed here only remove the task. The document list is left
                // unchanged.
                default:
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    invalidateWorkstepDocumentList = false;
                    break;
            }
            // This is still true only for paths that neither cleared it nor returned early.
            if (invalidateWorkstepDocumentList) {
                WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
            }


            DocumentImage.updateGlobalSyncState();
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
}
