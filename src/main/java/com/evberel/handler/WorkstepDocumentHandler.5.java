package com.evberel.handler;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import exceptions.PdfFileTooLargeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import org.jdom2.JDOMException;

public class WorkstepDocumentHandler {
    public static WorkstepDocument mWorkstepDocument;
    public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
    public static HashMap<String, PDFDocument> sDocumentsToUpload;
    public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;


    /**
     * Starts a background sync of the offline states for one workstep. Returns true when a sync
     * task is running for it (already queued or newly enqueued), false when nothing was started:
     * standalone app, an upload in progress, a first upload just begun, or nothing to sync.
     */
    public static boolean syncWorkstepDocument(WorkstepDocument workstepDocument, boolean showProgressDialog, boolean showErrorDialogOnFailure) {
        if (AppContext.isStandaloneApp()) {
            return false;
        }

        SIGNificantLog.d("DocumentImage, syncWorkstepDocument, " + workstepDocument.getWorkstepId());

        String asyncTaskID = "SyncTask_" + workstepDocument.getWorkstepId();

        // if a sync task for this document already exists, return true
        if (ThreadPool.sharedInstance().taskExists(asyncTaskID)) {
            SIGNificantLog.d("DocumentImage, syncWorkstepDocument, a sync task for this document already exists!");
            return true;
        }

        // From here on asyncTaskID holds the upload prefix, and that value becomes the task ID of
        // the sync task enqueued below, not the "SyncTask_" ID checked above.
        asyncTaskID = "UploadTask_" + workstepDocument.getWorkstepId();

        // if a upload task for this document already exists, return false
        if (ThreadPool.sharedInstance().taskExistsWithPrefix(asyncTaskID)) {
            SIGNificantLog.d("DocumentImage, syncWorkstepDocument, a upload task for this document already exists!");
            return false;
        }

        // A true result means the workstep has no server ID yet and an upload was started or
        // refused with a dialog, so no sync can run now.
        if (createWorkstepDocument(workstepDocument, showProgressDialog, showErrorDialogOnFailure)) {
            return false;
        }

        // Must run before the request data is built, because credentials bound to an earlier
        // session are cleared here and the cleared values are what get sent.
        checkIfWorkstepCredentialsAreValid(workstepDocument);

        // remove invalid text annotations
        for (Iterator<TextAnnotation> iterator = workstepDocument.getTextAnnotations().iterator(); iterator.hasNext(); ) {
            TextAnnotation annotation = iterator.next();
            if (null != annotation && !annotation.mValid)
                iterator.remove();
        }

        // apply the pending text annotations offline
        if (null != workstepDocument.getTextAnnotations()
                && !workstepDocument.getTextAnnotations().isEmpty()) {
            WorkstepWebserviceRequestData wswrd = new WorkstepWebserviceRequestData();
            wswrd.mTextAnnotations = workstepDocument.getTextAnnotations();
            // Always true here, since standalone apps returned at the top of this method.
            if (!AppContext.isStandaloneApp())
                wswrd.generateTransactionInformation(workstepDocument);
            TextAnnotateHandler.offlineTextAnnotate(wswrd, workstepDocument);


            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
            }

            // Only the document on screen is routed through the task result handler; any other
            // document just refreshes the global sync state.
            if (workstepDocument == mWorkstepDocument) {
                AppMembers.sOfflineResult = WebServiceResult.TypewriterAnnotations_v1Added;
                DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, mWorkstepDocument);
            } else {
                DocumentImage.updateGlobalSyncState();
            }
        }


        // A bio verification signing afterwards forces the sync even when nothing is marked
        // syncable, and so do immediate-sign and remote-signature post-sync actions.
        if (!workstepDocument.isSyncable() && (Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignBioVerificationSignatureField)) {
            if (Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignSignatureFieldForImmediateSign ||
                    Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync) {
                // these post-sync actions still need the sync
            } else {

                SIGNificantLog.i("Significant", "DocumentImage, syncWorkstepDocument, es gibt keine offline zustände zum syncen!");
                return false;
            }
        }

        Stack<String> offlinefilenames = workstepDocument.mOfflineFilenames;
        workstepDocument.mImagesDownloadCompleted = false;
        ArrayList<WorkstepWebserviceRequestData> wswrds = new ArrayList<WorkstepWebserviceRequestData>();
        Stack<String> fileToBeRemoved = new Stack<String>();
        // Index i of mOfflineFilenames corresponds to getPath4Saving2Disk(i), so the stack must
        // not be changed inside this loop; unloadable names are only collected and removed after
        // it.
        for (int offlinefilenameID = 0; offlinefilenameID < offlinefilenames.size(); offlinefilenameID++) {
            SIGNificantLog.d("syncWorkstepDocument, lade offline filename " + offlinefilenames.get(offlinefilenameID) + " vom pfad " + workstepDocument.getPath4Saving2Disk(offlinefilenameID));

            /*
             * Load each offline WorkstepDocument from disk and collect its
             * request data; files that cannot be loaded are removed afterwards.
             */
            String filePath4Saving2Disk = workstepDocument.getPath4Saving2Disk(offlinefilenameID);
            if (filePath4Saving2Disk == null)
                continue;

            WorkstepDocument workstepDocumentLoadedFromFile = loadWorkstepDocumentfromFile(filePath4Saving2Disk);
            boolean loadedWorkstepFileCorrectly = (workstepDocumentLoadedFromFile != null);
            if (!loadedWorkstepFileCorrectly) {
                SIGNificantLog.w("Significant", "DocumentImage, syncWorkstepDocument, could not load Workstep file " + filePath4Saving2Disk + " for syncing! Its possibly deleted after a partial sync.");
                fileToBeRemoved.add(workstepDocument.mOfflineFilenames.get(offlinefilenameID));
                continue;
            }
            WorkstepWebserviceRequestData wswrdFromThisWorkstep = workstepDocumentLoadedFromFile.getWorkstepWebserviceRequestData();
            // Offline states saved without a call fall back to GetWorkstepInformation_v2.
            if (wswrdFromThisWorkstep.mWebServiceCall == null) {
                wswrdFromThisWorkstep.mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
            }
            wswrds.add(wswrdFromThisWorkstep);
        }

        if (!fileToBeRemoved.isEmpty()) {
            // Persist the trimmed filename list so the dropped files are not tried again on the
            // next sync.
            workstepDocument.mOfflineFilenames.removeAll(fileToBeRemoved);
            saveWorkstepDocument2File(workstepDocument);
        }


        // Every offline file was missing or unloadable, so there is nothing to send and the state
        // is not set to syncing.
        if (wswrds.isEmpty()) {
            return false;
        }


        // Cleared so a result left by the offline annotation step is not taken for this sync's
        // result.
        AppMembers.sOfflineResult = null;
        SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.WorkstepDocument, workstepDocument, null, SyncState.syncing);
        SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocumentList);

        ConfigChangeAwareSyncAsyncTask rwaat = new ConfigChangeAwareSyncAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
        rwaat.mTaskID = asyncTaskID;
        rwaat.mWorkstepDocument = workstepDocument;
        rwaat.setShowErrorDialogInCaseOfError(showErrorDialogOnFailure);

        // Fills AppMembers.sRequestHeaderProperties, which the WebService built next reads, so
        // this call must come first.
        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
        rwaat.mWebService = new WebService(
                workstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties,
                AppMembers.sCustomQueryParams);
        rwaat.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
        rwaat.setWorkstepModifications(workstepDocument.mWorkstepInfo.getWorkstepModifications());
        rwaat.setClientId(DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext));
        rwaat.setUserId(DeviceUuidFactory.getUserIdAsString());
        rwaat.mWorkstepWebserviceRequestDataArrayList = wswrds;
        rwaat.mShowCancelButton = true;

        if (showProgressDialog) {
            Bundle args = new Bundle();
            args.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogSyncWorkstep_v1Title));
            args.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogSyncWorkstep_v1Message));
            args.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
            // Cancel is only offered when three or more offline states are sent.
            args.putBoolean("progress_dialog_cancelable", wswrds.size() >= 3);
            args.putString("asyncTaskId", rwaat.mTaskID);
            args.putInt("progress_dialog_max", 100);

            // The dialog is shown before the task is queued so progress updates have a target.
            AppContext.mCurrentActivity.showDialog(55, args);
        }

        ThreadPool.sharedInstance().enqueue(rwaat);
        return true;
    }

    /**
     * Returns true when the workstep has no server ID yet; the upload was then started, or an
     * error dialog was shown. Returns false when the workstep already exists on the server.
     */
    public static boolean createWorkstepDocument(WorkstepDocument workstepDocument, boolean showProgressDialog, boolean showErrorDialogOnFailure) {
        if (workstepDocument.getWorkstepIdOnServer() == null) {
            try {
                // Localer Pfad für den Workstep
                File workstepFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId());
                // Document Upload Status auf in Bearbeitung setzen
                if (!workstepDocument.hasEnvelopes()) {
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);
                    // lokalen Filepath auf das Dokument setzen und byte array hinzufügen
                    PDFDocument pdfDocument = new PDFDocument(workstepFile.getAbsolutePath(), workstepDocument.getDocument().getFileNameOnly());
                    pdfDocument.setFilePathOnly(workstepFile.getAbsolutePath());
                    workstepDocument.getDocument().setBytes(FileHandler.fileFromPathToByteArray(pdfDocument.getFilewithAbsolutePath()));
                    uploadDocument(pdfDocument, showProgressDialog, showErrorDialogOnFailure);
                } else { // Workstep mit Umschlägen
                    // Only one envelope upload may run at a time; another workstep's envelope list
                    // still pending blocks this one, while the same list may be started again.
                    if (sCurEnvelopeDocumentsToUpload != null && !sCurEnvelopeDocumentsToUpload.isEmpty() && sCurEnvelopeDocumentsToUpload != workstepDocument.mPDFDocuments) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
                        return true;
                    }
                    sCurEnvelopeDocumentsToUpload = workstepDocument.mPDFDocuments;
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);
                    for (PDFDocument document : workstepDocument.mPDFDocuments) {
                        document.setBytes(FileHandler.fileFromPathToByteArray(document.getFilewithAbsolutePath()));
                        uploadDocument(document, showProgressDialog, showErrorDialogOnFailure);
                    }
                }
                // An upload was started, so the caller must not sync yet.
                return true;
            } catch (PdfFileTooLargeException ex) {
                ex.printStackTrace();
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDF_TOO_LARGE);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                return true;
            }
        }
        return false;

    }

    /**
     * Uploads a single PDF with the server settings from the preferences rather than the
     * workstep's own credentials; does nothing in the standalone app.
     */
    public static void uploadDocument(PDFDocument pdfDocument, boolean showProgressDialog, boolean showErrorDialogOnFailure) throws JDOMException, IOException {
        // Get server url, username and password from shared preferences
        Resources r = AppContext.mResources;
        if (AppContext.isStandaloneApp())
            return;
        String serverUrl = AppContext.mPreferences.getString(r.getString(R.string.pref_key_server_url), r.getString(R.string.pref_default_server4_url));
        String serverUsername = AppContext.mPreferences.getString(r.getString(R.string.pref_key_server_username), null);
        String serverPassword = AppContext.mPreferences.getString(r.getString(R.string.pref_key_server_password), null);
        SIGNificantLog.i("Significant", "WorkstepDocumentHandler -> uploadDocument called on server url "+ serverUrl);

        // Must run before the shared web service copies the header properties on the next line.
        WebService.setAuthInRequestHeaderProperties(serverUrl, serverUsername, serverPassword, null, true);


        // Set request header properties and custom query params on the web service
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        WorkstepDocument curWs = findTemplateBasedWorkstep(pdfDocument);
        int envelopePosition = -1;
        // Plain documents get a free key "<absolute path>_<n>" in sDocumentsToUpload, n starting
        // at 0; for example, if "/a.pdf_0" and "/a.pdf_1" are taken, the new entry is "/a.pdf_2".
        // Template uploads keep -1 as position and are not put in the map.
        if (curWs == null) {
            // Document upload
            pdfDocument.setBytesProcessed(0);
            pdfDocument.setBytePosition(0);
            do {
                envelopePosition++;
            } while (sDocumentsToUpload.containsKey(pdfDocument.getFilewithAbsolutePath() + "_" + envelopePosition));
            sDocumentsToUpload.put(pdfDocument.getFilewithAbsolutePath() + "_" + envelopePosition, pdfDocument);
        } else { // Template based upload
            // For a template workstep with envelopes, the progress counters of each envelope
            // document are reset; without envelopes, those of the workstep's single document are
            // reset.
            if (curWs.hasEnvelopes()) {
                pdfDocument.setBytesProcessed(0);
                pdfDocument.setBytePosition(0);
            } else {
                curWs.getDocument().setBytesProcessed(0);
                curWs.getDocument().setBytePosition(0);
            }
        }
        uploadDocumentParallelChunked(pdfDocument, null, envelopePosition, showProgressDialog, showErrorDialogOnFailure);
    }

    /**
     * Credentials stored for one session only are wiped and the workstep saved once the current
     * session ID differs.
     */
    private static void checkIfWorkstepCredentialsAreValid(WorkstepDocument workstepDocument) {
        //if username and password were stored only for another session, remove them
        if (workstepDocument.mUseCredentialsOnlyInSessionId != null &&
                AppMembers.sSessionId.equals(workstepDocument.mUseCredentialsOnlyInSessionId) == false) {
            workstepDocument.mUseCredentialsOnlyInSessionId = null;
            workstepDocument.mServerUsername = null;
            workstepDocument.mServerPassword = null;
            WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument);
        }
    }

    /**
     * A PDF counts as template based when its file name starts with "template_", and that name is
     * used as the workstep ID to look up; otherwise null is returned.
     */
    private static WorkstepDocument findTemplateBasedWorkstep(PDFDocument pdfDocument) {
        File pdfDocumentFile = new File(pdfDocument.getFilePathOnly());
        String curWsId = pdfDocumentFile.getName();
        WorkstepDocument wsDoc = null;
        if (curWsId.startsWith("template_")) {
            wsDoc = findWorkstepDocumentById(curWsId);
        }
        return wsDoc;
    }

}
