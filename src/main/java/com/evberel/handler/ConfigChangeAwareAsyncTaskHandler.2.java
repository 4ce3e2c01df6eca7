package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.FolderList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import java.util.ArrayList;

/**
 * ConfigChangeAwareAsyncTaskHandler is used for callbacks from ConfigChangeAwareAsyncTask.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {

    @Override
    public void handleTaskProgress(String taskID, int progress) {
        synchronized (taskID) {
            SIGNificantLog.d("handleTaskProgress: " + progress);
            SyncStateManager.sharedInstance().updateProgressByWorkstepId(taskID, progress, false);

            // The dialog may not exist, for example after a configuration change, so progress is
            // still recorded in SyncStateManager even when nothing is shown.
            if (DialogHandler.getInstance().mProgressDialog != null)
                DialogHandler.getInstance().mProgressDialog.setProgress(progress);

            // Progress of 100 or more counts as finished: the sync entry and the progress dialog
            // are removed, and the dialog reference is cleared so later checks see null.
            if (progress >= 100) {
                SyncStateManager.sharedInstance().removeItemByWorkstepId(taskID);
                DialogHelper.removeProgressDialog();
                DialogHandler.getInstance().mProgressDialog = null;
            }
        }
    }

    @Override
    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        if (result == null) {
            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, result war null!");
            return;
        }

        synchronized (result) {
            ConfigChangeAwareCreateWorkstepAsyncTask mCurrentTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                    ThreadPool.sharedInstance().get(result.getTaskID());

            if (mCurrentTask == null) {
                SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, task not found!");
                return;
            }

            WebServiceResult webserviceresult = result.getResult();
            // With no result there is nothing to dispatch, so the task is only taken out of the
            // pool and the tracking list.
            if (webserviceresult == null) {
                ThreadPool.sharedInstance().remove(mCurrentTask.mTaskID);
                mCurrentTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                        GeneralUtils.removeAsyncWebServiceTask(mCurrentTask);

                SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, webserviceresult war null!");
                return;
            }

            // The sync state id and display flag are copied now, because mCurrentTask is
            // reassigned once the task is removed from the pool.
            final String mSyncStateIdCopy = mCurrentTask.mSyncStateId;
            final boolean mDisplayWorkstepFileCopy = mCurrentTask.mDisplayWorkstep;

            // Computed once for the SDK error callbacks below. It is null when the task has no
            // workstep document.
            final String workstepId;
            if (mCurrentTask.mWorkstepDocument != null) {
                workstepId = mCurrentTask.mWorkstepDocument.getWorkstepId();
            } else {
                workstepId = null;
            }

            boolean document_removed = false;
            switch (webserviceresult) {
                case AdhocWorkstepCreated:
                    if (mCurrentTask.mWorkstepControllerResult.mBaseResult == BaseResult.ok) {
                        SyncStateManager.sharedInstance().removeItemBySyncStateId(mCurrentTask.mSyncStateId);

                        if (WorkstepDocumentHandler.mWorkstepDocumentList == null)
                            WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<>();
                        if (FolderHandler.sFolderList == null)
                            FolderHandler.sFolderList = new FolderList();

                        // The contains check stops a document from being added twice when a result
                        // is delivered more than once. In that case the list, folder and hash maps
                        // stay as they are, and only the optional display and the SDK event still
                        // run.
                        if (!WorkstepDocumentHandler.mWorkstepDocumentList.contains(mCurrentTask.mWorkstepDocument)) {
                            WorkstepDocumentHandler.mWorkstepDocumentList.add(mCurrentTask.mWorkstepDocument);
                            FolderHandler.sFolderList.addFolder(mCurrentTask.mWorkstepDocument.mFolder);
                            WorkstepDocumentHandler.enableUpdateAndSortOfWorkstepDocumentTabFragmentList();
                            WorkstepDocumentHandler.mWorkstepDocument = mCurrentTask.mWorkstepDocument;

                            // remove progress dialog before reloading workstepdocuments
                            DialogHelper.removeProgressDialog();
                            DialogHandler.getInstance().mProgressDialog = null;

                            WorkstepDocumentHandler.removeDocumentFromHashMaps(WorkstepDocumentHandler.mWorkstepDocument.getDocument().
                                    getFilewithAbsolutePath(), mSyncStateIdCopy);
                        }

                        if (mDisplayWorkstepFileCopy) {
                            //load selected workstepdocument to screen
                            WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
                        }

                        SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(mCurrentTask.mWorkstepDocument.getWorkstepIdOnServer());
                    } else {
                        // parseErrorInfo reports whether the document should be dropped. If it
                        // should, the document is removed from the list and file, and its sync
                        // state entry is not updated afterwards.
                        document_removed = ErrorHandler.parseErrorInfo(mCurrentTask.mWorkstepDocument,
                                mCurrentTask.mWorkstepControllerResult.mErrorInfo, true,
                                WebServiceCall.CreateAdhocWorkstepAfterUpload, mCurrentTask.mSyncStateId);

                        if (document_removed) {
                            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(mCurrentTask.mWorkstepDocument);
                        }
                    }

                    if (!document_removed)
                        SyncStateManager.sharedInstance().updateWorkstepDocumentBySyncStateId(mCurrentTask.mWorkstepDocument, mCurrentTask.mSyncStateId);

                    ThreadPool.sharedInstance().remove(mCurrentTask.mTaskID);
                    mCurrentTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(mCurrentTask);
                    break;
                case NoInternetConnection:
                case Network_Generic_Error:
                case OutOfMemoryError:
                case WebService_Generic_Error:
                case WebService_Wrong_Result_Error:
                case WebService_Unknown_Error:
                case IsPasswordRequired_v2_Error:
                    // The document is kept in a local before the task is removed, because the
                    // later sync-state update still needs it.
                    final WorkstepDocument mWorkstepDocument = mCurrentTask.mWorkstepDocument;
                    ThreadPool.sharedInstance().remove(mCurrentTask.mTaskID);
                    mCurrentTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(mCurrentTask);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, irgend ein generic error!", null);

                    // remove progress dialog
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;

                    // The generic network error dialog is shown only when the SDK has not already
                    // handled the error.
                    boolean isHandledBySDK = false;
                    isHandledBySDK = SdkManager.sharedInstance().onWebServiceResultError(webserviceresult,
                            WebServiceCall.CreateAdhocWorkstep_v2, result.getException(), workstepId);

                    if (!isHandledBySDK) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                    }

                    // template worksteps go back to unsynced, all others are marked as failed
                    if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null &&
                            mWorkstepDocument.getWorkstepId().startsWith("template_")) {
                        SyncStateManager.sharedInstance().removeItemBySyncStateId(mSyncStateIdCopy);
                        SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(mWorkstepDocument.getWorkstepId(), SyncState.unsynced);
                    } else {
                        SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(mSyncStateIdCopy, SyncState.error);
                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    }

                    DocumentImage.updateGlobalSyncState();
                    break;
                case IsPasswordRequired_v2_Result:
                    ThreadPool.sharedInstance().remove(mCurrentTask.mTaskID);
                    // The copy is taken after the task leaves the pool, and only the copy is
                    // re-enqueued, so the pool afterwards holds a task object that differs from
                    // the one passed to removeAsyncWebServiceTask.
                    final ConfigChangeAwareCreateWorkstepAsyncTask mCurrentTaskCopy3 = (ConfigChangeAwareCreateWorkstepAsyncTask) mCurrentTask.clone();
                    mCurrentTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(mCurrentTask);

                    // A null controller result means the password check has not produced an answer
                    // yet, so the loop picks a PDF still to be asked and sends the task back to
                    // IsPasswordRequired_v2.
                    if (mCurrentTaskCopy3.mWorkstepControllerResult == null) {
                        // check if all pdf documents are already asked for password required
                        boolean returnToIsPasswordRequiredForAll = true;
                        // When several documents are still unasked, each one overwrites
                        // mPDFDocument, so the last unasked document in list order is the one
                        // checked next.
                        for (PDFDocument document : mCurrentTaskCopy3.mPDFDocuments) {
                            if (!document.mAlreadyAskedForPasswordRequired) {
                                mCurrentTaskCopy3.mPDFDocument = document;
                                mCurrentTaskCopy3.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
                                returnToIsPasswordRequiredForAll = false;
                            }
                        }

                        // dann fahre damit fort dass creation starten
                        if (returnToIsPasswordRequiredForAll) {
                            if (mCurrentTaskCopy3.mPDFDocuments.size() > 1) {
                                mCurrentTaskCopy3.mWebServiceToCall = WebServiceCall.CreateAdhocEnvelopeWorkstepAfterUpload;
                            } else {
                                mCurrentTaskCopy3.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUpload;
                            }
                        }
                        // Task wieder in Queue tun
                        ThreadPool.sharedInstance().enqueue(mCurrentTaskCopy3);
                        break;
                    }

                    // A server answer of "1" for IsPasswordRequired, compared without regard to
                    // case, puts the task into a waiting state and asks the user for the password.
                    // Any other ok answer, or a failed result, marks the current PDF as asked so
                    // the next pass moves on.
                    if (mCurrentTaskCopy3.mWorkstepControllerResult.mBaseResult == BaseResult.ok &&
                            mCurrentTaskCopy3.mWorkstepControllerResult.mOkInfo.getChildTextTrim("IsPasswordRequired").
                                    equalsIgnoreCase("1")) {
                        // Thread sperren
                        mCurrentTaskCopy3.setWaitingForCredentials(true);
                        // Task wieder in Queue tun
                        ThreadPool.sharedInstance().enqueue(mCurrentTaskCopy3);


                        // The dialog is opened through runOnUiThread because this callback is not
                        // assumed to run on the UI thread. The task is enqueued first, so its id
                        // in the bundle already refers to the queued copy.
                        AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.ReadPasswordRequiredError,
                                        WebServiceCall.IsPasswordRequired_v2, null, workstepId);

                                Bundle dialogbundle = new Bundle();
                                dialogbundle.putString("asyncTaskId", mCurrentTaskCopy3.mTaskID);
                                AppContext.mCurrentActivity.showDialog(90, dialogbundle);

                                if (WorkstepDocumentHandler.mWorkstepDocument == null)
                                    AppContext.getDocumentImage().refreshDocumentTitle();
                            }
                        });
                    } else {
                        // Without this flag the loop above would pick the same PDF again, and the
                        // password check would repeat for it forever.
                        mCurrentTaskCopy3.mPDFDocument.mAlreadyAskedForPasswordRequired = true;
                        // Task wieder in Queue tun
                        ThreadPool.sharedInstance().enqueue(mCurrentTaskCopy3);
                    }
                    break;
                case ReadPasswordRequiredError:
                    ThreadPool.sharedInstance().remove(mCurrentTask.mTaskID);
                    // A wrong password sends the task back in the waiting state, and dialog 90 is
                    // reopened with client_password_invalid set so the user is asked again.
                    final ConfigChangeAwareCreateWorkstepAsyncTask mCurrentTaskCopy4 = (ConfigChangeAwareCreateWorkstepAsyncTask) mCurrentTask.clone();
                    // Thread sperren
                    mCurrentTaskCopy4.setWaitingForCredentials(true);
                    mCurrentTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(mCurrentTask);
                    // Task wieder in Queue tun
                    ThreadPool.sharedInstance().enqueue(mCurrentTaskCopy4);

                    SdkManager.sharedInstance().onWebServiceResultError(webserviceresult,
                            WebServiceCall.CreateAdhocWorkstep_v2, result.getException(), workstepId);

                    Bundle dialogbundle = new Bundle();
                    dialogbundle.putString("asyncTaskId", mCurrentTaskCopy4.mTaskID);
                    dialogbundle.putBoolean("client_password_invalid", true);
                    AppContext.mCurrentActivity.showDialog(90, dialogbundle);

                    if (WorkstepDocumentHandler.mWorkstepDocument == null)
                        AppContext.getDocumentImage().refreshDocumentTitle();
                    break;
                case ServerAuthentication_Error:
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    // The copy is taken before the task is removed and is marked as waiting, so
                    // the request can resume once dialog 68 has gathered credentials.
                    final ConfigChangeAwareCreateWorkstepAsyncTask mCurrentTaskCopy5 = (ConfigChangeAwareCreateWorkstepAsyncTask) mCurrentTask.clone();
                    // Thread sperren
                    mCurrentTaskCopy5.setWaitingForCredentials(true);
                    ThreadPool.sharedInstance().remove(mCurrentTask.mTaskID);
                    mCurrentTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(mCurrentTask);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, authentication error!", null);

                    // Task wieder in Queue tun
                    ThreadPool.sharedInstance().enqueue(mCurrentTaskCopy5);

                    SdkManager.sharedInstance().onWebServiceResultError(webserviceresult,
                            WebServiceCall.CreateAdhocWorkstep_v2, result.getException(), workstepId);

                    Bundle dialogbundle2 = new Bundle();
                    dialogbundle2.putString("asyncTaskId", mCurrentTaskCopy5.mTaskID);
                    AppContext.mCurrentActivity.showDialog(68, dialogbundle2);

                    if (WorkstepDocumentHandler.mWorkstepDocument == null)
                        AppContext.getDocumentImage().refreshDocumentTitle();
                    break;
                case WorkstepAdobeCreated:
                    if (mCurrentTask.mWorkstepControllerResult.mBaseResult == BaseResult.ok) {
                        // remove from sync list
                        SyncStateManager.sharedInstance().removeItemBySyncStateId(mCurrentTask.mSyncStateId);

                        PostSyncAction action2CallAfterSync = Action2CallAfterSyncHandler.getAction2CallAfterSync();
                        if (action2CallAfterSync != null) {
                            // A document is synced again when it is syncable, or when the pending
                            // action is a bio-verification signature. Otherwise the post-sync
                            // action is run directly.
                            if (mCurrentTask.mWorkstepDocument.isSyncable() || action2CallAfterSync == PostSyncAction.SignBioVerificationSignatureField) {
                                WorkstepDocumentHandler.syncWorkstepDocument(mCurrentTask.mWorkstepDocument, true, true);
                            } else {
                                Action2CallAfterSyncHandler.callActionToCallAfterSync(mCurrentTask.mWorkstepDocument.getWorkstepId(), true);
                            }
                        } else {
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, whatToDoAfterSync is null!", null);
                        }
                    } else {
                        boolean isOKInfoContainerError = ErrorHandler.parseErrorInfo(mCurrentTask.mWorkstepDocument,
                                mCurrentTask.mWorkstepControllerResult.mErrorInfo, true,
                                WebServiceCall.CreateAdhocWorkstepAfterUpload, mCurrentTask.mSyncStateId);
                        if (isOKInfoContainerError) {
                            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(mCurrentTask.mWorkstepDocument);
                        }
                    }

                    ThreadPool.sharedInstance().remove(mCurrentTask.mTaskID);
                    mCurrentTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(mCurrentTask);
                    break;
            }

            // This runs after every branch that reaches the switch's end, so the global sync
            // indicator reflects whatever state changes were made above.
            DocumentImage.updateGlobalSyncState();
        }
    }
}
