package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {

    /**
     * Handle result of an asynchronous task retrieving image IDs from the
     * server to match locally stored documents with server.
     *
     * @param result the result of the task, may be null
     */
    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        // synchronize because we need some time to process the result
        if (result == null) {
            SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, webserviceresult war null!");
            WorkstepDocumentHandler.startWorkstepDownloadInBackground();
            return;
        }
        // Processing of one result object is serialized on that object, because handling the
        // result takes time.
        synchronized (result) {
            WebServiceResult wsResult = result.getResult();

            // The result only holds the task id; the task instance with its workstep id and
            // controller result is taken from the ThreadPool.
            ConfigChangeAwareGetDocIdAsyncTask task = (ConfigChangeAwareGetDocIdAsyncTask) ThreadPool.sharedInstance()
                    .get(result.getTaskID());

            // Without a task instance the workstep id is unknown, so the next background download
            // is started and nothing else is done.
            if (task == null) {
                SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, no task instance available!");
                WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                return;
            } else if (wsResult == null) {
                // Every path that finishes a task takes it out of both the ThreadPool and the
                // static list of async web service tasks.
                ThreadPool.sharedInstance().remove(task.mTaskID);
                ConfigChangeAwareGetDocIdAsyncTask endTask = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils
                        .removeAsyncWebServiceTask(task);
                SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, webserviceresult war null!");
                WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                // start new download in background
                return;
            }
            String workstepId = task.mWorkstepId;
            // the cases are ordinals of the web service result
            switch (wsResult.ordinal()) {
                case 61: { // authentication error
                        DialogHelper.removeProgressDialog();
                        // The progress dialog reference is cleared together with the dialog
                        // itself, so that no stale dialog is reused later.
                        DialogHandler.getInstance().mProgressDialog = null;
                        // this task is executed again as soon as the credentials are entered
                        ConfigChangeAwareAsyncTask cloneAsyncTask = task.clone();
                        cloneAsyncTask.setWaitingForCredentials(true);

                        ThreadPool.sharedInstance().remove(task.mTaskID);
                        final ConfigChangeAwareGetDocIdAsyncTask endTask = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils
                                .removeAsyncWebServiceTask(task);
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, authentication error!", null);
                        /*
                         * re-enqueue the task and wait for the user to enter the credentials.
                         */
                        ThreadPool.sharedInstance().enqueue(cloneAsyncTask);
                        SdkManager.sharedInstance().onWebServiceResultError(wsResult, WebServiceCall.GetWorkstepDocumentImages_v2, result.getException(), workstepId);

                        Bundle extras = new Bundle();
                        // The credentials dialog gets the clone's id so it can resume that waiting
                        // task once the credentials are entered.
                        extras.putString("asyncTaskId", cloneAsyncTask.mTaskID);
                        // dialog asking for the credentials
                        AppContext.mCurrentActivity.showDialog(68, extras);
                    }
                    break;
                case 3: { //workstep document download ok!
                    final WorkstepDocument doc = WorkstepDocumentHandler.findWorkstepDocumentByIdOnServer(workstepId);
                    // Without the document, the controller result or a non-empty document list
                    // there is nothing to match, so this is handled as a wrong server result.
                    if (doc == null
                            || task.mWorkstepControllerResult == null
                            || WorkstepDocumentHandler.mWorkstepDocumentList == null
                            || WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty()) {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, WorkstepDocumentImages_v1 failed!", null);
                        ThreadPool.sharedInstance().remove(task.mTaskID);
                        ConfigChangeAwareGetDocIdAsyncTask endTask = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils
                                .removeAsyncWebServiceTask(task);
                        /*
                         * Server failure
                         */
                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetWorkstepDocumentImages_v2, null, workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                        }
                        // start new download in background
                        WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                        break;
                    }
                    WorkstepControllerResult mWorkstepControllerResult = task.mWorkstepControllerResult;
                    SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, got workstep document image ids for " + doc.getWorkstepId());
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    ConfigChangeAwareGetDocIdAsyncTask endTask = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils
                            .removeAsyncWebServiceTask(task);
                    // Any non-ok result removes the document from the list and from the file,
                    // detaches it from the screen when shown, and starts the next download.
                    if (mWorkstepControllerResult.mBaseResult == BaseResult.ok) {
                        try {
                            // process the image DocIDs here!
                            // get the images DocIDs
                            List<Element> pages = mWorkstepControllerResult.mOkInfo.getChild("documentPages")
                                    .getChildren("page");

                            //this list holds the indices that must be replaced in Documentview
                            ArrayList<Integer> pleaseReloadIndices = new ArrayList<Integer>();

                            //doc images
                            if (AppMembers.sDocumentView == null) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                break;
                            }

                            // get list of pages!
                            // override bitmaprefvector if neccessary!!
                            if (doc.mBitmapRefVector == null) {
                                doc.mBitmapRefVector = new Vector<BitmapReference>();
                            }
                            ArrayList<BitmapReference> shouldDelete = new ArrayList<BitmapReference>();
                            boolean currentPageIndexShouldBeUpdated = false;
                            // Bring mBitmapRefVector to mNumberOfPages entries. Missing pages are
                            // appended starting at the current size. When there are more entries
                            // than pages, the extra ones are deleted from disk and removed from
                            // the vector.
                            if (doc.mBitmapRefVector.size() < doc.mWorkstepInfo.mNumberOfPages) {
                                for (int index = doc.mBitmapRefVector.size(); index < doc.mWorkstepInfo.mNumberOfPages; index++) {
                                    // mPageSizes is looked up with index + 1, so its keys count
                                    // pages from 1. A page without a size gets no reference, and
                                    // the vector can then stay shorter than mNumberOfPages.
                                    DimensionF page = doc.mWorkstepInfo.mPageSizes.get(index + 1);
                                    if (page != null) {
                                        BitmapReference bitmapReference = new BitmapReference(Integer.toString(index),
                                                Calculate.getMaxPossibleDPI(page.getWidth(), page.getHeight(), 842, 1191, doc.getDefaultDocumentDPI()));
                                        doc.mBitmapRefVector.add(bitmapReference);
                                    }
                                }
                            } else if (doc.mBitmapRefVector.size() > doc.mWorkstepInfo.mNumberOfPages) {
                                //too many pages at the moment:
                                //maybe we have deleted one, or several pages => synchronize with the workstepinfo v2!

                                //is current docRef & pageNumber still valid?
                                int currentPageIndex = doc.getDocumentIndexForPageIndexInDocReference(doc.mPageIndex, doc.mDocRefNumber);
                                // The shown page lies past the new page count, so the position
                                // moves to the document index mNumberOfPages, and the view is told
                                // to update later.
                                if (currentPageIndex >= doc.mWorkstepInfo.mNumberOfPages) {
                                    //too old => get latest pageindex!
                                    SIGNificantDataPair<Integer, Integer> newPosition = doc.getDocRefAndPageNumberForDocumentIndex(doc.mWorkstepInfo.mNumberOfPages);
                                    doc.mDocRefNumber = newPosition.getKey();
                                    doc.mPageIndex = newPosition.getValue();
                                    currentPageIndexShouldBeUpdated = true;
                                }

                                for (int index = 0; index < doc.mBitmapRefVector.size(); index++) {
                                    // Only entries from mNumberOfPages onward are removed; with 5
                                    // entries and 3 pages, indices 3 and 4 are deleted.
                                    if (index >= doc.mWorkstepInfo.mNumberOfPages) {
                                        DocumentImage.deleteBitmapReference(doc.mBitmapRefVector.get(index));
                                        shouldDelete.add(doc.mBitmapRefVector.get(index));
                                    }
                                }

                                //delete the elements
                                doc.mBitmapRefVector.removeAll(shouldDelete);
                            }

                            // Even a single page in the response marks the document as having
                            // image ids.
                            if (pages.size() > 0) {
                                doc.mHasAnyImageDocIdLoaded = true;
                            }
                            for (Element p : pages) {
                                // The server numbers pages from 1, so the page number is reduced
                                // by one before mapping it with DocRefNumber to an index in
                                // mBitmapRefVector; page number 3 in DocRefNumber 0 looks up page
                                // index 2.
                                int indexInVector = doc.getDocumentIndexForPageIndexInDocReference(Integer.parseInt(p.getAttributeValue("number")) - 1, Integer.parseInt(p.getAttributeValue("DocRefNumber")));
                                // The index must exist in mBitmapRefVector; an index outside it
                                // throws IndexOutOfBoundsException, which the
                                // IllegalArgumentException handler below does not catch.
                                BitmapReference currentBitmapReference = doc.mBitmapRefVector.get(indexInVector);
                                String newDocId = p.getTextTrim();
                                // getDocId() must not be null here, otherwise equals throws a
                                // NullPointerException.
                                if (!currentBitmapReference.getDocId().equals(newDocId)) {
                                    String filename = "";
                                    if (currentBitmapReference.getPath2File() != null) {
                                        filename = new File(currentBitmapReference.getPath2File()).getName();
                                    }

                                    // a template page only gets the new docId, unless its file belongs to a workstep
                                    if (currentBitmapReference.getDocId().startsWith("template_")
                                            && !filename.startsWith("Workstep")) {
                                        SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, ersetze bei template BitmapReference mit dem index: "
                                                + indexInVector + " die id von: "
                                                + currentBitmapReference.getDocId() +
                                                " auf: " + newDocId);
                                        //don't replace doc, but replace just the docId!
                                        currentBitmapReference.setDocId(newDocId);
                                    } else {
                                        // Keep the old DPI so the replacement is rendered at the
                                        // same resolution.
                                        float dpi = currentBitmapReference.getDPI();

                                        DocumentImage.deleteBitmapReference(currentBitmapReference);
                                        //replace this bitmapReference
                                        BitmapReference newRef = new BitmapReference(newDocId, dpi);
                                        doc.mBitmapRefVector.set(indexInVector, newRef);
                                        //should be reloaded!
                                        pleaseReloadIndices.add(indexInVector);
                                        // Skip the setForceReload(false) below, because the new
                                        // reference has to be loaded again.
                                        continue;
                                    }
                                }
                                // the reference is up to date, no forced reload
                                currentBitmapReference.setForceReload(false);
                            }
                            // save even if no docId has changed, pages may have been added or deleted
                            WorkstepDocumentHandler.saveWorkstepDocument2File(doc);
                            // update view
                            // is the page that was refreshed, currently shown?
                            if (doc == WorkstepDocumentHandler.mWorkstepDocument)
                            {
                                // Images are requested again if some ids are still missing or a
                                // page is flagged for reload.
                                if (!doc.hasAllDocIdsLoaded() || doc.isAnyImageDocIdForceReload()) {
                                    SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, WorkstepDocumentImages_v1, rufe GetWorkstepDocumentImages_v1 erneut!");
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(doc);
                                }
                                int currentViewIndex = doc.getDocumentIndexForPageIndexInDocReference(doc.mPageIndex, doc.mDocRefNumber);
                                boolean ensureLoadingToScreen = false;
                                // currentViewIndex must be a valid index of the adjusted vector.
                                if (doc.mBitmapRefVector.get(currentViewIndex).isCached2Disk()) {
                                    //we have cached it, so retrieve the PNGs
                                    int didLoadSuccess = WorkstepDocumentHandler.retrieveAllPagePNGs(doc);
                                    // The after-sync action runs only when every page PNG was
                                    // loaded.
                                    if (didLoadSuccess == doc.mBitmapRefVector.size()) {
                                        Action2CallAfterSyncHandler.callActionToCallAfterSync(doc.getWorkstepId(), true);
                                    }
                                } else {
                                    //cache it and load it onto screen
                                    ensureLoadingToScreen = true;
                                    WorkstepDocumentHandler.setWorkstepDocumentPageAsPageBitmap(true);
                                    WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true, false, true);
                                }

                                // Reload the visible page when the current position was moved,
                                // when no docId changed (pleaseReloadIndices empty) or when the
                                // shown page itself got a new docId; a change on another page
                                // alone skips this reload.
                                if (currentPageIndexShouldBeUpdated || pleaseReloadIndices.isEmpty() || pleaseReloadIndices.contains(currentViewIndex)) {
                                    //reload at the current position
                                    if (WorkstepDocumentHandler.mWorkstepDocument != null && !ensureLoadingToScreen) {
                                        WorkstepDocumentHandler.setWorkstepDocumentPageAsPageBitmap(true);
                                        WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true, false, true);
                                    }
                                }
                                // The navigation bar shows a 1-based page number out of the number
                                // of pages in the view.
                                DocumentImage.updateNavigationBar(AppMembers.sDocumentView.getCurrentItem() + 1, AppMembers.sDocumentView.getBitmapRefVector().size());
                            } else {
                                // For a document that is not shown, only the PNGs are fetched and
                                // nothing is redrawn.
                                SIGNificantLog.w("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, retrieving PNGs for + " + doc.getWorkstepId() + " (ids " + pleaseReloadIndices + ")");
                                if (!doc.hasAllDocIdsLoaded() || doc.isAnyImageDocIdForceReload()) {
                                    SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, WorkstepDocumentImages_v1, rufe GetWorkstepDocumentImages_v1!");
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(doc);
                                }
                                int didLoadSuccess = WorkstepDocumentHandler.retrieveAllPagePNGs(doc);
                                if (didLoadSuccess == doc.mBitmapRefVector.size()) {
                                    Action2CallAfterSyncHandler.callActionToCallAfterSync(doc.getWorkstepId(), true);
                                }
                            }
                            DocumentImage.updateGlobalSyncState();
                        } catch (IllegalArgumentException e) {
                            // some error in processing??
                            e.printStackTrace();
                            SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepDocumentImages_v1_Error, WebServiceCall.GetWorkstepDocumentImages_v2, e, workstepId);
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, WorkstepDocumentImages_v1, error: " + e.getLocalizedMessage(), e);
                        }
                    } else {
                        DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
                        // error from v1 get!
                        ErrorHandler.parseErrorInfo(doc, mWorkstepControllerResult.mErrorInfo, true, WebServiceCall.GetWorkstepDocumentImages_v2, null);

                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(doc);
                        // check if we have to detach document from screen!
                        if (doc == WorkstepDocumentHandler.mWorkstepDocument) {
                            WorkstepDocumentHandler.detachDocumentFromView(true, -1);
                        }
                        // start new download
                        WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                    }
                }
                break;
                // generic errors
                case 72:
                case 48:
                case 47:
                case 49:
                case 59:
                case 54: {
                    // delete task from list
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    SdkManager.sharedInstance().onWebServiceResultError(
                            wsResult, WebServiceCall.GetWorkstepDocumentImages_v2, result.getException(), workstepId);
                    // ... and from static list
                    final ConfigChangeAwareGetDocIdAsyncTask endTask = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils
                            .removeAsyncWebServiceTask(task);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, any generic error!", null);
                    /*
                     * set document background to error
                     */
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    // If no other download is started, the drawer switches to the sync state list
                    // so the error is visible.
                    if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground()) {
                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    }
                }
                break;
                default:
                    break;
            }
            //always do this after the end of an async task
            DocumentImage.updateGlobalSyncState();
        }
    }

}
