package com.evberel.handler;

import android.os.Bundle;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.Folder;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;

public class WorkstepDocumentHandler {

    public static ArrayList<WorkstepDocument> mWorkstepDocumentList = null;
    public static WorkstepDocument mWorkstepDocument = null;

    /**
     * Method for rejecting a workstep. If no workstep id is given, the current workstep is rejected.
     *
     * @param aWorkstepId
     */
    static void rejectWorkstep_v1(String aWorkstepId, String aRejectReason) {
        WorkstepDocument workstepDocument;
        if (aWorkstepId != null) {
            workstepDocument = findWorkstepDocumentById(aWorkstepId);
            if (workstepDocument == null) {
                SIGNificantLog.e("rejectWorkstep: There is no workstep with workstepId: ".concat(String.valueOf(aWorkstepId)), null);
                return;
            }
        } else {
            workstepDocument = mWorkstepDocument;
            if (workstepDocument == null) {
                return;
            }
        }

        // Rejecting is allowed only when the policy lists RejectWorkstep as a current possible
        // action; any missing link in this chain falls through to the error logs below.
        if (workstepDocument.mWorkstepInfo != null && workstepDocument.mWorkstepInfo.mPolicyInfo != null
                && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null
                && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep).booleanValue()) {
            WorkstepWebserviceRequestData workstepRequestData = new WorkstepWebserviceRequestData();
            workstepRequestData.mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
            workstepRequestData.mRejectReason = aRejectReason;

            // Server reject happens only when online, the document is not syncable and the app is
            // a client app; in every other case the reject is recorded offline instead.
            if (!AppMembers.sIsOffline && workstepDocument.isNotSyncable() && AppContext.isClientApp()) {
                // The previous background task is removed first, so only one web service task is
                // held in DocumentImage.mAsyncWebServiceTask at a time.
                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                SIGNificantLog.d("RejectWorkstep_v1, start des backgroundtasks!");

                // The offline result is cleared so that the task's result handler does not see a
                // stale result from an earlier offline action.
                AppMembers.sOfflineResult = null;

                DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

                // Auth headers must be set before the shared web service copies
                // AppMembers.sRequestHeaderProperties on the next line, otherwise the request
                // would carry the previous workstep's credentials.
                WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
                AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
                DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

                TransactionInformation tansactionInfo = new TransactionInformation(workstepDocument);
                DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(tansactionInfo.toXMLString());

                DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogRejectWorkstep_v1Message);
                DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogRejectWorkstep_v1Title);

                ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataList = new ArrayList<>();
                workstepWebserviceRequestDataList.add(workstepRequestData);
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataList;

                DocumentImage.mAsyncWebServiceTask.execute(new WebServiceCall[]{WebServiceCall.RejectWorkstep_v2});
                return;
            }

            offlineReject(workstepRequestData, workstepDocument);
            return;
        }

        // The same chain is checked again only to pick the log message: a complete chain means the
        // action was refused, an incomplete one means the workstep was not fully loaded.
        if (workstepDocument.mWorkstepInfo != null && workstepDocument.mWorkstepInfo.mPolicyInfo != null
                && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null) {
            SIGNificantLog.e("rejectWorkstep: Workstep is not allowed to be rejected, maybe it is already finished/rejected.", null);
            return;
        }
        SIGNificantLog.e("rejectWorkstep: There was a problem rejecting the workstep, because not all workstep related variables are set.", null);
    }

    public static void undoWorkstep_v1(WorkstepDocument aWorkstepDocument) {
        if (aWorkstepDocument == null) {
            return;
        }

        // Undo is refused while the workstep is syncing, and the dialog at the end of the method
        // is shown instead.
        SyncState syncState = SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(aWorkstepDocument.getWorkstepId());
        if (syncState != SyncState.syncing) {
            WorkstepDocument reloadedWS = null;

            // In the standalone app the PDF written for the last offline state is deleted before
            // either undo path runs.
            if (AppContext.isStandaloneApp()) {
                File workDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(aWorkstepDocument.getWorkstepId());
                String fileName = aWorkstepDocument.getLastOfflineFileName() + ".pdf";
                File oldStandaloneFile = new File(workDir, fileName);

                if (oldStandaloneFile.exists()) {
                    oldStandaloneFile.delete();
                }
            }
            if (aWorkstepDocument.isOnline()) {
                SIGNificantLog.d("UndoWorkstep_v1, start des backgroundtasks!");

                WorkstepWebserviceRequestData workstepRequestData = new WorkstepWebserviceRequestData();
                workstepRequestData.mWebServiceCall = WebServiceCall.UndoLastAction_v2;

                if (!AppContext.isStandaloneApp()) {
                    workstepRequestData.generateTransactionInformation(aWorkstepDocument);
                }

                aWorkstepDocument.setWorkstepWebserviceRequestData(workstepRequestData);

                // If the undone workstep is the one on screen, the current page's view state is
                // saved before the request is sent, so the server sees the latest edits.
                if (aWorkstepDocument.getWorkstepId().equals(mWorkstepDocument.getWorkstepId())) {
                    // The pair's key is passed as the second page argument and its value as the
                    // first, matching the parameter order of
                    // updateWorkstepDocumentFromViewAndSave.
                    SIGNificantDataPair<Integer, Integer> ret = mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

                    updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, ret.getValue(), ret.getKey());
                }

                AppMembers.sOfflineResult = null;

                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                DocumentImage.mAsyncWebServiceTask.mWorkstepId = aWorkstepDocument.getWorkstepIdOnServer();

                WebService.setAuthInRequestHeaderProperties(aWorkstepDocument.mURLpre, aWorkstepDocument.mServerUsername, aWorkstepDocument.mServerPassword, aWorkstepDocument, false);
                AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                AppMembers.sWebService.setURLpre(aWorkstepDocument.mURLpre);
                DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

                TransactionInformation tansactionInfo = new TransactionInformation(aWorkstepDocument);
                DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(tansactionInfo.toXMLString());

                DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogUndoWorkstep_v1Message);
                DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogUndoWorkstep_v1Title);
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<>();
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.add(workstepRequestData);

                DocumentImage.mAsyncWebServiceTask.execute(new WebServiceCall[]{WebServiceCall.UndoLastAction_v2});
            } else {
                // handling offline undo.
                // We have to replace the last offline file with the previous one and display it again.

                AppMembers.sOfflineResult = WebServiceResult.UndoneLastAction_v1;

                // Offline undo deletes the current state's file and pops its name, so
                // getPath4Saving2Disk then points at the previous state.
                aWorkstepDocument.removeFromDisk();
                aWorkstepDocument.mOfflineFilenames.pop();

                String path2Workstep = aWorkstepDocument.getPath4Saving2Disk();
                reloadedWS = WorkstepDocumentHandler.loadWorkstepDocumentfromFile(path2Workstep);
                // A null reload means there is no earlier saved state, so the document is reset to
                // its freshly loaded form.
                if (reloadedWS == null) {
                    // no previous state on disk, so reinitialise the WorkstepDocument.
                    aWorkstepDocument.removeOldOfflineFiles();
                    aWorkstepDocument.mOfflineFilenames.clear();
                    aWorkstepDocument.mWorkstepInfo = null;
                    aWorkstepDocument.mImagesDownloadCompleted = false;
                    aWorkstepDocument.mHasAnyImageDocIdLoaded = false;
                    aWorkstepDocument.mRects = new ArrayList<>();
                    aWorkstepDocument.mPictureRects = new ArrayList<>();
                    aWorkstepDocument.mBitmapRefVector = null;
                    aWorkstepDocument.mReadingRects = new ArrayList<>();
                    aWorkstepDocument.setTextAnnotations(new ArrayList<>());
                    aWorkstepDocument.reset(true, true);

                    // only change the values on screen when this workstep is actually the one,
                    // which is shown in the user interface.
                    if (aWorkstepDocument.getWorkstepId().equals(mWorkstepDocument.getWorkstepId())) {
                        if (!AppContext.isStandaloneApp()) {
                            // The stored URL prefix is split into parts, falling back to the
                            // default server URL, because the workstep must be loaded again from
                            // the server.
                            Bundle urlParts = CheckString.splitUrlPre(aWorkstepDocument.mURLpre,
                                    AppContext.mResources.getString(R.string.pref_default_server4_url));

                            String protocol = urlParts.getString("protocol");
                            String server = urlParts.getString("server");
                            String portString = urlParts.getString("port");
                            // A missing, empty or unparsable port gives 0; for example "8080"
                            // gives 8080 and "abc" gives 0.
                            int port = 0;
                            try {
                                if (null == portString || portString.isEmpty()) {
                                    // 0 if no port was set.
                                    port = 0;
                                } else {
                                    port = Integer.parseInt(portString);
                                }
                            } catch (Exception e) {
                                // invalid port, so 0 is used.
                                port = 0;
                            }

                            String path = urlParts.getString("path");

                            ArrayList<String> workstepIdList = new ArrayList<String>();
                            workstepIdList.add(aWorkstepDocument.getWorkstepIdOnServer());

                            ArrayList<Folder> folderList = new ArrayList<Folder>();
                            folderList.add(aWorkstepDocument.mFolder);

                            WorkstepDocumentHandler.loadWorkstepsFromNewWorkstepList(workstepIdList, folderList, server, port, protocol, path, false);
                        }
                        WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
                        // Both branches report the undo with the id of the workstep on screen, not
                        // the id of the undone one.
                        SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), false);
                    } else {
                        SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), false);
                        // A workstep that is not on screen only has its workstep information
                        // requested again.
                        WorkstepDocumentHandler.getWorkstepInformation_v1(aWorkstepDocument);
                    }

                } else {
                    // We have to initialize all OnScreenValue lists of PdfFormsGroups, because
                    // otherwise, if you enter a text in
                    // a DatePdfFormControl and press undo without entering pressing done on
                    // keyboard, you'll not see, that the value of
                    // the pdf form has been changed again to the old one.
                    if (reloadedWS.mWorkstepInfo != null) {
                        // This reads mPdfForms without a null check, so it assumes a loaded
                        // workstep info always has a forms object.
                        if (reloadedWS.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null) {
                            for (PdfFormsGroup pdfFormsGroup : reloadedWS.mWorkstepInfo.mPdfForms.getPdfFormsGroups()) {
                                pdfFormsGroup.initOnScreenValues();
                            }
                        }
                    }
                    // indexOf falls back to a lookup by workstep id when the list holds a
                    // different instance for the same workstep.
                    int index = WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(aWorkstepDocument);
                    if (index == -1) {
                        index = getWorkstepDocumentListIndexByWorkstepId(aWorkstepDocument.getWorkstepId());
                    }
                    // The reloaded document replaces the old one in the list, and the local
                    // variable is rebound so that the check below compares the reloaded document.
                    WorkstepDocumentHandler.mWorkstepDocumentList.set(index, reloadedWS);
                    aWorkstepDocument = reloadedWS;

                    // The offline result is passed to the same handler an async task would use, so
                    // offline and online undo finish through the same path.
                    DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, mWorkstepDocument);
                }
            }

            // refresh the user interface and cancel autostepping if necessary.
            if (!aWorkstepDocument.getWorkstepId().equals(mWorkstepDocument.getWorkstepId())) {
                return;
            }

            // Both running and paused autostepping are cancelled, because the undone state may no
            // longer match the autostep position.
            if (AutoSteppingHandler.sAutostepping) {
                AutoSteppingHandler.autoStepCanceled();
            } else if (AutoSteppingHandler.sAutosteppingPaused) {
                AutoSteppingHandler.autoStepCanceled();
            }

            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();

            if (null != ThumbnailHandler.sharedInstance().mThumbnailListView) {
                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
            }

            AppMembers.sDocumentView.unsetAllRects();
            return;
        }

        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_UNDO_WORKSTEP_IS_SYNCING);
    }

    /**
     * Method for accepting or declining a workstep agreement.
     */
    public static void processWorkstepAgreement(boolean anAcceptAgreement, String aRejectReason) {
        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }

        // Agreements are sent only in the client app and only once;
        // workstepAgreementAlreadyProcessed shows a toast when they were already accepted or
        // declined.
        if (!AppContext.isStandaloneApp() && !workstepAgreementAlreadyProcessed()) {
            WebServiceCall webServiceCall = WebServiceCall.DeclineWorkstepAgreement_v1;
            if (anAcceptAgreement) {
                webServiceCall = WebServiceCall.AcceptWorkstepAgreement_v1;
            }

            // When offline or syncable, the agreement is completed locally and no web service task
            // is started.
            if (AppMembers.sIsOffline || !WorkstepDocumentHandler.mWorkstepDocument.isNotSyncable()) {
                // This assumes mWorkstepInfo is set, as workstepAgreementAlreadyProcessed above
                // has already read it.
                WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.offlineCompleteReadAgreement(webServiceCall, anAcceptAgreement, aRejectReason);
                return;
            }

            SIGNificantDataPair<Integer, Integer> ret = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

            // The visible page is saved before the task starts, so that local edits are included
            // in the transaction information built below.
            updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, ret.getValue(), ret.getKey());

            final String tag = "syncWorkstepAgreement";

            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
            SIGNificantLog.d(tag + ", start des backgroundtasks!");

            AppMembers.sOfflineResult = null;

            DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            DocumentImage.mAsyncWebServiceTask.mWorkstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer();

            WebService.setAuthInRequestHeaderProperties(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, WorkstepDocumentHandler.mWorkstepDocument.mServerUsername, WorkstepDocumentHandler.mWorkstepDocument.mServerPassword, WorkstepDocumentHandler.mWorkstepDocument, false);
            AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
            AppMembers.sWebService.setURLpre(WorkstepDocumentHandler.mWorkstepDocument.mURLpre);
            DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

            TransactionInformation tansactionInfo = new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);
            DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(tansactionInfo.toXMLString());

            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogAgreementTaskMessage);
            DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogAgreementTaskTitle);

            WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
            workstepWebserviceRequestData.mWebServiceCall = webServiceCall;
            workstepWebserviceRequestData.mRejectReason = aRejectReason;
            workstepWebserviceRequestData.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);

            ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataList = new ArrayList<WorkstepWebserviceRequestData>();
            workstepWebserviceRequestDataList.add(workstepWebserviceRequestData);

            DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataList;

            DocumentImage.mAsyncWebServiceTask.execute(new WebServiceCall[]{webServiceCall});
        }
    }

    /**
     * Returns true only for Accepted or Declined; a missing entry or any other value counts as not
     * yet processed.
     */
    public static boolean workstepAgreementAlreadyProcessed() {
        // This requires mWorkstepDocument and its workstep info to be set; the callers check only
        // the document itself.
        WorkstepAgreementEnum alreadyProcessed = (WorkstepAgreementEnum) WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted);
        if (alreadyProcessed != null) {
            if (alreadyProcessed != WorkstepAgreementEnum.Accepted && alreadyProcessed != WorkstepAgreementEnum.Declined) {
                return false;
            }
            // The duration argument 1 is the value of Toast.LENGTH_LONG.
            SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.toast_agreement_already_accepted_declined), 1).show();
            return true;
        }
        return false;
    }
}
