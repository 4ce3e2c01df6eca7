package com.evberel.handler;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SigTypeChecker;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.ReadingTaskPosition;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class WorkstepDocumentHandler {
    private static int mStateA = 1;
    public static WorkstepDocument mWorkstepDocument;
    private static int mStateB = 0;

    /**
     * Refreshes a workstep document from its workstep information: licence state, names, bitmap
     * references, signature, picture and reading rectangles, view state and the final save.
     */
    public static void updateWorkstepDocumentFromWorkstepInformation(WorkstepDocument workstepDocument,
            WebServiceResult webServiceResult, WorkStepInformation mWorkstepInfo,
            ClientLicenseInformation mClientLicenseInformation, boolean isOffline) throws UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
        boolean doUpdateLicensing = true;

        workstepDocument.reset(webServiceResult != null, isOffline);
        workstepDocument.mWorkstepInfo = mWorkstepInfo;

        if (mClientLicenseInformation != null) {
            workstepDocument.mClientLicenseInformation = mClientLicenseInformation;
        }
        else {
            doUpdateLicensing = false;
        }

        if (doUpdateLicensing)
        {
            LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(!workstepDocument.mClientLicenseInformation.isDemoLicense() && workstepDocument.mClientLicenseInformation.isLicensed() ? true : false );
        }

        // update the form field rects to the current view matrix
        if (AppMembers.sDocumentView != null) {
            workstepDocument.updatePdfFormFieldsDocRect(AppMembers.sDocumentView.getCurMatrix());
        }

        // replace bad characters in document name
        try {
            SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName: " + workstepDocument.mWorkstepInfo.mDocumentName);
            String tmpDocName = workstepDocument.mWorkstepInfo.mDocumentName;
            workstepDocument.mWorkstepInfo.mDocumentName = CheckString.replaceInvalidFilenameString(tmpDocName );
            if(! workstepDocument.mWorkstepInfo.mDocumentName.equals(tmpDocName) )
            {
                SIGNificantLog.w("Significant", "DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName NACH der entfernung unerlaubter buchstaben: " + workstepDocument.mWorkstepInfo.mDocumentName);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        if (workstepDocument.isDesignerDocument() && workstepDocument.getDocument() != null) {
            if (workstepDocument.getDocument().getFileNameOnly().equalsIgnoreCase("MyDocument.pdf")) {
                String filename = workstepDocument.mWorkstepInfo.mDocumentName;
                Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault();
                if (!filename.toLowerCase(locale).endsWith(".pdf")){
                    filename = filename + ".pdf";
                }

                // replace bad characters in document name
                filename = CheckString.replaceInvalidFilenameString(filename);

                workstepDocument.getDocument().setFileNameOnly(filename);
            }
        }

        if (workstepDocument.mWorkstepInfo.mWorkstepLabel != null &&
            ! workstepDocument.mWorkstepInfo.mWorkstepLabel.equalsIgnoreCase(""))
        {
            workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mWorkstepLabel;
        }
        else {
            workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mDocumentName;
        }

        if (workstepDocument.mRects == null){
            workstepDocument.mRects = new ArrayList<>();
        }

        if (workstepDocument.mPictureRects == null){
            workstepDocument.mPictureRects = new ArrayList<>();
        }

        workstepDocument.setTextAnnotations(new ArrayList<>());

        if (workstepDocument.mReadingRects == null){
            workstepDocument.mReadingRects = new ArrayList<>();
        }

        // set the dpi from the preferences
        setDpiFromPrefs(workstepDocument);


        // bitmap reference management
        if (workstepDocument.mBitmapRefVector != null) {
            if (workstepDocument.mBitmapRefVector.size() > workstepDocument.mWorkstepInfo.mNumberOfPages) {
                int flatDocIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex,workstepDocument.mDocRefNumber);
                // delete deprecated pages from flatPageindex
                int deprecatedPagesCount = workstepDocument.mBitmapRefVector.size() - workstepDocument.mWorkstepInfo.mNumberOfPages;

                // if the current page no longer exists, move to the last available page
                if(flatDocIndex > (workstepDocument.mWorkstepInfo.mNumberOfPages-1)){
                    SIGNificantDataPair<Integer, Integer> docRefAndPageNumberPair = workstepDocument.getDocRefAndPageNumberForDocumentIndex(workstepDocument.mWorkstepInfo.mNumberOfPages-1);
                    // When the page count shrank and the stored page index is past the new last
                    // flat page, the view moves to the last remaining page, resolved back into a
                    // docRef number and a page within that docRef.
                    workstepDocument.mPageIndex = docRefAndPageNumberPair.getValue();
                    workstepDocument.mDocRefNumber = docRefAndPageNumberPair.getKey();
                }

                // Trailing references are removed one at a time from the end of the vector, and
                // each removed reference is also passed to DocumentImage.deleteBitmapReference, so
                // the vector ends with exactly mNumberOfPages entries.
                for (int currDeprecatedPageCount = 0; currDeprecatedPageCount < deprecatedPagesCount; ++currDeprecatedPageCount) {
                    BitmapReference delRef = workstepDocument.mBitmapRefVector.get(workstepDocument.mBitmapRefVector.size() - 1);
                    workstepDocument.mBitmapRefVector.remove(delRef);
                    DocumentImage.deleteBitmapReference(delRef);
                }
            } else if(workstepDocument.mBitmapRefVector.size() < workstepDocument.mWorkstepInfo.mNumberOfPages) {
                for (int currObsoletePageCount = workstepDocument.mBitmapRefVector.size(); currObsoletePageCount < workstepDocument.mWorkstepInfo.mNumberOfPages; ++currObsoletePageCount) {
                    // mPageSizes is read with the index plus one, so page sizes are keyed from 1
                    // while bitmap references are indexed from 0.
                    DimensionF pageSizeInPoints = workstepDocument.mWorkstepInfo.mPageSizes.get(currObsoletePageCount + 1);

                    if (pageSizeInPoints != null) {
                        // A page with no size entry gets no bitmap reference, so the vector can
                        // end up shorter than mNumberOfPages and later lookups by flat page index
                        // may then point at a different page.
                        BitmapReference bRef = new BitmapReference(Integer.toString(currObsoletePageCount), Calculate.getMaxPossibleDPI(pageSizeInPoints.getWidth(), pageSizeInPoints.getHeight(), 842, 1191, workstepDocument.getDefaultDocumentDPI()));
                        workstepDocument.mBitmapRefVector.add(bRef);
                    }
                }
            }

        }
        else {
            workstepDocument.mBitmapRefVector = new Vector<>();

            for (int currPageCount = 0; currPageCount < workstepDocument.mWorkstepInfo.mNumberOfPages; ++currPageCount) {
                // Same keying as above: bitmap index 0 takes the size stored under key 1.
                DimensionF pageSizeInPoints = workstepDocument.mWorkstepInfo.mPageSizes.get(currPageCount + 1);

                if (pageSizeInPoints != null) {
                    // The DPI is capped by Calculate.getMaxPossibleDPI using the page size in
                    // points, the fixed bounds 842 and 1191, and the document's default DPI.
                    BitmapReference bRef = new BitmapReference(Integer.toString(currPageCount), Calculate.getMaxPossibleDPI(pageSizeInPoints.getWidth(), pageSizeInPoints.getHeight(), 842, 1191, workstepDocument.getDefaultDocumentDPI()));
                    workstepDocument.mBitmapRefVector.add(bRef);
                }
            }
        }


        // completed adhoc signature rects are removed
        AppMembers.sOnlySupportedSigTypes = true;
        // This runs before the signature info is merged, so a completed ad hoc rect is dropped and
        // is not matched again by id below.
        Iterator<SignatureRectangle> completedSigRectIterator = workstepDocument.mRects.iterator();
        while (completedSigRectIterator.hasNext()) {
            SignatureRectangle sigRect = completedSigRectIterator.next();
            if (sigRect.mIsCompleted && sigRect.isSignatureAdhoc()) {
                SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect " + sigRect.mId + " will be deleted!");
                completedSigRectIterator.remove();
            }
        }

        for (int currSigCount = 0; currSigCount < workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.size(); currSigCount++) {
            Sig currSigInfo = workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.get(currSigCount);
            SignatureRectangle currSigRec = null;

            for (SignatureRectangle sigRect : workstepDocument.mRects) {
                if (sigRect.mId.equals(currSigInfo.mId)) {
                    // While a post-sync sign action is pending, the existing doc rect is left
                    // untouched so the field being signed keeps its on-screen position.
                    if (Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignBioVerificationSignatureField &&
                        Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignSignatureFieldForImmediateSign) {
                        if (Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignRemoteSignatureAfterSync) {
                            sigRect.getDocRect().setEmpty();
                            // getDocumentIndexForPageIndexInDocReference appears to return a
                            // 1-based flat index: it is the key for mPageSizes, and one less is
                            // the index into mBitmapRefVector.
                            int flatPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(sigRect.getPage(), sigRect.getDocRefNumber());
                            // The server position is converted from the configured reference
                            // corner to Lower_Left in the page's own size before the width and
                            // height are scaled to pixels.
                            PointF updatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
                                    currSigInfo.mX,currSigInfo.mY,currSigInfo.mWidth,currSigInfo.mHeight,
                                    workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getWidth(),
                                    workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getHeight(),
                                    workstepDocument.mWorkstepInfo.mSignaturesInfo.mPositionReferenceCorner,
                                    PositionReferenceCorner.Lower_Left);
                            //calculate
                            float relatedDPI = workstepDocument.mBitmapRefVector.get(flatPageIndex - 1).getDPI();
                            float rectWidthPixel = Calculate.Points2Pixel(currSigInfo.mWidth, relatedDPI);
                            float rectHeightPixel = Calculate.Points2Pixel(currSigInfo.mHeight, relatedDPI);

                            sigRect.setDocRect(new RectF(updatedPosition.x, updatedPosition.y,
                                    updatedPosition.x + rectWidthPixel, updatedPosition.y + rectHeightPixel));
                        }
                    }
                    currSigRec = sigRect;
                    break;
                }
            }

            //remove adhoc rects which are outside of the current page
            Iterator<SignatureRectangle> adhocSigRectIterator = workstepDocument.mRects.iterator();
            while (adhocSigRectIterator.hasNext()) {
                SignatureRectangle sigRect = adhocSigRectIterator.next();
                if (sigRect.isSignatureAdhoc()) {
                    int flatPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(sigRect.getPage(), sigRect.getDocRefNumber());
                    DimensionF pageSize = workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex);
                    float dpi = workstepDocument.getDPIofPage(flatPageIndex - 1);
                    RectF docRect = new RectF(0, 0, Calculate.Points2Pixel(pageSize.getWidth(), dpi),
                            Calculate.Points2Pixel(pageSize.getHeight(), dpi));

                    // An ad hoc rect must lie wholly inside the page in pixels at the page's DPI;
                    // one that only partly overlaps is removed too.
                    if (!docRect.contains(sigRect.getDocRect()))
                        adhocSigRectIterator.remove();
                }
            }

            // No existing rect carries this id, so a new one is appended and filled from the
            // signature info below.
            if (currSigRec == null) {
                // An new Signature rect was added
                currSigRec = new  SignatureRectangle();
                workstepDocument.mRects.add(currSigRec);
            }


            // update attributes of certain pdf area
            currSigRec.mId = currSigInfo.mId;
            // These fields are copied from the server on every update, for both new and existing
            // rects.
            currSigRec.mIsCompleted = currSigInfo.mIsCompleted;
            currSigRec.mIsEnabled = currSigInfo.mIsEnabled;

            currSigRec.setPage(currSigInfo.mPage);
            currSigRec.setDocRefNumber(currSigInfo.getDocRefNumber());
            currSigRec.mRequired = currSigInfo.mRequired;

            currSigRec.mPDF_X = currSigInfo.mX;
            currSigRec.mPDF_Y = currSigInfo.mY;
            currSigRec.mPDF_Height = currSigInfo.mHeight;
            currSigRec.mPDF_Width = currSigInfo.mWidth;

            currSigRec.mParamsBundle = currSigInfo.mParamsBundle;
            currSigRec.mAllowedSigTypes = currSigInfo.mAllowedSigTypes;

            // we need to now if the workstep is signable
            if (! SigTypeChecker.check4SupportedSigType(currSigRec.mParamsBundle, currSigRec.mAllowedSigTypes))
            {
                // minor problem: we found a workstep with a not supported sigtype
                AppMembers.sOnlySupportedSigTypes = false;
            }
        }


        // Same rule as for signatures: completed ad hoc picture rects are dropped before the
        // configuration is merged.
        Iterator<PictureRectangle> completedPictureRectIterator = workstepDocument.mPictureRects.iterator();
        while (completedPictureRectIterator.hasNext()) {
            PictureRectangle pictureRectangle = completedPictureRectIterator.next();
            if (pictureRectangle.mIsCompleted && pictureRectangle.isPictureAdhoc()) {
                SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect " + pictureRectangle.mId + " will be deleted!");
                completedPictureRectIterator.remove();
            }
        }

        //remove pictureRect adhoc rects which are outside of the current page
        Iterator<PictureRectangle> adhocPictureRectIterator = workstepDocument.mPictureRects.iterator();
        while (adhocPictureRectIterator.hasNext()) {
            PictureRectangle pictureRectangle = adhocPictureRectIterator.next();
            if (pictureRectangle.isPictureAdhoc()) {
                int flatPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(pictureRectangle.getPage(), pictureRectangle.getDocRefNumber());
                DimensionF pageSize = workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex);
                float dpi = workstepDocument.getDPIofPage(flatPageIndex - 1);
                RectF docRect = new RectF(0, 0, Calculate.Points2Pixel(pageSize.getWidth(), dpi),
                        Calculate.Points2Pixel(pageSize.getHeight(), dpi));

                // Containment here is tested against the picture rect itself, not a doc rect.
                if (!docRect.contains(pictureRectangle.getPictureRect()))
                    adhocPictureRectIterator.remove();
            }
        }


        // update picturerect informations
        if ((workstepDocument.mWorkstepInfo != null) && (workstepDocument.mWorkstepInfo.mPicturesInfo != null) && (workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig != null)) {
            for (int currPictureConfigCount = 0; currPictureConfigCount < workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.size(); ++currPictureConfigCount) {
                PictureAnnotationConfiguration currPictureAnnotationConfig = workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.get(currPictureConfigCount);
                PictureRectangle currPictureRect = null;

                for (PictureRectangle pictureRect : workstepDocument.mPictureRects) {
                    if (pictureRect.mId.equals(currPictureAnnotationConfig.mId)) {
                        // Only the origin comes from the corner conversion, and both corners are
                        // Lower_Left, so the stored X and Y are used unchanged.
                        pictureRect.getPictureRect().setEmpty();
                        int flatPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(pictureRect.getPage(), pictureRect.getDocRefNumber());
                        float relatedDPI = workstepDocument.mBitmapRefVector.get(flatPageIndex - 1).getDPI();

                        //recalculate position with docupload relevant dimensions
                        PointF updatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
                                currPictureAnnotationConfig.mPositionX, currPictureAnnotationConfig.mPositionY,
                                currPictureAnnotationConfig.mWidth, currPictureAnnotationConfig.mHeight,
                                workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getWidth(),
                                workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getHeight(),
                                PositionReferenceCorner.Lower_Left,
                                PositionReferenceCorner.Lower_Left);

                        //calculate pictureRect with current pdf dimenstions
                        float rectWidthPixel = Calculate.Points2Pixel(currPictureAnnotationConfig.mWidth, relatedDPI);
                        float rectHeightPixel = Calculate.Points2Pixel(currPictureAnnotationConfig.mHeight, relatedDPI);

                        // The right and bottom arguments are the pixel width and height, not
                        // absolute edges as in the signature rects.
                        pictureRect.setPictureRect(new RectF(updatedPosition.x, updatedPosition.y,
                                rectWidthPixel, rectHeightPixel));

                        currPictureRect = pictureRect;
                        break;
                    }
                }

                if (currPictureRect == null) {
                    // An new Picture rect was added
                    currPictureRect = new PictureRectangle();
                    workstepDocument.mPictureRects.add(currPictureRect);
                }
                currPictureRect.mId = currPictureAnnotationConfig.mId;
                currPictureRect.mPDF_X = currPictureAnnotationConfig.mPositionX;
                currPictureRect.mPDF_Y = currPictureAnnotationConfig.mPositionY;
                currPictureRect.mPDF_Width = currPictureAnnotationConfig.mWidth;
                currPictureRect.mPDF_Height = currPictureAnnotationConfig.mHeight;
                currPictureRect.mMinResolution = currPictureAnnotationConfig.mMinResolution;
                currPictureRect.mMaxResolution = currPictureAnnotationConfig.mMaxResolution;
                currPictureRect.mDocRefNumber = currPictureAnnotationConfig.mDocRefNumber;
                currPictureRect.mPage = currPictureAnnotationConfig.mPageNumber;
                currPictureRect.setColorDepth(currPictureAnnotationConfig.mColorDepth);

                currPictureRect.mAddAsAttachment = currPictureAnnotationConfig.mAddAsAttachment;

                // A matching task decides completed, enabled and required, and the config's
                // completed flag is updated to match.
                Task task = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById (currPictureRect.mId);
                if (task != null)
                {
                    currPictureRect.mIsCompleted =  task.isCompleted();
                    currPictureAnnotationConfig.mIsCompleted = task.isCompleted();
                    currPictureRect.mIsEnabled = task.mIsEnabled;
                    currPictureRect.mIsRequired = task.mIsRequired;
                }
                else {
                    // With no task, the picture counts as completed only when an image name is
                    // set, and it stays enabled and not required.
                    currPictureRect.mIsCompleted =  (currPictureAnnotationConfig.mImageName != null && !currPictureAnnotationConfig.mImageName.isEmpty());
                    currPictureRect.mIsEnabled = true;
                    currPictureRect.mIsRequired = false;
                }
            }
        }

        // update readingRects informations
        if (workstepDocument.mWorkstepInfo.mReadingTaskInfo != null) {
            WorkstepTasks wsT = null;
            try {
                // A failure to read the policy tasks is caught and logged, and the task lookups
                // below are then skipped.
                wsT = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // task is declared outside the loop and only reassigned while wsT is non-null, so with
            // no tasks it stays null for every reading task.
            Task task = null;
            for (int currReadingTasksCount = 0; currReadingTasksCount < workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().size(); ++currReadingTasksCount) {
                ReadingTask readingTask = (ReadingTask) workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().get(currReadingTasksCount);
                ReadingTaskRectangle currReadingRect = null;
                if(wsT !=null)
                    task = wsT.getTaskById (readingTask.getId());


                for (ReadingTaskRectangle readingRect : workstepDocument.mReadingRects) {
                    if (readingRect.mId.equals(readingTask.getId())) {
                        readingRect.getDocRect().setEmpty();
                        int flatPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(readingRect.getPage(), readingRect.getDocRefNumber());
                        float relatedDPI = workstepDocument.mBitmapRefVector.get(flatPageIndex - 1).getDPI();

                        //recalculate position with docupload relevant dimensions
                        PointF updatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
                                readingRect.mPDF_X, readingRect.mPDF_Y,
                                readingRect.mPDF_Width, readingRect.mPDF_Height,
                                workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getWidth(),
                                workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getHeight(),
                                workstepDocument.mWorkstepInfo.mReadingTaskInfo.getPositionReferenceCorner(),
                                PositionReferenceCorner.Upper_Left);

                        float rectWidthPixel   = Calculate.Points2Pixel(readingRect.mPDF_Width, relatedDPI);
                        float rectHeightPixel  = Calculate.Points2Pixel(readingRect.mPDF_Height, relatedDPI);

                        readingRect.setDocRect (new RectF (updatedPosition.x,  updatedPosition.y,
                                    rectWidthPixel, rectHeightPixel));

                        currReadingRect = readingRect;
                        break;
                    }
                }

                if (currReadingRect == null) {
                    // An new Reading task was added
                    currReadingRect = new ReadingTaskRectangle();
                    workstepDocument.mReadingRects.add(currReadingRect);
                }

                currReadingRect.mId = readingTask.getId();
                currReadingRect.setPage(readingTask.getPageNumber());
                currReadingRect.setDocRefNumber(readingTask.getDocRefNumber());

                // preserve the selection of the current reading rect
                if(AppMembers.sDocumentView != null && AppMembers.sDocumentView.mAktReadingRect != null) {
                    // The selection is kept only for the rect whose id matches the reading rect
                    // currently selected in the view.
                    currReadingRect.setSelected(currReadingRect.mId.equals (AppMembers.sDocumentView.mAktReadingRect.mId));
                }
                else
                    currReadingRect.setSelected(false);

                // A finished or rejected document shows every reading rect as not completed,
                // disabled and not required, whatever its task says.
                if (task != null && workstepDocument.isFinished() == false && workstepDocument.isRejected() == false) {
                    currReadingRect.setIsCompleted (task.isCompleted());
                    currReadingRect.mIsEnabled = task.mIsEnabled;
                    currReadingRect.mRequired = task.mIsRequired;
                }
                else {
                    currReadingRect.setIsCompleted(false);
                    currReadingRect.mIsEnabled = false;
                    currReadingRect.mRequired = false;
                }

                //update PDF coordinates from the reading task position
                ReadingTaskPosition readingTaskPosition = readingTask.getReadingTaskPosition();
                currReadingRect.mPDF_X = readingTaskPosition.positionX;
                currReadingRect.mPDF_Y = readingTaskPosition.positionY;
                currReadingRect.mPDF_Height = readingTaskPosition.mHeight;
                currReadingRect.mPDF_Width = readingTaskPosition.mWidth;
            }
        }

        // set currPage and docRef, if not set yet
        if (workstepDocument.mPageIndex < 0){
            workstepDocument.mPageIndex = 0;
        }

        if (workstepDocument.mDocRefNumber <= 0){
            workstepDocument.mDocRefNumber = 1;
        }

        // set display resolution
        workstepDocument.initializeViewParameters(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))).floatValue(),0);

        // The view is rebound only when this document is the one currently shown, and it then
        // shares the same lists as the document.
        if (workstepDocument == mWorkstepDocument) {
            if (AppMembers.sDocumentView != null){
                AppMembers.sDocumentView.mRects = workstepDocument.mRects;
                AppMembers.sDocumentView.mPictureRects = workstepDocument.mPictureRects;
                AppMembers.sDocumentView.mTextAnnotations = workstepDocument.getTextAnnotations();
                AppMembers.sDocumentView.setPdfFormsGroups(workstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
                AppMembers.sDocumentView.mReadingRects = workstepDocument.mReadingRects;

                // activate the simple dialog!
                if (!AppMembers.sOnlySupportedSigTypes) {
                    AppMembers.sDocumentView.setAllRectsIsEnableState(false);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
                }

                AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.KeepSelected);

                AppMembers.sDocumentView.setBitmapRefVector(workstepDocument.mBitmapRefVector);

                // aufwändiges update der bitmapanzeige nur, wenn die seite neu gesetzt werden musste, ist nicht gleich akt. bild
                int newPageFlatPosition = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                // The page is only rebound when the flat position differs from the item the view
                // shows now, which keeps redraws down.
                if (AppMembers.sDocumentView.getCurrentItem() != newPageFlatPosition) {
                    // the stored page is not available anymore: take the last valid page
                    if(newPageFlatPosition >= workstepDocument.mBitmapRefVector.size()) {
                        SIGNificantDataPair<Integer, Integer> docRefAndPageNumberPair = workstepDocument.getDocRefAndPageNumberForDocumentIndex(workstepDocument.mBitmapRefVector.size()-1);
                        workstepDocument.mPageIndex = docRefAndPageNumberPair.getValue();
                        workstepDocument.mDocRefNumber = docRefAndPageNumberPair.getKey();
                    }
                    // flat page position with new docNr and pageNr
                    newPageFlatPosition = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                    AppMembers.sDocumentView.setAktBitmapIndex(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                    //check if current reading page was cached to disk
                    if (workstepDocument.mBitmapRefVector.get(newPageFlatPosition).isCached2Disk()) {
                        setWorkstepDocumentPageAsPageBitmap(true);
                    }
                }
            }
        }

        // update attachments
        if ((workstepDocument.mWorkstepInfo.mAttachments != null)) {
            // restore all parial paths of attachments
            for (Attachment currAttachment: workstepDocument.mWorkstepInfo.mAttachments) {
                // Attachment paths are kept in a partial form and are completed against this
                // document.
                currAttachment.restorePath(workstepDocument);
            }
        }

        if (webServiceResult != null) {
            workstepDocument.setWorkstepWebserviceRequestData (new WorkstepWebserviceRequestData());
            switch (webServiceResult)
            {
                // Any result that is not listed falls through to the same call as
                // WorkstepInformation_v1.
                default:
                case WorkstepInformation_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
                    break;

                case OfflineWorkstepsSynced:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SyncOfflineWorksteps;
                    break;

                case WorkstepDocumentCreatedFromTemplate:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
                    break;

                case AttachmentToWorkstepDocument_v1Added:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
                    break;

                case DocumentToWorkstepDocument_v1Appended:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;
                    break;

                case FilledFormsGroup_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.FillFormsGroup_v2;
                    break;

                case FinishedWorkstep_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall =  WebServiceCall.FinishWorkstep_v2;
                    break;

                case OriginalWorkstepConfiguration_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
                    break;

                case PdfLoadedAndWorkstepCreated:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.LoadPdfAndCreateWorkstep;
                    break;

                case RejectedWorkstep_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
                    break;

                case SignedWorkstepDocument_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;
                    break;

                case TypewriterAnnotations_v1Added:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;
                    break;

                case UndoneLastAction_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.UndoLastAction_v2;
                    break;

                case WorkstepAdobeCreated:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
                    break;

                case ConfirmReadingResult_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.ConfirmReading_v2;
                    break;
                
                case FreeHandAnnotations_v1Added:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;
                    break;

            }

            // the document name may have changed: save under the new name
            if (webServiceResult == WebServiceResult.WorkstepInformation_v1 ||
                    webServiceResult == WebServiceResult.OfflineWorkstepsSynced) {
                // This save step runs only after a workstep-information or offline-sync result,
                // since only those can change the document name.
                WorkstepDocumentHandler.saveWorkstepDocument2FileWithNewName(workstepDocument);
            }

            // save offline for all webserviceCalls except WorkstepDocumentCreatedFromTemplate
            if (webServiceResult != WebServiceResult.WorkstepDocumentCreatedFromTemplate && isOffline == true) {
                // When offline, old offline files are removed before the save, so only the latest
                // copy is kept.
                workstepDocument.removeOldOfflineFiles();
                WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument);
            }
        }

    }

}
