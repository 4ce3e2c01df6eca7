/*
 * Carries out confirm reading of a reading-task rectangle. onContextItemSelected builds the
 * request data from the document view's current reading rectangle and takes the offline path,
 * which updates and saves the document locally and marks the task done, or the online path, which
 * starts a ConfirmReading_v2 web service task. Both paths feed results through
 * DocumentImage.sConfigChangeAwareAsyncTaskHandler. The lazily created shared instance listens for
 * reading-task focus changes and forwards the next action to AutoSteppingHandler. All flows are
 * skipped in the standalone app.
 */
package com.evberel.handler;

import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.EditMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.ConfirmReadingTaskFocusListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.util.ArrayList;

/**
 * Class handling the confirm reading and context menu of the SDK.
 */
public class ConfirmReadingHandler implements ConfirmReadingTaskFocusListener {

    /**
     * Lazily created by sharedInstance and cleared by onDestroy, so the next sharedInstance call
     * after destruction builds a new one.
     */
    private static ConfirmReadingHandler sConfirmReadingHandler;

    private ConfirmReadingHandler() {
    }

    public static ConfirmReadingHandler sharedInstance() {
        if (sConfirmReadingHandler == null) {
            sConfirmReadingHandler = new ConfirmReadingHandler();
        }
        return sConfirmReadingHandler;
    }


    /**
     * Completes the offline confirm reading.
     *
     * @param data               WorkstepWebserviceRequestData for the current task
     * @param workstepDocument   the document the reading task belongs to
     */
    public static void offlineConfirmRead(WorkstepWebserviceRequestData data, WorkstepDocument workstepDocument) {
        if (AppContext.isStandaloneApp()) {
            return;
        }

        // store the current view state for the relative document
        SIGNificantDataPair<Integer, Integer> pair = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

        WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument, pair.getValue(), pair.getKey());

        data.mWebServiceCall = WebServiceCall.ConfirmReading_v2;
        // complete transaction information
        if (!AppContext.isStandaloneApp()) {
            data.generateTransactionInformation(workstepDocument);
        }
        workstepDocument.setWorkstepWebserviceRequestData(data);

        // Marks the reading rectangle complete in the workstep info before the rectangles are
        // refreshed from the task states.
        workstepDocument.mWorkstepInfo.offlineCompleteConfirmRead(data.mConfirmReadingRect);

        // update all readingrects
        offlineMapTaskState2ConfirmReadingRectangles();

        // make sure that the correct/relative actionbar items are shown
        AppContext.getDocumentImage().supportInvalidateOptionsMenu();

        // update thumbnails if needed!
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
        }

        // save WorkstepDocument to file with a new name
        WorkstepDocumentHandler.saveWorkstepDocument2FileWithNewName(workstepDocument);

        // The offline result goes through the same handler that processes online results, so the
        // UI follows one path for both.
        AppMembers.sOfflineResult = WebServiceResult.ConfirmReadingResult_v1;
        DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);

        if (!AppContext.isStandaloneApp()) {
            // The task is found by the rectangle id so SDK listeners receive the finished task
            // object.
            Task task = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(data.mConfirmReadingRect.mId);
            SdkEventListenerWrapper.sharedInstance().didFinishTask(task);
        }
    }

    /**
     * Starts a WebService call to the ConfirmReading_v2 API.
     * @param data WorkstepWebserviceRequestData for the current task
     * @param workstepDocument the document the reading task belongs to
     */
    private static void onlineConfirmRead(WorkstepWebserviceRequestData data, WorkstepDocument workstepDocument) {
        // cancel and remove current asyncwebservicetask
        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
        // Any previous web service task was cancelled just above, so only one request is in
        // flight.
        SIGNificantLog.d("ConfirmReading_v2, start des backgroundtasks!");

        // A null offline result marks this result as one that must come from the web service.
        AppMembers.sOfflineResult = null;

        DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
        DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();
        // Authentication headers are set before the shared web service object is configured and
        // handed to the task, so the request carries them.
        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword,
                workstepDocument, false);
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
        DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
        DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
        DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogConfirmReadingMessage);
        DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogConfirmReadingTitle);

        // The request list holds this single confirm reading request.
        ArrayList<WorkstepWebserviceRequestData> arr = new ArrayList<WorkstepWebserviceRequestData>();
        arr.add(data);

        DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = arr;
        DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.ConfirmReading_v2);
    }

    /**
     * After the user selected an item within the context menu.
     * Either triggers an online or offline confirm read.
     */
    public static void onContextItemSelected(WorkstepDocument workstepDocument) {
        if (AppContext.isStandaloneApp()) {
            return;
        }

        // Requires a current reading rectangle that is not the view's empty placeholder; otherwise
        // nothing happens.
        if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.mAktReadingRect != null && AppMembers.sDocumentView.mAktReadingRect != AppMembers.sDocumentView.mEmptyReadingRect) {
            WorkstepWebserviceRequestData data = new WorkstepWebserviceRequestData();
            data.mWebServiceCall = WebServiceCall.ConfirmReading_v2;
            data.mConfirmReadingRect = AppMembers.sDocumentView.mAktReadingRect;
            // complete transaction information
            if (!AppContext.isStandaloneApp()) {
                data.generateTransactionInformation(workstepDocument);
            }
            data.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

            // Offline or syncable documents save text annotations locally first, then confirm the
            // reading locally; all others go through the web service.
            if (AppMembers.sIsOffline || workstepDocument.isSyncable()) {
                // Offline
                TextAnnotateHandler.offlineTextAnnotate(data, workstepDocument);
                offlineConfirmRead(data, workstepDocument);

            } else {
                // Online
                onlineConfirmRead(data, workstepDocument);

            }

            // Clears the current reading task with AutoStepNext as the next action, then refreshes
            // the navigation drawer to show the new state.
            AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.AutoStepNext);

            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
        }
    }


    /**
     * Switches the document view like a normal taskclicked and switches to
     * the readingrect of the selected task.
     *
     * @param task The task that was clicked!
     * @return Returns the document reference number and the page of the task.
     */
    public static SIGNificantDataPair<Integer, Integer> taskClicked(Task task) {
        // sanity check!
        if (AppContext.isStandaloneApp()) {
            // In the standalone app the view is not switched, and the fixed pair (1, -1) is
            // returned.
            return new SIGNificantDataPair<Integer, Integer>(1, -1);
        }

        int correspondingPage = task.getCorrespondingPage();

        // setPageBitmap takes a zero-based page while the task reports it one-based: for page 3 it
        // gets 2, and the returned pair holds 3.
        AppContext.getDocumentImage().setPageBitmap(correspondingPage - 1, task.getDocRefNumber(), ZoomMode.FullPage);
        WorkstepDocumentHandler.closeAllEditors(EditMode.Autostep, true);

        AppMembers.sDocumentView.switchToReadingRectWithId(task.mID);

        return new SIGNificantDataPair<Integer, Integer>(task.getDocRefNumber(), correspondingPage);
    }

    /**
     * In offline mode this updates the offline confirm reading rectangles regarding the given tasks and their granted action state.
     */
    public static void offlineMapTaskState2ConfirmReadingRectangles() {
        // On any failure, such as a null document or view, every reading rectangle is enabled as a
        // fallback, or the missing view is logged.
        try {
            AppMembers.sDocumentView.setAllReadingRectsTaskCorrespondingState(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks, true);
        } catch (Exception e) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setAllReadingRectsRectsIsEnableState(true);
            } else {
                SIGNificantLog.i("offlineMapTaskState2ConfirmReadingRectangles - documentView is null");
            }

            SIGNificantLog.e("offlineMapTaskState2ConfirmReadingRectangles failed", e);
        }
    }

    @Override
    public void onConfirmReadingTaskGotFocus(ReadingTaskRectangle rectangle) {
        if (rectangle != null) {
            SIGNificantLog.d("Reading Rect: " + rectangle.mId + " got focus.");
        }
    }

    @Override
    public void onConfirmReadingTaskLostFocus(ReadingTaskRectangle rectangle, ConfirmReadingNextAction action) {
        if (rectangle != null) {
            SIGNificantLog.d("Reading Rect: " + rectangle.mId + " lost focus.");

            // A null rectangle is ignored completely. AutoStepNext continues the autostep run,
            // AutoStepCancel cancels it, and any other action leaves it alone.
            switch (action) {
                case AutoStepNext:
                    AutoSteppingHandler.autoStepNext();
                    break;

                case AutoStepCancel:
                    AutoSteppingHandler.autoStepCanceled();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Drops the shared instance; a later sharedInstance call creates a new one.
     */
    public static void onDestroy() {
        sConfirmReadingHandler = null;
    }
}
