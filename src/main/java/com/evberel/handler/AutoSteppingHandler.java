/*
 * Guides the user through open workstep tasks one by one. autoStep builds sAutoStepTasks from the
 * policy tasks, plus ad hoc picture and signature rectangles in the standalone app, and keeps only
 * uncompleted ones, or only required uncompleted ones unless the viewer preferences ask to guide
 * optional tasks as well. autoStepNext then hands the task at sAutosteppingIndex to the document
 * image and advances the index, so the index always points one past the running task. The static
 * flags sAutostepping and sAutosteppingPaused, together with the list and the index, are shared by
 * the pause, resume, cancel, finish and skip-button methods, and onDestroy resets them all.
 */
package com.evberel.handler;

import android.view.View;
import android.widget.Toast;

import com.evberel.enums.EditMode;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GuidingBehavior;
import com.evberel.enums.TaskType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

/**
 * A class used to handle the group task autostepping of the SDK.
 */
public class AutoSteppingHandler {

    public static final int AUTOSTEP_TOAST_LENGTH = 3000;

    /**
     * List of tasks to autostep through.
     */
    public static ArrayList<Task> sAutoStepTasks = null;

    /**
     * Indicates if the autostepping is paused.
     */
    public static boolean sAutosteppingPaused;

    /**
     * Indicates if the autostepping is active.
     */
    public static boolean sAutostepping;

    /**
     * Index in the array to determine the current autostep task.
     */
    public static int sAutosteppingIndex = 0;

    /**
     * Indicates if skipping a task is allowed.
     */
    public static boolean sSkipAllowed = true;

    /**
     * Repeated starts are ignored while a run is active; editors are closed before any lock check,
     * so they close even when the start is then blocked.
     */
    public static void startAutoStepping() {
        if (sAutostepping) {
            SIGNificantLog.d("startAutoStepping was called while already in autostepping!");
            return;
        }

        WorkstepDocumentHandler.closeAllEditors(EditMode.Autostep, true);

        // A locked document cannot be stepped through; the spectator-mode dialog explains why and
        // no state changes.
        if (SdkManager.sharedInstance().isDocumentLocked()) {
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FUNCTION_BLOCKED);
            return;
        }
        autoStep();
    }

    /**
     * Executes the task autostep.
     */
    private static void autoStep() {
        // Nothing to step through without an open, unfinished document.
        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }

        if (WorkstepDocumentHandler.mWorkstepDocument.isFinishedOrRejected()) {
            return;
        }

        ArrayList<Task> tasks = new ArrayList<Task>();
        // Any failure while reading the policy task list, such as a null in the chain, aborts
        // quietly without touching the autostep state.
        try {
            tasks = new ArrayList<Task>(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks());
        } catch (Exception e) {
            return;
        }

        // if adhoc_picture asTask, also autostep adhoc pictures
        boolean autostepAdhocPictures = AppContext.isStandaloneApp()
                && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask), AppContext.mResources
                .getBoolean(R.bool.pref_default_standalone_adhoc_picture_asTasks));

        // Ad hoc tasks are appended after the policy tasks, pictures before signatures, so they
        // are visited last.
        if (autostepAdhocPictures) {
            for (PictureRectangle rect : WorkstepDocumentHandler.mWorkstepDocument.mPictureRects) {
                if (rect.isPictureAdhoc()) {
                    tasks.add(new Task(rect));
                }
            }
        }

        // if adhoc_sign asTask, also autostep adhoc signrects
        boolean autostepAdhocSignRects = AppContext.isStandaloneApp()
                && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask), AppContext.mResources
                .getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks));

        if (autostepAdhocSignRects) {
            for (SignatureRectangle rect : WorkstepDocumentHandler.mWorkstepDocument.mRects) {
                if (rect.isSignatureAdhoc()) {
                    tasks.add(new Task(rect));
                }
            }
        }

        // filter out not required and already completed tasks!
        sAutoStepTasks = new ArrayList<Task>();
        // Only required tasks are kept when viewer preferences exist and their guiding behavior is
        // not GuideRequiredAndOptionalTasks; when the preferences are null, every uncompleted task
        // is kept.
        if (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mViewerPreferences != null
                && (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mViewerPreferences == null || WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mViewerPreferences
                .getGuidingBehavior() != GuidingBehavior.GuideRequiredAndOptionalTasks)) {
            for (Task task : tasks) {
                if (!task.isCompleted() && task.mIsRequired) {
                    sAutoStepTasks.add(task);
                }
            }

        } else {
            for (Task task : tasks) {
                if (!task.isCompleted()) {
                    sAutoStepTasks.add(task);
                }
            }
        }

        // With nothing left to do, the current flags and index are left as they were.
        if (sAutoStepTasks.isEmpty()) {
            return;
        }

        // When a run is already active and the first open task is neither a fill-forms group nor a
        // confirm reading, that task is dropped and the index reset to 0, and no task is executed
        // here.
        if (sAutostepping) {
            // case 1: we are currently in an autostep. Unless the first task is a
            // fill-forms group or a confirm read, drop it and keep the current autostep.
            TaskType type = sAutoStepTasks.get(0).mType;
            if (type != TaskType.FillFormsGroup && type != TaskType.ConfirmReading) {
                sAutoStepTasks.remove(0);
                sAutosteppingIndex = 0;
                return;
            }
        }

        // case 2: init autostep: reset vars
        sAutostepping = true;
        sAutosteppingPaused = false;
        sAutosteppingIndex = 0;

        autoStepNext();
    }

    /**
     * Executes the next task within the autostep.
     */
    public static void autoStepNext() {
        // A paused run resumes instead, and resumeAutoStepping calls back into this method with
        // the flags restored.
        if (sAutosteppingPaused) {
            resumeAutoStepping();

        } else if (sAutostepping && sAutoStepTasks != null && !sAutoStepTasks.isEmpty()) {
            // An index past the end means the list changed under the run, so it is cancelled.
            if (sAutosteppingIndex > sAutoStepTasks.size()) {
                autoStepCanceled();
                return;
            }

            if (sAutosteppingIndex < 0) {
                sAutosteppingIndex = 0;
            }

            // Index minus one is the task just executed; if it is still incomplete and skipping is
            // forbidden, the run is cancelled.
            if (sAutosteppingIndex != 0 && !sAutoStepTasks.get(sAutosteppingIndex - 1).isCompleted() && !sSkipAllowed) {
                autoStepCanceled();

            } else {
                // Example with tasks A and B: the first call runs A and leaves the index at 1, the
                // second checks A and runs B leaving 2, and the third finds 2 equal to the size
                // and finishes.
                if (sAutosteppingIndex == sAutoStepTasks.size()) {
                    autoStepFinished();
                    return;
                }

                AppContext.getDocumentImage().executeNextTask(sAutoStepTasks.get(sAutosteppingIndex++), sAutostepping, true);
            }

        } else if (sAutostepping) {
            autoStepFinished();

        } else if (sAutoStepTasks != null) {
            autoStepCanceled();
        }
    }

    /**
     * Cancels the current autostep.
     */
    public static void autoStepCanceled() {
        // The list is always cleared, but the toast is shown only when a run was active or paused.
        sAutoStepTasks = null;
        if (sAutostepping || sAutosteppingPaused) {
            sAutostepping = false;
            sAutosteppingPaused = false;
            SIGNificantToast.makeText(
                    AppContext.mContext,
                    AppContext.mResources.getString(R.string.autostep_canceled_msg,
                            WorkstepDocumentHandler.mWorkstepDocument != null ? WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName : ""),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pauses the current autostep.
     */
    public static void pauseAutoStepping() {
        // The list and index are kept, so resuming continues with the same next task.
        if (sAutostepping) {
            sAutostepping = false;
            sAutosteppingPaused = true;
        }
    }

    /**
     * Resumes a paused autostep.
     */
    public static void resumeAutoStepping() {
        if (sAutosteppingPaused) {
            sAutostepping = true;
            sAutosteppingPaused = false;

            autoStepNext();
        }
    }

    /**
     * Determines the visibility of the skip task button.
     * @param taskId id of the task shown in the editor
     * @return visibility of the skip button
     */
    public static int getSkippingButtonVisibility(String taskId) {
        // Outside an active or paused run the button is hidden; while paused it is always shown.
        if (sAutostepping && sAutoStepTasks != null && sAutoStepTasks.size() > 0) {
            // The running task is at index minus one, because autoStepNext advances the index
            // after handing a task over.
            Task currentTask = sAutoStepTasks.get(sAutosteppingIndex - 1);
            Task selectedTask = null;

            try {
                // adhoc tasks are only known to the autostep list
                if (currentTask != null &&
                        (currentTask.mType == TaskType.SignField || currentTask.mType == TaskType.AddPictureAnnotation)
                        && taskId != null && taskId.startsWith("adhoc_")) {

                    for (Task task : sAutoStepTasks) {
                        if (task != null && task.mID != null && task.mID.equals(taskId)) {
                            selectedTask = task;
                            break;
                        }
                    }
                } else if (currentTask != null) {
                    selectedTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(taskId);
                }
            } catch (Exception e) {
                // Any failure while looking up the selected task hides the button.
                return View.GONE;
            }

            // Shown only for the running task itself, when skipping is allowed and the task is
            // optional.
            if (currentTask != null && selectedTask != null && currentTask.mID.equals(selectedTask.mID) && AutoSteppingHandler.sSkipAllowed && !selectedTask.mIsRequired) {
                return View.VISIBLE;
            }

            return View.GONE;
        } else if (sAutosteppingPaused) {
            return View.VISIBLE;
        }

        return View.GONE;
    }

    /**
     * Function invoked when the last autostep finished.
     * May show the dialog to confirm finishing the workstep.
     */
    private static void autoStepFinished() {
        SIGNificantLog.d("Last autostep reached!");
        try {
            // The SDK listener gets the first chance to show the finish confirmation; only when
            // onShowDialog returns false does the activity show its own dialog.
            if (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep)) {
                if (!SdkManager.sharedInstance().onShowDialog(GenericSimpleDialog.DialogType.CONFIRM_FINISH_WORKSTEP)) {
                    AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_FINISHCONFIRM);
                }
            }

            SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.autostep_completed_msg, WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName),
                    Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if the lookups above throw, so a run always ends here; the index is not
            // reset until the next autoStep.
            sAutostepping = false;
            sAutosteppingPaused = false;
            sAutoStepTasks = null;
        }
    }

    /**
     * Resets every static field so a new document starts without leftover autostep state.
     */
    public static void onDestroy() {
        sAutoStepTasks = null;
        sAutostepping = false;
        sAutosteppingPaused = false;
        sAutosteppingIndex = 0;
    }
}
