/*
 * Runs the flow that adds a user's file or picture to the open workstep document, either as an
 * attachment or as a new page appended to one of its document references (docRefs). A start method
 * launches a camera, gallery or file picker intent, or takes a path directly. onActivityResult and
 * loadFileFromLocalSystem pick up the result, and processImageFromIntent or
 * processAttachmentFileFromIntent turn it into a WorkstepWebserviceRequestData.
 * handleAddAttachment and handleAppendDocument then send that request to one of three paths:
 * standalone PDF editing on a background thread, local offline handling, or an asynchronous
 * webservice task. Static fields carry the picked file, the attachment id (a task id or an
 * "adhoc_" id), the chosen mode and the docRef between these steps, so a start method or
 * addPictureAsNewPage has to set them before a result is processed.
 */
package com.evberel.handler;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.evberel.enums.AttachMode;
import com.evberel.enums.AttachType;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.TaskType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.AttachmentFileHandler;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.Thumbnail;
import com.evberel.ui.dialog.DocRefChooserDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Handles attaching files and appending pictures as new pages to a workstep document.
 */
public class AttachAndAppendHandler {
    /**
     * Static state shared by the whole flow: the chosen type and mode, the picked temp file, the
     * task id and the docRef number live here between starting an intent and handling its result.
     * They are restored by restoreInstanceState and onLastDocumentViewData.
     */
    public static AttachType mChosenAttachmentType = AttachType.CAMERA;
    /**
     * Decides, once an image is encoded, whether the request goes out as
     * AddAttachmentToWorkstepDocument_v4 (asFile) or AppendDocumentToWorkstepDocument_v3
     * (asNewPage). taskClicked, the ad hoc branches and the task lookup in processImageFromIntent
     * overwrite it.
     */
    public static AttachMode mChosenAttachmentMode = AttachMode.asNewPage;
    /**
     * The file being processed: the camera output file, the file loaded by FileHandler, or, after
     * an online upload, the workstep temp file. Each start method deletes a leftover one first,
     * and processImageFromIntent deletes it once the image is decoded.
     */
    public static File mTempFile = null;
    /**
     * One-based docRef used when no task supplies one. taskClicked sets it from the task (1 for a
     * null task), and addPictureAsNewPage sets it from its argument.
     */
    public static int mTempDocRefNumber = 1;
    /**
     * Either the id of the task being fulfilled or "adhoc_" plus the current time in milliseconds.
     * The "adhoc_" prefix is what separates free user actions from task work throughout the flow.
     * Several methods call startsWith on it without a null check, so it has to be set before a
     * result arrives.
     */
    private static String mTempAttachmentId;
    /**
     * Custom attachment name set by addAttachment in file mode. processAttachmentFileFromIntent
     * uses it once and clears it, so the next attachment falls back to the file's own name.
     */
    private static String mAttachmentName;
    /**
     * Lazily created by sharedInstance and dropped by onDestroy. The class keeps all its state in
     * static fields, so the instance itself carries none.
     */
    private static AttachAndAppendHandler sAttachAndAppendHandler;

    /**
     * Private so that sharedInstance is the way to obtain an instance.
     */
    private AttachAndAppendHandler() {
    }

    /**
     * The first call creates the instance; after onDestroy the next call creates a fresh one.
     */
    public static AttachAndAppendHandler sharedInstance() {
        if (sAttachAndAppendHandler == null)
            sAttachAndAppendHandler = new AttachAndAppendHandler();

        return sAttachAndAppendHandler;
    }

    /**
     * Returns the attachment/task id of the attachment that is currently being processed.
     */
    public static String getTempAttachmentId() {
        // Null until a start method, addPictureAsNewPage or a state restore has assigned it.
        return mTempAttachmentId;
    }

    /**
     * Open the camera application and take an image
     */
    public static void openCamera() {
        // Does nothing unless a document is loaded and the pager reports a current page. The
        // current page is needed later to save view edits before the camera opens.
        if (WorkstepDocumentHandler.mWorkstepDocument != null &&
                AppMembers.sDocumentView.getCurrentItem() >= 0) {
            // Camera capture is offered if either adding attachments or appending pages is
            // currently allowed. Which of the two is used is decided after the photo arrives.
            if (isAppendOrAsAttachmentAllowed()) {
                // No task id and no SDK path are given, so the id becomes an "adhoc_" one and the
                // camera intent is launched. The docRef argument of -1 is not read on this path.
                AttachAndAppendHandler.startWorkstepImageIntent(null,
                        null,
                        AttachType.CAMERA,
                        -1);
            }
        }
    }

    /**
     * Open the gallery app and take an image
     */
    public static void openGallery(String sdkTaskId) {
        // Same gate as openCamera. A non-empty sdkTaskId is handed on as the file path to load
        // directly, which skips the gallery picker.
        if (WorkstepDocumentHandler.mWorkstepDocument != null &&
                AppMembers.sDocumentView.getCurrentItem() >= 0) {
            if (isAppendOrAsAttachmentAllowed()) {
                // The null first argument makes the attachment id an "adhoc_" one.
                AttachAndAppendHandler.startWorkstepImageIntent(null,
                        sdkTaskId,
                        AttachType.GALLERY,
                        -1);
            }
        }
    }

    /**
     * Pick a file from the file system
     */
    public static void openFile(String sdkTaskId, int sdkDocRefNumber, boolean skipImageCheck, String attachmentName) {
        // A file pick is gated on either the AppendDocument or the AddAttachment action.
        if (WorkstepDocumentHandler.mWorkstepDocument != null &&
                AppMembers.sDocumentView.getCurrentItem() >= 0) {
            if (isAppendOrAsAttachmentAllowed()) {
                // The attachmentName argument lands in the taskId slot, so when non-null it
                // becomes mTempAttachmentId. A non-empty sdkTaskId is loaded directly as a file
                // path, and skipImageCheck forces attach-as-file even for image files.
                AttachAndAppendHandler.startWorkstepFileIntent(attachmentName,
                        sdkTaskId,
                        sdkDocRefNumber,
                        skipImageCheck);
            }
        }
    }

    /**
     * Unlike openCamera, it does not check the allowed actions itself. It passes the AddAttachment
     * flag to the attachment type dialog as "attachmentAllowed" and leaves the choice to the
     * dialog.
     */
    public static void createAttachment() {
        if (WorkstepDocumentHandler.mWorkstepDocument != null &&
                AppMembers.sDocumentView.getCurrentItem() >= 0) {
            Bundle bundle = new Bundle();
            boolean attachmentAllowed = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddAttachment);
            bundle.putBoolean("attachmentAllowed", attachmentAllowed);
            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ATTACHMENT_TYPE, bundle);
        }
    }

    /**
     * SDK entry point that validates the path, the docRef and an optional task id, then attaches
     * the file or appends it as a page while a convert progress dialog is shown. Validation
     * failures are logged and thrown as Exception. An append request is dropped without an
     * exception when appending is not allowed.
     */
    public static void addAttachment(final String filepath, final String attachmentName, final AttachMode attachMode, final int docRefNumber, boolean showErrorDialog,
                                     final String sdkTaskId) throws Exception {
        String filesPath = AppContext.mContext.getFilesDir().toString();
        // The accepted prefix is the parent of getFilesDir(). For "/data/user/0/app/files", any
        // path starting with "/data/user/0/app" passes, so files in sibling folders such as cache
        // are accepted too.
        if (filepath == null || filepath.isEmpty() || !filepath.startsWith(filesPath.substring(0, filesPath.lastIndexOf("/")))) {
            throwExceptionAndLog("The specified file must be in: " + filesPath.substring(0, filesPath.lastIndexOf("/")));
        } else if (WorkstepDocumentHandler.mWorkstepDocument == null) {
            throwExceptionAndLog("No workstep document is given");
        } else if (docRefNumber > WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeCount() || docRefNumber <= 0) {
            throwExceptionAndLog("Invalid docRefNumber entered.\nUsed: " + docRefNumber
                    + "\nAvailable between 1 and " + WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeCount());
        } else {
            // The existence check and the document view check throw as well, so the code below
            // runs only for an existing file with a view present.
            File file = new File(filepath);
            if (!file.exists()) {
                throwExceptionAndLog("No file under the filepath " + filepath + " found.");
            }
            if (AppMembers.sDocumentView == null) {
                throwExceptionAndLog("Document view is null");
            }
        }


        // With a task id, the first task whose id matches must fit the mode (AddAttachment for
        // asFile, AppendPages for asNewPage), be enabled, not be completed and be on the same
        // docRef. The loop stops at that task.
        if (sdkTaskId != null) {
            boolean found = false;
            for (Task task : WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
                if (task.mID.equals(sdkTaskId)) {
                    found = true;
                    if (attachMode.equals(AttachMode.asFile) && !task.mType.equals(TaskType.AddAttachment))
                        throw new Exception("The configured taskId does NOT belong to any addAttachment task!");
                    if (attachMode.equals(AttachMode.asNewPage) && !task.mType.equals(TaskType.AppendPages))
                        throw new Exception("The configured taskId does NOT belong to any appendPages task!");
                    if (task.isCompleted())
                        throw new Exception("Task is already completed!");
                    if (!task.mIsEnabled)
                        throw new Exception("Task is not enabled!");
                    if (task.getDocRefNumber() != docRefNumber)
                        throw new Exception("The configured docRefNumber does not match the docRefNumber of the task");
                    break;
                }
            }
            // A task id that matches no task of the workstep is rejected as well.
            if (!found)
                throw new Exception("TaskId does not exist for current workstep");
        }

        // The finally block removes this dialog whether the work below returns or throws.
        DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogConvertTitle),
                AppContext.mResources.getString(R.string.progressDialogConvertMessage));
        try {
            if (attachMode == AttachMode.asFile) {
                // Stored for processAttachmentFileFromIntent, which reads and clears it.
                mAttachmentName = attachmentName;
                // Arguments follow openFile's parameter order. The path goes into the sdkTaskId
                // slot, so it is loaded directly. true skips the image check, so an image is still
                // attached as a file. The SDK task id goes into the attachmentName slot and
                // becomes the attachment id, or an "adhoc_" id when null.
                AttachAndAppendHandler.openFile(filepath, docRefNumber, true, sdkTaskId);
            } else if (attachMode == AttachMode.asNewPage) {
                // Without the AppendDocument action nothing happens and no exception is raised.
                if (isAppendAllowed()) {
                    // addPictureAsNewPage runs processImageFromIntent with keepDocRefNumber true,
                    // so the validated docRefNumber is not replaced by the document's current one.
                    addPictureAsNewPage(filepath, docRefNumber, showErrorDialog, sdkTaskId);
                }
            }
        } finally {
            DialogHelper.removeProgressDialog();
        }
    }

    /**
     * True when either action is allowed; used to gate the start methods.
     */
    private static boolean isAppendOrAsAttachmentAllowed() {
        return isAsAttachmentAllowed() || isAppendAllowed();
    }

    /**
     * False without a loaded document; otherwise the AddAttachment entry of the policy's current
     * possible actions.
     */
    private static boolean isAsAttachmentAllowed() {
        return WorkstepDocumentHandler.mWorkstepDocument != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions
                .get(CurrentPossibleActionTypes.AddAttachment);
    }

    /**
     * False without a loaded document; otherwise the AppendDocument entry of the policy's current
     * possible actions.
     */
    private static boolean isAppendAllowed() {
        return WorkstepDocumentHandler.mWorkstepDocument != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions
                .get(CurrentPossibleActionTypes.AppendDocument);
    }

    /**
     * Logs the message with a fresh exception so the log carries the caller's stack, then throws.
     * Callers rely on it not returning, since both checks and the code after them assume a failed
     * check has ended the method.
     */
    private static void throwExceptionAndLog(String errMsg) throws Exception {
        SIGNificantLog.e("SDK-addAttachment\n" + errMsg, new Exception());
        throw new Exception(errMsg);
    }

    /**
     * Handle the activity results i.e. file, gallery or camera
     *
     * @param requestCode Request code of the started intent.
     * @param resultCode  Result code of the started intent.
     * @param data        Result data of the started intent.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED are handled; other result codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The camera was given an output file through mTempFile, so an inline "data"
                // thumbnail is only logged and the full image is read from mTempFile.
                case StaticIdentifier.REQUESTCODE_TAKE_PICTURE_WORKSTEP: // camera
                    if (data != null && data.hasExtra("data")) {
                        SIGNificantLog.d("thumbnail von der kamera!");
                    }
                    // Both options count as allowed when no document is loaded.
                    boolean asAttachmentAllowed = true;
                    boolean appendAllowed = true;
                    if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                        asAttachmentAllowed = isAsAttachmentAllowed();
                        appendAllowed = isAppendAllowed();
                    }

                    // falls dialog zum auswählen von add attachment oder add pages anzeigen
                    if (asAttachmentAllowed && appendAllowed && mTempAttachmentId.startsWith("adhoc_")) {
                        // For an ad hoc photo with both actions allowed, the user picks the mode
                        // in a dialog, which continues the flow. The photo stays in mTempFile
                        // meanwhile.
                        AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ATTACHMENT_MODE);
                    } else {
                        // Ad hoc with one action allowed: attachment wins when it is allowed,
                        // otherwise append. For task photos the mode comes from the task in
                        // processImageFromIntent.
                        if (mTempAttachmentId.startsWith("adhoc_")) {
                            //ad hoc case with only attachment or append possible
                            mChosenAttachmentMode = (asAttachmentAllowed ? AttachMode.asFile : AttachMode.asNewPage);
                        }

                        try {
                            DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle),
                                    AppContext.mResources.getString(R.string.progressDialogAttachMessage));
                            // false lets the document's current docRef replace mTempDocRefNumber
                            // on the ad hoc path when the docRef chooser is turned off.
                            processImageFromIntent(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
                        } finally {
                            DialogHelper.removeProgressDialog();
                        }
                    }
                    break;

                case StaticIdentifier.REQUESTCODE_IMAGE_FROM_GALLERY: // gallery
                    // Gallery results are passed as CAMERA, so they take the image branch of
                    // loadFileFromLocalSystem rather than the attach-as-file branch.
                    loadFileFromLocalSystem(data, null, AttachType.CAMERA, -1, false);
                    break;

                case StaticIdentifier.REQUESTCODE_GET_ANY_FILE: // file explorer
                    // Arbitrary files take the FILE branch, where a non-image or task-bound file
                    // is attached as a file.
                    loadFileFromLocalSystem(data, null, AttachType.FILE, -1, false);
                    break;
            }// ende case
        }// ende aktion ging
        else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling a picker stops and unpauses autostepping before autoStepNext is called.
            AutoSteppingHandler.sAutostepping = false;
            AutoSteppingHandler.sAutosteppingPaused = false;
            AutoSteppingHandler.autoStepNext();
        }
    } //ende onActivityResult

    /**
     * Prepares a file attachment. It requires a loaded workstep with an id, workstep info and at
     * least one page bitmap. It saves edits of the current page, clears a leftover temp file and
     * sets the attachment id, then either loads sdkTaskId as a path or launches the system file
     * picker.
     */
    public static void startWorkstepFileIntent(String taskId, String sdkTaskId, int sdkDocRefNumber,
                                               boolean isAttachmentPicture) {
        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        if (workstepDocument != null && workstepDocument.getWorkstepId() != null
                && workstepDocument.mWorkstepInfo != null
                && AppMembers.sDocumentView.mBitmapRefVector != null
                && AppMembers.sDocumentView.mBitmapRefVector.size() > 0) {
            // Maps the pager position to a pair whose key is the docRef and whose value is the
            // page index, which is why the call below passes value, then key.
            SIGNificantDataPair<Integer, Integer> pair = workstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

            // Saves pending edits of the current page before control leaves for the picker.
            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
                    pair.getValue(), pair.getKey());

            // Stelle sicher dass das temporaere moegliche bild zum laden geloescht wird
            if (mTempFile != null && mTempFile.exists()) {
                mTempFile.delete();
            }

            // A given taskId binds the file to that task; otherwise an "adhoc_" id with the
            // current time in milliseconds marks a free attachment.
            mTempAttachmentId = taskId != null ? taskId : "adhoc_" + Long.toString(System.currentTimeMillis());


            // Direct path load used by the SDK: sdkTaskId is treated as the file path and no
            // picker is shown.
            if (sdkTaskId != null && !sdkTaskId.equals("")) {
                loadFileFromLocalSystem(null, sdkTaskId, AttachType.FILE, sdkDocRefNumber, isAttachmentPicture);
            } else if (!AppMembers.sIntentIsRunning) {
                // The flag keeps a second tap from launching a second picker while one is being
                // started.
                AppMembers.sIntentIsRunning = true;
                try {
                    Intent loadImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Single selection of any MIME type; the result returns with
                    // REQUESTCODE_GET_ANY_FILE.
                    loadImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    loadImageIntent.setType("*/*");
                    AppContext.mCurrentActivity.startActivityForResult(loadImageIntent, StaticIdentifier.REQUESTCODE_GET_ANY_FILE);
                } catch (Exception e) {
                    SIGNificantLog.w("AttachAndAppendHandler", "failed to start file explorer", e);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GENERIC_ERROR_SIMPLIFIED);
                }
            }

        } // ende alles null test
    }

    public static void startWorkstepImageIntent(String forTaskId, String sdkTaskId, AttachType type,
                                                int sdkDocRefNumber) {
        // Devices without a camera get a dialog before any document state is touched.
        if (type == AttachType.CAMERA && !AppContext.mCurrentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_CAMERA_AVAILABLE);
            return;
        }

        // Same preconditions and preparation as startWorkstepFileIntent, applied to camera and
        // gallery images.
        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        if (workstepDocument != null && workstepDocument.getWorkstepId() != null
                && workstepDocument.mWorkstepInfo != null
                && AppMembers.sDocumentView.mBitmapRefVector != null
                && AppMembers.sDocumentView.mBitmapRefVector.size() > 0) {
            SIGNificantDataPair<Integer, Integer> pair = workstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
                    pair.getValue(), pair.getKey());

            // Stelle sicher dass das temporaere moegliche bild zum laden geloescht wird
            if (mTempFile != null && mTempFile.exists()) {
                mTempFile.delete();
            }

            //wenn taskid null ist, wurde der menuegintrag geklickt
            mTempAttachmentId = forTaskId != null ? forTaskId : "adhoc_" + Long.toString(System.currentTimeMillis());

            // With an SDK path, the image is loaded from sdkTaskId directly. Since type is not
            // FILE, it goes through the image branch of loadFileFromLocalSystem.
            if (sdkTaskId != null && !sdkTaskId.equals("")) {
                loadFileFromLocalSystem(null, sdkTaskId, type, sdkDocRefNumber, false);
            } else {
                if (type == AttachType.CAMERA) {
                    if (!AppMembers.sIntentIsRunning) {
                        AppMembers.sIntentIsRunning = true;
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes into this file, named after the attachment id plus
                        // "_photo.jpg". onActivityResult reads it back through mTempFile.
                        mTempFile = SIGNificantFileProvider.prepareIntentForReceivedFile(cameraIntent, mTempAttachmentId + "_photo.jpg");
                        try {
                            // If the permission is not granted now and was denied permanently, an
                            // explanation dialog is shown. In the other not-granted cases no
                            // intent is started here. The camera starts only when the request
                            // returns true.
                            if(!PermissionsHandler.sharedInstance().requestCameraPermission(AppContext.mContext, false)) {
                                // If camera permission was denied forever, show a dialog with further explanation.
                                if(PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.CAMERA) == PermissionState.DENIED_ALWAYS) {
                                    AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_CAMERA_PERMISSION);
                                    return;
                                }
                            }else {
                                // A missing camera app raises ActivityNotFoundException, which is
                                // swallowed, so nothing further happens.
                                AppContext.mCurrentActivity.startActivityForResult(cameraIntent, StaticIdentifier.REQUESTCODE_TAKE_PICTURE_WORKSTEP);
                            }
                        } catch (ActivityNotFoundException anfe) {
                            // No camera app available
                        }
                    }
                } else if (type == AttachType.GALLERY) {

                    if (!AppMembers.sIntentIsRunning) {
                        AppMembers.sIntentIsRunning = true;
                        // Picks from the shared image collection; the result comes back with
                        // REQUESTCODE_IMAGE_FROM_GALLERY.
                        Intent loadImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        AppContext.mCurrentActivity.startActivityForResult(loadImageIntent, StaticIdentifier.REQUESTCODE_IMAGE_FROM_GALLERY);
                    }
                }
            }
        } // ende alles null test
    }

    /**
     * Appends a picture given by path as a new page, without any picker. It loads the file within
     * the size limit, sets the static state for a gallery ad hoc or task image, and runs
     * processImageFromIntent with keepDocRefNumber true so docRefNumber survives. Failures are
     * rethrown wrapped in an Exception, and dialogs appear only when showErrorDialogs is set.
     */
    public static void addPictureAsNewPage(String filePath, int docRefNumber, boolean showErrorDialogs, String forTaskId) throws Exception {
        // Maximum attachment size from preferences, stored as a string and parsed here. A
        // non-numeric value throws before the try block.
        int maxFileSize = Integer.valueOf(AppContext.mPreferences.getString(
                AppContext.mResources.getString(R.string.pref_key_max_attachment_size),
                AppContext.mResources.getString(R.string.pref_default_max_attachment_size)));

        try {
            // FileHandler signals a too-large file with an exception whose message equals
            // FILE_SIZE_EXCEEDED.toString(), which the catch below tests for.
            mTempFile = FileHandler.loadFileFromLocalSystem(null, filePath, maxFileSize);
            mChosenAttachmentMode = AttachMode.asNewPage;
            mChosenAttachmentType = AttachType.GALLERY;
            // A task id makes processImageFromIntent look up the task and derive the mode from it;
            // null yields an ad hoc id.
            mTempAttachmentId = forTaskId != null ? forTaskId : "adhoc_" + System.currentTimeMillis();
            mTempDocRefNumber = docRefNumber;
            AttachAndAppendHandler.processImageFromIntent(true);
        } catch (ImageProcessingException e) {
            e.printStackTrace();
            throw new Exception("Add picture as new page failed.", e);
        } catch  (Exception e) {
            if (showErrorDialogs) {
                // The size error is recognised purely by its message text. The dialog gets the
                // limit under "DialogParameter_MaxFileSize".
                if (e.getMessage() != null && e.getMessage().equals(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED.toString())) {
                    /* The picture size does exceed the maxFileSize so a warning is displayed. */
                    Bundle bundle = new Bundle();
                    bundle.putInt("DialogParameter_MaxFileSize", maxFileSize);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED, bundle);
                } else {
                    /* The loading failed */
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
                }
            }
            // Both failure kinds end in the same wrapped exception, so SDK callers see one message
            // with the cause attached.
            SIGNificantLog.d("Add picture as new page failed.\nException: " + e.getMessage());
            throw new Exception("Add picture as new page failed.", e);
        }
    }

    /**
     * Loads the picked file and continues with attaching it or appending it as a page.
     */
    public static void loadFileFromLocalSystem(Intent resultIntent, String filePath, AttachType callAttachType, int docRefNumber,
                                               boolean isAttachmentPicture) {
        // The limit is read before the try block because the size-exceeded dialog in the catch
        // also needs it.
        int maxFileSize = Integer.valueOf(AppContext.mPreferences.getString(
                AppContext.mResources.getString(R.string.pref_key_max_attachment_size),
                AppContext.mResources.getString(R.string.pref_default_max_attachment_size)));

        // Load the file from the file system.
        try {
            // Loads from resultIntent when a picker returned one, or from filePath for direct SDK
            // loads. Too-large files throw and end in the size dialog below.
            mTempFile = FileHandler.loadFileFromLocalSystem(resultIntent, filePath, maxFileSize);

            if (callAttachType == AttachType.FILE) {
                // FILE requests are attached as a file when the caller forces it, when the file is
                // not an image, or when the id belongs to a task. Only an ad hoc image from the
                // file picker gets the mode dialog.
                if (isAttachmentPicture || !FileHandler.isFileAnImage(mTempFile.getAbsolutePath())
                        || !mTempAttachmentId.startsWith("adhoc_")) {
                    // No image picked in the ad hoc case, so attach it as a file.
                    mChosenAttachmentMode = AttachMode.asFile;

                    // The attachment is read and processed on a new thread. Errors there are only
                    // logged, and no dialog is shown for them.
                    new Thread(() -> {
                        try {
                            DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle),
                                    AppContext.mResources.getString(R.string.progressDialogAttachMessage));
                            // Passes the extension taken from the temp file path and the caller's
                            // docRef. Pickers pass -1, which leaves the docRef to be filled in
                            // later.
                            AttachAndAppendHandler.processAttachmentFileFromIntent(FileHandler
                                            .getFileExtensionFromUrl(mTempFile.getAbsolutePath()),
                                    docRefNumber, WorkstepDocumentHandler.mWorkstepDocument);
                        } catch (Exception e) {
                            SIGNificantLog.w("AttachAndAppendHandler", "failed to process attachment", e);
                        } finally {
                            DialogHelper.removeProgressDialog();
                        }
                    }).start();
                    // Returns at once; the thread finishes the work and removes the progress
                    // dialog.
                    return;
                } else {
                    // An image has been chosen in ad hoc case, so show
                    // attachment mode selection dialog.
                    AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ATTACHMENT_MODE);
                }
            } else {
                // Image branch for camera, gallery and SDK image loads, with the same decision as
                // in onActivityResult. An ad hoc image with both actions allowed asks the user;
                // otherwise the mode is fixed and the image is processed.
                boolean asAttachmentAllowed = true;
                boolean appendAllowed = true;
                if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                    asAttachmentAllowed = isAsAttachmentAllowed();
                    appendAllowed = isAppendAllowed();
                }
                // if dialog should be displayed for choosing add attachment or add pages
                if (asAttachmentAllowed && appendAllowed && mTempAttachmentId.startsWith("adhoc_")) {
                    AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ATTACHMENT_MODE);
                } else {
                    if (mTempAttachmentId.startsWith("adhoc_"))
                        // Ad hoc case with only attachment or append possible
                        mChosenAttachmentMode = (asAttachmentAllowed ? AttachMode.asFile : AttachMode.asNewPage);

                    try {
                        DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle),
                                AppContext.mResources.getString(R.string.progressDialogAttachMessage));
                        AttachAndAppendHandler.processImageFromIntent(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
                    } finally {
                        DialogHelper.removeProgressDialog();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the try block, including a size excess, is shown to the user here and
            // not rethrown.
            if (e.getMessage() != null && e.getMessage().equals(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED.toString())) {
                // The image size does exceed the maxFileSize so a warning is
                // displayed.
                Bundle bundle = new Bundle();
                bundle.putInt("DialogParameter_MaxFileSize", maxFileSize);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED, bundle);
            } else {
                // The loading failed
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
            }
        }
    }

    /**
     * Builds an AddAttachmentToWorkstepDocument_v4 request from mTempFile and hands it to
     * handleAddAttachment or the docRef chooser. Does nothing when mTempFile is null or no longer
     * exists.
     */
    private static void processAttachmentFileFromIntent(String extensionOrNull, int docRefNumber,
                                                        WorkstepDocument workstepDocument) throws Exception {
        if (mTempFile != null && mTempFile.exists()) {
            WorkstepWebserviceRequestData workstepWebserviceRequestData;

            //default name
            String attachmentFileName = mTempFile.getName();

            //if custom name has been set, override it
            if (mAttachmentName != null) {
                attachmentFileName = mAttachmentName;
                mAttachmentName = null;
            }

            if (attachmentFileName == null) {
                return;
            }


            // Drops the current webservice task before a new one can be created for this request.
            DocumentImage.mAsyncWebServiceTask = GeneralUtils
                    .removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
            byte[] attachmentbytes;
            try {
                // Read failures are logged and rethrown to the thread started in
                // loadFileFromLocalSystem.
                attachmentbytes = FileHandler.readFile(mTempFile);
            } catch (IOException e) {
                SIGNificantLog.e("Significant", "processAttachmentFileFromIntent, IOException, readFile failed", e);
                throw e;
            }

            workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
            workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
            workstepWebserviceRequestData.mAttachmentbytes = attachmentbytes;
            workstepWebserviceRequestData.mAttachmentFilename = attachmentFileName;
            workstepWebserviceRequestData.mAttachmentFileExtension = extensionOrNull;
            workstepWebserviceRequestData.mAttachmentId = AttachAndAppendHandler.mTempAttachmentId;
            workstepWebserviceRequestData.mLocalTimeInUtc = new Date();
            // A positive docRef from the caller is final. Otherwise it is filled in below from
            // mTempDocRefNumber, from the chooser, or from the document's current docRef.
            if (docRefNumber > 0) {
                workstepWebserviceRequestData.mDocRefNumber = docRefNumber;
            }

            // The preference says whether the current docRef is used. When it is off, ad hoc
            // attachments ask the user through DocRefChooserDialog.
            boolean showDocRefChooser = !AppContext.mPreferences
                    .getBoolean(
                            AppContext.mResources.getString(R.string.pref_key_use_currentDocRef_for_appendAttach),
                            AppContext.mResources
                                    .getBoolean(R.bool.pref_default_use_currentDocRef_for_appendAttach));
            // Task attachments, and attachments with no document or no envelopes, go straight to
            // handleAddAttachment. Only an ad hoc attachment on a document with envelopes reaches
            // the chooser or the default docRef.
            if (mTempAttachmentId != null
                    && (mTempAttachmentId == null || !mTempAttachmentId.startsWith("adhoc_") || workstepDocument == null
                    || !workstepDocument.hasEnvelopes())) {
                // run DoAddAttachmentOrAppendDocument
                if (docRefNumber <= 0) {
                    // For tasks, mTempDocRefNumber holds the docRef that taskClicked took from the
                    // task.
                    workstepWebserviceRequestData.mDocRefNumber = mTempDocRefNumber;
                }
                AttachAndAppendHandler.handleAddAttachment(workstepWebserviceRequestData, workstepDocument);
            } else {
                // The chooser dialog receives the request and carries the flow on after the user's
                // choice.
                if (showDocRefChooser) {
                    // user has to choose the DocRef
                    DocRefChooserDialog.newInstance(workstepWebserviceRequestData).show(
                            AppContext.mCurrentActivity.getFragmentManager(),
                            DocRefChooserDialog.class.toString());
                } else {
                    // use default DocRef from envelope
                    if (docRefNumber <= 0) {
                        workstepWebserviceRequestData.mDocRefNumber = workstepDocument.mDocRefNumber;
                    }
                    AttachAndAppendHandler.handleAddAttachment(workstepWebserviceRequestData, workstepDocument);
                }
            }
        }
    }

    /**
     * Adds the view's current text annotations to the request and routes it. Standalone documents
     * edit the PDF locally, offline or syncable documents store the attachment locally, and other
     * documents upload it through a new asynchronous webservice task. A null request is ignored.
     */
    public static void handleAddAttachment(WorkstepWebserviceRequestData workstepWebserviceRequestData,
                                           WorkstepDocument workstepDocument) throws Exception {
        if (workstepWebserviceRequestData == null)
            return;
        workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

        if (AppContext.isStandaloneApp()) {
            standaloneFileAttach(workstepWebserviceRequestData, workstepWebserviceRequestData.mAttachmentFileExtension);
        } else if (AppMembers.sIsOffline || workstepDocument.isSyncable()) {
            TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, workstepDocument);
            // offlineFileAttach takes the document from WorkstepDocumentHandler rather than from
            // this method's argument, and completes the task locally.
            offlineFileAttach(workstepWebserviceRequestData,
                    workstepWebserviceRequestData.mAttachmentFileExtension);
        } else /* online mit webservice auftragen */ {
            FileOutputStream outputStream = null;
            // Copies the bytes into a workstep temp file named after the document's save path plus
            // the extension, then deletes the picked file and points mTempFile at the copy.
            try {
                /* Erzuege ein zum upload temp file */
                workstepDocument.mTempFile = AbsoluteFile
                        .getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument
                                .getPath4Saving2Disk()
                                + workstepWebserviceRequestData.mAttachmentFileExtension);

                outputStream = new FileOutputStream(workstepDocument.mTempFile);
                outputStream.write(workstepWebserviceRequestData.mAttachmentbytes);
                outputStream.flush();

                /* altes temp file loeschen */
                mTempFile.delete();

                /* Neue temp file setzen */
                mTempFile = workstepDocument.mTempFile;
            } catch (IOException e) {
                SIGNificantLog.e("Significant", "onActivityResult, IOException, konnte file nicht erzeugen!", e);
                throw e;
            } finally {
                GeneralUtils.closeQuietly(outputStream);
            }

            // Cleared before the online task starts; the offline and standalone paths set it
            // instead.
            AppMembers.sOfflineResult = null;
            // A fresh task bound to the shared result handler. It targets the workstep id on the
            // server and reuses the shared WebService after the headers, query parameters and URL
            // prefix are set for this document.
            DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
                    DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

            WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre,
                    workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
            AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(
                    AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
            AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
            DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
            // Transaction information is serialised from the document's state at this moment.
            DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(
                    workstepDocument).toXMLString());
            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
                    .getString(R.string.progressDialogAddAttachmentMessage);
            DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
                    .getString(R.string.progressDialogAddAttachmentTitle);

            // The task takes a list of requests; this path sends exactly one.
            ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
            workstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
            DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;
            // Requests built in this class carry v4 here; a request with any other call value is
            // sent as v3.
            if (workstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4) {
                DocumentImage.mAsyncWebServiceTask
                        .execute(WebServiceCall.AddAttachmentToWorkstepDocument_v4);
            } else {
                DocumentImage.mAsyncWebServiceTask
                        .execute(WebServiceCall.AddAttachmentToWorkstepDocument_v3);
            }
        }
    }

    /**
     * Same three-way routing as handleAddAttachment, used for appending a picture as a new page.
     */
    public static void handleAppendDocument(WorkstepWebserviceRequestData workstepWebserviceRequestData,
                                            WorkstepDocument workstepDocument) throws Exception {
        if (workstepWebserviceRequestData == null)
            return;
        workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

        if (AppContext.isStandaloneApp()) {
            standaloneAppendDocumentBitmap(workstepWebserviceRequestData);
        } else if (AppMembers.sIsOffline || workstepDocument.isSyncable()) {
            TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, workstepDocument);
            offlineAppendDocument(workstepWebserviceRequestData, workstepDocument);
        } else /* online mit webservice auftragen */ {
            onlineAppendDocument(workstepWebserviceRequestData, workstepDocument);
        }
    }

    /**
     * Writes the JPEG bytes to a ".jpg" temp file beside the document and replaces mTempFile with
     * it. Then it starts an AppendDocumentToWorkstepDocument_v3 task with the same header and
     * transaction setup as the online attachment path.
     */
    private static void onlineAppendDocument(WorkstepWebserviceRequestData webserviceRequestData,
                                             WorkstepDocument workstepDocument) throws Exception {
        FileOutputStream outputStream = null;
        try {
            /* Erzuege ein zum upload temp file */
            workstepDocument.mTempFile = AbsoluteFile
                    .getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument
                            .getPath4Saving2Disk() + ".jpg");
            outputStream = new FileOutputStream(workstepDocument.mTempFile);
            outputStream.write(webserviceRequestData.mAttachmentbytes);

            /* altes temp file loeschen */
            mTempFile.delete();

            /* Neue temp file setzen */
            mTempFile = workstepDocument.mTempFile;

        } catch (IOException e) {
            SIGNificantLog.e("Significant", "onActivityResult, IOException, konnte JPG file vom foto nicht erzeugen!", e);
            throw e;
        } finally {
            GeneralUtils.closeQuietly(outputStream);
        }

        AppMembers.sOfflineResult = null;
        DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
                DocumentImage.sConfigChangeAwareAsyncTaskHandler);
        DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre,
                workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(
                AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
        DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
        DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(
                workstepDocument).toXMLString());
        if (mChosenAttachmentMode != null && mChosenAttachmentMode == AttachMode.asNewPage) {
            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
                    .getString(R.string.progressDialogAddAttachmentMessage);
            DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
                    .getString(R.string.progressDialogAddAttachmentTitle);
        } else {
            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
                    .getString(R.string.progressDialogAppendMessage);
            DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
                    .getString(R.string.progressDialogAppendTitle);
        }
        ArrayList<WorkstepWebserviceRequestData> workstepDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
        workstepDataArrayList.add(webserviceRequestData);
        DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepDataArrayList;
        DocumentImage.mAsyncWebServiceTask
                .execute(WebServiceCall.AppendDocumentToWorkstepDocument_v3);
    }

    public static void offlineAppendDocument(WorkstepWebserviceRequestData workstepWebserviceRequestData,
                                             WorkstepDocument workstepDocument) {
        Bitmap attachmentBitmap = null;
        // The bytes are the JPEG produced by processImageFromIntent.
        attachmentBitmap = BitmapFactory.decodeByteArray(workstepWebserviceRequestData.mAttachmentbytes, 0,
                workstepWebserviceRequestData.mAttachmentbytes.length);
        FileOutputStream outputStream;

        SIGNificantDataPair<Integer, Integer> pair = workstepDocument
                .getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

        // Saves edits of the current page before a page is inserted and indexes shift.
        WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
                pair.getValue(), pair.getKey());

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // Bounds-only options: the decode below fills outWidth and outHeight, which give the new
        // page its size.
        Options rawOptions = new Options();
        rawOptions.inJustDecodeBounds = true;
        rawOptions.inMutable = true;

        /* finde die letzte seite der docReference */
        AbstractList<Integer> pageCount = workstepDocument.getEnvelopePageCounts();

        // Sums the page counts of docRefs 1 to mDocRefNumber to find where that docRef ends. With
        // counts 2, 3 and 1 and docRef 2, the sum is 5, so the docRef's last page is index 4 and
        // the new page is inserted at index 5.
        int currentDocRefPage = 0;
        for (int i = 1; i <= workstepWebserviceRequestData.mDocRefNumber; i++) {
            currentDocRefPage += pageCount.get(i - 1);
        }

        // Reference to the docRef's last page; its pixel size and DPI are reused for the new page.
        BitmapReference pdfPageBitmapReference = workstepDocument.mBitmapRefVector.get(currentDocRefPage - 1);
        Bitmap currentPdfPageBitmap = null;
        try {
            // Only the bounds of the page bitmap are read
            currentPdfPageBitmap = BitmapFactory.decodeFile(pdfPageBitmapReference.getPath2File(), rawOptions);
        } catch (OutOfMemoryError e) {
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
        }
        currentPdfPageBitmap = Bitmaps.dumpBitmap(currentPdfPageBitmap);

        // erzeuge jetzt das weisse bitmap mit seitengroesse
        Bitmap result = Bitmap.createBitmap(rawOptions.outWidth, rawOptions.outHeight, Bitmap.Config.ARGB_8888);
        // The page is opaque white, so the area the photo does not cover shows as blank paper.
        result.eraseColor(Color.WHITE);
        Canvas tempCanvas = new Canvas(result);
        Rect src = new Rect();
        Rect dst = new Rect();

        FileOutputStream fotoCompressOutputStream = null;
        // Keeps a JPEG copy of the photo in the document's temp file before the bitmap is freed
        // below.
        try {
            // hole file namen
            workstepDocument.mTempFile = AbsoluteFile
                    .getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument
                            .getPath4Saving2Disk() + ".jpg");
            fotoCompressOutputStream = new FileOutputStream(WorkstepDocumentHandler.mWorkstepDocument.mTempFile);
            attachmentBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fotoCompressOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GeneralUtils.closeQuietly(fotoCompressOutputStream);
        }

        // processImageFromIntent sets both values to 96.
        float fotoXdpi = workstepWebserviceRequestData.mFotoXDPI;
        float fotoYdpi = workstepWebserviceRequestData.mFotoYDPI;

        // pdf dpi umrechnen, fuer groesse
        float fotoPDFWidth = Math.round(Calculate.Pixel2Points(attachmentBitmap.getWidth(), fotoXdpi));
        float fotoPDFHeight = Math.round(Calculate.Pixel2Points(attachmentBitmap.getHeight(), fotoYdpi));

        float pageBitmapWidth = result.getWidth();
        float pageBitmapHeight = result.getHeight();

        // pdf punkt größe der letzten seite
        float pageWidthPT = Math.round(workstepDocument.mWorkstepInfo.mPageSizes.get(workstepDocument.mWorkstepInfo.mPageSizes.size() - 1).getWidth());
        // The page size in points is taken from the last entry of mPageSizes.
        float pageHeightPT = Math.round(workstepDocument.mWorkstepInfo.mPageSizes.get(workstepDocument.mWorkstepInfo.mPageSizes.size() - 1).getHeight());

        //wenn das foto pdfunit für pdfunit größer als die nutzbare seitenfläche ist, muss das foto kleiner skaliert werden
        if (fotoPDFWidth > pageWidthPT || fotoPDFHeight > pageHeightPT) {
            SIGNificantLog.d("DocumentImage, offlineAppendDocument, das foto pdfunit größe: " + fotoPDFWidth + "x" +
                    fotoPDFHeight + ", seite pdfunit größe: " + pageWidthPT + "x" + pageHeightPT + ". foto muß verkleinert werden!");

            // Uniform shrink factor that fits the photo inside the page. A 1000 x 500 pt photo on
            // a 600 x 800 pt page gives min(0.6, 1.6) = 0.6, so the photo becomes 600 x 300 pt.
            float pdfUnitScaleFactor = Math.min(pageWidthPT / fotoPDFWidth, pageHeightPT / fotoPDFHeight);
            fotoPDFWidth *= pdfUnitScaleFactor;
            fotoPDFHeight *= pdfUnitScaleFactor;

            // The rounded point sizes and pixel sizes feed only the log line below.
            int fotoPDFWidthRounded = Math.round(fotoPDFWidth);
            int fotoPDFHeightRounded = Math.round(fotoPDFHeight);

            int fotoPixelWidth = Math.round(attachmentBitmap.getWidth() * pdfUnitScaleFactor);
            int fotoPixelHeight = Math.round(attachmentBitmap.getHeight() * pdfUnitScaleFactor);

            SIGNificantLog.d("DocumentImage, offlineAppendDocument, das skalierte foto pdfunit größe: " + fotoPDFWidthRounded + "x" +
                    fotoPDFHeightRounded + ", pixel größe: " + fotoPixelWidth + "x" + fotoPixelHeight + ".");
        }

        // pdf punkte pro pixel des hintergrundbildes
        float scale = Math.min(pageWidthPT / pageBitmapWidth, pageHeightPT / pageBitmapHeight);
        // The scale above is the smaller points-per-pixel ratio of the page bitmap, and dividing
        // by it turns the photo's point size into page-bitmap pixels. For a 600 x 800 pt page
        // rendered at 1200 x 1600 px the ratio is 0.5, so a 600 x 300 pt photo becomes 1200 x 600
        // px.
        float fotoInNeuenPixelWidth = fotoPDFWidth / scale;
        float fotoInNeuenPixelHeight = fotoPDFHeight / scale;
        SIGNificantLog.d("DocumentImage, offlineAppendDocument, backgroundimage größe: " + pageBitmapWidth + "x" +
                pageBitmapHeight + ". foto größe auf backgroundimage: " + fotoInNeuenPixelWidth + "x" + fotoInNeuenPixelHeight + ".");

        // The whole photo is drawn into a rectangle anchored at the top-left corner of the page.
        src.set(0, 0, Math.round(attachmentBitmap.getWidth()), Math.round(attachmentBitmap.getHeight()));
        dst.set(0, 0, Math.round(fotoInNeuenPixelWidth), Math.round(fotoInNeuenPixelHeight));

        tempCanvas.drawBitmap(attachmentBitmap, src, dst, paint);
        // The photo bitmap is not needed once it has been drawn.
        Bitmaps.dumpBitmap(attachmentBitmap);
        try {
            // The same new offline filename names the page PNG, its thumbnail and the saved
            // document state below.
            String offlineName = workstepDocument.generateNewOfflineFilename();
            File resultFile = AbsoluteFile
                    .getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk(offlineName) + "." + GfxFormats.png);
            outputStream = new FileOutputStream(resultFile);

            // Compress the bitmap
            result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();

            // The page size is read before the bitmap is freed, and is later passed to
            // offlineCompleteAppendDocument.
            float fotoWidthInPixel = result.getWidth();
            float fotoHeightInPixel = result.getHeight();

            // Save a thumbnail bitmap for the created bitmap
            Thumbnail
                    .createAndSaveThumbnail(
                            result,
                            AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepThumbnail(workstepDocument
                                    .getThumbnailPath4Saving2Disk(offlineName) + ".jpg"));
            result = Bitmaps.dumpBitmap(result);

            // New page reference, cached on disk, with the last page's DPI and an "adhoc_" doc id.
            BitmapReference bitmapReference = new BitmapReference();
            bitmapReference.setCached2Disk(true);
            bitmapReference.setDPI(pdfPageBitmapReference.getDPI());
            bitmapReference.setPath2File(resultFile.getAbsolutePath());
            bitmapReference.setDocId("adhoc_" + Long.toString(System.currentTimeMillis()));

            //add new page in bitmaplistview
            workstepDocument.mBitmapRefVector.insertElementAt(bitmapReference, currentDocRefPage);
            // Moves the document position to the appended page. mPageIndex gets the docRef's old
            // page count, which is the zero-based index of the new page: 3 for a docRef that had 3
            // pages.
            workstepDocument.mDocRefNumber = workstepWebserviceRequestData.mDocRefNumber;
            workstepDocument.mPageIndex = pageCount.get(workstepWebserviceRequestData.mDocRefNumber - 1);

            workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;

            if (!AppContext.isStandaloneApp()) {
                // Standalone documents get no transaction information.
                workstepWebserviceRequestData.generateTransactionInformation(workstepDocument);
            }
            // Ad hoc ids are replaced by an empty id before the request is stored and the append
            // is completed. The task lookup below then uses that empty id.
            if (workstepWebserviceRequestData.mAttachmentId.startsWith("adhoc_")) {
                workstepWebserviceRequestData.mAttachmentId = "";
            }
            workstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
            workstepDocument.mWorkstepInfo
                    .offlineCompleteAppendDocument(workstepWebserviceRequestData.mAttachmentId, fotoWidthInPixel, fotoHeightInPixel, workstepWebserviceRequestData.mDocRefNumber);
            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
            }
            // Task states have changed, so the confirm-reading rectangles are mapped again.
            ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();

            // The document is saved under the same offline name as the page PNG. The offline
            // result is set for the handler call below.
            WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, offlineName);
            AppMembers.sOfflineResult = WebServiceResult.DocumentToWorkstepDocument_v1Appended;
            // Outside standalone mode, the result goes to the same async result handler the online
            // tasks use, and the SDK listener is told the task finished.
            if (!AppContext.isStandaloneApp()) {
                Task completedTask = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(workstepWebserviceRequestData.mAttachmentId);
                DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);
                SdkEventListenerWrapper.sharedInstance().didFinishTask(completedTask);
            }
        } catch (IOException e) {
            // IO failures after the page was drawn are only logged; no dialog is shown.
            SIGNificantLog.e("Significant", "AttachAndAppendHandler - offlineAppendDocument crashed", e);
        }
    }

    /**
     * Stores an attachment locally. It picks a unique file name in the workstep folder, writes the
     * bytes (re-encoding ".jpg" files as JPEG) and deletes the picked temp file. It then records
     * the request for the workstep and completes the attachment in the workstep info. An empty
     * byte array produces only a toast.
     */
    public static void offlineFileAttach(
            WorkstepWebserviceRequestData workstepWebserviceRequestData,
            String extensionOrNull) {

        if (workstepWebserviceRequestData.mAttachmentbytes.length > 0) {
            WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

            // Normalises the extension to start with a dot, so "pdf" becomes ".pdf".
            if (!extensionOrNull.startsWith(".")) {
                extensionOrNull = "." + extensionOrNull;
            }
            // The original id is kept because the request's id is blanked for ad hoc attachments
            // further down, while offlineCompleteAttachment needs the original.
            String oldAttachmentId = workstepWebserviceRequestData.mAttachmentId;

            SIGNificantDataPair<Integer, Integer> pair = workstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
                    pair.getValue(), pair.getKey());

            // Generiere dasn neuen offline namen
            String offlineName = workstepDocument.generateNewOfflineFilename();

            // File names not starting with "adhoc" keep the user's name, made unique with a
            // counter. If "report.pdf" exists, the loop tries "report_1.pdf", then "report_2.pdf",
            // and so on until a free name is found.
            if (!workstepWebserviceRequestData.mAttachmentFilename.startsWith("adhoc")) {
                workstepDocument.mTempFile = AbsoluteFile
                        .getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument
                                .getPath4Saving2Disk(workstepWebserviceRequestData.mAttachmentFilename));
                int counter = 0;
                while (workstepDocument.mTempFile.exists()) {
                    // append `_<counter>` to file if necessary
                    String filename = workstepWebserviceRequestData.mAttachmentFilename;

                    // The part after the last dot is cut only when that dot is not the first
                    // character, so ".hidden" keeps its whole name as the base.
                    int extensionId = workstepWebserviceRequestData.mAttachmentFilename.lastIndexOf('.');
                    if (extensionId > 0) {
                        filename = workstepWebserviceRequestData.mAttachmentFilename.substring(0, extensionId);
                    }
                    counter++;
                    workstepDocument.mTempFile = AbsoluteFile
                            .getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument
                                    .getPath4Saving2Disk(filename + "_" + counter + extensionOrNull));
                }
            } else {
                // File names starting with "adhoc" get the new offline name plus the extension.
                workstepDocument.mTempFile = AbsoluteFile
                        .getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument
                                .getPath4Saving2Disk(offlineName) + extensionOrNull);
            }
            FileOutputStream outputStream = null;

            try {
                Bitmap attachmentBitmap = null;
                // Only ".jpg" is decoded and written again as JPEG at quality 90. Any other
                // extension, including the ".jpeg" that processImageFromIntent sets, is written
                // byte for byte.
                if (extensionOrNull.equals(".jpg")) {
                    attachmentBitmap = BitmapFactory.decodeByteArray(workstepWebserviceRequestData.mAttachmentbytes, 0,
                            workstepWebserviceRequestData.mAttachmentbytes.length);
                    outputStream = new FileOutputStream(workstepDocument.mTempFile);
                    attachmentBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    attachmentBitmap = Bitmaps.dumpBitmap(attachmentBitmap);
                } else {
                    FileHandler.writeFile(workstepDocument.mTempFile, workstepWebserviceRequestData.mAttachmentbytes);
                }
            } catch (Exception e) {
                // A write failure stops autostepping and returns before the temp file is deleted
                // and before any document state changes.
                SIGNificantLog.e("Significant", "offlineFileAttach, Exception, konnte file nicht erzeugen!", e);
                AutoSteppingHandler.sAutostepping = false;
                AutoSteppingHandler.sAutosteppingPaused = false;
                return;
            } finally {
                GeneralUtils.closeQuietly(outputStream);
            }
            // temp file loeschen
            mTempFile.delete();

            workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;

            if (!AppContext.isStandaloneApp()) {
                workstepWebserviceRequestData.generateTransactionInformation(workstepDocument);
            }

            // The request is stored here, before its id and file name are updated, and stored
            // again after.
            workstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);

            if (oldAttachmentId.startsWith("adhoc_")) {
                workstepWebserviceRequestData.mAttachmentId = "";
            }

            // Register the new filename in the request object.
            workstepWebserviceRequestData.mAttachmentFilename = workstepDocument.mTempFile.getName();
            // The request's file name becomes the unique local name chosen above.
            workstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
            SIGNificantLog.d("Significant", "offlineAttach, workstepWebserviceRequestData.mAttachmentFilename: " +
                    workstepWebserviceRequestData.mAttachmentFilename);

            // Completion uses the original id, including an "adhoc_" one.
            workstepDocument.mWorkstepInfo.offlineCompleteAttachment(oldAttachmentId,
                    workstepDocument.mTempFile, workstepWebserviceRequestData.mDocRefNumber);
            ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();

            WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, offlineName);
            AppMembers.sOfflineResult = WebServiceResult.AttachmentToWorkstepDocument_v1Added;

            if (!AppContext.isStandaloneApp()) {
                // The task is looked up by mTempAttachmentId, not by the request's possibly
                // blanked id.
                Task completedTask = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(mTempAttachmentId);
                DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);
                SdkEventListenerWrapper.sharedInstance().didFinishTask(completedTask);
            }
        } else {
            // on the UI thread: a picked file is processed on a background thread
            AppContext.mCurrentActivity.runOnUiThread(() -> SIGNificantToast.makeText(AppContext.mContext,
                    AppContext.mResources.getString(R.string.toast_attachment_0_bytes), 0).show());
        }
    }

    /**
     * Turns the image in mTempFile into JPEG bytes and routes them. It reads the EXIF orientation,
     * decodes and shrinks the image to the preferred photo size box, rotates it upright and
     * compresses it at quality 90. It then chooses attachment or append, taking the choice from
     * the task when the id is a task id, and hands the request to a handler or the docRef chooser.
     * keepDocRefNumber stops the document's current docRef from replacing mTempDocRefNumber on the
     * ad hoc path.
     */
    public static void processImageFromIntent(boolean keepDocRefNumber) throws Exception {
        if (mTempFile != null && mTempFile.exists()) {
            // 1 is the EXIF value for an image that needs no rotation.
            int orientation = 1;
            try {
                Metadata metadata = ImageMetadataReader.readMetadata(AttachAndAppendHandler.mTempFile);
                ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                if (directory != null) {
                    orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                    SIGNificantLog.d("onActivityResult, orientierung vom foto: " + orientation);
                    SIGNificantLog.d("onActivityResult, orientierung description: " + directory.getDescription(ExifIFD0Directory.TAG_ORIENTATION) +
                            ", String: " + directory.getString(ExifIFD0Directory.TAG_ORIENTATION));
                }
            } catch (ImageProcessingException e) {
                // A metadata parse failure aborts processing and is rethrown. Other exceptions,
                // such as a missing orientation tag, leave the orientation at 1.
                SIGNificantLog.e("Process image from intent failed.\nException: " + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The first decode only measures the image; outWidth and outHeight decide the
            // orientation of the size box.
            Options rawOptions = new Options();
            rawOptions.inJustDecodeBounds = true;
            rawOptions.inMutable = true;

            Bitmap fotoBitmap = null;
            try {
                fotoBitmap = BitmapFactory.decodeFile(mTempFile.getPath(), rawOptions);
            } catch (OutOfMemoryError e) {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
                fotoBitmap = null;
                AutoSteppingHandler.sAutostepping = false;
                AutoSteppingHandler.sAutosteppingPaused = false;
            }
            fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);

            // The name is taken now because the file is deleted right after the full decode.
            String attachmentFileName = mTempFile.getName();

            // Calculate the scale for the requested foto size to try to
            // decrease the possible outgoing bitmap size.
            int maxScaleHeight = -1;
            int maxScaleWidth = -1;
            int fotoSize = 0;
            // Portrait images (taller than wide) have their height bounded by the preferred photo
            // size; all others, squares included, have their width bounded.
            if (rawOptions.outHeight > rawOptions.outWidth) {
                fotoSize = Integer.valueOf(
                        AppContext.mPreferences.getString(
                                AppContext.mResources.getString(R.string.pref_key_fotoSize),
                                AppContext.mResources.getString(R.string.pref_default_fotoSize)));
                maxScaleHeight = fotoSize;
            } else {
                fotoSize = Integer.valueOf(
                        AppContext.mPreferences.getString(
                                AppContext.mResources.getString(R.string.pref_key_fotoSize),
                                AppContext.mResources.getString(R.string.pref_default_fotoSize)));
                maxScaleWidth = fotoSize;
            }
            // The other side follows a 3:4 width-to-height box. A width limit of 1200 gives a
            // height limit of 1600, and a height limit of 1600 gives a width limit of 1200.
            if (maxScaleWidth > 0) {
                maxScaleHeight = Math.round(maxScaleWidth / 0.75f);
            } else if (maxScaleHeight > 0) {
                maxScaleWidth = Math.round(maxScaleHeight * 0.75f);
            }

            // Native holder used to scale and rotate outside the Java bitmap. It takes a bitmap
            // through storeBitmap and hands the result back through getBitmapAndFree.
            JniBitmapHolder jniBitmapHolder = new JniBitmapHolder();

            // Same options, now decoding the pixels.
            rawOptions.inJustDecodeBounds = false;

            try {
                fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);
                SIGNificantLog.i("Significant", "onActivityResult, Lade foto vom file "
                        + mTempFile.getAbsolutePath());
                fotoBitmap = BitmapFactory.decodeFile(mTempFile.getPath(), rawOptions);
                // The picked file is deleted as soon as its pixels are in memory, so later steps
                // cannot read it again.
                mTempFile.delete();

                SIGNificantLog.d("onActivityResult, fotoBitmapdimensionen nach dem laden: width: "
                        + fotoBitmap.getWidth() + ", height: " + fotoBitmap.getHeight()
                        + "");

                float scale = 1.0f;
                if (maxScaleWidth > 0) {
                    scale = Calculate.CalcScale(maxScaleWidth, maxScaleHeight, fotoBitmap.getWidth(),
                            fotoBitmap.getHeight());

                    // Scales down only when a side exceeds the box. After scaling, the pixels live
                    // in the holder and fotoBitmap has been dumped, so the orientation switch
                    // fetches them back.
                    if (fotoBitmap.getWidth() > maxScaleWidth || fotoBitmap.getHeight() > maxScaleHeight) {
                        jniBitmapHolder.storeBitmap(fotoBitmap);
                        // The target size is the decoded size times CalcScale's factor, rounded to
                        // whole pixels.
                        int scaledWidth = Math.round(fotoBitmap.getWidth() * scale);
                        int scaledHeight = Math.round(fotoBitmap.getHeight() * scale);
                        fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);
                        jniBitmapHolder.scaleBitmap(scaledWidth, scaledHeight,
                                JniBitmapHolder.ScaleMethod.BilinearInterpolation);
                    }
                }

                // Rotate according to the EXIF orientation.
                Matrix mtx = new Matrix();
                float fotoRotateDegrees = 0;
                // EXIF 3 and 6 are rotated in native code, 8 is rotated with a Java Matrix below,
                // and every other value leaves the image as it is. When the image was scaled, the
                // holder already has it, so it is not stored again.
                switch (orientation) {
                    case 3:
                        // rotate 180 degrees
                        if (fotoBitmap != null) {
                            jniBitmapHolder.storeBitmap(fotoBitmap);
                            fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);
                        }
                        jniBitmapHolder.rotateBitmap180();
                        fotoBitmap = jniBitmapHolder.getBitmapAndFree();
                        break;

                    case 6:
                        // rotate clock wise 90 degrees
                        if (fotoBitmap != null) {
                            jniBitmapHolder.storeBitmap(fotoBitmap);
                            fotoBitmap = Bitmaps.dumpBitmap(fotoBitmap);
                        }
                        jniBitmapHolder.rotateBitmapCw90();
                        fotoBitmap = jniBitmapHolder.getBitmapAndFree();
                        break;

                    case 8:
                        // rotate counter clock wise 90 degrees
                        fotoRotateDegrees = 270.0f;
                        // If the image was scaled, it is first taken back from the holder and then
                        // rotated by the matrix.
                        if (fotoBitmap == null) {
                            fotoBitmap = jniBitmapHolder.getBitmapAndFree();
                        }
                        break;

                    default:
                        // Scaled images that need no rotation are taken back from the holder here.
                        if (fotoBitmap == null) {
                            fotoBitmap = jniBitmapHolder.getBitmapAndFree();
                        }
                        break;
                }

                if (fotoRotateDegrees > 0.0f) {
                    SIGNificantLog.d("onActivityResult, foto muß um " + fotoRotateDegrees + " grad gedreht werden!");
                    mtx.postRotate(fotoRotateDegrees);
                    // Creates a rotated copy with filtering and frees the unrotated one.
                    Bitmap rotated = Bitmap.createBitmap(fotoBitmap, 0, 0, fotoBitmap.getWidth(),
                            fotoBitmap.getHeight(), mtx, true);
                    Bitmaps.dumpBitmap(fotoBitmap);
                    fotoBitmap = rotated;
                }

            } catch (OutOfMemoryError e) {
                // Running out of memory during decode, scaling or rotation shows a dialog, stops
                // autostepping and returns without sending anything.
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
                Bitmaps.dumpBitmap(fotoBitmap);
                fotoBitmap = null;
                AutoSteppingHandler.sAutostepping = false;
                return;
            }

            if (attachmentFileName == null) {
                return;
            }

            Bitmap resizedBitmap = fotoBitmap;

            // The current webservice task is removed before a handler can start a new one.
            DocumentImage.mAsyncWebServiceTask = GeneralUtils
                    .removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
            ByteArrayOutputStream jpgOutputStream = new ByteArrayOutputStream();
            // The image travels on as JPEG bytes at quality 90, and the bitmap is freed right
            // after.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpgOutputStream);
            resizedBitmap = Bitmaps.dumpBitmap(resizedBitmap);
            byte[] attachmentBytes = jpgOutputStream.toByteArray();
            GeneralUtils.closeQuietly(jpgOutputStream);

            Task task = null;
            // For a task id, the mode comes from the task: AddAttachment tasks attach as a file,
            // and any other task type appends a page. An id that matches no task leaves the mode
            // unchanged.
            if (!mTempAttachmentId.startsWith("adhoc_")) {
                try {
                    for (Task currentTask : WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
                        if (currentTask.mID.equals(mTempAttachmentId)) {
                            task = currentTask;
                            break;
                        }
                    }
                    if (task != null) {
                        if (task.mType == TaskType.AddAttachment) {
                            mChosenAttachmentMode = AttachMode.asFile;
                        } else {
                            mChosenAttachmentMode = AttachMode.asNewPage;
                        }
                    }
                } catch (Exception e) {
                    // A failing task lookup stops autostepping, but processing continues with the
                    // current mode.
                    AutoSteppingHandler.sAutostepping = false;
                    e.printStackTrace();
                }
            }


            // Attachment by default; asNewPage switches to the append call.
            WebServiceCall webServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
            if (mChosenAttachmentMode != null && mChosenAttachmentMode == AttachMode.asNewPage) {
                webServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;
            }

            /* stelle nun ein workstepready data zusammen */
            WorkstepWebserviceRequestData workstepWebserviceRequestData =
                    new WorkstepWebserviceRequestData();
            workstepWebserviceRequestData.mWebServiceCall = webServiceCall;
            workstepWebserviceRequestData.mAttachmentbytes = attachmentBytes;

            workstepWebserviceRequestData.mAttachmentFilename =
                    attachmentFileName;
            workstepWebserviceRequestData.mAttachmentId = AttachAndAppendHandler.mTempAttachmentId;
            // Fixed extension and 96 DPI on both axes. offlineAppendDocument turns this DPI into
            // the photo's physical size on the page.
            workstepWebserviceRequestData.mAttachmentFileExtension = ".jpeg";
            workstepWebserviceRequestData.mFotoXDPI = 96;
            workstepWebserviceRequestData.mFotoYDPI = 96;
            // A found task supplies the docRef; otherwise mTempDocRefNumber is used.
            if (task != null)
                workstepWebserviceRequestData.mDocRefNumber = task.getDocRefNumber();
            else
                workstepWebserviceRequestData.mDocRefNumber = mTempDocRefNumber;
            Date date = new Date();
            workstepWebserviceRequestData.mLocalTimeInUtc = date;

            workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
            boolean showDocRefChooser = !AppContext.mPreferences
                    .getBoolean(
                            AppContext.mResources
                                    .getString(R.string.pref_key_use_currentDocRef_for_appendAttach),
                            AppContext.mResources
                                    .getBoolean(R.bool.pref_default_use_currentDocRef_for_appendAttach));
            // Task-bound images, and images with no document or no envelopes, go straight to the
            // handler that matches the call. Ad hoc images on a document with envelopes go through
            // the chooser or the document's current docRef, as in processAttachmentFileFromIntent.
            WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
            // docReference
            if (mTempAttachmentId != null
                    && (mTempAttachmentId == null || !mTempAttachmentId.startsWith("adhoc_") || workstepDocument == null
                    || !workstepDocument.hasEnvelopes())) {
                // run DoAddAttachmentOrAppendDocument
                if (webServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4)
                    AttachAndAppendHandler.handleAddAttachment(workstepWebserviceRequestData, workstepDocument);
                else
                    AttachAndAppendHandler.handleAppendDocument(workstepWebserviceRequestData, workstepDocument);
            } else {
                if (showDocRefChooser) {
                    // user has to choose the DocRef
                    DocRefChooserDialog.newInstance(workstepWebserviceRequestData).show(
                            AppContext.mCurrentActivity.getFragmentManager(),
                            DocRefChooserDialog.class.toString());
                } else {
                    // use default DocRef from envelope
                    if (!keepDocRefNumber) {
                        // Skipped when keepDocRefNumber is true, as it is from
                        // addPictureAsNewPage, so the caller's docRef stays.
                        workstepWebserviceRequestData.mDocRefNumber = workstepDocument.mDocRefNumber;
                    }
                    if (webServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4)
                        AttachAndAppendHandler.handleAddAttachment(workstepWebserviceRequestData, workstepDocument);
                    else
                        AttachAndAppendHandler.handleAppendDocument(workstepWebserviceRequestData, workstepDocument);
                }
            }
        }
    }

    /**
     * Gets the rotation of the picture.
     * 0, 90, 180, 270.
     *
     * @return 0, 90, 180 or 270 as rotation information.
     */
    public static int getPictureOrientation(File file) throws Exception {
        int orientation = 0;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(file);
            ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (directory != null) {
                orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // EXIF 6 maps to 90, 3 to 180 and 8 to 270. Unreadable metadata and any other value give
        // 0.
        switch (orientation) {
            case 3:
                // rotate 180 degrees
                return 180;

            case 6:
                // rotate clock wise 90 degrees
                return 90;

            case 8:
                // rotate counter clock wise 90 degrees
                return 270;

            default:
                return 0;
        }

    }

    /**
     * @param fileId        The id of the file in the workstep document used
     *                      to file the GetFileWithIdChunk_v3 webservice call on the webservice.
     * @param workstepDocument The reference to a workstep document used
     *                      to get information for the GetFileWithIdChunk_v3 webservice call on the webservice.
     */
    private static void getFileWithIdChunk_v3(String fileId, WorkstepDocument workstepDocument) {
        // Blank or null ids are only logged. Otherwise a download task for the file is queued on
        // the ThreadPool with its own WebService, built after the auth headers are set, and a
        // spinner progress dialog is shown.
        if (fileId != null && fileId.trim().length() != 0) {
            WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre,
                    workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
            WebService webService = new WebService(
                    workstepDocument.mURLpre,
                    AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

            GetFileWithIdChunk_v3_Parameters parameters =
                    new GetFileWithIdChunk_v3_Parameters();
            parameters.setWebService(webService);
            parameters.setTransactionInformationXMLString(new TransactionInformation(
                    workstepDocument).toXMLString());
            // Requests content information along with the file.
            parameters.setNeedDocumentContentInformation(true);
            parameters.setFileId(fileId);

            String progressDialogTitle = AppContext.mResources
                    .getString(R.string.progressDialogDownloadAttachmentTitle);
            String progressDialogMessage = AppContext.mResources
                    .getString(R.string.progressDialogDefaultMessage);
            ConfigChangeAwareAsyncTask task =
                    new ConfigChangeAwareGetFileWithIdChunkAsyncTask(parameters,
                            DocumentImage.sConfigChangeAwareAsyncTaskHandler);

            // The task id combines a fixed prefix with the file id.
            task.mTaskID = "GetFileInformation_v3_" + fileId;
            ThreadPool.sharedInstance().enqueue(task);
            Bundle dialogBundle = new Bundle();
            dialogBundle.putString("progress_dialog_message",
                    progressDialogMessage);
            dialogBundle.putString("progress_dialog_title",
                    progressDialogTitle);
            dialogBundle.putInt("progress_dialog_style",
                    ProgressDialog.STYLE_SPINNER);

            // Shows the progress dialog through DialogHandler with the title, message and spinner
            // style from the bundle.
            DialogHandler.refreshAlertDialog(
                    55, false,
                    dialogBundle);

        } else
            SIGNificantLog.w("Significant", "GetFileWithIdChunk_v2, fileId war null!");

    }

    /**
     * Looks the attachment up by id and opens it; unknown ids, or a document without attachments,
     * do nothing.
     */
    public static void showAttachment(String taskId) {
        if (WorkstepDocumentHandler.mWorkstepDocument == null
                || WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo == null
                || WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mAttachments == null)
            return;

        Attachment attachment = WorkstepDocumentHandler.mWorkstepDocument
                .mWorkstepInfo.getAttachmentById(taskId);
        if (attachment != null)
            showAttachment(attachment);
    }

    /**
     * True only when the loaded document has a non-empty attachment list.
     */
    public static boolean hasAttachments() {
        return (WorkstepDocumentHandler.mWorkstepDocument != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mAttachments != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mAttachments.size() > 0);
    }

    /**
     * Opens an attachment that is cached on disk and whose file still exists; otherwise it is
     * downloaded first.
     */
    public static void showAttachment(Attachment attachment) {
        if (attachment != null) {
            WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
            if (attachment.isCached2Disk()) {
                File attachmentFile = new File(attachment.getPath2File());
                if (attachmentFile.exists())
                    showAttachmentFile(attachmentFile);
                else
                    downloadAttachment(attachment, workstepDocument);
            } else
                downloadAttachment(attachment, workstepDocument);
        }
    }

    public static void showAttachmentFile(File file) {
        // A locked document blocks opening attachments unless the lock allows them.
        if (LockPatternHandler.isDocumentLocked() && !LockPatternHandler.sDocumentLockAllowAttachments) {
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FUNCTION_BLOCKED);
            return;
        }

        // Opens the file with an app chosen by its MIME type.
        AttachmentFileHandler.startIntentByMimeType(file);
    }

    /**
     * Standalone documents hold the attachment bytes locally and write them out. Otherwise the
     * attachment must belong to the document; its local path is restored and its content is
     * fetched from the server by doc id.
     */
    public static void downloadAttachment(Attachment attachment, WorkstepDocument workstepDocument) {
        if (AppContext.isStandaloneApp()) {
            downloadStandaloneAttachment(attachment, true, workstepDocument);
            return;
        }
        if (workstepDocument == null)
            return;
        if (workstepDocument.mWorkstepInfo == null)
            return;

        if (workstepDocument.mWorkstepInfo.mAttachments.contains(attachment)) {
            attachment.restorePath(workstepDocument);
            getFileWithIdChunk_v3(attachment.getDocID(), workstepDocument);
        }
    }

    /**
     * Writes the attachment of a standalone workstep to disk and shows it if requested.
     *
     * @param attachment            The attachment to show
     * @param showAfterDownload     If the attachment should be shown after downloading or not
     * @param workstepDocument The workstepDocument
     */
    private static void downloadStandaloneAttachment(Attachment attachment, boolean showAfterDownload, WorkstepDocument workstepDocument) {
        // Writes the attachment's bytes to its restored path and marks it cached. If requested, it
        // then calls showAttachment again, which now finds the file and opens it. A write failure
        // shows an error dialog instead.
        if (attachment != null) {
            if (workstepDocument == null)
                return;

            if (workstepDocument.mWorkstepInfo == null)
                return;

            if (workstepDocument.mWorkstepInfo.mAttachments.contains(attachment)) {
                boolean error = false;
                attachment.restorePath(workstepDocument);
                String progressDialogTitle = AppContext.mResources.getString(R.string.progressDialogDownloadAttachmentTitle);
                String progressDialogMessage = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);
                DialogHelper.showProgressDialog(progressDialogTitle, progressDialogMessage, true);

                try {
                    FileHandler.writeFile(new File(attachment.getPath2File()), attachment.getBytes());
                    attachment.setCached2Disk(true);
                } catch (Exception e) {
                    error = true;
                    e.printStackTrace();
                }

                DialogHelper.removeProgressDialog();

                if (!error) {
                    if (showAfterDownload)
                        showAttachment(attachment);
                } else {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.STANDALONE_ATTACHMENT_DOWNLOAD_ERROR);
                }
            }
        }
    }

    /**
     * Stores the clicked task's docRef, then opens the type dialog for an open AddAttachment task
     * or the append mode dialog for an open AppendPages task. The SDK listener is notified for
     * every click, whatever the task.
     */
    public static void taskClicked(Task currentTask) {
        // A null task sets the docRef to 1 and skips the type checks below.
        mTempDocRefNumber = (currentTask != null) ? currentTask.getDocRefNumber() : 1;

        // Check if the task that is clicked is addAttachment or addPages. Other tasks do not need to be attended.
        if (currentTask != null && currentTask.mType == TaskType.AddAttachment) {
            // Completed or disabled tasks, and a locked document, open no dialog, but the listener
            // below is still notified.
            if (!currentTask.isCompleted() && currentTask.mIsEnabled && !LockPatternHandler.isDocumentLocked()) {
                mChosenAttachmentMode = AttachMode.asFile;
                Bundle bundle = new Bundle();
                bundle.putString("clickedTaskId", currentTask.mID);
                // The bundle carries the clicked task id, and marks attachment as allowed here
                // regardless of the policy's current actions.
                bundle.putBoolean("attachmentAllowed", true);
                AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ATTACHMENT_TYPE, bundle);
            }
        } else if (currentTask != null && currentTask.mType == TaskType.AppendPages) {
            if (!currentTask.isCompleted() && currentTask.mIsEnabled && !LockPatternHandler.isDocumentLocked()) {
                mChosenAttachmentMode = AttachMode.asNewPage;
                Bundle bundle = new Bundle();
                bundle.putString("clickedTaskId", currentTask.mID);
                AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ATTACHMENT_MODE_APPEND_TASK, bundle);
            }
        }

        SdkEventListenerWrapper.sharedInstance().onWillStartTask(currentTask);
    }

    /**
     * Restores the static state from the saved bundle. Every field except mTempFile is overwritten
     * even when its key is missing; the docRef then becomes 0 and the others null.
     */
    public static void restoreInstanceState(Bundle savedInstanceState) {
        mChosenAttachmentType = savedInstanceState.getParcelable("attachmentType");
        mChosenAttachmentMode = savedInstanceState.getParcelable("attachmentMode");
        String path = savedInstanceState.getString("TempFile");
        if (path != null) {
            mTempFile = new File(path);
        }

        mTempAttachmentId = savedInstanceState.getString("TempAttachmentId");
        mTempDocRefNumber = savedInstanceState.getInt("docRefNumber");
    }

    /**
     * Restores the same state from a map with the same keys as the saved bundle. Here mTempFile is
     * overwritten too, and the docRefNumber entry has to be present because it is unboxed to int.
     */
    public static void onLastDocumentViewData(HashMap<String, Object> lastDocumentViewData) {
        mChosenAttachmentType = (AttachType) lastDocumentViewData.get("attachmentType");
        mChosenAttachmentMode = (AttachMode) lastDocumentViewData.get("attachmentMode");
        mTempFile = (File) lastDocumentViewData.get("TempFile");
        mTempAttachmentId = (String) lastDocumentViewData.get("TempAttachmentId");
        mTempDocRefNumber = (int) lastDocumentViewData.get("docRefNumber");
    }

    /**
     * Only the instance is dropped; the static flow state stays as it is.
     */
    public static void onDestroy() {
        sAttachAndAppendHandler = null;
    }

    /**
     * Attaches a file to a standalone PDF. offlineFileAttach first stores the file and the request
     * locally, and text annotations are applied. A background thread then adds the file to the
     * previous PDF version, saves it as the latest offline PDF and, when there are annotations,
     * re-renders the current page bitmap. Success updates the UI on the main thread; failure shows
     * an error, cancels autostepping and undoes the workstep step.
     */
    public static void standaloneFileAttach(WorkstepWebserviceRequestData workstepWebserviceRequestData, final String extensionOrNull) {
        // The PDF folder is resolved before offlineFileAttach runs and is captured by the thread.
        final File internalPdfDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler
                .mWorkstepDocument.getWorkstepId());
        // Write the attachment into a file of the workstep.
        offlineFileAttach(workstepWebserviceRequestData, extensionOrNull);

        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);
        // The annotations are copied, so the background thread works on its own list.
        final ArrayList textAnnotations = new ArrayList<>(workstepWebserviceRequestData.mTextAnnotations);

        if (!textAnnotations.isEmpty())
            // Remove the last offline filename if there are text annotations.
            WorkstepDocumentHandler.mWorkstepDocument.mOfflineFilenames.pop();

        // The unique local attachment file chosen by offlineFileAttach and the raw bytes are
        // captured for the thread.
        final String pathBehindAttachment = WorkstepDocumentHandler.mWorkstepDocument.mTempFile.getAbsolutePath();
        final byte[] pathBehindBytes = workstepWebserviceRequestData.mAttachmentbytes;

        // Show progress dialog.
        String progressDialogTitle = AppContext.mResources.getString(R.string.progressDialogAttachTitle);
        String progressDialogMessage = AppContext.mResources.getString(R.string.progressDialogAttachMessage);
        DialogHelper.showProgressDialog(progressDialogTitle, progressDialogMessage);

        new Thread(() -> {
            try {
                // The previous offline PDF plus the pending annotations forms the base that the
                // attachment is added to. The result goes to the file named after the last offline
                // name.
                PdfDocument pdfDocument = StandaloneWorkstepHandler.getTextAnnotatedDocument(
                        new File(internalPdfDir, WorkstepDocumentHandler.mWorkstepDocument.getPreviousOfflineFileName() + ".pdf"),
                        WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword,
                        true, textAnnotations);
                File fileToSave = new File(internalPdfDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
                StandaloneWorkstepHandler.addAttachment(pdfDocument, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, pathBehindAttachment,
                        null, pathBehindBytes, fileToSave);

                //Re-render the bitmap of the current page, the old bitmap file is overwritten
                if (!textAnnotations.isEmpty()) {
                    // The saved PDF is reopened so the current page can be rendered with the
                    // annotations; that page's bitmap file is overwritten in place.
                    pdfDocument = new PdfDocument(fileToSave.getAbsolutePath(), WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword);
                    WorkstepDocument currentDocument = WorkstepDocumentHandler.mWorkstepDocument;
                    int documentIndex = currentDocument.getDocumentIndexForPageIndexInDocReference(currentDocument.mPageIndex, currentDocument.mDocRefNumber);
                    BitmapReference bitmapReference = currentDocument.mBitmapRefVector.get(documentIndex);
                    String newBitmapFilename = bitmapReference.getPath2File();
                    // RenderPage takes a one-based page number, hence documentIndex + 1.
                    pdfDocument.RenderPage(documentIndex + 1,
                            bitmapReference.getDPI(),
                            true,
                            newBitmapFilename);
                    pdfDocument.Close();
                }

                // Dialog removal, result reporting and view updates run on the UI thread.
                AppContext.mCurrentActivity.runOnUiThread(() -> {
                    DialogHelper.removeProgressDialog();
                    //Report success
                    DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
                    if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                        ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                    }
                    WorkstepDocumentHandler.setupWorkstepMode();
                    NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
                });
            } catch (Exception e) {
                // On failure the user gets a generic error, autostepping is cancelled if it is
                // running or paused, and the workstep step is undone on the UI thread.
                e.printStackTrace();
                DialogHelper.removeProgressDialog();

                Bundle errorDialogBundle = new Bundle();
                errorDialogBundle.putString("TITLETEXT",
                        AppContext.mResources.getString(R.string.error_generic));
                errorDialogBundle.putString("MESSAGETEXT",
                        AppContext.mResources.getString(R.string.error_attach_standalone_workstep));
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, errorDialogBundle);

                if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
                    AutoSteppingHandler.autoStepCanceled();
                }

                AppContext.mCurrentActivity.runOnUiThread(() -> WorkstepDocumentHandler.undoWorkstep_v1());
            }
        }).start();
    }

    /**
     * Appends the image bytes to a standalone PDF. The request is stored as an append and the
     * offline result is set before the work starts. A background thread then applies text
     * annotations to a base PDF and appends the bytes into a new offline PDF. Finally, on the UI
     * thread, it reports the result and reloads the document at its last page.
     */
    public static void standaloneAppendDocumentBitmap(WorkstepWebserviceRequestData workstepWebserviceRequestData) {
        final File internalPdfDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler
                .mWorkstepDocument.getWorkstepId());
        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);
        final ArrayList textAnnotations = new ArrayList<>(workstepWebserviceRequestData.mTextAnnotations);

        workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;
        WorkstepDocumentHandler.mWorkstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
        AppMembers.sOfflineResult = WebServiceResult.DocumentToWorkstepDocument_v1Appended;
        final byte[] pdfBytes = workstepWebserviceRequestData.mAttachmentbytes;

        // Show progress dialog.

        String progressDialogTitle = AppContext.mResources.getString(R.string.progressDialogAppendTitle);
        String progressDialogMessage = AppContext.mResources.getString(R.string.progressDialogAppendMessage);

        DialogHelper.showProgressDialog(progressDialogTitle, progressDialogMessage);

        new Thread(() -> {
            try {
                String newOfflineFilename = null;
                File existingPDF;
                // Without annotations, a fresh offline name is generated for the output and the
                // base is the file under the last offline name. With annotations, the output
                // reuses the last offline name and the base is the previous one.
                if (textAnnotations != null && textAnnotations.isEmpty()) {
                    newOfflineFilename = WorkstepDocumentHandler.mWorkstepDocument.generateNewOfflineFilename();
                    existingPDF = new File(internalPdfDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
                } else {
                    newOfflineFilename = WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName();
                    existingPDF = new File(internalPdfDir, WorkstepDocumentHandler.mWorkstepDocument.getPreviousOfflineFileName() + ".pdf");
                }
                PdfDocument existingDocument = StandaloneWorkstepHandler.getTextAnnotatedDocument(existingPDF,
                        WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, textAnnotations);
                File newOfflineFile = new File(internalPdfDir, newOfflineFilename + ".pdf");
                // The bytes are the request's attachment bytes; StandaloneWorkstepHandler appends
                // them to the base document and writes newOfflineFile.
                StandaloneWorkstepHandler.appendDocument(existingDocument, pdfBytes, newOfflineFile, newOfflineFilename);

                AppContext.mCurrentActivity.runOnUiThread(() -> {
                    DialogHelper.removeProgressDialog();
                    //Report success
                    DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);

                    // Show the last page of the document
                    SIGNificantDataPair<Integer, Integer> pair =
                            WorkstepDocumentHandler.mWorkstepDocument
                                    .getDocRefAndPageNumberForDocumentIndex(
                                            WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers() - 1);
                    // The document's last page index, getPageNumbers() - 1, is mapped to a docRef
                    // and page, so the reload opens on the document's last page.
                    WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = pair.getKey();
                    WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = pair.getValue();
                    WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
                });
            } catch (Exception e) {
                // Same failure handling as standaloneFileAttach: a generic error, autostepping
                // cancelled, and the workstep step undone on the UI thread.
                e.printStackTrace();
                DialogHelper.removeProgressDialog();

                Bundle errorDialogBundle = new Bundle();
                errorDialogBundle.putString("TITLETEXT",
                        AppContext.mResources.getString(R.string.error_generic));
                errorDialogBundle.putString("MESSAGETEXT",
                        AppContext.mResources.getString(R.string.error_append_standalone_workstep));
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, errorDialogBundle);

                if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                    AutoSteppingHandler.autoStepCanceled();

                AppContext.mCurrentActivity.runOnUiThread(WorkstepDocumentHandler::undoWorkstep_v1);
            }
        }).start();
    }
}
