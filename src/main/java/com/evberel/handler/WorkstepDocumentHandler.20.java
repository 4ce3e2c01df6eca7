package com.evberel.handler;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.Folder;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WorkstepDocumentHandler {

    // counters updated along the call paths; an odd result on some checks aborts with an exception
    private static int sCounterAll = 0;
    private static int sCounter = 1;

    public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
    public static WorkstepDocument mWorkstepDocument;

    public static void undoWorkstep_v1() {
        int ns = sCounter + 93;
        sCounterAll = ns % 128;
        if (ns % 2 != 0) {
            throw new NullPointerException();
        }
        if (mWorkstepDocument == null) return;
        boolean canUndo;
        // Undo is refused only while this workstep is in the syncing state. Every other sync state
        // allows it.
        if(SyncState.syncing == SyncStateManager.sharedInstance()
                .getSyncstateOfWorkstepByWorkstepId(mWorkstepDocument.getWorkstepId())) {
            canUndo = false;
        } else {
            canUndo = true;
        }
        if (canUndo) { // no undo while the workstep is syncing
            if (AppContext.isStandaloneApp()) {
                File dirpath = AbsoluteFile
                        .getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument
                                .getWorkstepId());
                // The file name comes from the last offline save, so it has to be read before any
                // undo step pops that name from mOfflineFilenames.
                File targetPDFfile = new File(dirpath, mWorkstepDocument
                        .getLastOfflineFileName() + ".pdf");
                if (targetPDFfile.exists()) {
                    ns = sCounterAll + 17;
                    sCounter = ns % 128;
                    if (ns % 2 == 0) {
                        targetPDFfile.delete();
                        throw new NullPointerException();
                    }
                    targetPDFfile.delete();
                }
            }
            if (mWorkstepDocument.isOnline()) {
                SIGNificantLog.d("UndoWorkstep_v1, start des backgroundtasks!");

                WorkstepWebserviceRequestData wp = new WorkstepWebserviceRequestData();
                wp.mWebServiceCall = WebServiceCall.UndoLastAction_v2;
                if (!AppContext.isStandaloneApp()) {
                    ns = sCounter + 17;
                    sCounterAll = ns % 128;
                    wp.generateTransactionInformation(mWorkstepDocument);
                }
                mWorkstepDocument.setWorkstepWebserviceRequestData(wp);
                // The pager position is turned into a document reference and page number. The
                // current view state is saved into the document before the undo request is built.
                SIGNificantDataPair<Integer, Integer> docIndexAndPage = mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
                updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, docIndexAndPage.getValue(), docIndexAndPage.getKey());

                AppMembers.sOfflineResult = null;
                // Any running web service task is removed before a new one replaces it, so only
                // one task holds the shared handler at a time.
                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                DocumentImage.mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument
                        .getWorkstepIdOnServer();
                // Auth headers are written into the shared AppMembers properties first. The next
                // line copies them into the shared WebService, so this order matters.
                WebService.setAuthInRequestHeaderProperties(
                        mWorkstepDocument.mURLpre,
                        mWorkstepDocument.mServerUsername,
                        mWorkstepDocument.mServerPassword,
                        mWorkstepDocument, false);
                AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                AppMembers.sWebService.setURLpre(mWorkstepDocument.mURLpre);
                DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
                DocumentImage.mAsyncWebServiceTask
                        .setTransactionInformationXMLString(new TransactionInformation(
                                mWorkstepDocument).toXMLString());

                DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
                        .getString(R.string.progressDialogUndoWorkstep_v1Message);
                DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
                        .getString(R.string.progressDialogUndoWorkstep_v1Title);
                // The task gets a fresh single-entry list holding the same request data that was
                // attached to the document.
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                        .add(wp);
                DocumentImage.mAsyncWebServiceTask
                        .execute(WebServiceCall.UndoLastAction_v2);
            } else {
                // The offline result is set before the reload, because handleAsyncTaskResult in
                // the else branch reads it. The online branch clears it instead.
                AppMembers.sOfflineResult = WebServiceResult.UndoneLastAction_v1;
                mWorkstepDocument.removeFromDisk();
                // Drops the newest saved state so that getPath4Saving2Disk below points at the
                // previous one. This relies on removeFromDisk having already deleted the files of
                // that newest state.
                mWorkstepDocument.mOfflineFilenames.pop();
                WorkstepDocument wd2 = WorkstepDocumentHandler
                        .loadWorkstepDocumentfromFile(mWorkstepDocument
                                .getPath4Saving2Disk());

                // A null result means there is no earlier saved state to go back to. The document
                // is then cleared to a blank state, and in the non-standalone app the workstep is
                // fetched again from the server.
                if (wd2 == null) {
                    mWorkstepDocument.removeOldOfflineFiles();
                    mWorkstepDocument.mOfflineFilenames.clear();
                    mWorkstepDocument.mWorkstepInfo = null;
                    mWorkstepDocument.mImagesDownloadCompleted = false;
                    mWorkstepDocument.mHasAnyImageDocIdLoaded = false;
                    mWorkstepDocument.mRects = new ArrayList<>();
                    mWorkstepDocument.mPictureRects = new ArrayList<>();
                    mWorkstepDocument.mBitmapRefVector = null;
                    mWorkstepDocument.mReadingRects = new ArrayList<>();
                    mWorkstepDocument
                            .setTextAnnotations(new ArrayList<>());
                    mWorkstepDocument.reset(true, true);
                    if (!AppContext.isStandaloneApp()) {
                        ns = sCounterAll + 5;
                        sCounter = ns % 128;
                        Bundle parsedURL = CheckString.splitUrlPre(
                                mWorkstepDocument.mURLpre,
                                AppContext.mResources
                                        .getString(R.string.pref_default_server4_url));
                        String protocol = parsedURL.getString("protocol");
                        String server = parsedURL.getString("server");
                        String temp_port = parsedURL.getString("port");
                        // Port stays 0 when the parsed value is missing or not numeric, because
                        // the parse failure is swallowed.
                        int port = 0;
                        try {
                            port = Integer.parseInt(temp_port);
                        } catch (Exception e) {
                        }
                        String path = parsedURL.getString("path");
                        // Both lists hold exactly one entry each, so the reload covers only this
                        // workstep and its folder.
                        ArrayList<String> W_values = new ArrayList<String>();
                        W_values
                                .add(mWorkstepDocument.getWorkstepIdOnServer());
                        ArrayList<Folder> f_values = new ArrayList<Folder>();
                        f_values.add(mWorkstepDocument.mFolder);
                        WorkstepDocumentHandler.loadWorkstepsFromNewWorkstepList(
                                W_values, f_values, server, port,
                                protocol, path, false);
                    }
                    WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
                    SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(mWorkstepDocument.getWorkstepId(), false);
                } else {
                    if (wd2.mWorkstepInfo != null
                            && wd2.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null) {
                        for (PdfFormsGroup pdfFormsGroup : wd2.mWorkstepInfo.mPdfForms.getPdfFormsGroups()) {
                            pdfFormsGroup.initOnScreenValues();
                        }
                    }
                    // indexOf matches by object identity or equals. When the list holds a
                    // different instance for the same workstep, the lookup falls back to matching
                    // by workstep id.
                    int wd_dl_index = mWorkstepDocumentList
                            .indexOf(mWorkstepDocument);
                    if (wd_dl_index == -1) {
                        wd_dl_index = WorkstepDocumentHandler
                                .getWorkstepDocumentListIndexByWorkstepId(mWorkstepDocument
                                        .getWorkstepId());
                    }
                    // If neither lookup finds the document, the index stays -1 and set throws. The
                    // caller must make sure mWorkstepDocument belongs to mWorkstepDocumentList.
                    mWorkstepDocumentList.set(wd_dl_index, wd2);
                    // Replacing the shared reference comes before handleAsyncTaskResult, so the
                    // handler sees the reloaded document.
                    mWorkstepDocument = wd2;
                    DocumentImage.sConfigChangeAwareAsyncTaskHandler
                            .handleAsyncTaskResult(AppMembers.sOfflineResult,
                                    mWorkstepDocument);
                    ns = sCounterAll + 19;
                    sCounter = ns % 128;
                }
            }

            // Undoing changes the document under an active or paused auto-stepping run, so that
            // run is cancelled.
            if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
                AutoSteppingHandler.autoStepCanceled();
            }

            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) ThumbnailHandler
                    .sharedInstance().mThumbnailListView.update();

            /* removes any active signatures still shown */
            AppMembers.sDocumentView.unsetAllRects();
        } else {
            ns = sCounterAll + 57;
            sCounter = ns % 128;
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_UNDO_WORKSTEP_IS_SYNCING);
        }
    }

    /**
     * Returns the first index whose workstep id equals the given id, or -1 when there is none or
     * the list is empty. The list must not be null.
     */
    private static int getWorkstepDocumentListIndexByWorkstepId(String workstpId) {
        int ns = sCounter + 31;
        sCounterAll = ns % 128;
        for (int i = 0; i < mWorkstepDocumentList.size(); i++) {
            ns = sCounter + 15;
            sCounterAll = ns % 128;
            if (ns % 2 != 0) {
                mWorkstepDocumentList.get(i).getWorkstepId().equals(workstpId);
                throw new NullPointerException();
            }
            if (mWorkstepDocumentList.get(i).getWorkstepId()
                    .equals(workstpId)) {
                return i;
            }
        }
        ns = sCounterAll + 9;
        sCounter = ns % 128;
        return -1;
    }

    /**
     * Finishes the current workstep without a server round trip. It saves the view state, marks
     * the workstep info as finished, and stores a new offline copy of the document.
     */
    static void offlineFinish(WorkstepWebserviceRequestData wp,
                              WorkstepDocument wd) {
        SIGNificantDataPair<Integer, Integer> docIndexAndPage = wd.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        updateWorkstepDocumentFromViewAndSave(wd, docIndexAndPage.getValue(), docIndexAndPage.getKey());

        wp.mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
        boolean isStandaloneApp;
        if (!AppContext.isStandaloneApp()) {
            isStandaloneApp = false;
        } else {
            isStandaloneApp = true;
        }
        if(!isStandaloneApp) {
            int ns = sCounterAll + 113;
            sCounter = ns % 128;
            wp.generateTransactionInformation(wd);
        }
        wd.setWorkstepWebserviceRequestData(wp);
        // This assumes mWorkstepInfo is set. A document with no workstep info would throw here.
        wd.mWorkstepInfo.offlineFinish();
        AppMembers.sDocumentView.setAllReadingRectsRectsIsEnableState(false);
        wd.removeAdhocSignRects();
        wd.removeAdhocPictureRects();
        File dirpath = AbsoluteFile
                .getAbsoluteInternalAppDirPath2StandalonePDF(wd
                        .getWorkstepId());
        // The original PDF path has to be captured before the save, because
        // saveWorkstepDocument2FileWithNewName changes the last offline file name.
        File orignalPDFfile = new File(dirpath, wd.getLastOfflineFileName()
                + ".pdf");
        WorkstepDocumentHandler.saveWorkstepDocument2FileWithNewName(wd);

        if (AppContext.isStandaloneApp()) {
            // The same expression now points at the name created by the save. Copying the old PDF
            // to it keeps a PDF alongside every saved state in the standalone app.
            File targetPDFfile = new File(dirpath, wd.getLastOfflineFileName()
                    + ".pdf");
            try {
                FileHandler.copy(orignalPDFfile, targetPDFfile, false);
            } catch (Exception e) {
                SIGNificantLog
                        .d("offlineFinish: Could not copy PDF file!");
                e.printStackTrace();
            }
        }

        AppMembers.sOfflineResult = WebServiceResult.FinishedWorkstep_v1;
        DocumentImage.sConfigChangeAwareAsyncTaskHandler
                .handleAsyncTaskResult(AppMembers.sOfflineResult, wd);
        int ns = sCounterAll + 51;
        sCounter = ns % 128;
        if (ns % 2 == 0) {
            throw new NullPointerException();
        }
    }

    /**
     * Rejects the workstep without a server round trip. The reject reason is read from the request
     * data before that data is reused for the RejectWorkstep_v2 call.
     */
    public static void offlineReject(WorkstepWebserviceRequestData wp,
                                     WorkstepDocument wd) {
        int ns = sCounter + 95;
        sCounterAll = ns % 128;
        String rejectReason = wp.mRejectReason;
        SIGNificantDataPair<Integer, Integer> docIndexAndPages = wd.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        updateWorkstepDocumentFromViewAndSave(wd, docIndexAndPages.getValue(), docIndexAndPages.getKey());

        wp.mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
        if (!AppContext.isStandaloneApp()) {
            wp.generateTransactionInformation(wd);
        }
        wd.setWorkstepWebserviceRequestData(wp);
        wd.mWorkstepInfo.offlineReject(rejectReason);
        AppMembers.sDocumentView.setAllReadingRectsRectsIsEnableState(false);
        wd.removeAdhocSignRects();
        wd.removeAdhocPictureRects();
        File dirpath = AbsoluteFile
                .getAbsoluteInternalAppDirPath2StandalonePDF(wd
                        .getWorkstepId());
        // As in offlineFinish, this path is taken before the save so that it names the PDF of the
        // previous state.
        File orignalPDFfile = new File(dirpath, wd.getLastOfflineFileName()
                + ".pdf");
        WorkstepDocumentHandler.saveWorkstepDocument2FileWithNewName(wd);

        if (AppContext.isStandaloneApp()) {
            File targetPDFfile = new File(dirpath, wd.getLastOfflineFileName()
                    + ".pdf");
            try {
                FileHandler.copy(orignalPDFfile, targetPDFfile, false);
            } catch (IOException e) {
                SIGNificantLog
                        .d("offlineReject: Could not copy PDF file!");
                e.printStackTrace();
            }
        }

        AppMembers.sOfflineResult = WebServiceResult.RejectedWorkstep_v1;
        DocumentImage.sConfigChangeAwareAsyncTaskHandler
                .handleAsyncTaskResult(AppMembers.sOfflineResult, wd);
        ns = sCounterAll + 71;
        sCounter = ns % 128;
    }

    /**
     * Builds a share intent for the current workstep's document links. It does nothing in the
     * standalone app or when no document is loaded.
     */
    public static void sendWorkstepLinkToIntent() {
        if (AppContext.isStandaloneApp()) return;
        if (mWorkstepDocument == null) return;
        // --- intent
        final Intent sendEmailIntent = new Intent(
                Intent.ACTION_SEND);
        sendEmailIntent.setType("message/rfc822");
        final String subject = mWorkstepDocument.mWorkstepName;
        String docLinks = WorkstepDocumentHandler
                .generateDocumentLinks(mWorkstepDocument);
        String preMessage = "";
        String link;
        final String documentLinkDelimiter = "\u00b0"; // separates pre-message and link
        final String[] preAndMessageLink;
        if (docLinks != null
                && (preAndMessageLink = docLinks.split(documentLinkDelimiter)) != null
                && preAndMessageLink.length > 0) {
            int ns = sCounter + 35;
            sCounterAll = ns % 128;
            if (ns % 2 != 0) {
                preMessage = preAndMessageLink[1];
            } else {
                preMessage = preAndMessageLink[0];
            }
            // If the delimiter is missing, the whole text is used as the pre-message and the link
            // is empty.
            if (preAndMessageLink.length > 1) {
                link = preAndMessageLink[1];
            } else {
                link = "";
            }
        } else {
            link = "";
        }

        // The HTML is converted to styled text with Html.fromHtml before sending, so the mail body
        // carries formatting rather than raw tags.
        final String sendEmailMessage = "<!DOCTYPE html><html><body><p>\n"
                + preMessage
                + "</p><p>\n"
                + link
                + "</p><p>\n"
                + AppContext.mCurrentActivity.getString(R.string.documentName)
                + ": " + subject + "</p>\n"
                + "</body></html>";

        // API 24 added the flag-taking overload of fromHtml. Older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            sendEmailIntent
                    .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sendEmailMessage,
                            Html.FROM_HTML_MODE_LEGACY));
            int ns = sCounter + 53;
            sCounterAll = ns % 128;
        } else {
            sendEmailIntent
                    .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sendEmailMessage));

        }
        // The chooser lets the user pick the sending app. startActivity runs on whichever activity
        // is current at this moment.
        AppContext.mCurrentActivity.startActivity(Intent.createChooser(sendEmailIntent,
                AppContext.mCurrentActivity.getText(R.string.opt_send_documentlink_title)
                        + ":"));
    }

    public static void sendDocumentLink() {
        int ns = sCounter + 113;
        sCounterAll = ns % 128;
        WorkstepDocumentHandler.sendWorkstepLinkToIntent();
        ns = sCounterAll + 115;
        sCounter = ns % 128;
    }
}
