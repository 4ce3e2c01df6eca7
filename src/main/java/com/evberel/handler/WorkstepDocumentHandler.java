package com.evberel.handler;
import android.os.Bundle;
import android.util.Pair;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.DocRefChooserDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.jdom2.Element;

/**
 * This class is responsible for handling creating/updating a workstep-document.
 */
public class WorkstepDocumentHandler {

    private static int decodeCounter;
    private static int decodeCounterMirror = 1;
    public static final int FILECHUNKSIZE = 262144;
    public static final int MAX_PDFUNIT_WIDTH = 842;
    public static final int MAX_PDF_UNIT_HEIGHT = 1191;
    static final String XmlBulkloading = "Bulkloading";
    static final String XmlId = "id";
    static final String XmlRootNode = "SIGNificantControl";
    static final String XmlWorkstep = "Workstep";
    static final String XmlWorksteps = "Worksteps";
    static final String Xmlfolder = "folder";
    private static boolean decodeUseByteIndex;
    private static boolean decodeUseDirectIndex;
    private static int decodeKey;
    // Counters driving the obfuscated branch conditions.
    private static int flowState = 1;
    private static char[] charBuffer;
    public static HashMap<String, String> mFaultyLoadedWorksteps;
    public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
    private static Element sConvertpdf2ImageConfig;
    public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;
    public static final String sRecentWorkstepDocumentLinksFilename = "recentWorkstepDocLinks";
    public static final String sRecentWorkstepsDirname = "recentWorkstepsDir";
    public static WorkstepDocument mWorkstepDocument;
    public static int mDocRefNumberToViewIn;
    public static HashMap<String, PDFDocument> sDocumentsToUpload;
    public static HashMap<String, String> sDocumentsToUploadIdRelations;
    public static Pair<String, String> sSaveFunctionCalledStateForDisabledPermission;
    private static boolean updateAndSortWorkstepDocumentTabFragmentList;
    private static ArrayList<WorkstepDocument> copiedSortedWorkstepDocumentListForTabFragment;
    private static int flowStateMirror;

    static {
        load();
        mWorkstepDocument = null;
        mDocRefNumberToViewIn = 1;
        sDocumentsToUpload = new HashMap<>();
        sDocumentsToUploadIdRelations = new HashMap<>();
        sSaveFunctionCalledStateForDisabledPermission = null;
        updateAndSortWorkstepDocumentTabFragmentList = false;
        copiedSortedWorkstepDocumentListForTabFragment = null;
        flowStateMirror = (flowState + 67) % 128;
    }

    public static boolean syncWorkstepDocument() {
        if (!AppContext.isStandaloneApp()) {
            // A loaded document with a workstep id is required; without one there is nothing to
            // sync and false is returned.
            if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null) {
                flowState = (flowStateMirror + 113) % 128;
                if (mWorkstepDocumentList != null) {
                    // The post-sync action is reset to DoNothing so that no action queued by an
                    // earlier request runs after this plain sync.
                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.DoNothing);

                    // The result of the two-argument overload is passed through unchanged. In
                    // standalone mode this method always returns false, since no server sync takes
                    // place.
                    boolean synced = syncWorkstepDocument(mWorkstepDocument, true, true);
                    flowStateMirror = (flowState + 75) % 128;
                    return synced;
                }
            }
            return false;
        }
        flowState = (flowStateMirror + 21) % 128;
        return false;
    }

    public static void finishWorkstep(String workstepId, boolean fileAccessFailed) {
        // An explicit workstepId overrides the loaded document. Without either one, the call is
        // logged and ignored.
        if ((workstepId == null) && mWorkstepDocument == null) {
            SIGNificantLog.e("finishWorkstep call failed, because no current workstep document loaded or workstepId set as parameter", null);
            return;
        } else if ((workstepId == null) && (mWorkstepDocument.getWorkstepId() == null || mWorkstepDocumentList == null)) {
            SIGNificantLog.e("finishWorkstep call failed, one of following values not set: workstepId = "
                    + mWorkstepDocument.getWorkstepId() + " , workstep document list = " + mWorkstepDocumentList, null);
            return;

        } else if ((workstepId != null) || !fileAccessFailed) {
            boolean procedeClosingEditors = false;
            if (mWorkstepDocument != null) {
                if (workstepId != null) {
                    int i = flowState + 13;
                    flowStateMirror = i % 128;
                    // Editors are closed only when the workstep being finished is the one
                    // currently loaded. Finishing some other workstep must leave the open document
                    // alone.
                    if (mWorkstepDocument.getWorkstepId().equals(workstepId)) {
                        procedeClosingEditors = true;
                    } else {
                        flowState = (flowStateMirror + 27) % 128;
                    }
                } else {
                    procedeClosingEditors = true;
                }
            } else {
                flowState = (flowStateMirror + 27) % 128;
            }

            if (procedeClosingEditors) {
                flowStateMirror = (flowState + 39) % 128;
                // Editors are closed before finishWorkstep_v1 runs, so that pending edits on the
                // loaded document are ended first.
                closeAllEditors(EditMode.none, true);
            }

            finishWorkstep_v1(workstepId);

        } else {
            AppContext.mCurrentActivity.showDialog(65);
        }
    }

    public static void rejectWorkstep(String workstepId, String rejectingReason) {
        int mirror = flowStateMirror;
        int i = mirror + 101;
        flowState = i % 128;
        if (i % 2 == 0) {
            throw null;
        }
        // The char comparison is true only when mWorkstepDocument is null. The check matches the
        // one in finishWorkstep: there must be a workstepId or a loaded document.
        if (workstepId == null && (mWorkstepDocument == null ? '-' : 'D') != 'D') {
            mirror += 7;
            flowState = mirror % 128;
            SIGNificantLog.e("rejectWorkstep call failed, because no current workstep document loaded or workstepId set as parameter", null);
            return;
        } else if (workstepId == null && (mWorkstepDocument.getWorkstepId() == null || mWorkstepDocumentList == null)) {
            SIGNificantLog.e("rejectWorkstep call failed, one of following values not set: workstepId = "
                    + mWorkstepDocument.getWorkstepId() + " , workstep document list = " + mWorkstepDocumentList, null);
            int i1 = flowState + 71;
            flowStateMirror = i1 % 128;
            if (i1 % 2 != 0) {
                throw null;
            }
            return;
        }

        // The char comparison is true only when rejectingReason is not null. A null reason, or one
        // that is only whitespace, falls through to dialog 23 and nothing is rejected.
        if ((rejectingReason != null ? ',' : '=') == ',') {
            flowState = (flowStateMirror + 43) % 128;

            if (rejectingReason.trim().length() != 0) {
                boolean procedeClosingEditors = false;

                if (mWorkstepDocument != null) {
                    int i2 = flowState + 33;
                    flowStateMirror = i2 % 128;
                    if (i2 % 2 != 0) {
                        int i3 = 85 / 0;
                    }

                    // A null workstepId means the loaded document is the one being rejected, so
                    // its editors are closed. A matching id has the same effect.
                    if ((workstepId == null) || mWorkstepDocument.getWorkstepId().equals(workstepId)) {
                        flowState = (flowStateMirror + 19) % 128;
                        procedeClosingEditors = true;
                    }
                }

                if (procedeClosingEditors) {
                    flowStateMirror = (flowState + 25) % 128;
                    closeAllEditors(EditMode.none, true);
                }

                rejectWorkstep_v1(workstepId, rejectingReason);
                return;
            }
        }
        AppContext.mCurrentActivity.showDialog(23);
    }

    public static void viewDocumentIn(String strSaveFile) {
        if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null) {
            int i = flowState + 109;
            flowStateMirror = i % 128;
            needsSync:
            {
                if (i % 2 != 0) {
                    closeAllEditors(EditMode.none, false);
                } else {
                    closeAllEditors(EditMode.none, true);
                }
                // An unsynced document, or a template-created document not yet on the server,
                // leaves the labelled block. The content is then fetched only after a sync,
                // through the post-sync action.
                if (mWorkstepDocument.isUnSynced()) {
                    break needsSync;
                }
                if (mWorkstepDocument.isTemplateCreatedDocument()) {
                    flowStateMirror = (flowState + 3) % 128;
                    if (!mWorkstepDocument.isTemplateCreatedDocumentOnServer()) {
                        break needsSync;
                    }
                }
                // Standalone mode has no server, so the local PDF is prepared and exported
                // instead.
                if (AppContext.isStandaloneApp()) {
                    prepareStandaloneWorkstepForExport(DocumentContentNeeded4.Save4ViewIn, strSaveFile, EvberelBoolean.True);
                    return;
                }
                // When the preference to view the current doc ref is off, the user picks the
                // document reference in a chooser dialog. When it is on, the doc ref of the loaded
                // document is used directly.
                if (!AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in), AppContext.mResources.getBoolean(R.bool.pref_default_view_currentDocRef_in))) {
                    int i3 = flowStateMirror + 9;
                    flowState = i3 % 128;
                    if (i3 % 2 == 0) {
                        DocRefChooserDialog.newInstance(DocumentContentNeeded4.Save4ViewIn, strSaveFile).show(AppContext.mCurrentActivity.getFragmentManager(), DocRefChooserDialog.class.toString());
                        ((Object) null).hashCode();
                        throw null;
                    }
                    DocRefChooserDialog.newInstance(DocumentContentNeeded4.Save4ViewIn, strSaveFile).show(AppContext.mCurrentActivity.getFragmentManager(), DocRefChooserDialog.class.toString());
                    return;
                }
                mDocRefNumberToViewIn = mWorkstepDocument.mDocRefNumber;
                getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4ViewIn, strSaveFile);
                return;
            }
            // The filename is stored under "filename2SaveSend" so that the post-sync action can
            // save into the same file once the sync is done.
            Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4ViewIn);
            Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend", strSaveFile);
            syncWorkstepDocument(mWorkstepDocument, true, true);
        }
    }

    public static void removeExpiredWorksteps() {
        flowStateMirror = (flowState + 71) % 128;
        if (AppContext.isStandaloneApp()) {
            return;
        } else if (mWorkstepDocumentList != null) {
            // The loop runs over a copy because removeWorkstepDocumentFromListAndFile changes the
            // list while it is being walked.
            for (WorkstepDocument workstepDocument : new ArrayList<>(mWorkstepDocumentList)) {
                flowState = (flowStateMirror + 37) % 128;
                if (workstepDocument != null && workstepDocument.mWorkstepInfo != null
                        && workstepDocument.mWorkstepInfo.isExpired()) {
                    // The name and expiration date are read after removal, from the local
                    // reference. One expiry dialog is shown for each expired workstep.
                    removeWorkstepDocumentFromListAndFile(workstepDocument);
                    Bundle args = new Bundle();
                    args.putString("DOCUMENT_NAME", workstepDocument.mWorkstepName);
                    args.putString("DOCUMENT_EXPIRE_DATE", workstepDocument.mWorkstepInfo.getExpirationDate());
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEP_EXPIRED, args);
                    flowState = (flowStateMirror + 95) % 128;
                }
            }
        }
    }

    public static void openDocumentWith(String strSaveFile) {
        flowState = (flowStateMirror + 73) % 128;
        // The ternary is true only when mWorkstepDocument is not null. A null document or a null
        // workstep id makes this call do nothing.
        if ((mWorkstepDocument == null ? 17 : '7') == '7' && mWorkstepDocument.getWorkstepId() != null) {
            flowState = (flowStateMirror + 61) % 128;
            closeAllEditors(EditMode.none, true);
            // This sync condition matches viewDocumentIn: unsynced documents, and template
            // documents not yet on the server, are synced first and then opened through
            // GetDocumentContent_v1_4OpenWith.
            if (mWorkstepDocument.isUnSynced() || (mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument.isTemplateCreatedDocumentOnServer())) {
                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4OpenWith);
                Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend", strSaveFile);
                syncWorkstepDocument(mWorkstepDocument, true, true);
                return;
            }

            DocumentContentNeeded4 needed = DocumentContentNeeded4.Save4OpenWith;
            if (AppContext.isStandaloneApp()) {
                flowState = (flowStateMirror + 21) % 128;
                prepareStandaloneWorkstepForExport(needed, strSaveFile, EvberelBoolean.True);
            } else if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in), AppContext.mResources.getBoolean(R.bool.pref_default_view_currentDocRef_in))) {
                mDocRefNumberToViewIn = mWorkstepDocument.mDocRefNumber;
                getDocumentContent_v1_4Send(needed, strSaveFile);
            } else {
                flowStateMirror = (flowState + 121) % 128;
                DocRefChooserDialog.newInstance(needed, strSaveFile).show(AppContext.mCurrentActivity.getFragmentManager(), DocRefChooserDialog.class.toString());
            }
        }
    }

    /**
     * This runs only in standalone mode. It burns the pending text annotations into the offline
     * PDF on a background thread, then saves or sends the content on the UI thread.
     */
    private static void prepareStandaloneWorkstepForExport(final DocumentContentNeeded4 sendMode, final String filename, final EvberelBoolean overrideExistingFile) {
        int i = flowState + 73;
        flowStateMirror = i % 128;
        if (i % 2 == 0) {
            if (!AppContext.isStandaloneApp()) {
                return;
            }
        } else {
            boolean standaloneApp = AppContext.isStandaloneApp();
            int i3 = 39 / 0;
            if (!standaloneApp) {
                return;
            }
        }
        DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogConvertTitle), AppContext.mResources.getString(R.string.progressDialogConvertMessage));
        WorkstepWebserviceRequestData requestData = new WorkstepWebserviceRequestData();
        requestData.mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;
        File absoluteInternalAppDirPath2StandalonePDF = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId());
        // This path is captured before offlineTextAnnotate runs, because that call can change the
        // last offline file name. The annotator reads from this former file and writes to the new
        // one.
        final File formerTextAnnotationStateStandalonePDFPath = new File(absoluteInternalAppDirPath2StandalonePDF, mWorkstepDocument.getLastOfflineFileName() + ".pdf");
        // The annotations are copied before the view's list is replaced below, so the background
        // thread works on a stable snapshot.
        final ArrayList textAnnotations = requestData.mTextAnnotations = new ArrayList<>(AppMembers.sDocumentView.mTextAnnotations);
        TextAnnotateHandler.offlineTextAnnotate(requestData, mWorkstepDocument);
        AppMembers.sDocumentView.setTextAnnotations(new ArrayList<>(mWorkstepDocument.getTextAnnotations()));
        AppMembers.sDocumentView.unsetAktTextAnnotation();
        AppMembers.sDocumentView.invalidate();
        setupWorkstepMode();
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            flowStateMirror = (flowState + 101) % 128;
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
            flowState = (flowStateMirror + 57) % 128;
        }
        // This is computed after offlineTextAnnotate, so it names the file for the new annotation
        // state.
        final File textAnnotationStateStandalonePDFPath = new File(absoluteInternalAppDirPath2StandalonePDF, mWorkstepDocument.getLastOfflineFileName() + ".pdf");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no annotations, the PDF is not rewritten, and the export goes ahead on
                    // the existing file.
                    if (!textAnnotations.isEmpty()) {
                        StandaloneWorkstepHandler.textAnnotateDocument(formerTextAnnotationStateStandalonePDFPath, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, textAnnotations, textAnnotationStateStandalonePDFPath);
                    }
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.removeProgressDialog();
                            // The ternary is true only for SaveOnly. SaveOnly saves with the
                            // override flag, and every other mode goes through the send path.
                            if ((sendMode == DocumentContentNeeded4.SaveOnly ? '.' : '4') == '.') {
                                WorkstepDocumentHandler.getDocumentContent_v1(filename, overrideExistingFile);
                            } else {
                                WorkstepDocumentHandler.getDocumentContent_v1_4Send(sendMode, filename);
                            }
                        }
                    });
                } catch (Exception ex) {
                    // On failure, the progress dialog is removed and an error is shown.
                    // undoWorkstep_v1 is then run on the UI thread to roll back the annotation
                    // step applied above.
                    ex.printStackTrace();
                    DialogHelper.removeProgressDialog();
                    Bundle args = new Bundle();
                    args.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                    args.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_textannot_standalone_workstep));
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, args);
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WorkstepDocumentHandler.undoWorkstep_v1();
                        }
                    });
                }
            }
        }).start();
    }

    public static void sendWorkstepLink() {
        int i = flowState + 111;
        flowStateMirror = i % 128;
        if (i % 2 != 0) {
            WorkstepDocument document = mWorkstepDocument;
            int i1 = 1 / 0;
            if (document == null) {
                return;
            }
        } else if (mWorkstepDocument == null) {
            return;
        }
        if (mWorkstepDocument.getWorkstepId() != null) {
            flowStateMirror = (flowState + 61) % 128;
            // A link is sent at once only for a document the server already knows. Otherwise the
            // link is sent as a post-sync action.
            if (!mWorkstepDocument.isUnSynced() && (!mWorkstepDocument.isTemplateCreatedDocument() || mWorkstepDocument.isTemplateCreatedDocumentOnServer())) {
                sendDocumentLink();
            } else {
                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SendDocumentLink);
                syncWorkstepDocument(mWorkstepDocument, true, true);
            }
        }
    }

    public static void closeCurrentDocument() {
        int i = (flowStateMirror + 107) % 128;
        flowState = i;
        if (mWorkstepDocument != null) {
            i += 69;
            flowStateMirror = i % 128;
            if (i % 2 != 0) {
                mWorkstepDocument.getWorkstepId();
                ((Object) null).hashCode();
                throw null;
            }
            if (mWorkstepDocument.getWorkstepId() != null) {
                // We must close the old document and delete all references to it

                SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex =
                        WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

                // The key of the pair is the doc ref and the value is the page number, so they are
                // passed in reverse order to match this method's parameters.
                updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, docRefAndPageNumberForDocumentIndex.getValue(), docRefAndPageNumberForDocumentIndex.getKey());

                // The document is saved before listeners are told it is closing, and both happen
                // before the view is detached. This way no view state is lost.
                SdkEventListenerWrapper.sharedInstance().onCloseDocument();

                detachDocumentFromView(true, -1);
                flowState = (flowStateMirror + 61) % 128;
            }
        }
    }
}
