package com.evberel.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.InputMode;
import com.evberel.enums.TaskType;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SingletonDestroyer;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Task;
import java.io.File;
import java.util.Timer;

public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener, View.OnTouchListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static int delete;

    public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask;

    private static int AbsSerializeDAO;

    private Timer mAlarmTimer_OverlayActionBar;

    private DocumentImageBroadcastReceiver mMessageReceiver = new DocumentImageBroadcastReceiver(this);

    
    
    @Override
    public void onDestroy () {
        super.onDestroy();
        
        SIGNificantLog.i("Significant", "DocumentImage, onDestroy, isFinishing(): " + isFinishing());
        
        // isFinishing() separates a real close from a configuration change: app files, handler
        // singletons, the session id, the temp file and queued tasks are torn down only when the
        // activity is finishing, so a rotation keeps the running workstep alive.
        if (isFinishing()) {
            FileHandler.deleteOldAppFiles();
            SingletonDestroyer.destroyAllHandler();
        }
        
        // Unregistering always happens, finishing or not, because each new instance registers its
        // own receiver object and a stale registration would keep this destroyed activity
        // reachable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        
        // cancel() stops future runs of the overlay action bar timer; purge() then drops the
        // cancelled tasks from its queue so they release their references to this activity.
        if (mAlarmTimer_OverlayActionBar != null) {
            mAlarmTimer_OverlayActionBar.cancel();
            mAlarmTimer_OverlayActionBar.purge();
        }
        if (AppMembers.sDocumentView != null) {
        	// The form-field bitmaps are static and shared across instances, so they are dumped
        	// whenever the document view existed, even on a configuration change; they are
        	// expected to be rebuilt with the next view.
        	TouchImageViewPager.mCheckBoxBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mCheckBoxBitmap);
        	TouchImageViewPager.mCheckBoxDisabledBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mCheckBoxDisabledBitmap);
        	TouchImageViewPager.mRadioButtonBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRadioButtonBitmap);
        	TouchImageViewPager.mRadioButtonDisabledBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRadioButtonDisabledBitmap);
        	TouchImageViewPager.mRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectBitmap);
        	TouchImageViewPager.mAdhocRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mAdhocRectBitmap);
        	TouchImageViewPager.mTransactionCodeRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mTransactionCodeRectBitmap);
        	TouchImageViewPager.mRectRequiredBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectRequiredBitmap);
        	TouchImageViewPager.mTransactionCodeRectRequiredBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mTransactionCodeRectRequiredBitmap);
        	TouchImageViewPager.mRectSelectedBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectSelectedBitmap);
        	TouchImageViewPager.mAdhocSelectedRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mAdhocSelectedRectBitmap);
        	TouchImageViewPager.mTransactionCodeRectSelectedBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mTransactionCodeRectSelectedBitmap);
        	TouchImageViewPager.mInactiveRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mInactiveRectBitmap);
        	
        	TouchImageViewPager.mRect9Patch = Bitmaps.dumpNinePatch(AppMembers.sDocumentView.getRectBitmap());
        	// The transaction-code, inactive, selected, confirm-reading and combo-box nine-patches
        	// are dumped from their own static fields, while the plain and required rect
        	// nine-patches come from the document view's current objects, so the view must still
        	// be non-null at this point.
        	TouchImageViewPager.mTransactionCodeRect9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mTransactionCodeRect9Patch);
        	TouchImageViewPager.mRectRequired9Patch = Bitmaps.dumpNinePatch(AppMembers.sDocumentView.getSignRectBitmap());
        	TouchImageViewPager.mTransactionCodeRectRequired9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mTransactionCodeRectRequired9Patch);
        	TouchImageViewPager.mInactiveRect9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mInactiveRect9Patch);
        	TouchImageViewPager.mRectSelected9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mRectSelected9Patch);
        	TouchImageViewPager.mTransactionCodeRectSelected9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mTransactionCodeRectSelected9Patch);
        	TouchImageViewPager.mConfirmReadingBorder = Bitmaps.dumpNinePatch(TouchImageViewPager.mConfirmReadingBorder);
        	TouchImageViewPager.mConfirmReadingBorderRequired = Bitmaps.dumpNinePatch(TouchImageViewPager.mConfirmReadingBorderRequired);
        	TouchImageViewPager.mComboBoxDrawable = Bitmaps.dumpNinePatch(TouchImageViewPager.mComboBoxDrawable);
            
            if (isFinishing()) {
                AutoSteppingHandler.onDestroy();
                File xmlSaveDocFilesDir = new File(getFilesDir(), "recentWorkstepDocLinks");
                // When a workstep document list is still held in memory or saved recent-document
                // links exist on disk, the background bitmaps may be reused later, so the vector
                // is only detached; otherwise every bitmap in it is dumped and deleted.
                if ((WorkstepDocumentHandler.mWorkstepDocumentList != null)
                        || (xmlSaveDocFilesDir.exists())) {
                    //die alten Bitmaps sollen NICHT geloescht werden!
                    SIGNificantLog.d("DocumentImage, onDestroy, nulle nur alle alten backgroundbitmaps und l\u00f6sche sie nicht!");
                    AppMembers.sDocumentView.setBitmapRefVector(null);
                } else {
                    //die alten Bitmaps sollen geloescht werden!
                    SIGNificantLog.d("DocumentImage, onDestroy, dumpe und l\u00f6sche alle alten backgroundbitmaps!");
                    AppMembers.sDocumentView.setBitmapRefVector(deleteBitmapRefVector(AppMembers.sDocumentView.getBitmapRefVector()));
                }
            }
            // Clearing the shared view reference only after every dump above is required, because
            // the nine-patch dumps and the bitmap-vector handling read from it; once nulled,
            // delayed callbacks such as the one posted in switchAktZoomMode see null and do
            // nothing.
            AppMembers.sDocumentView = null;
        }

        if (isFinishing()) {
        	AppMembers.sSessionId = null;
        	//delete the temporary file
        	if (AttachAndAppendHandler.mTempFile != null && AttachAndAppendHandler.mTempFile.exists()) {
        		AttachAndAppendHandler.mTempFile.delete();
        	}
        	mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(mAsyncWebServiceTask);
            // Running and queued pool tasks are both removed, so nothing started for this session
            // reports back after the activity is gone.
            GeneralUtils.removeConfigChangeAwareAsyncTasks(ThreadPool.sharedInstance().getTasksRunning());
            GeneralUtils.removeConfigChangeAwareAsyncTasks(ThreadPool.sharedInstance().getTasksQueued());
            // An empty Intent with RESULT_OK is set before finish() so the caller receives a
            // result even though no data is passed back.
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }


    /**
     * The subtitle shows open versus total tasks. Read-agreement tasks never count as open, and
     * the agreement task is taken off the total. Example: 5 tasks including one agreement, 2 of
     * them completed, plus 3 adhoc rects with 1 completed gives open 2 + (3 - 1) = 4 and total 4 +
     * 3 = 7.
     */
    private void updateTaskListCount() {
        boolean documentOpen = (WorkstepDocumentHandler.mWorkstepDocument != null);
        boolean validTaskList = documentOpen && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks != null;
        if (validTaskList) {
            int rectsCount = 0;
            int adhocCount = 0;
            int completedCount = 0;
            for (Task task : WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
                if (!task.isCompleted() && task.mType != TaskType.ReadAgreement) {
                    rectsCount++;
                }
            }
            int totalCount = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().size()
                    - (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask() != null ? 1 : 0);

            // Adhoc signature and picture rects count as tasks only in the standalone app and only
            // when the matching preference is on; the picture list is null-checked because it may
            // be absent.
            if (AppContext.isStandaloneApp()) {
                boolean adhocSignAsTask = AppContext.mPreferences.getBoolean(
                        AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask),
                        AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks));
                boolean adhocPictureAsTask = AppContext.mPreferences.getBoolean(
                        AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask),
                        AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_picture_asTasks));
                if (adhocSignAsTask) {
                    for (SignatureRectangle rect : WorkstepDocumentHandler.mWorkstepDocument.mRects) {
                        if (rect.isSignatureAdhoc()) {
                            adhocCount ++;
                            if (rect.mIsCompleted) {
                                completedCount ++;
                            }
                        }
                    }
                }
                if (adhocPictureAsTask && WorkstepDocumentHandler.mWorkstepDocument.mPictureRects != null) {
                    for (PictureRectangle rect : WorkstepDocumentHandler.mWorkstepDocument.mPictureRects) {
                        if (rect.isPictureAdhoc()) {
                            adhocCount++;
                            if (rect.mIsCompleted) {
                                completedCount++;
                            }
                        }
                    }
                }
            }
            rectsCount += adhocCount - completedCount;
            totalCount += adhocCount;
            // A total of zero clears the subtitle instead of showing "0 of 0".
            if (totalCount != 0) {
                String entries = String.format(getString(R.string.tasklistentries), rectsCount, totalCount);
                getSupportActionBar().setSubtitle(entries);
            } else {
                getSupportActionBar().setSubtitle(null);
            }
        } else {
            getSupportActionBar().setSubtitle(null);
        }
    }

    public void setWorkstepIconsVisibility(boolean isVisible) {
        AppMembers.sWorkstepIconsVisibility = isVisible;
        invalidateOptionsMenu();
        SIGNificantLog.d("setWorkstepIconsVisibility, rufe updateTaskListCount!");
        updateTaskListCount();
        updateGlobalSyncState();
    }

    /**
     * This does nothing unless the app was started to process a single intent; then the current
     * activity closes with the given result.
     */
    public static void finishAfterIntentProcessed(boolean resultOkay) {
        if (AppMembers.sFinishAfterIntentProcessed) {
            AppContext.mCurrentActivity.setResult(resultOkay ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            AppContext.mCurrentActivity.finish();
        }
    }

    /**
     * The id of the document that was open is passed back under a fixed extra key so the caller
     * can reopen it.
     */
    public static void finishActivity(String documentWasOpen, boolean successfully) {
        Intent data = new Intent();
        data.putExtra("LAST_OPENED_DOCUMENT_ID_BEFORE_APP_CLOSED", documentWasOpen);
        AppContext.mCurrentActivity.setResult(successfully ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        AppContext.mCurrentActivity.finish();
    }

    /**
     * Double-tap style toggle between FullPage and Fit2Width. It is ignored with no current page,
     * no current view, or while freehand annotation is active, and also on the Idle and Help
     * backgrounds.
     */
    public void switchAktZoomMode(float xPos, float yPos) {
        if (AppMembers.sDocumentView.getCurrentItem() < 0 || AppMembers.sDocumentView.getCurView() == null || AppMembers.sDocumentView.getActInputMode() == InputMode.FreehandAnnotation) {
            return;
        }
        if (AppMembers.sDocumentView.mBackgroundImageType != BackgroundImageType.Idle && AppMembers.sDocumentView.mBackgroundImageType != BackgroundImageType.Help) {
            // A 15-pixel margin around the touch point gives a 30 by 30 screen rect; it is mapped
            // into document coordinates with the inverted matrix before the page bitmap is
            // rebuilt, so it can be mapped back to the new zoom afterwards.
            float unimportantRectSize = 15;
            RectF touchedRect = new RectF(xPos - unimportantRectSize, yPos - unimportantRectSize, xPos + unimportantRectSize, yPos + unimportantRectSize);

            Matrix docMatrix = new Matrix();
            AppMembers.sDocumentView.getCurMatrix().invert(docMatrix);

            RectF docRect = new RectF();
            docMatrix.mapRect(docRect, touchedRect);

            if (AppMembers.sDocumentView.getCurView().mAktZoomMode == ZoomMode.FullPage) {
                AppMembers.sDocumentView.getCurView().mAktZoomMode = ZoomMode.Fit2Width;
            } else {
                AppMembers.sDocumentView.getCurView().mAktZoomMode = ZoomMode.FullPage;
            }
            RectF screenRect;
            if (AppMembers.sDocumentView.getCurrentItem() >= 0) {
                SIGNificantDataPair docRefAndPageNumber;
                boolean multipleDocumentsWithinWorkstep = WorkstepDocumentHandler.mWorkstepDocument != null;
                if (multipleDocumentsWithinWorkstep) {
                    docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
                } else {
                    // Without a workstep document there is a single document, so document
                    // reference 1 and the view index as page number are used.
                    docRefAndPageNumber = new SIGNificantDataPair<>(1, AppMembers.sDocumentView.getCurrentItem());
                }
                setPageBitmap((int) docRefAndPageNumber.getValue(), (int) docRefAndPageNumber.getKey(), AppMembers.sDocumentView.getCurView().mAktZoomMode);
            } else {
                AppMembers.sDocumentView.invalidate();
            }
            // In FullPage the whole page is shown, so only the fit-to-width mode scrolls to the
            // touched area.
            if (AppMembers.sDocumentView.getCurView().mAktZoomMode != ZoomMode.FullPage) {
                screenRect = new RectF();
                AppMembers.sDocumentView.getCurMatrix().mapRect(screenRect, docRect);
                AppMembers.sDocumentView.navigateToRect(screenRect);
            }

            // The active form field is cleared 150 ms later, after the zoom change settles; the
            // null check covers the view being destroyed in the meantime.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppMembers.sDocumentView != null) {
                                AppMembers.sDocumentView.unsetAktPdfFormField();
                            }
                        }
                    });
                }

            }, 150);

        }
    }
}
