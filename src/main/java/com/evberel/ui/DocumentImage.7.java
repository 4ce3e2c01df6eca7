package com.evberel.ui;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.TouchImageViewState;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Draw;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import java.io.File;
import java.util.Vector;

public class DocumentImage extends AppCompatActivity
                           implements
                           SharedPreferences.OnSharedPreferenceChangeListener,
                           View.OnDragListener, View.OnTouchListener,
                           ActivityCompat.OnRequestPermissionsResultCallback
{
    /// step counters
    private static int sStepCounterA;
    private static int sStepCounterB;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each branch that removes a selected rect, text annotation or picture makes the workstep
        // icons visible again, since the selection is gone.
        if(item.getItemId() == R.id.context_opt_delete) {
            AppMembers.sDocumentView.removeAktRect();
            DocumentImage.this.setWorkstepIconsVisibility(true);
        } else if(item.getItemId() == R.id.context_opt_sign) {
            SignHandler.captureSignature();
        } else if(item.getItemId() == R.id.context_text_annotation_opt_delete) {
            // remove text (accessible via selected text annotation)
            AppMembers.sDocumentView.removeAktTextAnnotation(true);
            DocumentImage.this.setWorkstepIconsVisibility(true);
        } else if(item.getItemId() == R.id.context_opt_confirm_read) {
            ConfirmReadingHandler.onContextItemSelected(WorkstepDocumentHandler.mWorkstepDocument);
        } else if(item.getItemId() == R.id.context_confirmread_opt_cancel) {
            // stop auto stepping, then set reading task to default not-read state
            AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.AutoStepCancel);
        } else if(item.getItemId() == R.id.context_opt_confirm_read_skip) {
            // skip the current reading task and step to the next one
            AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.AutoStepNext);
        } else if(item.getItemId() == R.id.context_opt_add_picture_from_camera) {
            PictureAnnotationHandler.openPictureAnnotationCamera(null);
        } else if(item.getItemId() == R.id.context_opt_add_picture_from_gallery) {
            PictureAnnotationHandler.openPictureAnnotationGallery(null, null);
        } else if(item.getItemId() == R.id.context_opt_delete_picture) {
            // look for active pictureRect and remove  it
            AppMembers.sDocumentView.removePictureRect();
            DocumentImage.this.setWorkstepIconsVisibility(true);
        } else if(item.getItemId() == R.id.context_opt_docarea_signature) {
            // if document view is selected, allow user to create a new signature rect
            if(AppMembers.sDocumentView.getCurView() != null) {
                // The long-press coordinates stored before the context menu opened decide where
                // the new rect is placed.
                AppMembers.sDocumentView.getCurView().createNewSignRectOnScreen(AppMembers.sLongPressX, AppMembers.sLongPressY);
            }
        } else if(item.getItemId() == R.id.context_opt_docarea_direct_signature) {
            // if document view is selected, create a new signature rect and capture the signature
            if(AppMembers.sDocumentView.getCurView() != null) {
                AppMembers.sDocumentView.getCurView().createNewSignRectOnScreen(AppMembers.sLongPressX, AppMembers.sLongPressY);
                // The rect is created first so the signature capture has a rect to sign into.
                SignHandler.captureSignature();
            }
        } else if(item.getItemId() == R.id.context_opt_docarea_text_annotation) {
            try {
                ///--------------
                /// only if document view is selected, allow user to create a new text annotation
                if(AppMembers.sDocumentView.getCurView() == null) {
                    // Returns true to consume the item even though nothing was created.
                    return true;
                }
                // The view state is reset and old annotation, form field and edit text are cleared
                // before the new annotation is created, so only one text input is active.
                AppMembers.sDocumentView.getCurView().setState(TouchImageViewState.NONE);
                // remove tmp annotation text
                AppMembers.sDocumentView.unsetAktTextAnnotation();

                AppMembers.sDocumentView.openTextAnnotation(AppMembers.sDocumentView.getEditTextAnnotationView().getVisibility());

                // clear the selected form field
                AppMembers.sDocumentView.unsetAktPdfFormField();
                // clear an old edittext view we had for an annotation before this one
                AppMembers.sDocumentView.clearTextAnnotationEditText();

                ///--------------
                /// Erzeuge text annotation rect, und initialisiere diesen
                TextAnnotation curTextAnnotation = AppMembers.sDocumentView.getCurView().createNewTextAnnotationOnScreen(null, AppMembers.sLongPressX, AppMembers.sLongPressY);
                // if a text annotation could be created at the requested point
                if(curTextAnnotation != null) {
                    // add the new text annotation to the document view's collection
                    AppMembers.sDocumentView.mTextAnnotations.add(curTextAnnotation);

                    ///--------------
                    /// Das neue textAnnotation Objekt hat noch keine textRects - die werden jetzt generiert
                    curTextAnnotation.generateAllTextRects();

                    ///--------------
                    /// place the edit text over the new text annotation
                    Draw.updateTextAnnotationEditText(AppMembers.sDocumentView.mTextinput,
                            curTextAnnotation.mScreenRect,
                            curTextAnnotation.mPaint.getTextSize());
                    AppMembers.sDocumentView.showTextAnnotationEditText(curTextAnnotation, true);
                    AppMembers.sDocumentView.invalidate();
                }
            } catch(Exception e) {
                // Any failure while creating the text annotation is only logged; the item is still
                // reported as handled.
                e.printStackTrace();
            }
        } else if(item.getItemId() == R.id.context_opt_docarea_picture_annotation) {
            // if document view is selected, allow user to create a new picture rect
            if(AppMembers.sDocumentView.getCurView() != null) {
                AppMembers.sDocumentView.getCurView().createNewPictureRectOnScreen(AppMembers.sLongPressX, AppMembers.sLongPressY);
            }
        } else if(item.getItemId() == R.id.context_opt_cancel ||
                  item.getItemId() == R.id.context_text_annotation_opt_cancel ||
                  item.getItemId() == R.id.context_opt_docarea_cancel) {
            // The cancel items can arrive without a document view, hence the null check that the
            // other branches do not make.
            if(AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.unsetAktRect();
                AppMembers.sDocumentView.unsetPictureRect();
                AppMembers.sDocumentView.unsetAktTextAnnotation();
            }
        } else {
            // Unknown items go to the superclass; every handled item returns true.
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Extracts the bitmap for the given pageIndex and docRefNumber and applies it to the image
     * view. If this bitmap doesn't no longer exist, it is retrieved from network.
     *
     * @param pageIndex    position of the page in WorkstepDocument
     * @param docRefNumber reference number of the document
     */
    public void setPageBitmapFromThumbnailList(int pageIndex, int docRefNumber, ZoomMode zoomMode)
    {
        setPageBitmap(pageIndex, docRefNumber, zoomMode);
    }


    /**
     * Extracts the bitmap for the given pageIndex and docRefNumber and applies it to the image
     * view. If this bitmap doesn't no longer exist, it is retrieved from network.
     *
     * @param inPageIndex    position of the page in WorkstepDocument
     * @param inDocRefNumber reference number of the document
     */
    public void setPageBitmap(int inPageIndex, int inDocRefNumber, ZoomMode inAktZoomMode) {
        int index = -1;

        if(WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }

        if(WorkstepDocumentHandler.mWorkstepDocument != null) {
            index = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(inPageIndex, inDocRefNumber);
        }
        // store new active page and document reference in WorkstepDocument structure
        WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = inPageIndex;
        WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = inDocRefNumber;

        if(AppMembers.sDocumentView.getBitmapRefVector() == null) {
            return;
        }

        //parameter validation
        //ensures being with ranges
        if(index < 0) {
            index = 0;
        }
        else if(index >= AppMembers.sDocumentView.getBitmapRefVector().size()) {
            index = AppMembers.sDocumentView.getBitmapRefVector().size() - 1;
        }

        // if workstepInfo exists
        if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null) {
            // and somehow the policy info is available, too
            if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo != null) {
                // and the policy contains workstep tasks
                if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks != null) {
                    // and a AgreementTask and the workstep status are available
                    if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask() != null &&
                       WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepStatus != null) {
                        Task agreementTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask();
                        // and the agreement ist not entirely completed until now
                        if(!agreementTask.isCompleted()) {
                            // and the agreement was not already accepted or declined
                            if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted) == WorkstepAgreementEnum.Unread)
                            {
                                // show the agreement dialog
                                AppContext.mCurrentActivity.showDialog(119);
                                return;
                            }
                        }

                        // and the agreement task is not completed and the agreement was declined
                        if(!agreementTask.isCompleted() &&
                           WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted) == WorkstepAgreementEnum.Declined)
                        {
                            SIGNificantToast.makeText(AppContext.mContext, getString(R.string.toast_agreement_declined), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }

        BitmapReference newBitmapRef = (BitmapReference) AppMembers.sDocumentView.getBitmapRefVector().get(index);

        if(newBitmapRef == null) {
            return;
        }

        int oldIndex = AppMembers.sDocumentView.getCurrentItem();

        // check if index hast been changed ...
        if(oldIndex != index) {
            ///--------------
            /// aktive seite im document view setzen
            AppMembers.sDocumentView.setAktBitmapIndex(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
            ///--------------
            /// edittextview fuer formularfelder der seite ein- oder ausblenden
            AppMembers.sDocumentView.updateFormFillingEditTextVisibility();
            AppMembers.sDocumentView.hideEditTextAnnotation();
            ///--------------
            // cancel a running freehand annotation
            FreehandAnnotationHandler freehandAnnotationHandler = FreehandAnnotationHandler.sharedInstance();
            freehandAnnotationHandler.cancelFreehandAnnotation();

            // Wird bei Seitenwechsel eine laufende Bildannotation beendet
            PictureAnnotationHandler pictureAnnotationHandler = PictureAnnotationHandler.sharedInstance();
            pictureAnnotationHandler.cancelPictureAnnotation();

            ///--------------
            if(ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                ThumbnailHandler.sharedInstance().mThumbnailListView.setPageNumber(index);
            }

            ///--------------
            /// without auto stepping, the current reading task and selections are dropped on page change
            if(AutoSteppingHandler.sAutostepping == false) {
                AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.KeepSelected);
                AppMembers.sDocumentView.unsetAktRect();
                AppMembers.sDocumentView.unsetPictureRect();
            }

            ///--------------
            if(AppMembers.sDocumentView.getCurView() != null &&
               AppMembers.sDocumentView.getCurView().mDPI != newBitmapRef.getDPI()) {
                SIGNificantLog.d("DocumentImage, setPageBitmap, AppMembers.sDocumentView DPI aktuelle seite: " + AppMembers.sDocumentView.getCurView().mDPI +
                                 ", AppMembers.sDocumentView DPI nächste seite: " + newBitmapRef.getDPI() +
                                 ". ändere zoom mode von " + inAktZoomMode + " auf ZoomMode.FullPage.");
                inAktZoomMode = ZoomMode.FullPage;
            }

        }

        if(newBitmapRef.isCached2Disk()) {
            ///--------------
            /// Bild war auf disk. Es kann direkt der bitmap-daten verwendet werden

            // temporarily remember to use document
            AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Document;

            try {
                if(AppMembers.sDocumentView.getCurView() != null) {
                    AppMembers.sDocumentView.getCurView().mAktZoomMode = inAktZoomMode;
                    // A null image is passed; the view is expected to take the page from the
                    // active bitmap index set above.
                    AppMembers.sDocumentView.getCurView().setImage(null, inAktZoomMode);
                }

                AppMembers.sDocumentView.invalidate();
            } catch(OutOfMemoryError oome) {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
            }
        } else {
            SIGNificantLog.d("setPageBitmap, habe seite " + index + " nicht auf disk gefunden! Muß aus Netz laden!");
            ///--------------
            /// Bild war nicht auf disk. Deshalb aus Netz laden ...
            SIGNificantDataPair<Integer, Integer> retPair
                = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(index);

            // The download target is re-derived from the clamped index, so after clamping the
            // stored page and doc reference name the page actually requested from the network, not
            // the original arguments.
            WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = retPair.getValue();
            WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = retPair.getKey();

            ///--------------
            /// ohne gueltige doc id werden die bilder auf dem alten weg geladen
            if(!newBitmapRef.hasValidDocId()) {
                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
            } else {
                WorkstepDocumentHandler.retrieveAllPagePNGs(WorkstepDocumentHandler.mWorkstepDocument);
            }
        }
    }

    /**
     * update the global sync state and the navigation drawer on the main thread
     */
    public static void updateGlobalSyncState() {
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();

        // Sync state and drawer updates touch views, so they run directly on the main thread and
        // are posted to it from any other thread.
        if(myLooper == mainLooper) {
            SyncStateManager.sharedInstance().updateGlobalSyncState(WorkstepDocumentHandler.mWorkstepDocumentList);
            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.SyncStateList);
            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = () -> {
                SyncStateManager.sharedInstance().updateGlobalSyncState(WorkstepDocumentHandler.mWorkstepDocumentList);
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.SyncStateList);
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
            };
            handler.post(runnable);
        }
    }

    /**
     * update subtitle text to show download progress
     */
    public void updateDownloadTextAndIcon() {
        String pageText;
        // return, if there is no workstep document
        if(WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }

        /** remember pages to download */
        Vector<Integer> pagesToDownload = new Vector<Integer>();
        int pageCount = 0;
        int pageCountOnDisk = 0;

        // count pages only if the bitmap vector exists
        if((WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector != null)) {
            pageCount = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.size();
        }

        for(int pageCounter = 0; pageCounter < pageCount; pageCounter++) {
            if(!WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.get(pageCounter).isCached2Disk()) {
                pagesToDownload.add(pageCounter);
            } else {
                pageCountOnDisk++;
            }
        }

        // if all pages are available on disk, update the task list count
        if(pageCountOnDisk == pageCount) {
            SIGNificantLog.d("updateDownloadTextAndIcon, rufe updateTaskListCount!");
            updateTaskListCount();
            return;
        }

        // Singular text takes only the total; plural text takes pages on disk and total, for
        // example "2 of 5".
        if(pageCount == 1) {
            pageText = String.format(DocumentImage.this.getString(R.string.hint_downloading_page),
                                     pageCount);
        } else {
            // otherwise there are several pages which aren't shown yet => define texts accordenly
            pageText = String.format(DocumentImage.this.getString(R.string.hint_downloading_pages),
                                     pageCountOnDisk, pageCount);
        }
        this.getSupportActionBar().setSubtitle(pageText);
    }

    /**
     * Deletes the files of all bitmapRefs in the given vector.
     *
     * @param vectorToDelete Vector with bitmapRefs that have to be deleted
     * @return null
     */
    public static Vector<BitmapReference> deleteBitmapRefVector(Vector<BitmapReference> vectorToDelete) {
        // Returns null for any input, so callers can clear their field in one step: field =
        // deleteBitmapRefVector(field).
        if(vectorToDelete != null) {
            for (BitmapReference bitmapRef : vectorToDelete) {
                deleteBitmapReference(bitmapRef);
            }
            vectorToDelete = null;
        }
        return vectorToDelete;
    }

    /**
     * delete the thumbnail and bitmap files of bitmapRef
     *
     * @param bitmapRef bitmap reference whose files are deleted
     */
    public static void deleteBitmapReference(BitmapReference bitmapRef) {
        ///--------------
        /// Wenn ein thumbnail file da ist, wird es gelöscht
        if(bitmapRef.getPath2Thumbnail() != null) {
            File thumbnailFile = new File(bitmapRef.getPath2Thumbnail());
            SIGNificantLog.d("DocumentImage, deleteBitmapReference, versuche thumbnail " + thumbnailFile + " zu löschen!");

            if(thumbnailFile.exists()) {
                thumbnailFile.delete();
                SIGNificantLog.d("DocumentImage, deleteBitmapReference, habe thumbnail " + thumbnailFile + " gelöscht!");
                // The disk flag is cleared only when a file actually existed, whatever the result
                // of delete(); a reference whose files were already gone keeps its flag.
                bitmapRef.setCached2Disk(false);
            }
        }

        ///--------------
        /// Wenn das bitmap file da ist, wird es gelöscht
        if(bitmapRef.getPath2File() != null) {
            File bitmapFile = new File(bitmapRef.getPath2File());
            SIGNificantLog.d("DocumentImage, deleteBitmapReference, versuche bitmap " + bitmapFile + " zu löschen!");

            if(bitmapFile.exists()) {
                bitmapFile.delete();
                SIGNificantLog.d("DocumentImage, deleteBitmapReference, habe bitmap " + bitmapFile + " gelöscht!");
                bitmapRef.setCached2Disk(false);
            }
        }
    }
}
