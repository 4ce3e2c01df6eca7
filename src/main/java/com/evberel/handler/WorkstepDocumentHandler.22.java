package com.evberel.handler;
import android.os.Bundle;
import android.view.View;

import com.decoder.state.longToByteArray;
import com.soldebex.pdf.annots.Highlight;
import com.evberel.enums.EditMode;
import com.evberel.enums.WorkstepDocumentComparatorTypes;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.WorkstepDocumentComparator;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import org.jdom2.Element;
import org.kobjects.util.Strings;

public class WorkstepDocumentHandler {

    public static WorkstepDocument mWorkstepDocument;
    public static ArrayList<WorkstepDocument> mWorkstepDocumentList;


    // private members
    private static Element sConvertpdf2ImageConfig;
    
    private static ArrayList<WorkstepDocument> copiedSortedWorkstepDocumentListForTabFragment;
    private static boolean updateAndSortWorkstepDocumentTabFragmentList = false;

    private static int delete = 1;
    private static int deleteAll;

    // documents to upload
    public static HashMap<String, PDFDocument> sDocumentsToUpload;
    public static HashMap<String, String> sDocumentsToUploadIdRelations;
    
    // ENVELOPE
    public static  ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;

    // state of the string decoder
    private static int decodeFlowCounter;
    private static int decodeFlowState = 1;
    private static char[] decodeTable;
    private static int decodeKey;
    private static boolean decodeFromBytes;
    private static boolean decodeFromChars;

    public static void onSaveInstanceState(Bundle outState) {
        if(sDocumentsToUpload != null){            
            // saving the current workstep documents
            outState.putSerializable("documentToUpload", sDocumentsToUpload);
        }
        if(sDocumentsToUploadIdRelations != null){
            outState.putSerializable("documentToUploadIdRelations", sDocumentsToUploadIdRelations);
        }
        
        if(sCurEnvelopeDocumentsToUpload != null){
            outState.putParcelableArrayList("envelope_upload_documents", sCurEnvelopeDocumentsToUpload);
        }
    }

    public static void onRetainCustomNonConfigurationInstance(HashMap<String, Object> customObjects) {
        // retain the documents to upload
        customObjects.put("documentToUpload", sDocumentsToUpload);
        customObjects.put("documentToUploadIdRelations", sDocumentsToUploadIdRelations);
        customObjects.put("envelope_upload_documents", sCurEnvelopeDocumentsToUpload);
    }

    @SuppressWarnings({ "unchecked", "unchecked" })
    public static void onCreateLastDocumentViewData(
            HashMap<String, Object> data) {
        // check for already loaded workstep documents
        sDocumentsToUpload = (HashMap<String, PDFDocument>) data
                .get("documentToUpload");
        sDocumentsToUploadIdRelations = (HashMap<String, String>) data
                .get("documentToUploadIdRelations");
        sCurEnvelopeDocumentsToUpload = (ArrayList<PDFDocument>) data.get("envelope_upload_documents");
    }

    @SuppressWarnings("unchecked")
    public static void onCreateSavedInstanceState(Bundle savedInstanceState) {
        sDocumentsToUpload = (HashMap<String, PDFDocument>) savedInstanceState
                .getSerializable("documentToUpload");
        sDocumentsToUploadIdRelations = (HashMap<String, String>) savedInstanceState
                .getSerializable("documentToUploadIdRelations");
        sCurEnvelopeDocumentsToUpload = savedInstanceState
                .getParcelableArrayList("envelope_upload_documents");
    }

    public static void onDestroy() {
        mWorkstepDocument = null;
        mWorkstepDocumentList = null;
        sConvertpdf2ImageConfig = null;
    }

    public static Comparator<WorkstepDocument> getDefinedWorkstepComparator() {
        if (AppContext.mPreferences != null) {
            Comparator<WorkstepDocument> comparator;
            try {
                comparator = WorkstepDocumentComparator
                        .getWorkstepDocumentComparator(WorkstepDocumentComparatorTypes
                                .valueOf(AppContext.mPreferences
                                        .getString(
                                                AppContext.mResources
                                                        .getString(R.string.pref_key_workstep_comparator_type_selection),
                                                AppContext.mResources
                                                        .getString(R.string.pref_default_workstep_comparator_selection))));
            } catch (final Exception e) {
                e.printStackTrace();
                comparator = WorkstepDocumentComparator.NAME_ASCENDING;
            }
            return comparator;
        } else {
            return WorkstepDocumentComparator.NAME_ASCENDING;
        }
    }

    public static void closeAllEditors(final EditMode exceptionEditingMode, final boolean cancel) {
        // close autostep mode if exist
        if (EditMode.Autostep != exceptionEditingMode) {
            AutoSteppingHandler.autoStepCanceled();
        }
        // close formfilling mode if exist
        if (EditMode.Formfilling != exceptionEditingMode) {
            FormFillingHandler.endFormFillingMode(cancel);
        }
        // close cursor, create new signature rect mode if exist
        if (EditMode.CreateNewSignRect != exceptionEditingMode) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setCreateNewAktRect(false);
            }
        }
        // close text annotation mode if exist
        if (EditMode.Textannotation != exceptionEditingMode) {
            TextAnnotateHandler.cancelTextAnnotationEdit();
        }
        
        if (EditMode.FreehandAnnotation != exceptionEditingMode) {
            FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
        }
        
        if (EditMode.PictureAnnotation != exceptionEditingMode) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setCreateNewPictRect(false);
            }
            PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
        }

        // close thumbnail mode if exist
        if (EditMode.ThumbnailShow != exceptionEditingMode) {
            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
	            if (ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE) {
	                ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
	            }
            }
        }
    }

    public static void rotateDocument() {
        AppContext.mCurrentActivity.showDialog(115);
    }

    /**
     * 
     * @param exceptionEditingModes the EditModes to close, combined as bit flags
     */
    public static void closeSomeEditors(final int exceptionEditingModes, final boolean cancel) {
        // close autostep mode if exist
        if ((EditMode.Autostep.getNumber() & exceptionEditingModes) == EditMode.Autostep
                .getNumber()) {
            AutoSteppingHandler.autoStepCanceled();
        }
        // close formfilling mode if exist
        if ((EditMode.Formfilling.getNumber() & exceptionEditingModes) == EditMode.Formfilling
                .getNumber()) {
            FormFillingHandler.endFormFillingMode(cancel);
        }
        // close cursor, create new signature rect mode if exist
        if ((EditMode.CreateNewSignRect.getNumber() & exceptionEditingModes) == EditMode.CreateNewSignRect
                .getNumber()) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setCreateNewAktRect(false);
            }
        }
        // close text annotation mode if exist
        if ((EditMode.Textannotation.getNumber() & exceptionEditingModes) == EditMode.Textannotation
                .getNumber()) {
            TextAnnotateHandler.cancelTextAnnotationEdit();
        }
        // close freehand annotation mode if exist
        if ((EditMode.FreehandAnnotation.getNumber() & exceptionEditingModes) == EditMode.FreehandAnnotation
                .getNumber()) {
            FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
        }
        // close picture annotation mode if exist
        if ((EditMode.PictureAnnotation.getNumber() & exceptionEditingModes) == EditMode.PictureAnnotation
                .getNumber()) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setCreateNewPictRect(false);
            }
            PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
        }

        // close thumbnail mode if exist
        if ((exceptionEditingModes & EditMode.ThumbnailShow.getNumber()) == EditMode.ThumbnailShow
                .getNumber()) {
            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                if (ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE) {
                    ThumbnailHandler.sharedInstance().mThumbnailListView
                            .setVisibility(View.GONE);
                }
            }
        }
    }
    
    public static boolean detectMidAirCollision(String docId, ArrayList<WorkstepModification> remoteModificationsList, ArrayList<WorkstepModification> checkQueueModificationsList, ArrayList<WorkstepWebserviceRequestData> pendindRequestList) {
        return detectMidAirCollision(findWorkstepDocumentById(docId), remoteModificationsList, checkQueueModificationsList, pendindRequestList);
    }
    
    public static boolean detectMidAirCollision(WorkstepDocument workstepDocument, ArrayList<WorkstepModification> remoteModificationsList, ArrayList<WorkstepModification> checkQueueModificationsList, ArrayList<WorkstepWebserviceRequestData> pendindRequestList) {
        if (remoteModificationsList != null) {
            String localModificationTransactionId;
            boolean hasModificationOnQueue,hasModificationOnPendingRequest,existedOnWorkstepsList;
            for (WorkstepModification oWorkstepModification : remoteModificationsList) {
                // skip the modifications that disable or enable the policy and validity checks
                if (!(oWorkstepModification.getType().equalsIgnoreCase("DisablePolicyAndValidityChecks") || oWorkstepModification.getType().equalsIgnoreCase("EnablePolicyAndValidityChecks"))) {              
                    hasModificationOnQueue = false;
                    hasModificationOnPendingRequest = false;
                    existedOnWorkstepsList = false;
                    localModificationTransactionId = oWorkstepModification.getTransactionId();
                    // check if modification is on check-queue
                    if (checkQueueModificationsList != null) {
                        for (WorkstepModification oCheckModification : checkQueueModificationsList) {
                            if (localModificationTransactionId.equals(oCheckModification.getTransactionId())) {
                                hasModificationOnQueue = true;
                                break;
                            }
                        }
                        if (hasModificationOnQueue) {
                            continue; // skip it, it is a modification which has
                            // not been checked yet
                        }
                    }
                    // check if modification is on pending-request-list
                    if (pendindRequestList != null) {
                        for (WorkstepWebserviceRequestData oCheckRequestData : pendindRequestList) {
                            if (localModificationTransactionId.equals(oCheckRequestData.mTransactionId)) {
                                hasModificationOnPendingRequest = true;
                                break;
                            }
                        }
                        if (hasModificationOnPendingRequest) {
                            continue; // skip it, it is a modification which has
                            // not been send to server
                        }
                    }
                    // check if local list contains the remotemodiciation
                    if (workstepDocument != null) {
                        for (int i = 0; i < workstepDocument.mOfflineFilenames.size(); i++) {
                            String oofflinePath = workstepDocument.getPath4Saving2Disk(i);
                            if (oofflinePath != null) {
                                WorkstepDocument oWorkstepToCheck = loadWorkstepDocumentfromFile(oofflinePath);
                                if (oWorkstepToCheck != null) {
                                    ArrayList<WorkstepModification> oLocalModificationForActualFile = oWorkstepToCheck.mWorkstepInfo.getWorkstepModifications();
                                    if (oLocalModificationForActualFile != null) {
                                        for (WorkstepModification oLocalModification : oLocalModificationForActualFile) {
                                            if (localModificationTransactionId.equals(oLocalModification.getTransactionId())) {
                                                existedOnWorkstepsList = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (existedOnWorkstepsList) {
                            continue; // skip it, it has already been downloaded and local document workstepinfo
                            // contains this modification
                        }
                    }
                    SIGNificantLog.w("AsyncMethods.detectMidAirCollision => WorkstepModification, userid: " + oWorkstepModification.getUserId() + ", clientid: " + oWorkstepModification.getClientId() + ", transactionid: " + oWorkstepModification.getTransactionId() + " NOT found in my list: MidAir Collision Alarm!");
                    return true; // a modification exists which is not in my list
                }
            }
            // all server modification okay, nothing has been mid air collided
            return false;
        } else {
            return false;
        }
    }

    public static void enableUpdateAndSortOfWorkstepDocumentTabFragmentList() {
        updateAndSortWorkstepDocumentTabFragmentList = true;
    }

    public static ArrayList<WorkstepDocument> getCopyOfSortedWorkstepDocumentList() {
        if (WorkstepDocumentHandler.mWorkstepDocumentList != null && !mWorkstepDocumentList.isEmpty()) {
            // check if we have a lazy update
            if (copiedSortedWorkstepDocumentListForTabFragment == null 
                    || copiedSortedWorkstepDocumentListForTabFragment.isEmpty() 
                    || copiedSortedWorkstepDocumentListForTabFragment.size() != mWorkstepDocumentList.size()) {
                updateAndSortWorkstepDocumentTabFragmentList = true;
            }
            // check if we have to update and sort
            if (updateAndSortWorkstepDocumentTabFragmentList) {
                // copy the list
                copiedSortedWorkstepDocumentListForTabFragment = new ArrayList<WorkstepDocument>(WorkstepDocumentHandler.mWorkstepDocumentList);
                // sort
                Collections.sort(copiedSortedWorkstepDocumentListForTabFragment, getDefinedWorkstepComparator());
                // reset flag
                updateAndSortWorkstepDocumentTabFragmentList = false;
            }
            
            return copiedSortedWorkstepDocumentListForTabFragment;
        } else {
            copiedSortedWorkstepDocumentListForTabFragment = null;
            return copiedSortedWorkstepDocumentListForTabFragment;
        }
    }

    // decodes an obfuscated string into result[0]
    private static void decrypt(String encodedChars, String encodedBytes, int[] encodedInts, int offset, Object[] result) {
        try {
            byte[] bytes = encodedBytes != null ? encodedBytes.getBytes("ISO-8859-1") : null;
            char[] chars = encodedChars != null ? encodedChars.toCharArray() : null;
            longToByteArray cursor = new longToByteArray();
            char[] table = decodeTable;
            if (table != null) {
                int length = table.length;
                char[] decodedTable = new char[length];
                int index = 0;
                while (index < length) {
                    int flow = decodeFlowCounter + 79;
                    decodeFlowState = flow % 128;
                    if (flow % 2 == 0) {
                        decodedTable[index] = ChangeLogHandler.decodeTableChar(table[index]);
                        index %= 1;
                        continue;
                    }
                    decodedTable[index] = ChangeLogHandler.decodeTableChar(table[index]);
                    index++;
                }
                table = decodedTable;
            }
            int key = Highlight.f(decodeKey);
            if (decodeFromBytes) {
                int flow = decodeFlowCounter + 113;
                decodeFlowState = flow % 128;
                cursor.pieceD = bytes.length;
                char[] decoded = new char[cursor.pieceD];
                cursor.pieceE = 0;
                while (cursor.pieceE < cursor.pieceD) {
                    decoded[cursor.pieceE] = (char) (table[bytes[cursor.pieceD - 1 - cursor.pieceE] + offset] - key);
                    Strings.n(cursor, cursor);
                }
                String decodedString = new String(decoded);
                int flowAfter = decodeFlowCounter + 63;
                decodeFlowState = flowAfter % 128;
                result[0] = decodedString;
                return;
            }
            if (decodeFromChars) {
                int flow = decodeFlowCounter + 121;
                decodeFlowState = flow % 128;
                cursor.pieceD = chars.length;
                char[] decoded = new char[cursor.pieceD];
                cursor.pieceE = 0;
                while (cursor.pieceE < cursor.pieceD) {
                    int step = decodeFlowState + 39;
                    decodeFlowCounter = step % 128;
                    if (step % 2 == 0) {
                        decoded[cursor.pieceE] = (char) (table[chars[cursor.pieceD - 1 - cursor.pieceE] - offset] - key);
                    } else {
                        decoded[cursor.pieceE] = (char) (table[chars[(cursor.pieceD >>> 1) / cursor.pieceE] % offset] * key);
                    }
                    Strings.n(cursor, cursor);
                }
                result[0] = new String(decoded);
                return;
            }
            cursor.pieceD = encodedInts.length;
            char[] decoded = new char[cursor.pieceD];
            cursor.pieceE = 0;
            while (cursor.pieceE < cursor.pieceD) {
                int flow = decodeFlowCounter + 61;
                decodeFlowState = flow % 128;
                int next;
                if (flow % 2 == 0) {
                    decoded[cursor.pieceE] = (char) (table[encodedInts[cursor.pieceD / 1 / cursor.pieceE] % offset] - key);
                    next = cursor.pieceE * 0;
                } else {
                    decoded[cursor.pieceE] = (char) (table[encodedInts[cursor.pieceD - 1 - cursor.pieceE] - offset] - key);
                    next = cursor.pieceE + 1;
                }
                cursor.pieceE = next;
            }
            result[0] = new String(decoded);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    static void load() {
        decodeTable = new char[]{};
        decodeKey = -62333946;
        decodeFromBytes = true;
        decodeFromChars = true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
