package com.evberel.handler;
import android.os.Bundle;
import android.widget.Toast;

import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;

/**
 * A handler class which implements the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener} interface, to handle
 * the results from operations executed by the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTask}.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{

    /**
     * Inherited from the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener} listener. <br>
     * When an async task downloading a page image of a workstep has returned, this method is called and the according result is received.
     */
    @Override
    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType imageAsyncTaskReturnType)
    {
        // A null result carries no task id, so no task can be cleaned up. The chain of workstep
        // downloads is kept going so it does not stall.
        if (imageAsyncTaskReturnType == null)
        {
            SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult, webserviceresult war null!");
            WorkstepDocumentHandler.startWorkstepDownloadInBackground();
            return;
        }

        // All bookkeeping for one result runs under the lock of the returned object, so a second
        // delivery of the same result waits until the first has removed the task from the pool. It
        // then finds no task and falls into the branch that only restarts the background download.
        synchronized (imageAsyncTaskReturnType)
        {
            WebServiceResult webServiceResult = imageAsyncTaskReturnType.getResult();
            ConfigChangeAwareImageDownloadAsyncTask configChangeAwareImageDownloadAsyncTask = (ConfigChangeAwareImageDownloadAsyncTask) ThreadPool.sharedInstance().get(imageAsyncTaskReturnType.getTaskID());

            // A result whose task is no longer in the pool has already been handled or dropped.
            // Only the background download is restarted here, so nothing is removed twice.
            if (configChangeAwareImageDownloadAsyncTask == null)
            {
                WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                return;
            }
            else if (webServiceResult == null)
            {
                // The task is removed from both the pool and the async task list before
                // restarting. Otherwise a task with no result would stay registered and could
                // block or duplicate later downloads.
                ThreadPool.sharedInstance().remove(configChangeAwareImageDownloadAsyncTask.mTaskID);
                GeneralUtils.removeAsyncWebServiceTask(configChangeAwareImageDownloadAsyncTask);

                SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult, webserviceresult war null!");
                WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                return;
            }

            String workstepId = null;
            if (configChangeAwareImageDownloadAsyncTask.mImageDownloadParameters != null)
            {
                workstepId = configChangeAwareImageDownloadAsyncTask.mImageDownloadParameters.getWorkstepId();
            }

            // the cases are the ordinals of the WebServiceResult values
            switch (webServiceResult.ordinal())
            {
                case 0:
                {
                    ImageDownloadParameters imageDownloadParameters = configChangeAwareImageDownloadAsyncTask.mImageDownloadParameters;
                    SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult: " + workstepId + ", page " + imageDownloadParameters.getPagenumber());

                    ThreadPool.sharedInstance().remove(configChangeAwareImageDownloadAsyncTask.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(configChangeAwareImageDownloadAsyncTask);

                    // The image is applied to the open document only when its workstep id matches
                    // the server id of the current document. Any other image, including one whose
                    // workstep id is null, goes to the else branch.
                    if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer() != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer().equals(workstepId))
                    {
                        WorkstepDocument mWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
                        int currentDocumentIndex = mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(mWorkstepDocument.mPageIndex,
                                                                                                                WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);

                        if (AppMembers.sDocumentView != null)
                        {
                            // Only an image for the page and document reference currently shown
                            // switches the view from its placeholder to the document background.
                            // Images for other pages are only saved.
                            if (WorkstepDocumentHandler.mWorkstepDocument.mPageIndex == imageDownloadParameters.getPagenumber() && WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber == imageDownloadParameters
                                    .getDocRefNumber())
                            {
                                AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Document;
                                AppMembers.sDocumentView.invalidate();

                                // the image of the current page has arrived, so mark the document as uploaded and converted
                                boolean wasUploadedAndConverted = false;
                                // The flag records whether this arrival is the first page of the
                                // document. That later decides whether the navigation drawer is
                                // switched to the task list with its default behaviour.
                                if (!WorkstepDocumentHandler.mWorkstepDocument.mIsUploadedAndConverted)
                                {
                                    WorkstepDocumentHandler.mWorkstepDocument.mIsUploadedAndConverted = true;
                                    wasUploadedAndConverted = true;
                                }

                                DialogHelper.removeProgressDialog();
                                DialogHandler.getInstance().mProgressDialog = null;

                                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
                                {
                                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                }

                                if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                                {
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                }

                                // update current page number and pagecount in workstepdocument
                                SIGNificantDataPair<Integer, Integer> rv = WorkstepDocumentHandler.mWorkstepDocument
                                        .getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
                                // The pair from the view's current item is passed as value then
                                // key, the reverse of its declared order. Keep this order matched
                                // to the parameters of updateWorkstepDocumentFromViewAndSave.
                                WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, rv.getValue(), rv.getKey());

                                boolean isNavigationDrawerOpen = NavigationDrawerHandler.sharedInstance().isNavigationDrawerOpen();
                                boolean isNavigationDrawerTaskTabFragmentAvailable = WorkstepDocumentHandler.mWorkstepDocument.isNavigationDrawerTaskTabFragmentAvailable();

                                // The task list is opened in full when the drawer is already open
                                // or this is the first converted page. Otherwise the mode is only
                                // set through the two-argument call with false, provided the task
                                // tab exists.
                                if ((isNavigationDrawerOpen || wasUploadedAndConverted) && isNavigationDrawerTaskTabFragmentAvailable)
                                {
                                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList);
                                }
                                else if (isNavigationDrawerTaskTabFragmentAvailable)
                                {
                                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList, false);
                                }

                            }
                            else
                            {
                                WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument);

                                // The neighbours one page before and after the shown page are
                                // prepared by the view. An image landing on either of them needs a
                                // redraw. Example: shown index 3 redraws for new index 2 or 4, but
                                // not for 5.
                                int previousDocumentIndex = currentDocumentIndex - 1;
                                int nextDocumentIndex = currentDocumentIndex + 1;
                                int newDocumentIndex = WorkstepDocumentHandler.mWorkstepDocument
                                        .getDocumentIndexForPageIndexInDocReference(imageDownloadParameters.getPagenumber(), imageDownloadParameters.getDocRefNumber());

                                // The bounds checks keep index -1 on the first page and index
                                // pagecount on the last page from matching.
                                if (AppMembers.sDocumentView != null && ((previousDocumentIndex >= 0 && previousDocumentIndex == newDocumentIndex) || (
                                        nextDocumentIndex < WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers() && nextDocumentIndex == newDocumentIndex)))
                                {
                                    AppMembers.sDocumentView.invalidate();
                                }

                                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
                                {
                                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                }

                                if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                                {
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                }

                            }
                        }

                        // update syncstate to reflect page progress
                        SyncStateManager.sharedInstance().updateProgressByWorkstepId(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), 1, true);

                        // check whether all pages have been downloaded
                        if (!WorkstepDocumentHandler.mWorkstepDocument.mImagesDownloadCompleted && WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded())
                        {
                            // all pages downloaded
                            WorkstepDocumentHandler.mWorkstepDocument.mImagesDownloadCompleted = true;
                            SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_downloaded_all_pages), Toast.LENGTH_LONG).show();

                            if (WorkstepDocumentHandler.mWorkstepDocument != null)
                            {
                                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
                                {
                                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                }

                                if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                                {
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
                                    ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                }

                            }

                            // call listener
                            SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCompletelyDownloaded(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());

                            // sync done, remove from list of transmitting items
                            SyncStateManager.sharedInstance().removeItemByWorkstepId(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());

                            // close all editors
                            WorkstepDocumentHandler.closeAllEditors(EditMode.Autostep, false);

                            // call sync finished action
                            Action2CallAfterSyncHandler.callActionToCallAfterSync(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);

                            // start the download process for the next workstep
                            boolean downloadStarted = WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                            // The progress dialog is left up when another workstep download was
                            // started, so it keeps covering that download.
                            if (!downloadStarted)
                            {
                                // no further download was started, so the progress dialog can be removed
                                DialogHelper.removeProgressDialog();
                                DialogHandler.getInstance().mProgressDialog = null;
                            }
                        }
                        else if (WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded())
                        {
                            // call sync finished action
                            Action2CallAfterSyncHandler.callActionToCallAfterSync(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);
                        }
                        else
                        {
                            // Not all pages are present yet, so retrieval of the page images of
                            // this document is requested again.
                            WorkstepDocumentHandler.retrieveAllPagePNGs(WorkstepDocumentHandler.mWorkstepDocument);
                        }

                        AppContext.getDocumentImage().updateDownloadTextAndIcon();
                    }
                    else
                    {
                        if (imageDownloadParameters.getWorkstepId() != null)
                        {
                            // the image does not belong to the current workstep document, so look up the document
                            // it belongs to and save the received image there
                            WorkstepDocument image2File = WorkstepDocumentHandler.findWorkstepDocumentById(imageDownloadParameters.getWorkstepId());

                            if (image2File != null)
                            {
                                WorkstepDocumentHandler.saveWorkstepDocument2File(image2File);

                                // update syncstate to reflect page progress
                                SyncStateManager.sharedInstance().updateProgressByWorkstepId(image2File.getWorkstepId(),
                                                                                             1,
                                                                                             true);

                                // check whether all pages have been downloaded
                                if (!image2File.mImagesDownloadCompleted && image2File.allPageImagesDownloaded())
                                {
                                    // all pages downloaded
                                    image2File.mImagesDownloadCompleted = true;

                                    // call listener
                                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCompletelyDownloaded(image2File.getWorkstepId());

                                    // sync done, remove from list of transmitting items
                                    SyncStateManager.sharedInstance().removeItemByWorkstepId(image2File.getWorkstepId());

                                    // start the download process for the next workstep
                                    WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                                }
                                else
                                {
                                    // The document is incomplete, so its page retrieval is
                                    // continued instead of starting the next workstep.
                                    WorkstepDocumentHandler.retrieveAllPagePNGs(image2File);

                                    SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult: startWorkstepDownloadInBackground() not called! pageImagesDownloaded = " + image2File
                                            .pageImagesDownloaded());
                                }

                                // call sync finished action
                                Action2CallAfterSyncHandler.callActionToCallAfterSync(image2File.getWorkstepId(), true);
                            }
                            else
                            {
                                // No stored document matches the workstep id, so the image is
                                // dropped and the download chain moves on.
                                WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                            }
                        }
                    }
                }
                break;
                // This group of results ends the download of this workstep. It marks the workstep
                // as error, cleans up the task and continues with the next workstep.
                case 72:
                case 48:
                case 47:
                case 49:
                case 59:
                case 54:
                {
                    // errors after which the download of this workstep can't proceed
                    SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.RetrievePagePNG, imageAsyncTaskReturnType.getException(), workstepId);

                    // workstepId stays null when the task had no download parameters, so the sync
                    // state update then receives null.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.error);

                    ThreadPool.sharedInstance().remove(configChangeAwareImageDownloadAsyncTask.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(configChangeAwareImageDownloadAsyncTask);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleImageAsyncTaskResult, any generic error!", null);

                    // update invalid workstepdocuments
                    WorkstepDocumentHandler.updateInvalidWorkstepDocuments();

                    // continue with the next download; if none is started, show the sync state list
                    boolean downloadWasStarted = WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                    // When nothing else is left to download, the drawer shows the sync state list
                    // so the failed workstep is visible.
                    if (!downloadWasStarted)
                    {
                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    }
                }
                break;
                // Authentication failures are retried rather than failed. The progress dialog is
                // removed first so the credentials dialog can be shown.
                case 61:
                {
                    // authentication failed
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;

                    // clone the task before it is removed, so it can be enqueued again waiting for credentials
                    ConfigChangeAwareAsyncTask configChangeAwareAsyncTaskClone = configChangeAwareImageDownloadAsyncTask.clone();
                    configChangeAwareAsyncTaskClone.setWaitingForCredentials(true);

                    ThreadPool.sharedInstance().remove(configChangeAwareImageDownloadAsyncTask.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(configChangeAwareImageDownloadAsyncTask);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleImageAsyncTaskResult, authentication error!", null);

                    // The clone is enqueued only after it has been flagged as waiting for
                    // credentials, so the pool holds it without running it before the user answers
                    // the dialog.
                    ThreadPool.sharedInstance().enqueue(configChangeAwareAsyncTaskClone);

                    SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.RetrievePagePNG, imageAsyncTaskReturnType.getException(), workstepId);

                    // show the credentials dialog with the id of the enqueued task
                    Bundle dialogBundle = new Bundle();
                    // The dialog receives the clone's id, because the original task id no longer
                    // exists in the pool after the removal above.
                    dialogBundle.putString("asyncTaskId", configChangeAwareAsyncTaskClone.mTaskID);
                    AppContext.mCurrentActivity.showDialog(68, dialogBundle);
                }
                break;
            }

            // update global syncstate
            DocumentImage.updateGlobalSyncState();
        }
    }

    /**
     * Inherited from the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener} listener. <br>
     * When the async task getting the license has returned, this method is called, and the according result is received.
     */
    @Override
    public void handleGetLicense_v1Result(AbstractWebServiceResult abstractWebServiceResult)
    {
        LicenseHandler.handleGetLicense_v1Result(abstractWebServiceResult);
    }

    /**
     * Inherited from the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener} listener. <br>
     * When the async task cancelling a transaction code has returned, this method is called, and the according result is received.
     */
    @Override
    public void handleCancelTransactionCode_v1Result(WorkstepControllerResult result, String sTransactionCode)
    {
        TransactionCodeHandler.handleCancelTransactionCode_v1Result(result, sTransactionCode);
    }

    /**
     * Inherited from the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener} listener. <br>
     * When the async task sending a transaction code has returned, this method is called, and the according result is received.
     */
    @Override
    public void handleSendTransactionCode_v2Result(AbstractWebServiceResult abstractWebServiceResult)
    {
        TransactionCodeHandler.handleSendTransactionCode_v2Result(abstractWebServiceResult);
    }

    /**
     * Inherited from the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener} listener. <br>
     * When an async task has returned, to get info about AsyncTask which loaded the bulkloading xml has returned, this method is called, and the according result is received.
     */
    @Override
    public void handleLoadBulkloadingXMLAsyncTaskResult(String sBulkloadingXML)
    {
        LoadBulkloadXMLHandler.handleLoadBulkloadingXMLAsyncTaskResult(sBulkloadingXML);
    }

    /**
     * Inherited from the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener} listener. <br>
     * When the async task getting the server information has returned, this method is called, and the according result is received.
     */
    @Override
    public void handleGetServerInformationResult(AbstractWebServiceResult abstractWebServiceResult)
    {
        RemoteSignatureHandler.sharedInstance().handleGetServerInformationResult(abstractWebServiceResult);
    }

    /**
     * Inherited from the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener} listener. <br>
     * When the dummy web service connection async task has returned, this method is called, and the according result is received.
     */
    @Override
    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult abstractWebServiceResult, DummyWebServiceConnectionAction action)
    {
        // Only the two listed actions are handled. Any other action is ignored. A null action
        // throws, as with any switch on an enum.
        switch (action)
        {
            case ImmediateSign:
            {
                SignHandler.handleImmediateSignResult(abstractWebServiceResult);
            }
            break;
            case RemoteSignature:
            {
                SignHandler.handleDummyRemoteSignatureSignResult(abstractWebServiceResult);
            }
            break;
        }
    }

    /**
     * Inherited from the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener} listener. <br>
     * When the async task requesting information for sending a transaction code has returned, this method is called, and the
     * according result is received.
     */
    @Override
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult abstractWebServiceResult)
    {
        RemoteSignatureHandler.sharedInstance().handleRequestInformationForSendTransactionCodeAsyncTaskResult(abstractWebServiceResult);
    }

    /**
     * Inherited from the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener} listener. <br>
     * When the async task sending a transaction code for a remote signature has returned, this method is called, and the according
     * result is received.
     */
    @Override
    public void
    handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult abstractWebServiceResult)
    {
        RemoteSignatureHandler.sharedInstance().handleSendTransactionCodeRemoteSignatureAsyncTaskResult(abstractWebServiceResult);
    }

    /**
     * The callbacks below are required by the listener interface but do nothing in this handler,
     * so their results are discarded.
     */
    @Override
    public void handleGetServerConfigInfoResult(AbstractWebServiceResult abstractWebServiceResult)
    {
    }

    @Override
    public void handleGetProfileInformationResult(AbstractWebServiceResult abstractWebServiceResult)
    {
    }

    @Override
    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult abstractWebServiceResult, int id)
    {
    }

    @Override
    public void handleGetUserInformationResult(AbstractWebServiceResult abstractWebServiceResult)
    {
    }

    @Override
    public void handleEnrollTaskResult(AbstractWebServiceResult abstractWebServiceResult)
    {
    }

    @Override
    public void handleAddProfileResult(AbstractWebServiceResult abstractWebServiceResult)
    {
    }

    @Override
    public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult abstractWebServiceResult, int id)
    {
    }

    @Override
    public void handleAddBioUserResult(AbstractWebServiceResult abstractWebServiceResult)
    {
    }

    @Override
    public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult abstractWebServiceResult)
    {
    }

    @Override
    public void handleLoadMappingLogoAsyncTaskResult(byte[] mappingLogoByteArray)
    {
    }

    @Override
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult abstractWebServiceResult, int signTaskId)
    {
    }

    @Override
    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult abstractWebServiceResult, int id)
    {
    }

    @Override
    public void handleSignatureVerifyResult(AbstractWebServiceResult abstractWebServiceResult)
    {
    }

    @Override
    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult abstractWebServiceResult, int signTaskID, boolean isDelegated, boolean isDelegatedSignTask)
    {
    }
}
