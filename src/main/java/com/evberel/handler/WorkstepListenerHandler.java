/*
 * Turns selections in the workstep list and sync-state list into reload, sync and remove actions.
 * For a loaded document, a reload marks it downloading and requests the first missing stage:
 * workstep info, then document image IDs, then page PNGs. With no document, it drops the sync
 * entry and loads from the entry's URI. Removing a sync entry takes two steps: tryRemoveWorkstep
 * shows a confirmation dialog, and removeWorkstepSelected deletes the entry.
 */
package com.evberel.handler;

import android.net.Uri;
import android.os.Bundle;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.workstepcontroller.SyncStateManager;

public class WorkstepListenerHandler implements WorkstepListListener, WorkstepSyncStateListListener {

    @Override
    public void onReloadWorkstepSelected(WorkstepSyncState wss,
            boolean forceLoad) {
        WorkstepDocument wd = wss.getWorkstepDocument();
        if (wd != null) {
            SyncStateManager.sharedInstance()
                    .updateSyncStateByWorkstepId(wd.getWorkstepId(), SyncState.downloading);
            // Only one stage is requested per call, and the branches are checked in load order. A
            // fully loaded document is marked downloading but requests nothing.
            if (wd.getWorkstepInfo() == null) {
                WorkstepDocumentHandler.getWorkstepInformation_v1(wd);

            } else if (!wd.hasAllDocIdsLoaded()) {
                // DPI from preferences is applied and the view parameters are set before the
                // images are requested.
                WorkstepDocumentHandler.setDpiFromPrefs(wd);
                wd.initializeViewParameters(wd.getDefaultDocumentDPI(), 0);
                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(wd);

            } else if (!wd.allPageImagesDownloaded()) {
                WorkstepDocumentHandler.retrieveAllPagePNGs(wd);
            }

        } else {
            // The entry is removed before reloading, so the URI is read from the local reference.
            SyncStateManager.sharedInstance().removeItem(wss);
            Uri workstepUri = wss.getWorkstepUri();
            SdkManager.sharedInstance().loadWorkstepDocumentFromUri(workstepUri, forceLoad);
        }
        // Runs for both branches, so the global indicator reflects the changed entry.
        DocumentImage.updateGlobalSyncState();
    }

    @Override
    public void onSyncWorkstepSelected(WorkstepDocument document, PostSyncAction postAction) {
        // The post-sync action is stored before the sync starts.
        Action2CallAfterSyncHandler.setAction2CallAfterSync(postAction);
        WorkstepDocumentHandler.syncWorkstepDocument(document, true, true);
    }

    /**
     * The entry is passed in a bundle to dialog 108 on the current activity. A null entry is only
     * logged and still reaches the dialog.
     */
    public static void tryRemoveWorkstep(WorkstepSyncState workstep) {
        if (workstep == null) {
            SIGNificantLog.d("ich wollte workstep sync entry " + workstep
                    + " löschen, aber der ist null!");
        }
        Bundle dialogBundle = new Bundle();
        dialogBundle.putParcelable(
                "processingWorkstepDocument", workstep);
        AppContext.mCurrentActivity.showDialog(
                108, dialogBundle);
    }

    /**
     * A null entry returns after logging. Otherwise it is removed and the global sync state is
     * refreshed.
     */
    public static void removeWorkstepSelected(WorkstepSyncState workstep) {
        if (workstep == null) {
            SIGNificantLog.d("ich wollte workstep sync entry " + workstep
                    + " löschen, aber der ist null!");
            return;
        }
        SIGNificantLog.d("ich remove workstep sync entry: " + workstep);
        SyncStateManager.sharedInstance().removeItem(workstep);
        DocumentImage.updateGlobalSyncState();
    }

    @Override
    public void onRemoveWorkstepSelected(WorkstepSyncState state) {
        WorkstepListenerHandler.tryRemoveWorkstep(state);
    }

    @Override
    public void onRemoveWorkstepSelected(WorkstepDocument document) {
        WorkstepDocumentHandler.tryRemoveWorkstep(document);
    }

}
