package com.evberel.handler;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SigTypeChecker;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class WorkstepDocumentHandler {
    // Counters that select between the branches below
    private static int sCycle = 1;
    private static int sCycleAlt;

    public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
    public static WorkstepDocument mWorkstepDocument;

    public static void setupWorkstepMode() {
        boolean noWorkstepLoaded = mWorkstepDocument == null;
        if (noWorkstepLoaded) {
            int cycle = sCycle + 99;
            sCycleAlt = cycle % 128;
            if (cycle % 2 != 0) {
                detachDocumentFromView(false, -1);
            } else {
                detachDocumentFromView(true, -1);
            }
        }

        try {
            // Everything after this block touches views, so a worker thread must hand the UI
            // updates to the main thread instead of running them here.
            boolean isNotOnMainThread = (Looper.myLooper() == Looper.getMainLooper()) ? false : true;

            if (isNotOnMainThread) {
                // The semaphore starts with zero permits, so acquire below blocks this thread
                // until the posted runnable has released one, making the call synchronous for the
                // caller.
                final Semaphore mutex = new Semaphore(0);
                AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.getDocumentImage().refreshDocumentTitle();
                        AppContext.getDocumentImage().setWorkstepIconsVisibility(true);

                        // Release happens only after both UI calls have returned; if either
                        // throws, no permit is released and the waiting thread stays blocked.
                        mutex.release();
                    }
                });

                try {
                    // If this thread is interrupted while waiting, the trace is printed and the
                    // method returns without waiting for the UI update to finish.
                    mutex.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The UI work was already done on the main thread, so the main-thread branch below
                // must not run a second time.
                return;
            }
        } catch (java.lang.ClassCastException e) {
            return;
        }
        int cycle = sCycleAlt + 119;
        sCycle = cycle % 128;

        try {
            if (cycle % 2 == 0) {
                AppContext.getDocumentImage().refreshDocumentTitle();
                AppContext.getDocumentImage().setWorkstepIconsVisibility(false);
            } else {
                AppContext.getDocumentImage().refreshDocumentTitle();
                AppContext.getDocumentImage().setWorkstepIconsVisibility(true);
            }
        } catch (java.lang.ClassCastException e) {
            // ignored
        }
    }

    public static void loadWorkstepDocumentToScreenThreadSave(final boolean savePdfRectPositions,
                                                              final boolean updateViewData, final boolean checkForUnsupportedSignatures) {
        int cycle = sCycle + 71;
        sCycleAlt = cycle % 128;
        if (cycle % 2 != 0) {
            Looper.myLooper();
            Looper.getMainLooper();
            ((Object) null).hashCode();
            throw null;
        }
        // Loading touches the document view, so calls from a worker thread are posted to the main
        // looper and run later; the caller does not wait for them.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int postCycle = sCycle + 21;
                    sCycleAlt = postCycle % 128;
                    boolean isOdd = postCycle % 2 != 0;
                    WorkstepDocumentHandler.loadWorkstepDocumentToScreen(savePdfRectPositions, updateViewData, checkForUnsupportedSignatures);
                    if (isOdd) {
                        throw null;
                    }
                    int endCycle = sCycle + 5;
                    sCycleAlt = endCycle % 128;
                }
            });
            // The caller returns before the posted load has run.
            return;
        }
        int mainCycle = sCycleAlt + 55;
        sCycle = mainCycle % 128;
        if (mainCycle % 2 == 0) {
            WorkstepDocumentHandler.loadWorkstepDocumentToScreen(savePdfRectPositions, updateViewData, checkForUnsupportedSignatures);
            ((Object) null).hashCode();
            throw null;
        }
        WorkstepDocumentHandler.loadWorkstepDocumentToScreen(savePdfRectPositions, updateViewData, checkForUnsupportedSignatures);
    }

    /**
     * Convenience overload that loads without clearing the reject reason.
     */
    public static void loadWorkstepDocumentToScreen(boolean savePdfRectPositions,
                                                    boolean updateViewData, boolean checkForUnsupportedSignatures) {
        sCycle = (sCycleAlt + 125) % 128;
        WorkstepDocumentHandler.loadWorkstepDocumentToScreen(savePdfRectPositions, updateViewData,
                checkForUnsupportedSignatures, false);
        sCycle = (sCycleAlt + 5) % 128;
    }

    /**
     * Pushes the current workstep document into the view: it syncs rectangle states, annotations
     * and page bitmaps, or requests whatever data is still missing.
     */
    public static void loadWorkstepDocumentToScreen(boolean savePdfRectPositions,boolean updateViewData,
                                                    boolean checkForUnsupportedSignatures, boolean clearRejectReason) {
        boolean isCaptureSignatureActivityShown = AppContext.isCurrentActivityCaptureSignature();
        // While the signature capture activity is showing, the document view is left untouched and
        // the call only logs.
        if (isCaptureSignatureActivityShown) {
            sCycle = (sCycleAlt + 53) % 128;
            SIGNificantLog.d("loadWorkstepDocumentToScreen is not allowed, because CaptureSignature activity is shown");
        } else {
            // Runs before the null check below, so title and icon visibility are refreshed even
            // when no document is loaded.
            WorkstepDocumentHandler.setupWorkstepMode();

            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
              sCycle = (sCycleAlt + 83) % 128;
              if (AppMembers.sDocumentView != null) {
                  if (mWorkstepDocument.mWorkstepInfo != null) {
                      mWorkstepDocument.mWorkstepInfo.applyAdhocPolicies();
                  }

                  // Credentials are checked before the loaded event is raised.
                  checkIfWorkstepCredentialsAreValid(mWorkstepDocument);

                  // Prefers the server-side workstep id; the local id is reported only when the
                  // server id is null.
                  SdkEventListenerWrapper.sharedInstance().onDocumentLoadedToScreen(
                                  mWorkstepDocument.getWorkstepIdOnServer() != null ? mWorkstepDocument.getWorkstepIdOnServer() :
                                          mWorkstepDocument.getWorkstepId(), mWorkstepDocument.mHasNotBeenViewedAlready);

                  // The listener call above may clear the current document, so it is checked again
                  // before any further dereference.
                  if (mWorkstepDocument == null) {
                      return;
                  }
                  if (clearRejectReason) {
                      DialogHandler.getInstance().resetRejectReason();
                  }

                  // The viewed flag is persisted once, the first time the document is shown, so
                  // later loads skip the file write.
                  if (mWorkstepDocument.mHasNotBeenViewedAlready) {
                      mWorkstepDocument.mHasNotBeenViewedAlready = false;
                      WorkstepDocumentHandler.saveWorkstepDocument2File(mWorkstepDocument);
                  }

                  if (AppContext.isClientApp()) {
                      sCycle = (sCycleAlt + 99) % 128;
                      LocationHandler.handleLocationPermission(false);
                  }

                  // Counts as server-licensed only with license information present that is
                  // licensed and not a demo license.
                  boolean isServerLicensed = (mWorkstepDocument.mClientLicenseInformation != null &&
                          !mWorkstepDocument.mClientLicenseInformation.isDemoLicense() &&
                          mWorkstepDocument.mClientLicenseInformation.isLicensed());
                  LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(isServerLicensed);

                  if (mWorkstepDocument.mWorkstepInfo != null) {
                      sCycle = (sCycleAlt + 41) % 128;
                  }

                  // Rectangles and pages are only wired up once page information exists; otherwise
                  // the workstep information is requested at the end.
                  if (mWorkstepDocument.mWorkstepInfo != null &&
                          mWorkstepDocument.mWorkstepInfo.mNumberOfPages > 0) {
                      if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
                          NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(mWorkstepDocument);
                      }

                      if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                          ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(mWorkstepDocument);
                          ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
                      }

                      //Update signature rect states from the workstep information
                      for (int i = 0; i < mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.size(); i++) {
                          sCycleAlt = (sCycle + 81) % 128;

                          Sig sig = mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.get(i);
                          SignatureRectangle tempRect = null;
                          for (SignatureRectangle rect : mWorkstepDocument.mRects) {
                              sCycle = (sCycleAlt + 25) % 128;

                              if (rect.mId.equals(sig.mId)) {
                                  int matchCycle = sCycle + 51;
                                  sCycleAlt = matchCycle % 128;
                                  if (matchCycle % 2 != 0) {
                                      throw null;
                                  }
                                  tempRect = rect;
                                  break;
                              }
                          }
                          if (tempRect != null) {
                              tempRect.mIsCompleted = sig.mIsCompleted;
                              tempRect.mIsEnabled = sig.mIsEnabled;
                              // A disabled rectangle cannot stay selected.
                              if (!tempRect.mIsEnabled) {
                                  tempRect.mSelected = false;
                              }
                          }
                      }

                      AppMembers.sDocumentView.mRects = mWorkstepDocument.mRects;

                      //update the picture rectangles
                      if (mWorkstepDocument.mPictureRects != null
                              && mWorkstepDocument.mWorkstepInfo.mPicturesInfo != null
                              && mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig != null) {
                          sCycle = (sCycleAlt + 69) % 128;

                          for (int i = 0; i < mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.size(); i++) {
                              PictureAnnotationConfiguration pac = mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.get(i);

                              PictureRectangle tempPictureRect = null;
                              for (PictureRectangle pictureRect : mWorkstepDocument.mPictureRects) {
                                  if (pictureRect.mId.equals(pac.mId)) {
                                      int matchCycle = sCycleAlt + 27;
                                      sCycle = matchCycle % 128;
                                      if (matchCycle % 2 == 0) {
                                          throw null;
                                      }
                                      tempPictureRect = pictureRect;
                                      break;
                                  }
                              }
                              // Every geometry and resolution field is overwritten from the
                              // configuration, so values stored on the rectangle are not kept.
                              if (tempPictureRect != null) {
                                  tempPictureRect.mId = pac.mId;
                                  tempPictureRect.mPDF_X = pac.mPositionX;
                                  tempPictureRect.mPDF_Y = pac.mPositionY;
                                  tempPictureRect.mPDF_Width = pac.mWidth;
                                  tempPictureRect.mPDF_Height = pac.mHeight;
                                  tempPictureRect.mMinResolution = pac.mMinResolution;
                                  tempPictureRect.mMaxResolution = pac.mMaxResolution;
                                  tempPictureRect.mDocRefNumber = pac.mDocRefNumber;
                                  tempPictureRect.mPage = pac.mPageNumber;
                                  tempPictureRect.setColorDepth(pac.mColorDepth);

                                  //check whether a task exists for the picture
                                  Task task = mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(tempPictureRect.mId);
                                  // With no task, a picture counts as completed when the image
                                  // name is non-null and non-empty; it is enabled and optional.
                                  if (task == null) {
                                      tempPictureRect.mIsCompleted = (pac.mImageName != null && !pac.mImageName.isEmpty());
                                      tempPictureRect.mIsEnabled = true;
                                      tempPictureRect.mIsRequired = false;
                                  } else {
                                      tempPictureRect.mIsCompleted = task.isCompleted();
                                      tempPictureRect.mIsEnabled = task.mIsEnabled;
                                      tempPictureRect.mIsRequired = task.mIsRequired;
                                  }
                              }
                          }

                          AppMembers.sDocumentView.mPictureRects = mWorkstepDocument.mPictureRects;
                      }

                      AppMembers.sDocumentView.mTextAnnotations = mWorkstepDocument.getTextAnnotations();
                      AppMembers.sDocumentView.setPdfFormsGroups(mWorkstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());

                      AppMembers.sDocumentView.mReadingRects = mWorkstepDocument.mReadingRects;

                      // If any signature type is unsupported, all rectangles are disabled; the
                      // dialog is shown only when the check for too many types set returns false.
                      if (checkForUnsupportedSignatures) {
                          AppMembers.sOnlySupportedSigTypes = SigTypeChecker.check4UnsupportedSigTypes(mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures);
                          if (!AppMembers.sOnlySupportedSigTypes) {
                              AppMembers.sDocumentView.setAllRectsIsEnableState(false);
                              if (!SigTypeChecker.check4ToMuchSigTypesSet(mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures)) {
                                  sCycle = (sCycleAlt + 73) % 128;
                                  DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
                              }
                          }
                      }

                      // Without page bitmaps the view is cleared and the document images are
                      // requested instead.
                      if (mWorkstepDocument.mBitmapRefVector != null) {
                          AppMembers.sDocumentView.setBitmapRefVector(mWorkstepDocument.mBitmapRefVector);
                          AppMembers.sDocumentView.setAktBitmapIndex(mWorkstepDocument.mPageIndex,
                                  mWorkstepDocument.mDocRefNumber);

                          Configuration config = AppContext.mResources.getConfiguration();

                          // The view matrix is reset only when the orientation differs from the
                          // one stored on the document, so zoom and pan survive a reload in the
                          // same orientation.
                          if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                              if (mWorkstepDocument.mIsPortraitView) {
                                  mWorkstepDocument.mMatrix.reset();
                                  mWorkstepDocument.mIsPortraitView = false;
                              }
                          } else {
                              if (!mWorkstepDocument.mIsPortraitView) {
                                  mWorkstepDocument.mMatrix.reset();
                                  mWorkstepDocument.mIsPortraitView = true;
                              }
                          }

                          setWorkstepDocumentPageAsPageBitmap(savePdfRectPositions);

                          // The help demo document has no server images to fetch.
                          if (!mWorkstepDocument.isOnlyHelpDemoDocument()) {
                              if (!mWorkstepDocument.hasAllDocIdsLoaded()) {
                                  WorkstepDocumentHandler.getWorkstepDocumentImages_v1(mWorkstepDocument);
                              }

                              WorkstepDocumentHandler.retrieveAllPagePNGs(mWorkstepDocument);
                          }

                          // The navigation bar shows a 1-based index, so the document index gets 1
                          // added; for example, index 0 shows as 1 of the vector size.
                          DocumentImage.updateNavigationBar(mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(mWorkstepDocument.mPageIndex, mWorkstepDocument.mDocRefNumber) + 1,
                                  mWorkstepDocument.mBitmapRefVector.size());

                          FinishType finishType = FinishType.Unfinished;

                          if (mWorkstepDocument.isFinished()) {
                              finishType = FinishType.Finish;
                          } else if (mWorkstepDocument.isRejected()) {
                              finishType = FinishType.Reject;
                          }

                          // Finish actions run here only for a finished or rejected document that
                          // cannot be synced, and only once, guarded by the already-called flag.
                          boolean finishedAndNotSyncable = finishType != FinishType.Unfinished &&
                                  mWorkstepDocument.isNotSyncable();

                          if (finishedAndNotSyncable && !mWorkstepDocument.mFinishActionsAlreadyCalled) {
                              Action2CallAfterSyncHandler.callFinishAction(true, mWorkstepDocument,
                                      finishType);
                          }
                          if (mWorkstepDocument != null) {
                              NavigationDrawerHandler.sharedInstance().updateNavigationDrawerVisibilityAfterDocumentLoadedThreadSave(updateViewData);
                          }
                      } else {
                          AppMembers.sDocumentView.setBitmapRefVector(null);
                          // Resets the view to index 0 and document reference 1 while the images
                          // are fetched.
                          AppMembers.sDocumentView.setAktBitmapIndex(0, 1);

                          WorkstepDocumentHandler.getWorkstepDocumentImages_v1(mWorkstepDocument);
                      }
                  } else {
                      getWorkstepInformation_v1(mWorkstepDocument);
                  }
              }
          }
        }
    }

    /**
     * Starts at most one background download step for the first workstep that still lacks data and
     * returns whether one was started. Standalone apps, a missing network (when the preference
     * asks for the check) and a null list return false.
     */
    public static boolean startWorkstepDownloadInBackground() {
        sCycleAlt = (sCycle + 19) % 128;
        boolean wasSyncStarted = false;

        if (AppContext.isStandaloneApp()) {
            return wasSyncStarted;
        }

        if (AppContext.mResources.getBoolean(R.bool.pref_default_check_internet_connection)
                && !Network.isNetworkAvailable()) {
            SIGNificantLog.d("No connection to the internet is given! startWorkstepDownloadInBackground will not executed.");
            return wasSyncStarted;
        }

        ArrayList<WorkstepDocument> workstepDocumentList = mWorkstepDocumentList;
        if (workstepDocumentList == null) {
            sCycle = (sCycleAlt + 121) % 128;
            return wasSyncStarted;
        }
        for (WorkstepDocument workstepDocument : workstepDocumentList) {
            int cycle = sCycle + 45;
            sCycleAlt = cycle % 128;

            boolean workstepDocumentHasWorkstepInfos = (workstepDocument.mWorkstepInfo != null);
            if (cycle % 2 != 0) {
                // division by zero: throws ArithmeticException
                int invalid = 22 / 0;
            }

            // When the workstep information request starts, the method stops here; otherwise it
            // moves on to the next document.
            if (!workstepDocumentHasWorkstepInfos) {
                SIGNificantLog.d("startImagesDownloadInBackground: WorkstepInfo null for Workstep " + workstepDocument.getWorkstepId());
                boolean result = getWorkstepInformation_v1(workstepDocument);

                if (result) {
                    return true;
                }
                continue;
            }

            if (!workstepDocument.hasAllDocIdsLoaded()) {
                SIGNificantLog.d("startImagesDownloadInBackground: Calling GetWorkstepDocumentImages for Workstep "
                        + workstepDocument.getWorkstepId());
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepIdOnServer(),
                        SyncState.downloading);
                //get the prefered resolution from application preferences
                float preferedResolution = Float.valueOf(AppContext.mPreferences.getString(
                        AppContext.mResources.getString(R.string.pref_key_gfx_resolution),
                        AppContext.mResources.getString(R.string.pref_default_gfx_resolution))).floatValue();
                // View parameters are initialized before the image request, which depends on them.
                workstepDocument.initializeViewParameters(preferedResolution, 0);
                return WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocument);
            }

            if (!workstepDocument.allPageImagesDownloaded()) {
                SIGNificantLog.d("startImagesDownloadInBackground: Calling retrieveAllPagePNGs for Workstep "
                        + workstepDocument.getWorkstepId());
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepIdOnServer(),
                        SyncState.downloading);

                // Reports true when the retrieve count is below the number of page bitmaps.
                return (WorkstepDocumentHandler.retrieveAllPagePNGs(workstepDocument) < workstepDocument.mBitmapRefVector.size());
            }
            // Reached only when the document has its information, all doc ids and all page images.
            SIGNificantLog.d("Workstep " + workstepDocument.getWorkstepId() + " ist vollst\u00e4ndig, versuche n\u00e4chsten WS.");
        }
        sCycle = (sCycleAlt + 89) % 128;
        return wasSyncStarted;
    }

    /**
     * Documents without workstep information are removed and marked with an error state; documents
     * with missing page images are only marked with an error state.
     */
    public static void updateInvalidWorkstepDocuments() {
        if (WorkstepDocumentHandler.mWorkstepDocumentList == null || WorkstepDocumentHandler.mWorkstepDocumentList.size() == 0) {
            return;
        }

        // Iterates backwards because entries may be removed from the list during the loop, which
        // keeps the remaining indices valid.
        for (int i = WorkstepDocumentHandler.mWorkstepDocumentList.size() - 1; i >= 0; i--) {
            int cycle = sCycle + 97;
            sCycleAlt = cycle % 128;
            if (cycle % 2 != 0) {
                throw null;
            }

            WorkstepDocument document = WorkstepDocumentHandler.mWorkstepDocumentList.get(i);
            if (document.mWorkstepInfo == null) {
                WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(document, false);
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(document.getWorkstepId(), SyncState.error);
            } else if (!document.allPageImagesDownloaded()) {
                sCycle = (sCycleAlt + 87) % 128;
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(document.getWorkstepId(),
                        SyncState.error);
            }
        }

        // Switches the drawer to the sync state list so the error states set above can be seen.
        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

        int endCycle = sCycleAlt + 19;
        sCycle = endCycle % 128;
        if (endCycle % 2 == 0) {
            throw null;
        }
    }
}
