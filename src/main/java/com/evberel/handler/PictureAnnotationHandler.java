/*
 * Handles picture annotations on a document page, from choosing a picture rectangle to writing the
 * chosen image into the document. The usual order of calls is: getPictureAnnotationSource opens
 * the source dialog, openPictureAnnotationCamera or openPictureAnnotationGallery calls
 * startWorkstepImageIntent, onActivityResult or loadFileFromLocalSystem fills mTempFile, and
 * processImageFromIntent loads it into the document view's source view. The user can then zoom or
 * rotate the picture before acceptPictureAnnotation converts its rectangle to PDF points. That
 * method then takes one of three paths: an asynchronous web service task, a standalone background
 * thread that rewrites the PDF, or an offline path that paints the picture into the page bitmap.
 * State is shared through static fields here and in AppMembers, WorkstepDocumentHandler and
 * DocumentImage, so these steps rely on that global state being set in this order.
 */
package com.evberel.handler;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import com.evberel.enums.EditMode;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.PictureAnnotationType;
import com.evberel.enums.PictureAnnotationZoomMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.annotations.PictureAnnotationConfiguration;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.picture.PictureRectangle;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Singleton reached through sharedInstance; its instance methods own the button references, while
 * static methods and fields carry state between launching an image intent and receiving its
 * result.
 */
public class PictureAnnotationHandler {
    //region Variables and members
    public static PictureAnnotationType mChosenPictureAnnotationType = PictureAnnotationType.CAMERA;

    /**
     * Set by processImageFromIntent from the orientation read off the temp file just before that
     * file is deleted; this class does not read it back.
     */
    public static int mPictureRotation;

    /**
     * Holds the camera output file or the locally loaded image file between launching the intent
     * and processImageFromIntent, which decodes and deletes it; startWorkstepImageIntent also
     * deletes any leftover file before a new capture.
     */
    public static File mTempFile;

    /**
     * Image alpha on the 0 to 255 scale: 255 is fully opaque, and the disabled value of 125 draws
     * the icon at about half opacity.
     */
    private final int BUTTON_ENABLED_ALPHA = 255;
    /**
     * Only the drawn icon is dimmed; the click listener stays attached, so a dimmed zoom button
     * still calls its zoom method.
     */
    private final int BUTTON_DISABLED_ALPHA = 125;

    /**
     * Maximum width and height of pictures used for picture annotation. Only applied when running in standalone
     * mode; larger pictures are downsized to fit.
     */
    public static int sDefaultMaxPicturesWidth = 2560;
    /**
     * Both limits are read only by processImageFromIntent and only in standalone mode; being
     * public static, they can be changed before a picture is loaded.
     */
    public static int sDefaultMaxPictureHeight = 1920;

    /**
     * These button fields are filled by setupGuiButtons and stay null if the layout has no
     * matching view id.
     */
    private ImageButton mPictureZoomIn;
    private ImageButton mPictureZoomOut;
    private ImageButton mRotatePictureLeft;
    private ImageButton mRotatePictureRight;

    /**
     * Shown or hidden by setSkipButtonVisibility, which checks for null first.
     */
    private ImageButton mSkipPictureAnnotation;

    private ImageButton mCancelPictureAnnotation;
    private ImageButton mAcceptPictureAnnotation;
    //endregion

    //region Singleton methods
    /**
     * Stores the one and only PictureAnnotationHandler instance during app execution.
     */
    private static PictureAnnotationHandler sPictureAnnotationHandler;

    /**
     * Returns the one and only PictureAnnotationHandler object.
     *
     * @return PictureAnnotationHandler
     */
    public static PictureAnnotationHandler sharedInstance() {
        // Created lazily on the first call; after onDestroy clears the reference, the next call
        // builds a fresh instance whose buttons stay null until setupGuiButtons runs again.
        if (sPictureAnnotationHandler == null) {
            sPictureAnnotationHandler = new PictureAnnotationHandler();
        }
        return sPictureAnnotationHandler;
    }
    //endregion

    //region Public methods
    //region Picture annotation core methods
    public static void prepareAddPictureAnnotation() {
        // Does nothing unless a workstep document is loaded and the document view is showing a
        // page, meaning its current item index is zero or more.
        if ((WorkstepDocumentHandler.mWorkstepDocument != null)
                && (AppMembers.sDocumentView != null) && (AppMembers.sDocumentView.getCurrentItem() >= 0)) {
            //initializing the creation of a new picture rectangle
            AppMembers.sDocumentView.mCreateNewPictureRect = true;
            // Tells the user how to place the ad hoc rectangle now that the document view's
            // create-new-picture-rectangle flag is set.
            SIGNificantToast.makeText(AppContext.mContext, R.string.hint_adhoc_picture, 1).show();
        }
    }
    public void zoomInPictureAnnotation() {
        if ((AppMembers.sDocumentView != null) && (AppMembers.sDocumentView.mPictureAnnotationSourceView != null)){
            // Zoom factors multiply the current scale, so one zoom in followed by one zoom out
            // gives 1.25 × 0.75 = 0.9375, not the starting size.
            AppMembers.sDocumentView.mPictureAnnotationSourceView.zoom(1.25f, null);
        }
    }

    public void zoomOutPictureAnnotation() {
        if ((AppMembers.sDocumentView != null) && (AppMembers.sDocumentView.mPictureAnnotationSourceView != null)){
            // Does not undo zoomInPictureAnnotation exactly; each step shrinks the scale by a
            // quarter, while zooming in grows it by a quarter.
            AppMembers.sDocumentView.mPictureAnnotationSourceView.zoom(0.75f, null);
        }
    }

    public void rotatePictureAnnotationLeft() {
        if ((AppMembers.sDocumentView != null) && (AppMembers.sDocumentView.mPictureAnnotationSourceView != null)){
            // A turn of 270 degrees in the same angle system that rotatePictureAnnotationRight
            // feeds with 90, so three right turns land where one left turn does.
            AppMembers.sDocumentView.mPictureAnnotationSourceView.rotate(270);
        }
    }

    public void rotatePictureAnnotationRight(){
        if ((AppMembers.sDocumentView != null) && (AppMembers.sDocumentView.mPictureAnnotationSourceView != null)){
            AppMembers.sDocumentView.mPictureAnnotationSourceView.rotate(90);
        }
    }

    /**
     * Leaves the editor without storing the picture and moves autostepping on to the next task.
     */
    void skipPictureAnnotation() {
        endPictureAnnotationMode();
        AutoSteppingHandler.autoStepNext();
    }

    /**
     * Unlike skipPictureAnnotation, this only leaves the editor and does not advance autostepping.
     */
    public void cancelPictureAnnotation() {
        endPictureAnnotationMode();
    }

    void acceptPictureAnnotation() {
        try {
            // The source view remembers which rectangle it is editing; that id is used to look up
            // the PictureRectangle that receives the image bytes.
            final String pictureRectId = AppMembers.sDocumentView.mPictureAnnotationSourceView.getmPictureRectangleID();
            PictureRectangle pictureRectangle = AppMembers.sDocumentView.findPictureRectById(pictureRectId);

            // No picture rectangle selected yet: select it, load its page and select it again
            if ((AppMembers.sDocumentView.mPictureRect == null) || (pictureRectId == null)) {
                AppMembers.sDocumentView.switchToPictureRectWithId(pictureRectId);
                // The rectangle keeps a 1-based page number, hence the minus one for the 0-based
                // page index that setPageBitmap takes.
                AppContext.getDocumentImage().setPageBitmap(AppMembers.sDocumentView.mPictureRect.getPage() - 1, AppMembers.sDocumentView.mPictureRect.getDocRefNumber(), ZoomMode.FullPage);
                AppMembers.sDocumentView.switchToPictureRectWithId(pictureRectId);
            }

            // Null bytes mean nothing is stored, but the finally block still runs and leaves
            // annotation mode outside standalone mode.
            byte[] newPictureAnnotationImageBytes = AppMembers.sDocumentView.mPictureAnnotationSourceView.toByteArray();
            if (newPictureAnnotationImageBytes != null) {

                WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

                // Update picture rectangle and save attachment in it
                pictureRectangle.mPictureImageBytes = newPictureAnnotationImageBytes;
                // Records when the picture was accepted.
                pictureRectangle.mLocalTimeInUtc = new Date();

                // Calc size in PDF points
                RectF screenRect = pictureRectangle.getPictureRect();
                pictureRectangle.mPDF_Width = Calculate.Pixel2Points(screenRect.width(), workstepDocument.getCurrentDPI());
                pictureRectangle.mPDF_Height = Calculate.Pixel2Points(screenRect.height(), workstepDocument.getCurrentDPI());
                // The center minus half the width gives the left edge. For a rectangle from x =
                // 100 to x = 300, centerX is 200 and width is 200, so 200 − 100 = 100 pixels
                // before conversion.
                pictureRectangle.mPDF_X = Calculate.Pixel2Points(screenRect.centerX() - 0.5f * screenRect.width(), workstepDocument.getCurrentDPI());
                pictureRectangle.mPDF_Y = Calculate.Pixel2Points(screenRect.centerY() - 0.5f * screenRect.height(), workstepDocument.getCurrentDPI());

                //create webservice call data object for web service call
                WorkstepWebserviceRequestData webservicecallData = new WorkstepWebserviceRequestData();
                webservicecallData.mWebServiceCall = WebServiceCall.AddPictureAnnotation_v1;
                webservicecallData.mPictureRectangleAnnotation = pictureRectangle;
                // Pending text annotations travel in the same request, so the offline and
                // standalone paths can apply them together with the picture.
                webservicecallData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

                // Online mode with a document that isNotSyncable reports true for sends the
                // request straight to the server. Otherwise standalone mode rewrites the PDF
                // locally, and the remaining offline case applies the text annotations first and
                // then paints the picture into the page bitmap.
                if (!AppMembers.sIsOffline && workstepDocument.isNotSyncable()) {
                    onlinePictureAnnotate(webservicecallData, workstepDocument);
                } else {
                    if (AppContext.isStandaloneApp()) {
                        standalonePictureAnnotate(webservicecallData);
                    } else {
                        TextAnnotateHandler.offlineTextAnnotate(webservicecallData, workstepDocument);
                        offlinePictureAnnotate(webservicecallData, workstepDocument);
                    }
                }
            }
        }
        catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            // Large camera images can exhaust memory while being encoded or drawn, so the user
            // gets a dedicated dialog.
            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_OUT_OF_PICTURE_MEMORY);
            // A running or paused autostep sequence is cancelled so it does not move on to a task
            // whose picture was never stored.
            if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
                AutoSteppingHandler.autoStepCanceled();
            }
        }
        finally {
            // In standalone mode the editor stays open here, because the background thread ends
            // annotation mode on the UI thread once it succeeds or fails. For the online path the
            // editor closes as soon as the task has been started.
            if (!AppContext.isStandaloneApp()) {
                endPictureAnnotationMode();
            }
        }
    }

    /**
     * This method runs all necessary steps to execute a web service call related to picture annotations.
     *
     * @param downloadTaskData object containing web service call method and data packets necessary to do so
     */
    public void onlinePictureAnnotate(WorkstepWebserviceRequestData downloadTaskData, WorkstepDocument correspondingWorkstepDocument) {
        // Only one web service task is kept in DocumentImage.mAsyncWebServiceTask, so any earlier
        // task is removed before a new one is created.
        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
        SIGNificantLog.d("AddPictureAnnotation, start des backgroundtasks!");
        // Clears the shared offline result, which is otherwise set only by offlinePictureAnnotate.
        AppMembers.sOfflineResult = null;
        DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
        DocumentImage.mAsyncWebServiceTask.mWorkstepId = correspondingWorkstepDocument.getWorkstepIdOnServer();
        // Update auth header
        WebService.setAuthInRequestHeaderProperties(correspondingWorkstepDocument.mURLpre, correspondingWorkstepDocument.mServerUsername, correspondingWorkstepDocument.mServerPassword, correspondingWorkstepDocument, false);
        // Runs after the auth header update above, so the shared web service receives the header
        // properties that include it; the base URL comes from the same document.
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        AppMembers.sWebService.setURLpre(correspondingWorkstepDocument.mURLpre);
        DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
        // The transaction information is serialized to XML from the document whose workstep id was
        // just assigned.
        DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(correspondingWorkstepDocument).toXMLString());
        DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogPictureAnnotationMessage);
        DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogPictureAnnotationTitle);
        // The task takes a list of requests; picture annotation always sends a list with exactly
        // one entry.
        ArrayList<WorkstepWebserviceRequestData> l = new ArrayList<WorkstepWebserviceRequestData>();
        l.add(downloadTaskData);
        DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = l;
        // Runs in the background, and its result reaches the handler that was passed to the
        // constructor, DocumentImage.sConfigChangeAwareAsyncTaskHandler.
        DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.AddPictureAnnotation_v1);
    }

    /**
     * do standalone picture annotation given by a web service call request data object.
     *
     * @param startTaskData the request data object that contains among other things the pictureRectangle
     */
    public void standalonePictureAnnotate(WorkstepWebserviceRequestData startTaskData) {
        // The workstep document is captured as final so the worker thread uses the same document
        // even if the shared field changes later.
        final WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        final File directory = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId());

        // Runs the offline bookkeeping first: it marks the rectangle completed, saves the workstep
        // document under a new offline filename and sets AppMembers.sOfflineResult. The worker
        // thread later forwards that result.
        offlinePictureAnnotate(startTaskData, workstepDocument);
        TextAnnotateHandler.offlineTextAnnotate(startTaskData, workstepDocument);

        // The configuration and the text annotation copy are built on the calling thread, so later
        // changes to the view's text annotation list do not reach the worker thread.
        final PictureAnnotationConfiguration pictureAnnotation = new PictureAnnotationConfiguration(startTaskData.mPictureRectangleAnnotation);
        final ArrayList textAnnotations = new ArrayList<>(startTaskData.mTextAnnotations);

        // mOfflineFilenames is used as a stack. With text annotations present, its top entry is
        // removed before the worker thread reads the previous and last file names from it.
        if (!textAnnotations.isEmpty()) {
            workstepDocument.mOfflineFilenames.pop();
        }

        // The progress dialog is shown here and removed on the UI thread at the end of both the
        // success branch and the failure branch of the worker thread.
        DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogPictureAnnotationTitle),
                AppContext.mResources.getString(R.string.progressDialogPictureAnnotationMessage));

        // Off the UI thread: apply the text annotations to the previous PDF, write the picture
        // into a new PDF, re-render the changed page as PNG for the page bitmap, then report the
        // finished task.
        Thread annotatePictureThread = new Thread(() -> {
            try {
                // The input is the previous offline PDF and the output is the last one; both sit
                // in the workstep's standalone directory and carry a .pdf extension.
                File previousFile = new File(directory, workstepDocument.getPreviousOfflineFileName() + ".pdf");
                PdfDocument tempDoc = StandaloneWorkstepHandler.getTextAnnotatedDocument(previousFile, workstepDocument.getDocument().mDocumentPassword, true, textAnnotations);

                File newFile = new File(directory, workstepDocument.getLastOfflineFileName() + ".pdf");
                StandaloneWorkstepHandler.pictureAnnotateDocument(tempDoc, pictureAnnotation, newFile, workstepDocument);

                int pageNumber = pictureAnnotation.getPageNumber();
                PdfDocument annotatedPDF = new PdfDocument(newFile.getAbsolutePath(), workstepDocument.getDocument().mDocumentPassword);
                // Finds which entry of mBitmapRefVector shows the current page of the current
                // document reference.
                int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);
                BitmapReference bitmapReference = workstepDocument.mBitmapRefVector.get(documentIndex);
                GfxFormats graphicsFormat = GfxFormats.png;
                // Despite its name, this string includes the .png extension.
                String absoluteFilenameWithoutExtension = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + "." + graphicsFormat.toString()).getAbsolutePath();

                // The bitmap reference path is set and the workstep document saved before
                // RenderPage writes the image file to that path.
                bitmapReference.setPath2File(absoluteFilenameWithoutExtension);
                WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument);

                // Renders at the bitmap reference's own DPI, so the new page image keeps the
                // resolution of the one it replaces.
                annotatedPDF.RenderPage(pageNumber, bitmapReference.getDPI(), true, absoluteFilenameWithoutExtension);

                // The task has the same id as the picture rectangle; the annotated PDF is closed
                // before the SDK listener is told the task is finished.
                Task task = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(startTaskData.mPictureRectangleAnnotation.mId);
                annotatedPDF.Close();
                SdkEventListenerWrapper.sharedInstance().didFinishTask(task);
                // All UI work goes back to the UI thread: remove the dialog, leave the editor and
                // forward the offline result to the same handler the online task uses. Then
                // refresh the thumbnails if they are shown and move autostepping on.
                AppContext.mCurrentActivity.runOnUiThread(() -> {
                    DialogHelper.removeProgressDialog();
                    endPictureAnnotationMode();
                    DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
                    // Update the thumbnail view
                    if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                        ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                    }
                    AutoSteppingHandler.autoStepNext();
                });

            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
                    AutoSteppingHandler.autoStepCanceled();
                }
                AppContext.mCurrentActivity.runOnUiThread(() -> {
                    DialogHelper.removeProgressDialog();
                    endPictureAnnotationMode();
                    Bundle bundleGenericError = new Bundle();
                    bundleGenericError.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                    bundleGenericError.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_picture_standalone_workstep));
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundleGenericError);
                    // Rolls the workstep back, since offlinePictureAnnotate has already marked the
                    // rectangle completed and saved the document before this thread ran.
                    WorkstepDocumentHandler.undoWorkstep_v1();

                });

            }
        });
        annotatePictureThread.start();
    }

    /**
     * do offline picture annotation given by a web service call request data object.
     *
     * @param startTaskData the request data object that contains among other things the pictureRectangle
     */
    public void offlinePictureAnnotate(WorkstepWebserviceRequestData startTaskData, WorkstepDocument correspondingDocument) {
        // A request without a picture rectangle is ignored.
        if (startTaskData.mPictureRectangleAnnotation != null) {
            // save annotation image bytes to internal directory in a new file,
            // save the new document in a explicit file
            SIGNificantDataPair<Integer, Integer> docRefAndPageIndex = correspondingDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
            // Stores the current view state into the document before a new offline filename is
            // generated for the annotated state.
            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(correspondingDocument, docRefAndPageIndex.getValue(), docRefAndPageIndex.getKey());
            PictureRectangle pictureRectangle = startTaskData.mPictureRectangleAnnotation;
            // This single name is used both for the page image file and for saving the workstep
            // document at the end.
            String fullFilenameWithoutExtension = correspondingDocument.generateNewOfflineFilename();

            // Outside standalone mode the picture is painted into the page bitmap here; standalone
            // mode renders the page from the rewritten PDF on its worker thread instead.
            if (!AppContext.isStandaloneApp()) {
                byte[] pictureContentBytes = pictureRectangle.mPictureImageBytes;
                Bitmap pictureContentBitmap = BitmapFactory.decodeByteArray(pictureContentBytes, 0, pictureContentBytes.length);

                Bitmap changedDocumentImageBitmap;
                if (AppMembers.sDocumentView.getCurView() != null) {
                    // A Canvas can only draw into a mutable bitmap, so the shown page bitmap is
                    // converted first.
                    changedDocumentImageBitmap = Bitmaps.convertToMutable(AppMembers.sDocumentView.getCurView().getBitmap(), Bitmaps.sBitmapOpts.inPreferredConfig);
                } else {
                    changedDocumentImageBitmap = null;
                }

                // Returns before the rectangle is marked completed, so the task stays open for
                // another try.
                if (changedDocumentImageBitmap == null) {
                    SIGNificantLog.w("offlinePictureAnnotate - new page bitmap is null");
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GENERIC_ERROR_SIMPLIFIED);
                    return;
                }

                // draw the picture into the page bitmap
                Canvas c = new Canvas(changedDocumentImageBitmap);
                // A null source rectangle draws the whole picture, scaled to fill the rectangle's
                // page-bitmap coordinates.
                c.drawBitmap(pictureContentBitmap, null, pictureRectangle.getPictureRect(), null);
                // The decoded picture is no longer needed once it has been drawn, so it is
                // released.
                Bitmaps.dumpBitmap(pictureContentBitmap);

                //save the changed page bitmap to a new file
                //the workstepdocument gets a new page bitmapinformation and the path to the newly saved file
                FileOutputStream output = null;
                GfxFormats graphicsFormat = GfxFormats.png;
                // Despite its name, this path includes the .png extension.
                File absoluteFilenameWithoutExtension = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(correspondingDocument.getPath4Saving2Disk(fullFilenameWithoutExtension) + "." + graphicsFormat);
                try {
                    output = new FileOutputStream(absoluteFilenameWithoutExtension);
                    if (graphicsFormat == GfxFormats.png) {
                        // PNG is lossless, so Android ignores the quality value of 100.
                        changedDocumentImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    } else {
                        changedDocumentImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GENERIC_ERROR_SIMPLIFIED);
                    return;
                } finally {
                    GeneralUtils.closeQuietly(output);
                }
                // Points the current page's bitmap reference at the new file and marks it as
                // cached on disk.
                int documentIndex = correspondingDocument.getDocumentIndexForPageIndexInDocReference(correspondingDocument.mPageIndex, correspondingDocument.mDocRefNumber);
                BitmapReference bitmapReference = correspondingDocument.mBitmapRefVector.get(documentIndex);
                bitmapReference.setCached2Disk(true);
                bitmapReference.setPath2File(absoluteFilenameWithoutExtension.getAbsolutePath());
            }

            // getPictureAnnotationSource ignores rectangles that are completed or disabled, so
            // this rectangle can no longer reopen the source dialog.
            pictureRectangle.mIsCompleted = true;
            pictureRectangle.mIsEnabled = false;

            startTaskData.mWebServiceCall = WebServiceCall.AddPictureAnnotation_v1;
            if (!AppContext.isStandaloneApp()) {
                // Transaction information is built only outside standalone mode.
                startTaskData.generateTransactionInformation(correspondingDocument);
            }
            correspondingDocument.setWorkstepWebserviceRequestData(startTaskData);
            correspondingDocument.mWorkstepInfo.offlineCompletePictureRect(pictureRectangle);
            ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();

            // Ad hoc rectangles are added to the document's list only once, even if this method
            // runs again for the same rectangle.
            if(pictureRectangle.isPictureAdhoc() && !correspondingDocument.mPictureRects.contains(pictureRectangle)) {
                correspondingDocument.mPictureRects.add(pictureRectangle);
            }

            // Saves the workstep document under the filename generated above, together with the
            // new page image reference.
            WorkstepDocumentHandler.saveWorkstepDocument2File(correspondingDocument, fullFilenameWithoutExtension);

            // Outside standalone mode the result is forwarded and the task reported at once; in
            // standalone mode the worker thread does both after the PDF has been written.
            AppMembers.sOfflineResult = WebServiceResult.AddPictureAnnotation_v1_Result;
            if (!AppContext.isStandaloneApp()) {
                DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, correspondingDocument);
                Task task = correspondingDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(pictureRectangle.mId);
                SdkEventListenerWrapper.sharedInstance().didFinishTask(task);
            }
        }
    }

    /**
     * managed the change from annotation mode back to navigation mode
     */
    private void endPictureAnnotationMode() {
        // Nothing to hide when no document view exists.
        if (AppMembers.sDocumentView == null) {
            return;
        }
        AppMembers.sDocumentView.hideEditPictureAnnotation();
    }
    //endregion

    //region Picture Annotation GUI methods
    /**
     * looks up the picture annotation buttons and sets their click listeners
     *
     * @param rootView root view of the xml layout for the current document view layout
     */
    public void setupGuiButtons(DocumentImage rootView) {
        // Each button is looked up by id and gets a listener only if it is found; a missing view
        // leaves its field null and that action unavailable from the layout.
        mPictureZoomIn = rootView.findViewById(R.id.picture_annotation_zoom_in);
        if (mPictureZoomIn != null) {
            mPictureZoomIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomInPictureAnnotation();
                }
            });
        }

        mPictureZoomOut = rootView.findViewById(R.id.picture_annotation_zoom_out);
        if (mPictureZoomOut != null) {
            mPictureZoomOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomOutPictureAnnotation();
                }
            });
        }

        mRotatePictureLeft = rootView.findViewById(R.id.picture_annotation_rotate_left);
        if (mRotatePictureLeft != null) {
            mRotatePictureLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotatePictureAnnotationLeft();
                }
            });
        }

        mRotatePictureRight = rootView.findViewById(R.id.picture_annotation_rotate_right);
        if (mRotatePictureRight != null) {
            mRotatePictureRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotatePictureAnnotationRight();
                }
            });
        }

        // Skipping leaves the editor and advances autostepping, unlike cancel.
        mSkipPictureAnnotation = rootView.findViewById(R.id.picture_annotation_skip);
        if (mSkipPictureAnnotation != null) {
            mSkipPictureAnnotation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipPictureAnnotation();
                }
            });
        }

        mCancelPictureAnnotation = rootView.findViewById(R.id.picture_annotation_cancel);
        if (mCancelPictureAnnotation != null) {
            mCancelPictureAnnotation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelPictureAnnotation();
                }
            });
        }

        // Accepting starts whichever of the online, standalone or offline paths applies.
        mAcceptPictureAnnotation = rootView.findViewById(R.id.picture_annotation_accept);
        if (mAcceptPictureAnnotation != null) {
            mAcceptPictureAnnotation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptPictureAnnotation();
                }
            });
        }
    }

    /**
     * This method deletes the current instance of the singleton.
     */
    public static void onDestroy() {
        // The next sharedInstance call creates a new object with no button references, so
        // setupGuiButtons has to run again before the visibility setters are used.
        sPictureAnnotationHandler = null;
    }
    //endregion

    //region Task Methods
    /**
     * everything what has to be done when a picture annotation rectangle is clicked
     *
     * @param clickedTask clicked picture task.
     *
     * @return current document bitmap reference number and page number as a SIGNificantDataPair
     */
    public static SIGNificantDataPair<Integer, Integer> taskClicked(Task clickedTask, boolean fromSDK) {
        // The task's page is 1-based, so it is reduced by one for setPageBitmap, while the
        // returned pair keeps the 1-based value.
        int pageIndex = clickedTask.getCorrespondingPage();
        AppContext.getDocumentImage().setPageBitmap((pageIndex - 1), clickedTask.getDocRefNumber(), ZoomMode.FullPage);
        AppMembers.sDocumentView.switchToPictureRectWithId(clickedTask.mID);
        // The edit mode numbers are combined with bitwise OR into one mask naming every editor to
        // close before the picture source dialog opens.
        WorkstepDocumentHandler.closeSomeEditors((EditMode.CreateNewSignRect.getNumber() | EditMode.Formfilling.getNumber() | EditMode.FreehandAnnotation.getNumber() | EditMode.Textannotation.getNumber() | EditMode.ThumbnailShow.getNumber()), true);
        PictureAnnotationHandler.getPictureAnnotationSource(clickedTask.mID);

        // The pair holds the document reference as key and the 1-based page as value.
        return new SIGNificantDataPair<>(clickedTask.getDocRefNumber(), pageIndex);
    }
    //endregion

    //region Picture intent Methods
    public static void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only the OK and cancelled result codes are handled; any other result code is ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case StaticIdentifier.REQUESTCODE_PICTUREANNOTATION_FROM_CAMERA: // camera picture
                        // The camera's small thumbnail extra is only logged. The full image is
                        // read from mTempFile, which was set when the capture intent was started.
                        if ((imageReturnedIntent != null) && (imageReturnedIntent.hasExtra("data"))) {
                            SIGNificantLog.d("PA thumbnail von der kamera!");
                        }
                        try {
                            // Any failure while decoding, including a file that does not decode to
                            // a bitmap, leads to the file-cannot-be-loaded dialog.
                            processImageFromIntent();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
                        }
                        break;
                    case StaticIdentifier.REQUESTCODE_PICTUREANNOTATION_FROM_GALLERY: // gallery picture
                        // Passes the returned intent so FileHandler can resolve the picked image
                        // into a temp file.
                        loadFileFromLocalSystem(imageReturnedIntent, null);
                        break;
                }
                break;
            case Activity.RESULT_CANCELED:
                // Both autostepping flags are cleared before autoStepNext is called.
                AutoSteppingHandler.sAutostepping = false;
                AutoSteppingHandler.sAutosteppingPaused = false;
                AutoSteppingHandler.autoStepNext();
                break;
        }
    }

    /**
     * opens the dialog for selecting the picture source of the given picture task
     *
     * @param clickedTaskId if already known the id of the picture annotation task, otherwise the id of the
     *                      currently selected picture rectangle is used.
     */
    public static void getPictureAnnotationSource(String clickedTaskId) {
        // With no id given, the currently selected rectangle is used, unless the view holds its
        // empty placeholder rectangle.
        if ((clickedTaskId == null) || (clickedTaskId.isEmpty())) {
            if (AppMembers.sDocumentView.mPictureRect != AppMembers.sDocumentView.mEmptyPictureRect) {
                clickedTaskId = AppMembers.sDocumentView.mPictureRect.mId;
            }
            else {
                clickedTaskId = null;
            }
        }

        // Stops without a dialog when no id can be resolved or no document or picture rectangle
        // list exists.
        if ((clickedTaskId == null) || (WorkstepDocumentHandler.mWorkstepDocument == null) ||
                (WorkstepDocumentHandler.mWorkstepDocument.mPictureRects == null)) {
            return;
        }
        boolean pictureRectFound = false;
        PictureRectangle signatureRectangle;
        // The dialog opens only for a matching rectangle that is enabled and not yet completed,
        // which keeps finished pictures from being replaced.
        Iterator<PictureRectangle> pictureRectangleIterator = WorkstepDocumentHandler.mWorkstepDocument.mPictureRects.iterator();
        while (pictureRectangleIterator.hasNext()) {
            signatureRectangle = pictureRectangleIterator.next();
            if (signatureRectangle.mId.equals(clickedTaskId) && signatureRectangle.mIsEnabled && !signatureRectangle.mIsCompleted) {
                pictureRectFound = true;
                break;
            }
        }
        if (!pictureRectFound) {
            return;
        }

        Bundle bundle = new Bundle();
        // The dialog receives the resolved id, so the camera or gallery choice applies to this
        // rectangle.
        bundle.putString("clickedTaskId", clickedTaskId);
        AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_PICTURE_ANNOTATION_TYPE, bundle);
        Task task = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(clickedTaskId);
        // The SDK listener learns of the task start only after the dialog has been requested.
        SdkEventListenerWrapper.sharedInstance().onWillStartTask(task);
    }

    /**
     * Opens the picture annotation camera for the given picture task.
     */
    public static void openPictureAnnotationCamera(String clickedTaskId) {
        // Requires a loaded document and a shown page, just as prepareAddPictureAnnotation does.
        if ((WorkstepDocumentHandler.mWorkstepDocument != null)
                && (AppMembers.sDocumentView.getCurrentItem() >= 0)) {
            startWorkstepImageIntent(clickedTaskId, null, PictureAnnotationType.CAMERA);
        }
    }

    /**
     * A non-empty path makes startWorkstepImageIntent load that file directly instead of opening a
     * picker.
     */
    public static void openPictureAnnotationGallery(String clickedTaskId, String path) {
        if ((WorkstepDocumentHandler.mWorkstepDocument != null)
                && (AppMembers.sDocumentView.getCurrentItem() >= 0)) {
            startWorkstepImageIntent(clickedTaskId, path, PictureAnnotationType.GALLERY);
        }
    }

    public static void startWorkstepImageIntent(String clickedTaskId, String path, PictureAnnotationType pictureAnnotationType) {
        // When online with a document that isNotSyncable reports true for, the document is synced
        // before the image source is opened.
        if (!AppMembers.sIsOffline && WorkstepDocumentHandler.mWorkstepDocument.isNotSyncable() &&
                (WorkstepDocumentHandler.mWorkstepDocument != null) && (WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) &&
                (WorkstepDocumentHandler.mWorkstepDocumentList != null)) {
            WorkstepDocumentHandler.syncWorkstepDocument(WorkstepDocumentHandler.mWorkstepDocument, true, true);
        }

        String pictureRectId = clickedTaskId;
        // Uses the same fallback to the selected rectangle as getPictureAnnotationSource; without
        // any id nothing is launched.
        if ((pictureRectId == null) || (pictureRectId.isEmpty())) {
            if (AppMembers.sDocumentView.mPictureRect != AppMembers.sDocumentView.mEmptyPictureRect) {
                pictureRectId = AppMembers.sDocumentView.mPictureRect.mId;
            }
            else {
                pictureRectId = null;
            }
        }
        if (pictureRectId == null) {
            return;
        }

        // check if the device has a camera
        if ((pictureAnnotationType == PictureAnnotationType.CAMERA) && !AppContext.mCurrentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_CAMERA_AVAILABLE);
            return;
        }

        //delete the attachment file if it was already created
        if ((mTempFile != null) && (mTempFile.exists())) {
            //noinspection ResultOfMethodCallIgnored
            mTempFile.delete();
        }

        // set camera or gallery intent
        if (pictureAnnotationType == PictureAnnotationType.CAMERA) {
            // A false return means the permission is not granted yet; the task id, path and type
            // are passed along with the request.
            if (!PermissionsHandler.sharedInstance().requestCameraPermission(AppContext.mContext, clickedTaskId, path, pictureAnnotationType)) {
                // Only a permanent denial shows the explanation dialog; otherwise the method just
                // returns while the system prompt is pending.
                if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.CAMERA) == PermissionState.DENIED_ALWAYS) {
                    // permission has been denied permanently -> we can't ask again for the permission
                    AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_CAMERA_PERMISSION);
                }
                return;
            }

            // The sIntentIsRunning flag blocks a second camera or picker launch while one is still
            // pending.
            if (!AppMembers.sIntentIsRunning) {
                AppMembers.sIntentIsRunning = true;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The output file name comes from the rectangle id, for example id "pic1" gives
                // "pic1_PA_photo.jpg", and it becomes the new mTempFile that
                // processImageFromIntent reads.
                mTempFile = SIGNificantFileProvider.prepareIntentForReceivedFile(intent, pictureRectId + "_PA_photo.jpg");
                try {
                    // When no app can take the picture, the exception is swallowed and no result
                    // follows.
                    AppContext.mCurrentActivity.startActivityForResult(intent, StaticIdentifier.REQUESTCODE_PICTUREANNOTATION_FROM_CAMERA);
                }
                catch (ActivityNotFoundException ex) {
                    // no camera app available, nothing to do
                }
            }
        }
        else { // get images from a gallery app
             // A given path skips the picker and is loaded at once.
             if ((path != null) && (!path.isEmpty())){
                 loadFileFromLocalSystem(null, path);
            }
            else if (!AppMembers.sIntentIsRunning) {
                AppMembers.sIntentIsRunning = true;
                // Opens a picker over images in external media storage; the result comes back
                // through onActivityResult with the gallery request code.
                Intent workstepImgGalPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                AppContext.mCurrentActivity.startActivityForResult(workstepImgGalPickIntent, StaticIdentifier.REQUESTCODE_PICTUREANNOTATION_FROM_GALLERY);
            }
        }
    }

    private static void loadFileFromLocalSystem(Intent intent, String path) {
        // The limit is stored in preferences as a string in kilobytes and is parsed to an int,
        // with the default taken from resources.
        int maxFileSizeKB = Integer.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_max_attachment_size), AppContext.mResources.getString(R.string.pref_default_max_attachment_size)));
        try {
            // FileHandler returns the loaded file, which becomes mTempFile before
            // processImageFromIntent decodes it.
            mTempFile = FileHandler.loadFileFromLocalSystem(intent, path, maxFileSizeKB);
            processImageFromIntent();
        } catch (Exception ex) {
            // An exception message equal to the FILE_SIZE_EXCEEDED type name selects the size
            // dialog, which is told the limit in kilobytes; any other failure shows the generic
            // load error.
            if ((ex.getMessage() != null) && (ex.getMessage().equals(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED.toString()))) {
                Bundle b = new Bundle();
                b.putInt("DialogParameter_MaxFileSize", maxFileSizeKB);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED, b);
            } else {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
            }
        }
    }

    /**
     * Loads the picture from the temp file into the picture annotation view and deletes the temp file.
     */
    private static void processImageFromIntent() throws Exception {
        // Does nothing without an existing temp file or a document view.
        if ((mTempFile != null) && (mTempFile.exists()) && (AppMembers.sDocumentView != null)){
            // open back attachment as Bitmap
            Bitmap pictureAnnotationSource = BitmapFactory.decodeFile(mTempFile.getAbsolutePath());
            // save width, height of original image for later
            int origWidth = pictureAnnotationSource.getWidth();
            // If decodeFile cannot decode the file it returns null, and reading the width then
            // throws, which both callers turn into the file-cannot-be-loaded dialog.
            int origHeight = pictureAnnotationSource.getHeight();

            //if it is camera take picture, check orientation of picture
            mPictureRotation = AttachAndAppendHandler.getPictureOrientation(mTempFile);
            //delete the last picture file which had been used as a source image for picture annotation
            //noinspection ResultOfMethodCallIgnored
            mTempFile.delete();

            // if running standalone, the source image is downsized to the default maximum width and height
            if (AppContext.isStandaloneApp())
            {
                // initialize the final width and height of the image
                int adaptedWidth = origWidth;
                int adaptedHeight = origHeight;

                // downsize the image only when it is exceeding the maximum width
                // and alter the height accordingly
                if (origWidth > sDefaultMaxPicturesWidth)
                {
                    // At this point a higher accuracy is needed
                    float ratio = (float)origWidth / sDefaultMaxPicturesWidth;
                    // Width is limited first. For a 4000 × 3000 image the ratio is 1.5625, so the
                    // height becomes round(3000 / 1.5625) = 1920 and the width 2560, and the
                    // height check then leaves it unchanged.
                    adaptedHeight = Math.round(origHeight / ratio);
                    adaptedWidth = sDefaultMaxPicturesWidth;
                }

                // downsize the image only when it is exceeding the maximum height
                // and alter the width accordingly
                if (adaptedHeight > sDefaultMaxPictureHeight)
                {
                    float ratio = (float)adaptedHeight / sDefaultMaxPictureHeight;
                    // Height is then limited. For a 3000 × 4000 image the width step gives 2560 ×
                    // 3413; since 3413 exceeds 1920, the ratio is about 1.7776, which gives a
                    // width of round(2560 / 1.7776) = 1440 and a final size of 1440 × 1920.
                    adaptedWidth = Math.round(adaptedWidth / ratio);
                    adaptedHeight = sDefaultMaxPictureHeight;
                }

                // if the height and width was altered, (due to the image exceeding
                // one or both of the limiting sides) then the original image needs to
                // be resized and the old image needs to be dumped.
                if ((adaptedHeight != origHeight) || (adaptedWidth != origWidth))
                {
                    // Scales only when a side changed, so a 1600 × 1200 picture is used as
                    // decoded; the original bitmap is released once the scaled copy exists.
                    Bitmap pictureAnnotationSourceAdapted = Bitmaps.scaleWithJNIBitmapholder(pictureAnnotationSource, adaptedWidth, adaptedHeight);
                    Bitmaps.dumpBitmap(pictureAnnotationSource);
                    pictureAnnotationSource = pictureAnnotationSourceAdapted;
                }
            }

            // set the picture annotation source to the document images TouchImageView
            AppMembers.sDocumentView.setPictureRectSourceImage(pictureAnnotationSource);
            // Fits the picture to the selected rectangle's screen size. The int casts drop
            // fractions, so a width of 300.8 becomes 300, and mPictureRect must not be null here.
            AppMembers.sDocumentView.mPictureAnnotationSourceView.fitToSize(PictureAnnotationZoomMode.FullPage, (int) AppMembers.sDocumentView.mPictureRect.getScreenRect().width(), (int) AppMembers.sDocumentView.mPictureRect.getScreenRect().height());
        }
    }
    //endregion
    //endregion

    //region Picture GUI
    /**
     * show or hide the skip button depending on whether autostepping is the case or not
     * @param annotation the current annotation
     */
    public void setSkipButtonVisibility(String annotation) {
        if (mSkipPictureAnnotation != null) {
            // Whether the skip button shows depends on the autostepping state for the given
            // annotation.
            mSkipPictureAnnotation.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(annotation));
        }
    }

    public void setZoomInButtonVisibility(Boolean shouldBeVisible){
        // The Boolean argument is unboxed, so it must not be null, and setupGuiButtons must have
        // found the zoom-in button.
        if(shouldBeVisible) {
            mPictureZoomIn.setImageAlpha(BUTTON_ENABLED_ALPHA);
        } else {
            mPictureZoomIn.setImageAlpha(BUTTON_DISABLED_ALPHA);
        }
    }

    public void setZoomOutButtonVisibility(Boolean shouldBeVisible){
        // Same rules as for zooming in: a non-null argument and a zoom-out button found by
        // setupGuiButtons.
        if(shouldBeVisible) {
            mPictureZoomOut.setImageAlpha(BUTTON_ENABLED_ALPHA);
        } else {
            mPictureZoomOut.setImageAlpha(BUTTON_DISABLED_ALPHA);
        }
    }
    //endregion
}
