package com.evberel.handler;

import android.net.Uri;
import android.util.Pair;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.SyncStateManager;

import java.io.File;
import java.util.ArrayList;

public class WorkstepDocumentHandler {

    private static int delete = 1;
    public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
    public static WorkstepDocument mWorkstepDocument = null;

    public static Pair<String, String> sSaveFunctionCalledStateForDisabledPermission;
    private static int deleteAll;


    /**
     * Marks the opened workstep as a template on the server, after syncing it. Does nothing in the
     * standalone app or when no workstep is open.
     */
    public static void setWorkstepDocumentAsTemplate() {
        if (AppContext.isStandaloneApp()) {
            // no function available in standalone
            return;
        }

        if ((mWorkstepDocument != null) && mWorkstepDocument.getWorkstepId() != null) {

            closeAllEditors(EditMode.none, true);

            // The post sync action is set before syncing so the sync completion can apply it; it
            // is cleared again if the sync could not be started.
            Action2CallAfterSyncHandler
                    .setAction2CallAfterSync(PostSyncAction.SetAsTemplate);
            boolean sync_wip_executed = syncWorkstepDocument(mWorkstepDocument,
                    true, true);
            if (!sync_wip_executed) {
                Action2CallAfterSyncHandler.clear();
                // dialog id shown when the workstep could not be synced for setting it as template
                AppContext.mCurrentActivity.showDialog(72);
            }
        }

    }

    public static boolean syncWorkstepDocument(String workstepId,
                                               boolean triggerPostSyncAction, boolean useCachenetworkrequests) {

        // Null or blank ids, and ids not in the list, return false without touching the post sync
        // action.
        if (workstepId == null)
            return false;

        if (workstepId.trim().length() == 0) {
            return false;
        }

        WorkstepDocument wip = findWorkstepDocumentById(workstepId);
        if (wip != null) {
            // Syncing by id resets any pending post sync action to DoNothing before the sync
            // starts.
            Action2CallAfterSyncHandler
                    .setAction2CallAfterSync(PostSyncAction.DoNothing);
            return syncWorkstepDocument(wip, triggerPostSyncAction,
                    useCachenetworkrequests);
        }
        return false;
    }



    public static void saveDocument(String filename, String filepath, EvberelBoolean show_toast_after_save) {


        if (PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext)) {

            if (filepath == null) {
                // With no explicit path, the sigdata folder preference decides; if it is off,
                // filepath stays null and the document keeps its current save folder.
                boolean use_sigdata_folder = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_sigdata_folder),
                        AppContext.mResources.getBoolean(R.bool.pref_default_always_export_to_sigdata_folder));
                if (use_sigdata_folder) {
                    filepath = "/storage/emulated/0/" + FileHandler.sPublicsigdatafolder;
                }
            }

            sSaveFunctionCalledStateForDisabledPermission = null;

            if ((mWorkstepDocument != null)
                    && mWorkstepDocument.getWorkstepId() != null) {
                // close all editors and save
                if (mWorkstepDocument.getDocument() != null) {
                    if ((filepath != null) && (filepath.trim().length() > 0)) {
                        mWorkstepDocument.getDocument().setFilePathOnly(filepath.trim());
                    }
                    // The folder is created on demand; if it still does not exist afterwards, the
                    // export error dialog is shown instead of saving.
                    File workstep_savefolder = new File(mWorkstepDocument.getDocument().getFilePathOnly());
                    if (!workstep_savefolder.exists()) {
                        workstep_savefolder.mkdirs();
                    }
                    if (workstep_savefolder.exists()) {

                        // Editors are closed before saving, syncing or sending so pending edits
                        // become part of the document content.
                        closeAllEditors(EditMode.none, true);

                        // An unsynced document, or one created from a template that the server
                        // does not know yet, must sync first; the content is then fetched by the
                        // post sync action with the file name passed in the parameters.
                        if (!mWorkstepDocument.isUnSynced()) {
                            if (!mWorkstepDocument.isTemplateCreatedDocument() || mWorkstepDocument.isTemplateCreatedDocumentOnServer()) {

                                if (AppContext.isStandaloneApp()) {
                                    prepareStandaloneWorkstepForExport(DocumentContentNeeded4.SaveOnly, filename, show_toast_after_save);
                                } else {
                                    getDocumentContent_v1(filename, show_toast_after_save);
                                }

                            } else {
                                Action2CallAfterSyncHandler
                                        .setAction2CallAfterSync(
                                                PostSyncAction.GetDocumentContent_v1);
                                Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend",filename);
                                syncWorkstepDocument(mWorkstepDocument, true, true);
                            }
                        } else {
                            Action2CallAfterSyncHandler
                                    .setAction2CallAfterSync(
                                            PostSyncAction.GetDocumentContent_v1);
                            Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend",filename);
                            syncWorkstepDocument(mWorkstepDocument, true, true);
                        }
                    } else {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.EXPORT_DOCUMENT_ERROR);
                    }
                } else {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.EXPORT_DOCUMENT_ERROR);
                }
            }
        }
        else {
            // Storage permission was not granted yet; the requested name and path are kept so the
            // save can be repeated once permission arrives. A granted call clears this pair before
            // saving.
            sSaveFunctionCalledStateForDisabledPermission =  new Pair<String, String>(filename, filepath);
        }
    }

    /**
     * remove workstep files/temp files from device.
     */
    public static void removeWorkstepDocumentFromListAndFile(String workstepId, boolean triggeredByServerAction) {

        // Server-triggered removal goes through tryRemoveWorkstep; a user-triggered one removes
        // the list entry and files directly. Unknown ids are ignored.
        WorkstepDocument workstepDocument = findWorkstepDocumentById(workstepId);
        if (workstepDocument != null) {
            if (triggeredByServerAction)
                tryRemoveWorkstep(workstepDocument);
            else
                removeWorkstepDocumentFromListAndFile(workstepDocument);
        }

    }




    /**
     * Returns an empty list when no documents are loaded; a document with a null id contributes a
     * null entry.
     */
    public static ArrayList<String> getWorkstepIds() {
        ArrayList<String> workstepIds = new ArrayList<String>();
        if ((mWorkstepDocumentList != null) && !mWorkstepDocumentList.isEmpty()) {
            for (WorkstepDocument workstepDocument : mWorkstepDocumentList) {
                workstepIds.add(workstepDocument.getWorkstepId());
            }

        }
        return workstepIds;
    }

    public static void syncAllWorkstepDocuments(boolean use_prepared_wip_requests, boolean sync_all) {

        if (AppContext.isStandaloneApp()) {
            // no sync needed in standaloneapp
            return;
        }


        PostSyncAction action2CallAfterSync = Action2CallAfterSyncHandler.getAction2CallAfterSync();

        if (action2CallAfterSync != null) {
            // Any pending post sync action other than these three belongs to a document still busy
            // with a user action, so sync-all is skipped entirely rather than racing it.
            if (action2CallAfterSync != PostSyncAction.DoNothing &&
                    action2CallAfterSync != PostSyncAction.CallFinishActionAfterFinish &&
                    action2CallAfterSync != PostSyncAction.CallFinishActionAfterReject) {
                // Auto-Sync blocking sync-all as long documents doesn't finish their current action
                SIGNificantLog.d("Auto-Sync: syncAllWorkstepDocuments: postSyncAction = " + action2CallAfterSync + ". Auto-Sync cancelled");
                return;
            }
        }

        if (mWorkstepDocumentList != null) {
            for (int i = 0; i < mWorkstepDocumentList.size(); i++) {
                WorkstepDocument wd = mWorkstepDocumentList.get(i);

                // The opened document is normally left out so its sync does not interfere with
                // editing; sync_all overrides this.
                boolean is_not_actual_opened_workstep = sync_all || (wd != mWorkstepDocument);

                // sync if document is not null and document needs sync and (it is not the opened document
                // or sync_all is set, OR this doc is finished/rejected
                // OR it is the only doc in list and prepared requests are used)
                 if (wd != null && (wd.isUnSynced()) &&
                         (is_not_actual_opened_workstep || wd.isFinished() || wd.isRejected()
                                 || (mWorkstepDocumentList.size() == 1 && use_prepared_wip_requests))) {

                    // trigger the post sync action only if the list has a single element
                    boolean select_on_sync_complete = (mWorkstepDocumentList.size() == 1) && use_prepared_wip_requests;

                    // The state is set to syncing only when a sync request was actually started.
                    if (syncWorkstepDocument(wd, select_on_sync_complete, use_prepared_wip_requests)) {
                        SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(wd.getWorkstepId(), SyncState.syncing);
                    }
                }
            }
        }

        // Worksteps whose last sync ended in error are collected first and then reloaded, so
        // reloading does not change the list being scanned.
        ArrayList<WorkstepSyncState> workstepSyncStateInitList = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();

        ArrayList<WorkstepSyncState> filteredWorkstepSyncStateList = new ArrayList<>();
        for (int i = 0; i < workstepSyncStateInitList.size(); i++) {
            WorkstepSyncState workstepSyncState = workstepSyncStateInitList.get(i);
            if (workstepSyncState.getSyncState() == SyncState.error)
                filteredWorkstepSyncStateList.add(workstepSyncState);
        }

        for (int i = 0; i < filteredWorkstepSyncStateList.size(); i++) {
            DocumentImage.sWorkstepListenerHandler.onReloadWorkstepSelected(filteredWorkstepSyncStateList.get(i), use_prepared_wip_requests);
        }

        // Runs even when nothing was synced so the overall indicator reflects the per-workstep
        // states.
        DocumentImage.updateGlobalSyncState();

    }

    public static void sendDocument(String destination) {

        if (  mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null) {

            closeAllEditors(EditMode.none, true);

            // Sending follows the same rule as saving: sync first when needed and let the post
            // sync action fetch the content for the given destination.
            if (mWorkstepDocument.isUnSynced()) {
                Action2CallAfterSyncHandler
                        .setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4Send);
                Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend",destination);
                syncWorkstepDocument(mWorkstepDocument, true, true);

            }

            else {
                if (!mWorkstepDocument.isTemplateCreatedDocument() || mWorkstepDocument.isTemplateCreatedDocumentOnServer()) {

                    if (AppContext.isStandaloneApp()) {
                        // In the standalone app the export is prepared locally with a toast;
                        // otherwise the content is requested for sending.
                        prepareStandaloneWorkstepForExport(DocumentContentNeeded4.Save4Send, destination, EvberelBoolean.True);
                    } else {
                        getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4Send, destination);
                    }
                }
                else {
                    Action2CallAfterSyncHandler
                            .setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4Send);
                    Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend",destination);
                    syncWorkstepDocument(mWorkstepDocument, true, true);
                }
            }
        }




    }


    public static void loadWorkstepDocumentFromUri(Uri uri, boolean create_pdf_thumbnail_after_download_if_not_exist) {
        // Delegates with a null first argument and false for the third flag.
        loadWorkstepDocumentFromUri(null, uri, false, create_pdf_thumbnail_after_download_if_not_exist);
    }

}
