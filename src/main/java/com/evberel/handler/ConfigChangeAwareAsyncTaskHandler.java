package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ClientAction;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import com.evberel.signature.FolderList;
import com.evberel.signature.PDFDocument;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import java.util.ArrayList;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Network;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import exceptions.WebServiceWrongResultException;
import android.text.TextUtils;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.helper.Calculate;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.template.Template;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.WorkStepInformation;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import org.jdom2.Element;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import java.util.Vector;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.Compress;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.XmlHandling;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.webservice.GetLicenseDetailsForUserResult;
import com.evberel.webservice.thread.AsyncMethods;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import java.util.Map;
import android.app.ProgressDialog;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.sdk.ApplicationEventListener.SDKError;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.workstepcontroller.Attachment;
import java.io.OutputStream;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.EditMode;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.ImageDownloadParameters;


/**
 * Reacts to the outcome of background document sync tasks, updating dialogs,
 * sync state and follow-up actions.
 *
 * ConfigChangeAwareAsyncTaskHandler is used for callbacks from ConfigChangeAwareAsyncTask.
 *
 * Routes the outcome of a workstep-information download back to the app. Every exit path removes
 * the finished task from the thread pool and tries to start the next background download, so the
 * download queue keeps moving after success or failure alike.
 *
 * Handles the callbacks of the config change aware async tasks.
 *
 * Listener that turns each finished web service task into UI, sync state and file changes. The
 * pending task lives in the static DocumentImage.mAsyncWebServiceTask, and every branch reads what
 * it needs from that task before removing it.
 *
 * Reacts to results of asynchronous web service tasks, here for chunked PDF document
 * downloads: checks the result, writes received chunks, saves or sends the document,
 * and shows the matching dialogs or errors.
 *
 * A handler class which implements the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener} interface, to handle
 * the results from operations executed by the {@link com.evberel.webservice.thread.ConfigChangeAwareAsyncTask}.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{

	/**
	 * Handles the end of an offline sync task. Every path except the default removes a task from
	 * the thread pool, so a result is acted on only once. A null result or a missing task is
	 * logged and ignored without touching sync state.
	 */
	@Override
	public void handleDocumentSyncTaskResult(final GenericWebServiceAsyncTaskReturnType taskResult)
	{
		if (taskResult == null)
		{
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, GenericWebServiceAsyncTaskReturnType was null!");
			return;
		}

		// Locks on the result object, so two deliveries of the same result are handled one after
		// the other, not interleaved.
		synchronized (taskResult)
		{
			final WebServiceResult sdkResult = taskResult.getResult();

			// The task is looked up by the result's task id. It must be read before any removal,
			// because each branch below removes it from the pool.
			final ConfigChangeAwareSyncAsyncTask task = (ConfigChangeAwareSyncAsyncTask) ThreadPool.sharedInstance().get(
					taskResult.getTaskID());
			if (task == null)
			{
				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, task konnte nicht ermittelt werden!");
				return;
			}

			// The workstep id stays null when the task has no document. It is still passed to the
			// sync state and SDK calls below in that case.
			String workstepId = null;
			if (task.mWorkstepDocument != null)
			{
				workstepId = task.mWorkstepDocument.getWorkstepId();
			}

			// A null result counts as a network failure. The task is dropped, the generic network
			// error dialog may be shown, and the workstep is marked unsynced.
			if (sdkResult == null)
			{
				// The flag is read before the task is removed, so the task's own setting decides
				// whether a dialog appears.
				final boolean showErrorDialogInCaseOfError = task.showErrorDialogInCaseOfError();

				final String taskId = task.mTaskID;
				ThreadPool.sharedInstance().remove(taskId);
				GeneralUtils.removeAsyncWebServiceTask(task);

				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, webserviceresult war null!");

				if (showErrorDialogInCaseOfError)
				{
					DialogHelper.removeProgressDialog();
                    // The progress dialog reference is cleared after the dialog is removed, so
                    // later code does not reuse a dismissed dialog.
                    DialogHandler.getInstance().mProgressDialog = null;

					// Show the network error dialog
					DialogHandler.getInstance().showGenericDialog(DialogType.NETWORK_ERROR_GENERIC);
				}

				SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.unsynced);
				DocumentImage.updateGlobalSyncState();
				return;
			}

			// Save if syncing was canceled
			final boolean syncWasCanceled = task.mSyncWasCanceled;
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult " + (task.mWorkstepDocument!=null ? task.mWorkstepDocument.getWorkstepIdOnServer() : "No mWorkstepDocument.getWorkstepIdOnServer") + ", syncWasCanceled = "
					+ syncWasCanceled);

			// Determine the web service call of the last queued request
			WebServiceCall webServiceCall = null;
			// The index is only a guard here: it must be non-negative and inside the list. The
			// call is then taken from the last element, not from the element at the index. An
			// empty or null list leaves the call null.
			if (task.mWorkstepWebserviceRequestDataArrayListIndex >= 0
					&& task.mWorkstepWebserviceRequestDataArrayList != null &&
					task.mWorkstepWebserviceRequestDataArrayList.size() > task.mWorkstepWebserviceRequestDataArrayListIndex)
			{
				webServiceCall = task.mWorkstepWebserviceRequestDataArrayList
						.get(task.mWorkstepWebserviceRequestDataArrayList.size() - 1).mWebServiceCall;
			}

			final WorkstepDocument workstepDocument = task.mWorkstepDocument;
			final FinishType finishType;
			final boolean showErrorDialogInCaseOfError = task.showErrorDialogInCaseOfError();

			// if it was an offline sync and there are still more files to be synced then don't update status/reload document
			boolean moreStatesToBeSynced = !syncWasCanceled && sdkResult == WebServiceResult.OfflineWorkstepsSynced
					&& task.mWorkstepWebserviceRequestDataArrayListIndex < workstepDocument.mOfflineFilenames.size() - 1;

			// Check the web service call result
			final String taskId;
			// Each error branch tells the finish-action handler first. It then removes the task
			// and reports to the SDK. A dialog is shown only when the task asks for one and the
			// SDK listener did not already handle the error.
			switch (sdkResult)
			{
				// Network failures mark the workstep unsynced, so it can be synced again later.
				case NoInternetConnection:
				case Network_Generic_Error:
					// Notify the finish action handler of the sync error
					Action2CallAfterSyncHandler.callFinishActionOnSyncError(WebServiceCall.SyncOfflineWorksteps, webServiceCall, workstepDocument);

					taskId = task.mTaskID;
					ThreadPool.sharedInstance().remove(taskId);
					GeneralUtils.removeAsyncWebServiceTask(task);

					SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, irgend ein Network_Generic_Error!", null);

					// Inform the 3rd party app of the web service error result
					boolean documentErrorWasHandledBy3rdParty = SdkManager.sharedInstance().onWebServiceResultError(sdkResult, WebServiceCall.SyncOfflineWorksteps, taskResult.getException(),
							workstepId);

					// Display the network error dialog
					if (showErrorDialogInCaseOfError)
					{
						DialogHelper.removeProgressDialog();
						DialogHandler.getInstance().mProgressDialog = null;

						if (!documentErrorWasHandledBy3rdParty)
						{
							DialogHandler.getInstance().showGenericDialog(DialogType.NETWORK_ERROR_GENERIC);
						}
					}

					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.unsynced);
					DocumentImage.updateGlobalSyncState();
					break;
				// Web service errors leave the sync state as it is, unlike network errors. The
				// global sync state is still refreshed after the switch.
				case OutOfMemoryError:
				case WebService_Generic_Error:
				case WebService_Wrong_Result_Error:
				case WebService_Unknown_Error:
					// Notify the finish action handler of the sync error
					Action2CallAfterSyncHandler.callFinishActionOnSyncError(WebServiceCall.SyncOfflineWorksteps, webServiceCall, workstepDocument);

					taskId = task.mTaskID;
					ThreadPool.sharedInstance().remove(taskId);
					GeneralUtils.removeAsyncWebServiceTask(task);

					SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, irgend ein generic error!", null);

					// Inform the 3rd party app of the web service error result
					documentErrorWasHandledBy3rdParty = SdkManager.sharedInstance().onWebServiceResultError(sdkResult, WebServiceCall.SyncOfflineWorksteps, taskResult.getException(),
							workstepId);

					// Display the generic web service error dialog
					if (showErrorDialogInCaseOfError)
					{
						DialogHelper.removeProgressDialog();
						DialogHandler.getInstance().mProgressDialog = null;

						if (!documentErrorWasHandledBy3rdParty)
						{
							DialogHandler.getInstance().showGenericDialog(DialogType.WEBSERVICE_GENERIC_ERROR);
						}
					}
					break;
				// A collision also clears the pending post-sync action, so nothing queued runs
				// after this failed sync.
				case MidAir_Collision_Error:
					// Notify the finish action handler of the sync error
					Action2CallAfterSyncHandler.callFinishActionOnSyncError(WebServiceCall.SyncOfflineWorksteps, webServiceCall, workstepDocument);

					taskId = task.mTaskID;
					ThreadPool.sharedInstance().remove(taskId);
					GeneralUtils.removeAsyncWebServiceTask(task);

					// Clear the action to call after sync handler as this error means this sync failed!
					Action2CallAfterSyncHandler.clear();

					// Pass the work step document to the dialog
					final Bundle b = new Bundle();
					b.putParcelable("processingWorkstepDocument", workstepDocument);

					// Inform the 3rd party app of the web service error result
					SdkManager.sharedInstance().onWebServiceResultError(sdkResult, WebServiceCall.SyncOfflineWorksteps, null, workstepId);

					if (showErrorDialogInCaseOfError)
					{
						// Display the mid air collision dialog
						DialogHelper.removeProgressDialog();
						DialogHandler.getInstance().mProgressDialog = null;
						// Dialog 52 reads the document from the bundle key
						// "processingWorkstepDocument". The key and the id must stay in step with
						// the dialog code.
						AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_MIDAIR_COLLISION, b);
					}

					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.unsynced);
					DocumentImage.updateGlobalSyncState();
					break;
				// Transaction code errors undo the last workstep change. They remove only the
				// upload task named "UploadTask_" plus the workstep id, not the sync task itself.
				// Here mWorkstepDocument must not be null.
				case TransactionCode_Error:
					WorkstepDocumentHandler.undoWorkstep_v1();

					// Remove the upload task of the current work step document
					taskId = "UploadTask_" + task.mWorkstepDocument.getWorkstepId();
					ThreadPool.sharedInstance().remove(taskId);

					// Display the transaction code error dialog
					if (showErrorDialogInCaseOfError)
					{
						DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
						DialogHandler.getInstance().showGenericDialog(DialogType.TRANSACTION_CODE_ERROR);
					}
					break;
				case TransactionCodeRemoteSignatur_Error:
					WorkstepDocumentHandler.undoWorkstep_v1();

					// Remove the upload task of the current work step document
					taskId = "UploadTask_" + task.mWorkstepDocument.getWorkstepId();
					ThreadPool.sharedInstance().remove(taskId);

					// Display the remote signature transaction code error dialog
					if (showErrorDialogInCaseOfError)
					{
						DialogHelper.removeProgressDialog();
						DialogHandler.getInstance().mProgressDialog = null;
						DialogHandler.getInstance().showGenericDialog(DialogType.TRANSACTION_CODE_REMOTE_SIGNATURE_ERROR);
					}
					break;
				// A successful sync still branches on the controller result. A null result means a
				// dummy result and is treated like success with nothing to update.
				case OfflineWorkstepsSynced:

					// We retrieve the workstep controller result
					final WorkstepControllerResult workstepControllerResult = task.mWorkstepControllerResult;

					taskId = task.mTaskID;
					ThreadPool.sharedInstance().remove(taskId);
					GeneralUtils.removeAsyncWebServiceTask(task);

					if (showErrorDialogInCaseOfError)
					{
						DialogHelper.removeProgressDialog();
						DialogHandler.getInstance().mProgressDialog = null;
					}

					boolean workstepDocumentAlreadySynced = false;
					final boolean shouldSaveWorkstepDocumentAndDismissItem;
					if (workstepControllerResult == null)
					{
						SIGNificantLog.d("WorkstepControllerResult ist ein dummy result!");
						shouldSaveWorkstepDocumentAndDismissItem = false;
					}
					else if (workstepControllerResult.mBaseResult == BaseResult.ok)
					{
						// Synced status is read before anything updates the document, and only for
						// the document that is currently open. It later decides whether a pending
						// signing action can run at once.
						if (workstepDocument == WorkstepDocumentHandler.mWorkstepDocument)
						{
							workstepDocumentAlreadySynced = workstepDocument.isSynced();
						}

						SIGNificantLog.d("WorkstepControllerResult ergebnis für workstep mit id: " + workstepDocument.getWorkstepId() + ": " + workstepControllerResult.mBaseResult);

						// successful - save the result
						try
						{
							// the result must contain the workstep information
							if (workstepControllerResult.mOkInfo.getChild("WorkStepInformation") == null)
							{
								SIGNificantLog
										.e("Significant",
												"ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!", null);
								documentErrorWasHandledBy3rdParty = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error,
										WebServiceCall.SyncOfflineWorksteps, null, workstepId);

								// parsing failed!
								if (showErrorDialogInCaseOfError)
								{
									if (!documentErrorWasHandledBy3rdParty)
									{
										DialogHandler.getInstance().showGenericDialog(
												DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
									}
								}

								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
								return;
							}

							// While this sync ran, new offline states were added, so only the
							// states up to the synced index are dropped and the rest are kept on
							// file.
							if (moreStatesToBeSynced)
							{
								// only remove the synced offline states and save the workstep document
								SIGNificantLog
										.w("Significant",
												"ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, it seems that there were offline states added while syncing! only removing the synced states!");
								workstepDocument.removeOldOfflineFiles(task.mWorkstepWebserviceRequestDataArrayListIndex);

								WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument);
							}
							else if (!syncWasCanceled && !workstepDocumentAlreadySynced)
							{
								WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(workstepDocument, sdkResult, workstepControllerResult, null, true);
							}

							shouldSaveWorkstepDocumentAndDismissItem = false;
						}
						catch (final IllegalArgumentException iae)
						{
							iae.printStackTrace();
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + iae.getLocalizedMessage(), iae);

							// parsing failed!
							documentErrorWasHandledBy3rdParty = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error,
									WebServiceCall.SyncOfflineWorksteps, iae, workstepId);

							if (showErrorDialogInCaseOfError)
							{
								if (!documentErrorWasHandledBy3rdParty)
								{
									DialogHandler.getInstance().showGenericDialog(DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
								}
							}

							// On any parse failure the document is discarded entirely, as with
							// missing information.
							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
							return;
						}
						catch (final UnsupportedWorkstepinformationException e)
						{
							e.printStackTrace();
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);

							// parsing failed!
							documentErrorWasHandledBy3rdParty = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.UnsupportedWorkstepInformation_Error,
									WebServiceCall.SyncOfflineWorksteps, e, workstepId);

							if (showErrorDialogInCaseOfError)
							{
								if (!documentErrorWasHandledBy3rdParty)
								{
									DialogHandler.getInstance().showGenericDialog(DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
								}
							}

							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
							return;
						}
						catch (final InvalidWorkstepinformationException e)
						{
							e.printStackTrace();
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);

							// parsing failed!
							documentErrorWasHandledBy3rdParty = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.InvalidWorkstepInformation_Error,
									WebServiceCall.SyncOfflineWorksteps, e, workstepId);

							if (showErrorDialogInCaseOfError)
							{
								if (!documentErrorWasHandledBy3rdParty)
								{
									DialogHandler.getInstance().showGenericDialog(DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
								}
							}

							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
							return;
						}
					}
					else
					{
						// BaseResult is an error here
						SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.error);
						NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

						if (workstepDocument == WorkstepDocumentHandler.mWorkstepDocument)
						{
							workstepDocumentAlreadySynced = workstepDocument.isSynced();
						}

						SIGNificantLog.i("Significant", "WorkstepControllerResult ergebnis für workstep mit id: " + workstepDocument.getWorkstepId() + ": "
								+ workstepControllerResult.mBaseResult);

						boolean errorInfoHandled = ErrorHandler.parseErrorInfo(workstepDocument, workstepControllerResult.mErrorInfo, showErrorDialogInCaseOfError,
								WebServiceCall.SyncOfflineWorksteps, null);
						Action2CallAfterSyncHandler.clear();
						// When the error info was handled, the document is removed. Otherwise the
						// document is kept and trimmed below, with the follow-up paths treating
						// this as a failed sync.
						if (errorInfoHandled)
						{
							// handled: discard this workstep document and delete the list item
							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
							return;
						}

						shouldSaveWorkstepDocumentAndDismissItem = true;
					}

					if (shouldSaveWorkstepDocumentAndDismissItem)
					{
						// This uses index minus one, one less than the success path. The offline
						// state at the failing index stays on file for a later retry.
						workstepDocument.removeOldOfflineFiles(task.mWorkstepWebserviceRequestDataArrayListIndex - 1);
						WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument);
					}

					DocumentImage.updateGlobalSyncState();

					if (workstepDocument == WorkstepDocumentHandler.mWorkstepDocument)
					{
						WorkstepDocumentHandler.setupWorkstepMode();
					}

					WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

					if (syncWasCanceled)
					{
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, syncWasCancelled!");
					}

					// The last queued call decides the post-sync action. Finish and reject
					// schedule their finish actions. Any other call sets DoNothing, but only if
					// nothing is queued already, so an earlier queued action is kept.
					if (webServiceCall != null)
					{
						if (webServiceCall == WebServiceCall.FinishWorkstep_v2)
						{
							Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
							finishType = FinishType.Finish;
						}
						else if (webServiceCall == WebServiceCall.RejectWorkstep_v2)
						{
							Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
							finishType = FinishType.Reject;
						}
						else
						{
							finishType = null;
							if (Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.isEmpty())
							{
								Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.DoNothing);
							}
						}
					}
					else
					{
						finishType = null;
					}

					// Check if syncing was canceled
					if (syncWasCanceled)
					{
						// A canceled sync drops the item from the sync list and any pending
						// action. Offline files are trimmed only when no SDK listener took over
						// the cancel.
						SyncStateManager.sharedInstance().removeItemByWorkstepId(workstepDocument.getWorkstepId());

						Action2CallAfterSyncHandler.clear();

						// Inform the 3rd party app that syncing was canceled
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, es wurde ein SyncCanceledListener gefunden, und der wird nun gerufen!");
						boolean canceledSyncHandled = SdkEventListenerWrapper.sharedInstance().onSyncCanceled(workstepDocument.getWorkstepIdOnServer());
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, canceledSyncHandled: " + canceledSyncHandled);

						// remove old offline files if the cancel was not handled
						if (!canceledSyncHandled)
						{
							workstepDocument.removeOldOfflineFiles(task.mWorkstepWebserviceRequestDataArrayListIndex);
						}
					}
					else
					{
						// Reached only on success paths, including the dummy result.
						if (shouldSaveWorkstepDocumentAndDismissItem == false)
						{
							// Call onWorkstepDocumentSynced with the work step id and the work step id on the server
							SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, ein sync aufruf war, der ganz durchgegangen ist!");
							SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSynced(workstepDocument.getWorkstepId(), workstepDocument.getWorkstepIdOnServer());
							workstepDocument.mGetAllImageDocIds = true;

							if (finishType != null)
							{
								// test if we should close the app
								boolean closeApp = false;

								ClientAction act = workstepDocument.getClientAction();
								if (act != null)
								{
									closeApp = act.mCloseApp;
								}

								if (finishType == FinishType.Finish)
								{
									SdkEventListenerWrapper.sharedInstance().onFinishDocument(workstepDocument.getWorkstepId(), true);
								}
								else
								{
									SdkEventListenerWrapper.sharedInstance().onRejectDocument(workstepDocument.getWorkstepId(), true);
								}

								// The client action may ask to close the app after finishing.
								// Otherwise fresh document images are loaded.
								if (closeApp)
								{
									Action2CallAfterSyncHandler.callFinishAction(true, workstepDocument, finishType);
								}
								else
								{
									WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocument);
								}

							}
							else
							{
								// This was a safety sync run before signing on the open document.
								// When the document was already in sync, the signing action runs
								// at once. Otherwise images are fetched first, and the action is
								// expected to follow from that load.
								if ((workstepDocument == WorkstepDocumentHandler.mWorkstepDocument)
										&&
										(Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignBioVerificationSignatureField
												|| Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignSignatureFieldForImmediateSign
												|| Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync))
								{
									SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, sicherheitssync VOR einer SignBioVerificationSignatureField!");

									if (workstepDocumentAlreadySynced)
									{
										SIGNificantLog
												.d("ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, sicherheitssync VOR einer SignBioVerificationSignatureField! da vorher schon alles gesynct war, kann ich nun sofort callActionToCallAfterSync also captureSignature aufrufen!");
										Action2CallAfterSyncHandler.callActionToCallAfterSync(workstepDocument.getWorkstepId(),
												Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync);
									}
									else
									{
										SIGNificantLog
												.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, sicherheitssync VOR einer SignBioVerificationSignatureField! da vorher NICHT alles gesynct war, muß ich nun bilder holen gehen!");
										DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.sync_state_list_loadingImages),
												AppContext.mResources.getString(R.string.progressDialogGetWorkstepDocumentImages_v1Message));
										WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocument);
									}
								}
								else if (moreStatesToBeSynced == false)
								{
									WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocument);
								}
							}
						}
						else
						{
							// After a failed sync of the open document's finish or reject, the
							// pending actions are cleared. The finish action is then called with
							// false to report the failure.
							if ((workstepDocument == WorkstepDocumentHandler.mWorkstepDocument)
									&&
									(finishType != null))
							{
								SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, sync fehler!");

								Action2CallAfterSyncHandler.clear();
								Action2CallAfterSyncHandler.callFinishAction(false, WorkstepDocumentHandler.mWorkstepDocument, finishType);
							}
						}
					}
					break;
				default:
					// no operation for other results
					break;
			}

			DocumentImage.updateGlobalSyncState();
		}
	}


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
            ConfigChangeAwareCreateWorkstepAsyncTask createWorkstepTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                    ThreadPool.sharedInstance().get(result.getTaskID());

            if (createWorkstepTask == null) {
                SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, task not found!");
                return;
            }

            WebServiceResult webserviceresult = result.getResult();
            // With no result there is nothing to dispatch, so the task is only taken out of the
            // pool and the tracking list.
            if (webserviceresult == null) {
                ThreadPool.sharedInstance().remove(createWorkstepTask.mTaskID);
                createWorkstepTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                        GeneralUtils.removeAsyncWebServiceTask(createWorkstepTask);

                SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, webserviceresult war null!");
                return;
            }

            // The sync state id and display flag are copied now, because createWorkstepTask is
            // reassigned once the task is removed from the pool.
            final String mSyncStateIdCopy = createWorkstepTask.mSyncStateId;
            final boolean mDisplayWorkstepFileCopy = createWorkstepTask.mDisplayWorkstep;

            // Computed once for the SDK error callbacks below. It is null when the task has no
            // workstep document.
            final String workstepId;
            if (createWorkstepTask.mWorkstepDocument != null) {
                workstepId = createWorkstepTask.mWorkstepDocument.getWorkstepId();
            } else {
                workstepId = null;
            }

            boolean document_removed = false;
            switch (webserviceresult) {
                case AdhocWorkstepCreated:
                    if (createWorkstepTask.mWorkstepControllerResult.mBaseResult == BaseResult.ok) {
                        SyncStateManager.sharedInstance().removeItemBySyncStateId(createWorkstepTask.mSyncStateId);

                        if (WorkstepDocumentHandler.mWorkstepDocumentList == null)
                            WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<>();
                        if (FolderHandler.sFolderList == null)
                            FolderHandler.sFolderList = new FolderList();

                        // The contains check stops a document from being added twice when a result
                        // is delivered more than once. In that case the list, folder and hash maps
                        // stay as they are, and only the optional display and the SDK event still
                        // run.
                        if (!WorkstepDocumentHandler.mWorkstepDocumentList.contains(createWorkstepTask.mWorkstepDocument)) {
                            WorkstepDocumentHandler.mWorkstepDocumentList.add(createWorkstepTask.mWorkstepDocument);
                            FolderHandler.sFolderList.addFolder(createWorkstepTask.mWorkstepDocument.mFolder);
                            WorkstepDocumentHandler.enableUpdateAndSortOfWorkstepDocumentTabFragmentList();
                            WorkstepDocumentHandler.mWorkstepDocument = createWorkstepTask.mWorkstepDocument;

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

                        SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(createWorkstepTask.mWorkstepDocument.getWorkstepIdOnServer());
                    } else {
                        // parseErrorInfo reports whether the document should be dropped. If it
                        // should, the document is removed from the list and file, and its sync
                        // state entry is not updated afterwards.
                        document_removed = ErrorHandler.parseErrorInfo(createWorkstepTask.mWorkstepDocument,
                                createWorkstepTask.mWorkstepControllerResult.mErrorInfo, true,
                                WebServiceCall.CreateAdhocWorkstepAfterUpload, createWorkstepTask.mSyncStateId);

                        if (document_removed) {
                            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(createWorkstepTask.mWorkstepDocument);
                        }
                    }

                    if (!document_removed)
                        SyncStateManager.sharedInstance().updateWorkstepDocumentBySyncStateId(createWorkstepTask.mWorkstepDocument, createWorkstepTask.mSyncStateId);

                    ThreadPool.sharedInstance().remove(createWorkstepTask.mTaskID);
                    createWorkstepTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(createWorkstepTask);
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
                    final WorkstepDocument mWorkstepDocument = createWorkstepTask.mWorkstepDocument;
                    ThreadPool.sharedInstance().remove(createWorkstepTask.mTaskID);
                    createWorkstepTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(createWorkstepTask);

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
                    ThreadPool.sharedInstance().remove(createWorkstepTask.mTaskID);
                    // The copy is taken after the task leaves the pool, and only the copy is
                    // re-enqueued, so the pool afterwards holds a task object that differs from
                    // the one passed to removeAsyncWebServiceTask.
                    final ConfigChangeAwareCreateWorkstepAsyncTask taskCopyForPasswordCheck = createWorkstepTask.clone();
                    createWorkstepTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(createWorkstepTask);

                    // A null controller result means the password check has not produced an answer
                    // yet, so the loop picks a PDF still to be asked and sends the task back to
                    // IsPasswordRequired_v2.
                    if (taskCopyForPasswordCheck.mWorkstepControllerResult == null) {
                        // check if all pdf documents are already asked for password required
                        boolean returnToIsPasswordRequiredForAll = true;
                        // When several documents are still unasked, each one overwrites
                        // mPDFDocument, so the last unasked document in list order is the one
                        // checked next.
                        for (PDFDocument document : taskCopyForPasswordCheck.mPDFDocuments) {
                            if (!document.mAlreadyAskedForPasswordRequired) {
                                taskCopyForPasswordCheck.mPDFDocument = document;
                                taskCopyForPasswordCheck.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
                                returnToIsPasswordRequiredForAll = false;
                            }
                        }

                        // dann fahre damit fort dass creation starten
                        if (returnToIsPasswordRequiredForAll) {
                            if (taskCopyForPasswordCheck.mPDFDocuments.size() > 1) {
                                taskCopyForPasswordCheck.mWebServiceToCall = WebServiceCall.CreateAdhocEnvelopeWorkstepAfterUpload;
                            } else {
                                taskCopyForPasswordCheck.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUpload;
                            }
                        }
                        // Task wieder in Queue tun
                        ThreadPool.sharedInstance().enqueue(taskCopyForPasswordCheck);
                        break;
                    }

                    // A server answer of "1" for IsPasswordRequired, compared without regard to
                    // case, puts the task into a waiting state and asks the user for the password.
                    // Any other ok answer, or a failed result, marks the current PDF as asked so
                    // the next pass moves on.
                    if (taskCopyForPasswordCheck.mWorkstepControllerResult.mBaseResult == BaseResult.ok &&
                            taskCopyForPasswordCheck.mWorkstepControllerResult.mOkInfo.getChildTextTrim("IsPasswordRequired").
                                    equalsIgnoreCase("1")) {
                        // Thread sperren
                        taskCopyForPasswordCheck.setWaitingForCredentials(true);
                        // Task wieder in Queue tun
                        ThreadPool.sharedInstance().enqueue(taskCopyForPasswordCheck);


                        // The dialog is opened through runOnUiThread because this callback is not
                        // assumed to run on the UI thread. The task is enqueued first, so its id
                        // in the bundle already refers to the queued copy.
                        AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.ReadPasswordRequiredError,
                                        WebServiceCall.IsPasswordRequired_v2, null, workstepId);

                                Bundle dialogbundle = new Bundle();
                                dialogbundle.putString("asyncTaskId", taskCopyForPasswordCheck.mTaskID);
                                AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_READ_PASSWORD_REQUIRED_ERROR, dialogbundle);

                                if (WorkstepDocumentHandler.mWorkstepDocument == null)
                                    AppContext.getDocumentImage().refreshDocumentTitle();
                            }
                        });
                    } else {
                        // Without this flag the loop above would pick the same PDF again, and the
                        // password check would repeat for it forever.
                        taskCopyForPasswordCheck.mPDFDocument.mAlreadyAskedForPasswordRequired = true;
                        // Task wieder in Queue tun
                        ThreadPool.sharedInstance().enqueue(taskCopyForPasswordCheck);
                    }
                    break;
                case ReadPasswordRequiredError:
                    ThreadPool.sharedInstance().remove(createWorkstepTask.mTaskID);
                    // A wrong password sends the task back in the waiting state, and dialog 90 is
                    // reopened with client_password_invalid set so the user is asked again.
                    final ConfigChangeAwareCreateWorkstepAsyncTask taskCopyForPasswordRetry = createWorkstepTask.clone();
                    // Thread sperren
                    taskCopyForPasswordRetry.setWaitingForCredentials(true);
                    createWorkstepTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(createWorkstepTask);
                    // Task wieder in Queue tun
                    ThreadPool.sharedInstance().enqueue(taskCopyForPasswordRetry);

                    SdkManager.sharedInstance().onWebServiceResultError(webserviceresult,
                            WebServiceCall.CreateAdhocWorkstep_v2, result.getException(), workstepId);

                    Bundle dialogbundle = new Bundle();
                    dialogbundle.putString("asyncTaskId", taskCopyForPasswordRetry.mTaskID);
                    dialogbundle.putBoolean("client_password_invalid", true);
                    AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_READ_PASSWORD_REQUIRED_ERROR, dialogbundle);

                    if (WorkstepDocumentHandler.mWorkstepDocument == null)
                        AppContext.getDocumentImage().refreshDocumentTitle();
                    break;
                case ServerAuthentication_Error:
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    // The copy is taken before the task is removed and is marked as waiting, so
                    // the request can resume once dialog 68 has gathered credentials.
                    final ConfigChangeAwareCreateWorkstepAsyncTask taskCopyForCredentials = createWorkstepTask.clone();
                    // Thread sperren
                    taskCopyForCredentials.setWaitingForCredentials(true);
                    ThreadPool.sharedInstance().remove(createWorkstepTask.mTaskID);
                    createWorkstepTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(createWorkstepTask);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, authentication error!", null);

                    // Task wieder in Queue tun
                    ThreadPool.sharedInstance().enqueue(taskCopyForCredentials);

                    SdkManager.sharedInstance().onWebServiceResultError(webserviceresult,
                            WebServiceCall.CreateAdhocWorkstep_v2, result.getException(), workstepId);

                    Bundle dialogArgs = new Bundle();
                    dialogArgs.putString("asyncTaskId", taskCopyForCredentials.mTaskID);
                    AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR, dialogArgs);

                    if (WorkstepDocumentHandler.mWorkstepDocument == null)
                        AppContext.getDocumentImage().refreshDocumentTitle();
                    break;
                case WorkstepAdobeCreated:
                    if (createWorkstepTask.mWorkstepControllerResult.mBaseResult == BaseResult.ok) {
                        // remove from sync list
                        SyncStateManager.sharedInstance().removeItemBySyncStateId(createWorkstepTask.mSyncStateId);

                        PostSyncAction action2CallAfterSync = Action2CallAfterSyncHandler.getAction2CallAfterSync();
                        if (action2CallAfterSync != null) {
                            // A document is synced again when it is syncable, or when the pending
                            // action is a bio-verification signature. Otherwise the post-sync
                            // action is run directly.
                            if (createWorkstepTask.mWorkstepDocument.isSyncable() || action2CallAfterSync == PostSyncAction.SignBioVerificationSignatureField) {
                                WorkstepDocumentHandler.syncWorkstepDocument(createWorkstepTask.mWorkstepDocument, true, true);
                            } else {
                                Action2CallAfterSyncHandler.callActionToCallAfterSync(createWorkstepTask.mWorkstepDocument.getWorkstepId(), true);
                            }
                        } else {
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, whatToDoAfterSync is null!", null);
                        }
                    } else {
                        boolean isOKInfoContainerError = ErrorHandler.parseErrorInfo(createWorkstepTask.mWorkstepDocument,
                                createWorkstepTask.mWorkstepControllerResult.mErrorInfo, true,
                                WebServiceCall.CreateAdhocWorkstepAfterUpload, createWorkstepTask.mSyncStateId);
                        if (isOKInfoContainerError) {
                            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(createWorkstepTask.mWorkstepDocument);
                        }
                    }

                    ThreadPool.sharedInstance().remove(createWorkstepTask.mTaskID);
                    createWorkstepTask = (ConfigChangeAwareCreateWorkstepAsyncTask)
                            GeneralUtils.removeAsyncWebServiceTask(createWorkstepTask);
                    break;
            }

            // This runs after every branch that reaches the switch's end, so the global sync
            // indicator reflects whatever state changes were made above.
            DocumentImage.updateGlobalSyncState();
        }
    }

	@Override
	public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {

		// With a null result there is no task id to look up, so the queue is only advanced.
		if (result == null) {
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, result war null!");
			WorkstepDocumentHandler.startWorkstepDownloadInBackground();
			return;
		}

		// Locking on the result object keeps two deliveries of the same result from working on the
		// task at the same time. Any other object used for locking would not guard this.
		synchronized (result) {
			ConfigChangeAwareGetWorkstepInfoAsyncTask historicWorkstepDownloadTaskCase_v1 = (ConfigChangeAwareGetWorkstepInfoAsyncTask) ThreadPool.sharedInstance().get(result.getTaskID());

			// The task can already be gone from the pool. Nothing is left to clean up in that
			// case, so the queue is only advanced.
			if (historicWorkstepDownloadTaskCase_v1 == null) {
				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, task not found!");
				WorkstepDocumentHandler.startWorkstepDownloadInBackground();
				return;
			}

			WebServiceResult webServiceResult = result.getResult();

			if (webServiceResult == null) {
				ThreadPool.sharedInstance().remove(historicWorkstepDownloadTaskCase_v1.mTaskID);
				historicWorkstepDownloadTaskCase_v1 = (ConfigChangeAwareGetWorkstepInfoAsyncTask) GeneralUtils.removeAsyncWebServiceTask(historicWorkstepDownloadTaskCase_v1);
				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, webserviceresult war null!");
				WorkstepDocumentHandler.startWorkstepDownloadInBackground();
				return;
			}

			WorkstepDocument workstepDocument = historicWorkstepDownloadTaskCase_v1.mWorkstepDocument;
			// This id is taken before any branch replaces the task reference. It labels errors and
			// sync states even after the task has been released.
			String errorWorkstepId = null;
			if (workstepDocument != null) {
				errorWorkstepId = historicWorkstepDownloadTaskCase_v1.mWorkstepDocument.getWorkstepId();
			}

			Bundle arguments;

			// The switch is on the enum's ordinal, not its constant, so reordering or inserting
			// WebServiceResult constants silently changes which branch runs. Ordinals with no case
			// fall to the default branch, which only refreshes the global sync state.
			switch (webServiceResult.ordinal()) {



				// workstep information received
				case 1: {
					WorkstepControllerResult res = historicWorkstepDownloadTaskCase_v1.mWorkstepControllerResult;
					// A success ordinal without a controller result counts as a wrong result. The
					// task is cleaned up and the error is reported as in the other failure paths.
					if (res == null) {
						WebServiceWrongResultException wswre = new WebServiceWrongResultException("no WorkstepControllerResult");
						ThreadPool.sharedInstance().remove(historicWorkstepDownloadTaskCase_v1.mTaskID);
						historicWorkstepDownloadTaskCase_v1 = (ConfigChangeAwareGetWorkstepInfoAsyncTask) GeneralUtils.removeAsyncWebServiceTask(historicWorkstepDownloadTaskCase_v1);
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, mWorkstepControllerResult is null!");
						// The SDK callback returns true when it handled the error itself. The
						// generic dialog is shown only when it did not.
						if (!SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetWorkstepInformation_v2, wswre, errorWorkstepId)) {
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
						}
						WorkstepDocumentHandler.setupWorkstepMode();
						WorkstepDocumentHandler.startWorkstepDownloadInBackground();
						return;
					}

					SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, habe WorkstepInfo erhalten für: " + historicWorkstepDownloadTaskCase_v1.mWorkstepId);

					// The sync state id and the license result are read before the task is removed
					// from the pool and released, because the task reference is replaced right
					// after that.
					String syncStateId = historicWorkstepDownloadTaskCase_v1.mSyncStateId;
					workstepDocument = historicWorkstepDownloadTaskCase_v1.mWorkstepDocument;
					WorkstepControllerResult mGetClientLicenseInformation_v1WorkstepControllerResult = historicWorkstepDownloadTaskCase_v1.mGetClientLicenseInformation_v1WorkstepControllerResult;

					ThreadPool.sharedInstance().remove(historicWorkstepDownloadTaskCase_v1.mTaskID);
					historicWorkstepDownloadTaskCase_v1 = (ConfigChangeAwareGetWorkstepInfoAsyncTask) GeneralUtils.removeAsyncWebServiceTask(historicWorkstepDownloadTaskCase_v1);

					if (res.mBaseResult == BaseResult.ok) {

						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult: WorkstepControllerResult ergebnis für workstep mit id: " + workstepDocument.getWorkstepId() + ": " + res.mBaseResult);

						SyncStateManager.sharedInstance().updateWorkstepDocumentBySyncStateId(workstepDocument, syncStateId);

						try {
							// A response with no WorkStepInformation child is treated as a failed
							// download. The document is removed from the list and from its file.
							if (res.mOkInfo.getChild("WorkStepInformation") == null) {
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!", null);
								if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error, WebServiceCall.GetWorkstepInformation_v2, null, errorWorkstepId)) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
								}
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
								WorkstepDocumentHandler.startWorkstepDownloadInBackground();
								return;
							}

							WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(workstepDocument, webServiceResult, res, mGetClientLicenseInformation_v1WorkstepControllerResult, true);

							// The progress total is the page count plus one, so a workstep with 5
							// pages gives a total of 6. This call passes 1 as the step done.
							SyncStateManager.sharedInstance().updateProgressByWorkstepId(workstepDocument.getWorkstepId(), 1, false, workstepDocument.mWorkstepInfo.mNumberOfPages + 1);

							// The shared document list can be null when this runs, so it is
							// created here before use.
							if (WorkstepDocumentHandler.mWorkstepDocumentList == null) {
								WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
							}
							// add the document if it is not in the list yet
							if (!WorkstepDocumentHandler.mWorkstepDocumentList.contains(workstepDocument)) {
								WorkstepDocumentHandler.mWorkstepDocumentList.add(workstepDocument);
								WorkstepDocumentHandler.mWorkstepDocument = workstepDocument;
								WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
							}

							WorkstepDocumentHandler.enableUpdateAndSortOfWorkstepDocumentTabFragmentList();
						} catch (IllegalArgumentException e) {
                            DialogHelper.removeProgressDialog();
                            DialogHandler.getInstance().mProgressDialog = null;
							e.printStackTrace();
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);

							if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetWorkstepInformation_v2, e, errorWorkstepId)) {
								DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
							}

							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
							WorkstepDocumentHandler.startWorkstepDownloadInBackground();
							return;
						} catch (UnsupportedWorkstepinformationException e) {
                            DialogHelper.removeProgressDialog();
                            DialogHandler.getInstance().mProgressDialog = null;
							e.printStackTrace();
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);

							if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.UnsupportedWorkstepInformation_Error, WebServiceCall.GetWorkstepInformation_v2, e, errorWorkstepId)) {
								DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
							}

							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
							WorkstepDocumentHandler.startWorkstepDownloadInBackground();
							return;
						} catch (InvalidWorkstepinformationException e) {
                            DialogHelper.removeProgressDialog();
                            DialogHandler.getInstance().mProgressDialog = null;
							e.printStackTrace();
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);

							if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.InvalidWorkstepInformation_Error, WebServiceCall.GetWorkstepInformation_v2, e, errorWorkstepId)) {
								DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
							}
							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
							WorkstepDocumentHandler.startWorkstepDownloadInBackground();
							return;
						}

						DocumentImage.updateGlobalSyncState();

						WorkstepDocumentHandler.setupWorkstepMode();

						WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, got WorkstepInformation_v1 for " + errorWorkstepId);

						WorkstepDocumentHandler.setDpiFromPrefs(workstepDocument);

						boolean isChecked = AppContext.mPreferences
								.getBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials), AppContext.mResources.getBoolean(R.bool.pref_default_server_save_all_credentials));
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, case WorkstepInformation_v1, save-checkbox: " + isChecked);

						// When credentials may be saved, they are not tied to a session. Otherwise
						// they are bound to the current session id.
						if (isChecked) {
							workstepDocument.mUseCredentialsOnlyInSessionId = null;
						} else {
							workstepDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;
						}

						String username = null;
						String password = null;

						String authHeaderValue = AppMembers.sRequestHeaderProperties.get("Authorization");

						if (authHeaderValue != null) {
							// The Authorization value is split on ':' and only the first two parts
							// are used as user and password. A value with no ':' leaves both null.
							// A password that contains ':' keeps only the text before its first
							// ':'.
							String[] splitArray = authHeaderValue.split(":");
							if (splitArray.length > 1) {
								username = splitArray[0];
								password = splitArray[1];
							}
						}

						WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, username, password, workstepDocument, false);

						// On success the download of the page images starts here. The queue is not
						// advanced in this branch, unlike the failure paths.
						WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocument);
						break;
					} else {
                        DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
						SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(errorWorkstepId, SyncState.error);
						NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

						SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult: WorkstepControllerResult ergebnis für workstep mit id: " + errorWorkstepId + ": " + res.mBaseResult);
						ErrorHandler.parseErrorInfo(workstepDocument, res.mErrorInfo, true, WebServiceCall.GetWorkstepInformation_v2, null);
						// On a failed controller result, the document is saved under a new name
						// before it is removed from the list and file, so a copy stays on disk.
						WorkstepDocumentHandler.saveWorkstepDocument2FileWithNewName(workstepDocument);
						WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
						WorkstepDocumentHandler.startWorkstepDownloadInBackground();
						return;
					}
				}

			// authentication error
			case 61: {
                DialogHelper.removeProgressDialog();
                DialogHandler.getInstance().mProgressDialog = null;
				// Alles nochmal ohne ProgressDialog
				ConfigChangeAwareAsyncTask historicWorkstepDownloadTaskCase_v213 = historicWorkstepDownloadTaskCase_v1.clone();
				historicWorkstepDownloadTaskCase_v213.setWaitingForCredentials(true);

				ThreadPool.sharedInstance().remove(historicWorkstepDownloadTaskCase_v1.mTaskID);
				workstepDocument = historicWorkstepDownloadTaskCase_v1.mWorkstepDocument;
				historicWorkstepDownloadTaskCase_v1 = (ConfigChangeAwareGetWorkstepInfoAsyncTask) GeneralUtils.removeAsyncWebServiceTask(historicWorkstepDownloadTaskCase_v1);

				SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, authentication error!", null);
				ThreadPool.sharedInstance().enqueue(historicWorkstepDownloadTaskCase_v213);
				SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetWorkstepInformation_v2, result.getException(), errorWorkstepId);
				arguments = new Bundle();
				// The credentials dialog gets the clone's task id, not the removed task's id, so
				// it can find the re-enqueued task in the pool.
				arguments.putString("asyncTaskId", historicWorkstepDownloadTaskCase_v213.mTaskID);
				AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR, arguments);
				// With no current document, the title is refreshed so it does not keep showing the
				// failed workstep.
				if (WorkstepDocumentHandler.mWorkstepDocument == null) {
					DocumentImage documentImage = AppContext.getDocumentImage();
					documentImage.refreshDocumentTitle();
				}
				break;
			}

			// generic errors
			case 72:
			case 48:
			case 47:
			case 49:
			case 59:
			case 54: {
                DialogHelper.removeProgressDialog();
                DialogHandler.getInstance().mProgressDialog = null;
				ThreadPool.sharedInstance().remove(historicWorkstepDownloadTaskCase_v1.mTaskID);
				workstepDocument = historicWorkstepDownloadTaskCase_v1.mWorkstepDocument;
				SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetWorkstepInformation_v2, result.getException(), errorWorkstepId);
				historicWorkstepDownloadTaskCase_v1 = (ConfigChangeAwareGetWorkstepInfoAsyncTask) GeneralUtils.removeAsyncWebServiceTask(historicWorkstepDownloadTaskCase_v1);

				if (result.getException() != null) {
					SIGNificantLog.w("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, any generic error!", result.getException());
				} else {
					SIGNificantLog.w("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, any generic error!", null);
				}

				SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(errorWorkstepId, SyncState.error);

				// Unlike the other error paths, this call passes false as an extra argument.
				WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument, false);

				// If no further download starts, the drawer switches to the sync state list so the
				// error state can be seen.
				if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground()) {
					NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
				}

				// The network dialog appears only when no connection is available. Other generic
				// errors are passed only to the SDK callback.
				if (!Network.isNetworkAvailable()) {
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
				}
				break;
			}

			default:
				break;
			}
			// This runs after both break branches and the default case, but not after the early
			// returns.
			DocumentImage.updateGlobalSyncState();
		}
	}


    
    
    /**
     * handles the result of one step of a template download and starts the next step.
     */
    @Override
    public void handleTemplateDownloadAsyncTaskResult(
            TemplateDownloadReturnType pReturnType)
    {
        try
        {
        // A null result has no task id, so nothing can be removed from the pool. The error goes
        // only to the SDK listener, and the dialog is shown only if the listener does not handle
        // it.
        if (pReturnType == null)
        { 
            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, result war null!");
            
            if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetTemplate, null, null))
            {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
            }
            DocumentImage.finishAfterIntentProcessed(false);
            return;
        }
        
        // Locks the result object, so another thread holding the same result cannot run a second
        // pass over it at the same time.
        synchronized (pReturnType)
        {
        	WebServiceResult lWebServiceResult = pReturnType.getResult();
        	
        	ConfigChangeAwareAsyncTask lAsyncTask = ThreadPool.sharedInstance().get(pReturnType.getTaskID());
    		String lWorkstepID = null;
        	if (lAsyncTask.mWorkstepDocument != null)
    		{
    			lWorkstepID = lAsyncTask.mWorkstepDocument.getWorkstepId();
    		}
    		
        	/************************************************************************/
    		/* check, if asyncTask has right type                                   */
    		/************************************************************************/
    		if (lAsyncTask.getClass() != ConfigChangeAwareTemplateDownloadAsyncTask.class) 
    		{
    			SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult: error - task not of type ConfigChangeAwareTemplateDownloadAsyncTask!", null);
    			
    			if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, null, lWorkstepID))
                {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                }
                DocumentImage.finishAfterIntentProcessed(false);
                return;
    		}
    		
    		ConfigChangeAwareTemplateDownloadAsyncTask lDownloadTask = (ConfigChangeAwareTemplateDownloadAsyncTask) lAsyncTask;
    		Template lTemplate =  lDownloadTask.mTemplateDownloadParameters.getTemplate();
    		WebService lWebService = lDownloadTask.mTemplateDownloadParameters.getWebService();
    		ArrayList<Element> lUnsignedAdhocSignFields = lDownloadTask.mTemplateDownloadParameters.getUnsignedAdhocSignFields();
    		ArrayList<Element> lUncompletedAdhocPictureFields = lDownloadTask.mTemplateDownloadParameters.getUncompletedAdhocPictureFields();
    		
    		/************************************************************************/
    		/* no result --> abort the download                                     */
    		/************************************************************************/
    		if (lWebServiceResult == null)
    		{
    			// With no web service result, the task is removed from the pool and task list and
    			// the partial template is deleted before the error is reported.
    			ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
    			GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    			TemplateHandler.removeTemplate(lTemplate.getName());
    			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, webserviceresult war null!");
    			
    			if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, pReturnType.getException(), lWorkstepID))
    			{
    				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
    			}
    			DocumentImage.finishAfterIntentProcessed(false);
    			return;
    		}
    		
    		// The branches key on the enum ordinal, not the constant. Inserting, removing or
    		// reordering WebServiceResult constants silently changes which branch handles a
    		// result.
    		switch (lWebServiceResult.ordinal())
    		{
    			// The clone is taken before the original is removed from the pool and the task
    			// list. The enqueued copy is therefore a separate object that survives that
    			// removal.
    			case 61:
    				/********************************************************************/
    				/* queue a copy of the task again and show dialog                   */
    				/********************************************************************/
    				DocumentImage.sCurAsyncTask = lAsyncTask.clone();
    				SdkManager.sharedInstance().onWebServiceResultError(lWebServiceResult, WebServiceCall.GetTemplate, pReturnType.getException(), lWorkstepID);
    				ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
    				GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    				ThreadPool.sharedInstance().enqueue(DocumentImage.sCurAsyncTask);
    				AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR_TEMPLATE);
    				DialogHelper.removeProgressDialog();
    				DialogHandler.getInstance().mProgressDialog = null;
    				break;
    			case 1:
    				/********************************************************************/
    				/* workstep information received                                    */
    				/* --> run GetOriginalWorkstepConfiguration_v1                      */
    				/********************************************************************/
    				ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
    				GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    				
    				// Each step removes its finished task first, so failure paths leave no stale
    				// entry in the pool.
    				if (pReturnType.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
    				{
    					/********************************************************************/
    					/* couldn't start download --> remove template                      */
    					/********************************************************************/
    					if (pReturnType.getWorkstepControllerResult().mErrorInfo != null)
    					{
    						SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepInformation_v1: " + pReturnType.getWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
    					}
    					TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.WorkstepInformation_v1_Error, pReturnType.getErrorMessage());  
    					DocumentImage.finishAfterIntentProcessed(false);
    					return;
    				}
    
    				try {
    					WorkStepInformation lWSI = WorkStepInformation.FromXmlElement(pReturnType.getWorkstepControllerResult().mOkInfo.getChild("WorkStepInformation"));
    					// A rejected or finished workstep stops the download and deletes the
    					// template. The dialog is told the template name through the bundle.
    					if (lWSI.isWorkstepRejectedOrFinished())
    					{
    						/********************************************************************/
    						/* Workstep already finished --> remove template from system        */
    						/********************************************************************/
    						DialogHelper.removeProgressDialog();
    						Bundle bundle = new Bundle();
    						bundle.putString("template_", lTemplate.getName());
   							AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_TEMPLATE_FINISHED_OR_REJECTED, bundle);
    						TemplateHandler.removeTemplate(lTemplate.getName());
    						return;
    					}
                        
                        WorkstepControllerResult lClientLicenseInforamtion_v1_wscr = pReturnType.getClientLicenseInformation_v1WorkstepControllerResult();
                        // When no license result is usable, the template falls back to licensed
                        // and non-demo. Parse errors in the license result are only logged.
                        ClientLicenseInformation lClientLicenseInformation = new ClientLicenseInformation();
                        lClientLicenseInformation.setDemoLicense(false);
                        lClientLicenseInformation.setLicensed(true);
                        
                        if (lClientLicenseInforamtion_v1_wscr != null)
                        {
                            try
                            {
                                if (lClientLicenseInforamtion_v1_wscr.mBaseResult != null &&
                                        lClientLicenseInforamtion_v1_wscr.mBaseResult == BaseResult.ok)
                                {
                                    lClientLicenseInformation = ClientLicenseInformation.FromXmlElement(lClientLicenseInforamtion_v1_wscr.mOkInfo.getChild("LicenseInformation"));
                                }                                
                            }
                            catch (Exception ex)
                            {
                                SIGNificantLog.d("handleTemplateDownloadAsyncTaskResult, GetClientLicenseInformation_v1Wscr was wrong or null: " + ex.getLocalizedMessage());
                            }  
                        }
                        
                        // An existing license information on the template is kept; only a missing
                        // one is filled in.
                        if (lTemplate.getClientLicenseInformation() == null)
                        {
                            lTemplate.setClientLicenseInformation(lClientLicenseInformation);
                        }
                        
    					// An empty or null workstep label falls back to the document name.
    					lTemplate.setOriginalWorkstepName(!TextUtils.isEmpty(lWSI.mWorkstepLabel) ? lWSI.mWorkstepLabel : lWSI.mDocumentName);
    					AbstractCollection<BitmapReference> lBitmapRefVector = lTemplate.getBitmapRefVector();
                        AbstractCollection lPageNumberVector = lTemplate.getPageNumbers();
    					
    					// Both vectors are rebuilt from the fresh workstep information, so entries
    					// from an earlier download must not remain.
    					lBitmapRefVector.clear();
                        lPageNumberVector.clear();
    					
    					// A DPI of zero or less means none is set, and the preference value is
    					// used instead. Float.valueOf throws NumberFormatException if the stored
    					// preference is not a number.
    					if (lTemplate.getDPI() <= 0) {
    						// take the resolution from the preferences
    						lTemplate.setDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));
    					}
    					
    					// Page sizes are looked up with 1-based keys while references are named by
    					// the 0-based index. A page with no size gets no reference, so the vector
    					// can end up shorter than the page count.
    					for(int i = 0; i < lWSI.mNumberOfPages; i++)
    					{
    						DimensionF size = lWSI.mPageSizes.get(i+1);
    						if(size != null)
    						{
    							// The DPI is capped by Calculate.getMaxPossibleDPI for this page
    							// size, starting from the template DPI set just above.
    							BitmapReference bmpRef = new BitmapReference(Integer.toString(i),
    									Calculate.getMaxPossibleDPI(size.getWidth(), size.getHeight(), 842, 1191, lTemplate.getDPI()));
    							lBitmapRefVector.add(bmpRef );
    						}
    					}
                        
                        ArrayList<String> lEnvelopeDocumentNamesArrayList = new ArrayList<String>();
                        if (lWSI.mEnvelopeInformation != null && !lWSI.mEnvelopeInformation.isEmpty())
                        {
                            // Each page pair is (document reference number, page index within that
                            // document). For example, envelopes of 2 and 3 pages give
                            // (1,0),(1,1),(2,0),(2,1),(2,2).
                            int i = 1; // number starting from 1 because ids start from 1
                            Iterator<EnvelopeDocumentInformation> it = lWSI.mEnvelopeInformation.iterator();
                            while (it.hasNext()) {
                                EnvelopeDocumentInformation lEnvelopeDocumentInformation = it.next();
                                lEnvelopeDocumentNamesArrayList.add(lEnvelopeDocumentInformation.getDocumentName());
                                for (int j = 0; j < lEnvelopeDocumentInformation.getNumberOfPages(); j++)
                                {
                                    // first part is doc ref number, which in this case is just continuously i
                                    // second part is page number
                                    SIGNificantDataPair<Integer, Integer> lDataPair = new SIGNificantDataPair<Integer, Integer>(i, j);
                                    lPageNumberVector.add(lDataPair);
                                    
                                }
                                i++;
                            }
                        }
                        else
                        {
                            // Without envelope information the single document is named after the
                            // workstep.
                            lEnvelopeDocumentNamesArrayList.add(lTemplate.getOriginalWorkstepName());
                            for (int i = 0; i < lWSI.mNumberOfPages; i++)
                            {
                                // if there's no envelope information, then document ref can be 1
                                SIGNificantDataPair<Integer, Integer> lDataPair = new SIGNificantDataPair<Integer, Integer>(1, i);
                                lPageNumberVector.add(lDataPair);
                            }
                        }
                        
                        lTemplate.setEnvelopeNames(lEnvelopeDocumentNamesArrayList);
    				}
    				catch (UnsupportedWorkstepinformationException e) {
    					e.printStackTrace();
    					TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.UnsupportedWorkstepInformation_Error, null);
    					DocumentImage.finishAfterIntentProcessed(false);
    					return;
    				} catch (InvalidWorkstepinformationException e) {
    					e.printStackTrace();
    					TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.InvalidWorkstepInformation_Error, null);
    					DocumentImage.finishAfterIntentProcessed(false);
    					return;
    				}
    
    
    				/**************************************************************************/
    				/* request the original workstep configuration                            */
    				/**************************************************************************/
    				ConfigChangeAwareTemplateDownloadAsyncTask lNewAsyncTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
    				// Task ids are the template name plus a per-step suffix, so steps of different
    				// templates do not collide in the pool.
    				lNewAsyncTask.mTaskID = lTemplate.getName() + "_GetOriginalWorkstepConfiguration_v1";
    				lNewAsyncTask.mTransactionInformationXMLString = new TransactionInformation(lTemplate).toXMLString();
    				
    				TemplateDownloadParameters lTemplateDownloadParamaters = new TemplateDownloadParameters();
    				lTemplateDownloadParamaters.setTemplate(lTemplate);
    				lTemplateDownloadParamaters.setWebService(lWebService);
    				// The adhoc field lists are passed on so that later steps still have them.
    				lTemplateDownloadParamaters.setUnsignedAdhocSignFields(lUnsignedAdhocSignFields);
    				lTemplateDownloadParamaters.setUncompletedAdhocPictureFields(lUncompletedAdhocPictureFields);
    				lNewAsyncTask.mTemplateDownloadParameters = lTemplateDownloadParamaters;
    				
    				// The auth header properties are set before enqueueing, so the request uses
    				// this template's server credentials.
    				WebService.setAuthInRequestHeaderProperties(lTemplate.getUrlPre(), lTemplate.getServerUsername(), lTemplate.getServerPassword(), null, false);
    				lNewAsyncTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetOriginalWorkstepConfiguration_v1);
    
    				ThreadPool.sharedInstance().enqueue(lNewAsyncTask); 
    				break;
    			case 2:
    
    				/********************************************************************/
    				/* original workstep configuration received                         */
    				/* --> download the original document                               */
    				/********************************************************************/
    				ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
    				GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    				
    				if (pReturnType.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
    				{
    					/********************************************************************/
    					/* couldn't start download --> remove template                      */
    					/********************************************************************/
    					if (pReturnType.getWorkstepControllerResult().mErrorInfo != null)
    					{
    						SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, OriginalWorkstepConfiguration_v1: " + pReturnType.getErrorMessage(), null);            
    					}
    
    					TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.OriginalWorkstepConfiguration_v1_Error, pReturnType.getErrorMessage());                   
    					DocumentImage.finishAfterIntentProcessed(false);
    					return;
    				}
    
    				GetPDFFileWithIdChunk_v3_Parameters lGetPDFFileWithIdChunk_v3_Parameters = new GetPDFFileWithIdChunk_v3_Parameters();
    				lGetPDFFileWithIdChunk_v3_Parameters.setWorkstepId(lTemplate.getOriginalWorkstepId());
    				lGetPDFFileWithIdChunk_v3_Parameters.setWebService(lWebService);
    				lGetPDFFileWithIdChunk_v3_Parameters.setNeedDocumentContentInformation(true);
    				lGetPDFFileWithIdChunk_v3_Parameters.setSendOrExportFileMode(SendOrExportFileMode.original);
    
    				lNewAsyncTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
    				lNewAsyncTask.mTransactionInformationXMLString = new TransactionInformation(lTemplate).toXMLString();
    
    				lTemplateDownloadParamaters = new TemplateDownloadParameters();
    				lTemplateDownloadParamaters.setTemplate(lTemplate);
    				lTemplateDownloadParamaters.setWebService(lWebService);
    				lTemplateDownloadParamaters.setGetFileWithIdChunkParameters(lGetPDFFileWithIdChunk_v3_Parameters);
    				lNewAsyncTask.mTemplateDownloadParameters = lTemplateDownloadParamaters;
    
    				WebService.setAuthInRequestHeaderProperties(lTemplate.getUrlPre(), lTemplate.getServerUsername(), lTemplate.getServerPassword(), null, false);
    
    				// Envelope templates fetch all documents in one call, handled in the envelope
    				// branch. Single documents are fetched in chunks, handled in the chunk branch.
    				if (lTemplate.isEnvelopeTemplate()) {
    					lNewAsyncTask.mTaskID = lTemplate.getName() + "_GetFilesWithId_v3";
    					lNewAsyncTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetDocumentContent_v3);
    				} else {
    					lNewAsyncTask.mTaskID = lTemplate.getName() + "_GetFileWithIdChunk_v2";
    					lNewAsyncTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetFileWithIdChunk_v3);
    				}  
    				ThreadPool.sharedInstance().enqueue(lNewAsyncTask);
    				break;
    
            case 5:
                
                /**************************************************************/
                /* chunk of the original document received                    */
                /**************************************************************/

                GetFileWithIdChunk_v3_ReturnType lFileChunk = pReturnType.getGetFileWithIdChunkResult();
                // The chunk parameters are read before the task is removed, because the follow-up
                // chunk requests reuse their send, export and save modes.
                GetPDFFileWithIdChunk_v3_Parameters lTmpParameters = lDownloadTask.mTemplateDownloadParameters.getGetFileWithIdChunkParameters();
                
                ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
                GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
                
                if (pReturnType.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
                {
                    /********************************************************************/
                    /* couldn't start download --> remove template                      */
                    /********************************************************************/
                    if (pReturnType.getWorkstepControllerResult().mErrorInfo != null)
                    {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1: " + pReturnType.getErrorMessage(), null);            
                    }
    
                    TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.FileWithIdChunk_v3_Error, pReturnType.getErrorMessage());                   
                    DocumentImage.finishAfterIntentProcessed(false);
                    return;
                }
                
                if (lFileChunk.getDocumentId() != null)
                {
                    // The file size is narrowed to int. A negative value selects the branch that
                    // receives chunk bytes; a zero or positive value allocates the whole buffer
                    // first and then starts the chunk requests.
                    int lContentLength = (int) lFileChunk.getFileSize();
                    
                    if (lContentLength < 0)
                    {
                        if (lFileChunk.getSourceFileContent() != null)
                        {
                            // Copy a chunk only if it fits inside the buffer. For example, with a
                            // 1000-byte buffer, a chunk starting at 800 with length 200 fits,
                            // since 1000 >= 1000, while a chunk starting at 900 with length 200
                            // goes to the error path.
                            if (lTemplate.getPDFDocument().getBytes().length >= (int) lFileChunk.getChunkStartIndex() + lFileChunk.getChunkLength())
                            {
                                System.arraycopy(lFileChunk.getSourceFileContent(), 0, lTemplate.getPDFDocument().getBytes(), (int) lFileChunk.getChunkStartIndex(), lFileChunk.getChunkLength());
                                lTemplate.getPDFDocument().setBytesProcessed(lTemplate.getPDFDocument().getBytesProcessed() + lFileChunk.getChunkLength());
                            }
                            else
                            {
                                TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.FileWithIdChunk_v3_Error, pReturnType.getErrorMessage());                   
                                DocumentImage.finishAfterIntentProcessed(false);
                            }
                        }
                        SIGNificantLog.d("Documentimage, handleTemplateDownloadAsyncTaskResult, gerade empfangen: " + lFileChunk.getChunkLength() + ", progress/processed: " +lTemplate.getPDFDocument().getBytesProcessed() + ", von insgesamt: "+ lTemplate.getPDFDocument().getBytes().length);
                        // More chunks are requested until the processed count reaches the buffer
                        // length. Only then is the file written, so a chunk that arrives without
                        // content does not advance the count.
                        if (lTemplate.getPDFDocument().getBytesProcessed() < lTemplate.getPDFDocument().getBytes().length)
                        {
                            WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, lTemplate,lTmpParameters.getSendOrSave(), lTmpParameters.getSendOrExportFileMode(), lTmpParameters.getSave4Mode());
                        }
                        else
                        {
                            // now write bytes into file
                            String lFilenameOnly = lTemplate.getPDFDocument().getFileNameOnly();
                            File lFile = new File(lTemplate.getTemplateDirectory(), lFilenameOnly);
                            
                            FileOutputStream lFos = null;
                            try
                            {
                                SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file: " + lFile.getAbsolutePath());
                                // Reject server-supplied file names that would resolve outside the
                                // template directory before any bytes are written. The resulting
                                // IOException takes the same error path as a failed write.
                                if (!isInsideDirectory(lFile, new File(lTemplate.getTemplateDirectory(), "")))
                                {
                                    throw new IOException("file name leads outside of the template directory: " + lFilenameOnly);
                                }
                                lFos = new FileOutputStream(lFile);
                                lFos.write(lTemplate.getPDFDocument().getBytes());
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, lWorkstepID);
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
                                TemplateHandler.onTemplateDownloadError(lTemplate, null, null);
                                DocumentImage.finishAfterIntentProcessed(false);
                                // This break leaves the switch, which skips releasing the buffer
                                // and fetching the page images. The navigation drawer refresh
                                // after the switch still runs.
                                break;
                            } catch (NullPointerException e2)
                            {
                                e2.printStackTrace();
                                SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e2, lWorkstepID);
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e2);
                                TemplateHandler.onTemplateDownloadError(lTemplate, null, null);
                                DocumentImage.finishAfterIntentProcessed(false);     
                                break;
                            } finally
                            {
                                GeneralUtils.closeQuietly(lFos);
                            }
                            // dispose ByteArray
                            lTemplate.getPDFDocument().setBytes(null);
                            
                            // now download document images and fill BMPReferenceVector
                            WorkstepDocumentHandler.getWorkstepDocumentImages_v1(lTemplate);
                        }
                    }
                    else
                    {
                        byte[] lFileBytes;
                        try {
                            // The full file size is allocated up front, and large documents can
                            // exceed the heap. That error is caught here and ends the download
                            // with a removed template instead of crashing.
                            lFileBytes = new byte[lContentLength];
                        } catch (OutOfMemoryError e)
                        {
                            e.printStackTrace();
                            SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, lWorkstepID);
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!", null);
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                            TemplateHandler.removeTemplate(lTemplate.getName());
                            DocumentImage.finishAfterIntentProcessed(false);
                            return;
                        }
                        
                        // create the pdf document if needed
                        if (lTemplate.getPDFDocument() == null)
                            lTemplate.setPDFDocument(new PDFDocument(FileHandler.sPublicsigdatapath));
                        
                        lTemplate.getPDFDocument().setFileNameOnly(lFileChunk.getSourceFileName());
                        lTemplate.getPDFDocument().setDefaultFilename(lFileChunk.getSourceFileName());
                        lTemplate.getPDFDocument().setFilePathOnly(lTemplate.getTemplateDirectory());
                        lTemplate.getPDFDocument().setBytes(lFileBytes);
                        // Position and progress restart at zero so the chunk loop above counts
                        // only the bytes of this document.
                        lTemplate.getPDFDocument().setBytePosition(0);
                        lTemplate.getPDFDocument().setBytesProcessed(0);
                        lTemplate.getPDFDocument().setDocId(lFileChunk.getDocumentId());
                        WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, lTemplate,lTmpParameters.getSendOrSave(), lTmpParameters.getSendOrExportFileMode(), lTmpParameters.getSave4Mode());
                    }        
                }
                else
                {
                    TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.FileWithIdChunk_v3_Error, pReturnType.getErrorMessage());                   
                    DocumentImage.finishAfterIntentProcessed(false);
                }
                break;
    
    			case 18:		
    				/**********************************************************************************/
    				/* if workstep is an envelope workstep, then all documents will be downloaded here */
    				/**********************************************************************************/            	
    				ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
    				GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    				int lDocumentCounter = 0;
    
    				ArrayList<PDFDocument> lList = new ArrayList<PDFDocument>();
    
    				for (WorkstepControllerResult lXVal : lDownloadTask.mWorkstepControllerResultList)
    				{
    					if (lXVal != null && lXVal.mBaseResult == BaseResult.ok)
    					{
    						WorkstepControllerResult lReturnObject = lXVal;
    
    						FileOutputStream fos = null;
    
    						try {
    							FileContainer lFileContainerObject = FileContainer.FromXmlElement(lReturnObject.mOkInfo.getChild("FileContainer"));
    							// The counter is pre-incremented, so the first document is named
    							// "1_" plus envelope name index 0. The numeric prefix keeps files
    							// distinct when two envelope documents share a name. It also
    							// matches the 1-based document reference numbers built earlier.
    							String lFileName = ++lDocumentCounter + "_" + lTemplate.getEnvelopeNames().get(lDocumentCounter-1);
    							File lFile = new File(lTemplate.getTemplateDirectory(), lFileName);
    
    							SIGNificantLog.d("DocumentImage, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file: " + lTemplate.getTemplateDirectory() + File.separator + lFileName);
    							// The envelope name comes from the server's workstep information.
    							// It is checked the same way before writing, and the
    							// IllegalArgumentException is handled in the shared catch below.
    							if (!isInsideDirectory(lFile, new File(lTemplate.getTemplateDirectory(), "")))
    							{
    								throw new IllegalArgumentException("file name leads outside of the template directory: " + lFileName);
    							}
    							fos = new FileOutputStream(lFile);
    							fos.write(lFileContainerObject.getSourceFileContent());	
    
    							PDFDocument lDocument = new PDFDocument(lTemplate.getTemplateDirectory(), lFileName);
    							lDocument.setFileNameOnly(lFileName);
    							lDocument.setFilePathOnly(lTemplate.getTemplateDirectory());
    							lList.add(lDocument);
    						}
    						catch (IOException | IllegalArgumentException e)
    						{
    							e.printStackTrace();
    							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e);
    							TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.DocumentContent_v3_Error, null);
    							DocumentImage.finishAfterIntentProcessed(false);     
    							break;
    						} catch (NullPointerException e2)
    						{
    							e2.printStackTrace();
    							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!", e2);
    							TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.DocumentContent_v3_Error, null);
    							DocumentImage.finishAfterIntentProcessed(false);
    							break;
    						} catch (Exception e3)
    						{
    							e3.printStackTrace();
    							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e3);
    							TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.DocumentContent_v3_Error, null);
    							DocumentImage.finishAfterIntentProcessed(false);
    							break;
    						} finally
    						{
    							GeneralUtils.closeQuietly(fos);
    						}
    					}
    					else
    					{
    						TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.DocumentContent_v3_Error, null);
    						DocumentImage.finishAfterIntentProcessed(false);
    						// Any missing or non-ok document result aborts the whole envelope
    						// download. Returning also skips the navigation drawer refresh at the
    						// end.
    						return;
    					}
    				}		
    				lTemplate.setPDFDocuments(lList);
    				WorkstepDocumentHandler.getWorkstepDocumentImages_v1(lTemplate);
    				break;
                    
                    case 3:
    				/****************************************************************************/
    				/* result of WorkstepDocumentImages_v1: doc ids of the page images          */
    				/****************************************************************************/
    				if (lDownloadTask.mTemplateDownloadResult == null || lDownloadTask.mTemplateDownloadResult.getWorkstepControllerResult() == null)
    				{
    					SIGNificantLog.e("Significant", "DocumentImage, handleAsyncTaskResult, WorkstepDocumentImages_v1 failed!", null);
    					ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
    					GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    					TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.WorkstepDocumentImages_v1_Error, pReturnType.getErrorMessage());                       
    					DocumentImage.finishAfterIntentProcessed(false);
    				}
    				else
    				{
    					WorkstepControllerResult lWscr = lDownloadTask.mTemplateDownloadResult.getWorkstepControllerResult();
    					ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
    					GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
    					
    					// check result
    					if (lWscr.mBaseResult == BaseResult.ok)
    					{
    						try 
    						{
    							List<Element> lPages = lWscr.mOkInfo.getChild("documentPages").getChildren("page");
    							AbstractList<BitmapReference> lBitmapRefVector = lTemplate.getBitmapRefVector();
    							
    							for (Element page : lPages)
    							{
    								// The server numbers pages from 1. Subtracting 1 gives the
    								// index used in the page pairs.
    								int lPageNumber = Integer.parseInt(page.getAttributeValue("number")) - 1; // server starts from page number 1
                                    int lDocRefNumber = Integer.parseInt(page.getAttributeValue("DocRefNumber"));
    								
                                    // Map the (page, document) pair to the flat index in the
                                    // bitmap reference vector built during the workstep
                                    // information step.
                                    int lDocRefIndex = lTemplate.getDocumentIndexForPageIndexInDocReference(lPageNumber, lDocRefNumber);
                                    
                                    BitmapReference lTmpBMPRef = lBitmapRefVector.get(lDocRefIndex);
                                    
    								String lNewDocId = page.getTextTrim();
    								
    								// An unchanged doc id only clears the reload flag. A changed
    								// id replaces the reference but keeps its DPI, and the file
    								// path becomes "<docRef>_<page>.<quality>" in the template
    								// directory, for example "2_0." plus the configured quality.
    								if (!lTmpBMPRef.getDocId().equals(lNewDocId))
    								{
    									/**********************************************************************/
    									/* doc id changed --> replace the bitmap reference                    */
    									/**********************************************************************/

    									// keep the dpi of the old reference
    									float lTempDpi = lTmpBMPRef.getDPI();
    									DocumentImage.deleteBitmapReference(lTmpBMPRef);	
    									
    									// create new bitmapReference
    									BitmapReference lNewBitmapRef = new BitmapReference(lNewDocId, lTempDpi);
    									lNewBitmapRef.setPath2File(lTemplate.getTemplateDirectory() + File.separator + String.valueOf(lDocRefNumber) + "_" 
    										+ String.valueOf(lPageNumber) + "." + AppContext.mResources.getString(R.string.pref_default_gfx_quality));
    									// override reference in vector
    									lBitmapRefVector.set(lDocRefIndex, lNewBitmapRef);
    								}
    								else
    								{
    									lTmpBMPRef.setForceReload(false);
    								}
    							}
    							
    						
    							// Page images are fetched only when every reference has a doc id
    							// and none is still marked for reload. Otherwise the image id
    							// request is repeated, and this branch runs again with its result.
    							if (lTemplate.hasAllDocIdsLoaded() && !lTemplate.isAnyImageDocIdForceReload())
                                {
                                    // Retrieve Page PNGs for all WorkstepDocumentImages
                                    TemplateHandler.retrievePagePNG(lTemplate);
                                }
                                else
                                {
                                    // get page numbers for new page docIds!
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(lTemplate);
                                }
                                // Returning here skips the navigation drawer refresh; the next
                                // step's result will trigger it.
                                return;
    						} 
    						catch (IllegalArgumentException e)
    						{
    							e.printStackTrace();
    							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepDocumentImages_v1, error: " + e.getLocalizedMessage(), e);				
    							TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.WorkstepDocumentImages_v1_Error, null);
                                DocumentImage.finishAfterIntentProcessed(false);
    						}
    					}
    					else
    					{
    						if (lWscr.mErrorInfo != null)
    						{
    							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepDocumentImages_v1: " + lWscr.mErrorInfo.mErrorMessage, null);            
    						}
    
    						TemplateHandler.onTemplateDownloadError(lTemplate, WebServiceResult.WorkstepDocumentImages_v1_Error, pReturnType.getErrorMessage());                       
    						DocumentImage.finishAfterIntentProcessed(false);
    					}
    				}
    				break;
    			case 0: // template download is completed here if all images are cached
                    ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
                    boolean lAllImagesCachedToDisk = true;
                    
                    // The download counts as complete only when every bitmap reference is cached
                    // to disk. Otherwise the page images are requested again and this branch is
                    // reached again later.
                    for(BitmapReference bmpRef : lTemplate.getBitmapRefVector()) {
                        if(bmpRef.isCached2Disk() == false) {
                            lAllImagesCachedToDisk = false;
                            break;
                        }
                    }
                    
                    if(lAllImagesCachedToDisk == true) {
                        SdkEventListenerWrapper.sharedInstance().onTemplateCompletelyDownloaded(lTemplate.getOriginalWorkstepId(), lTemplate.getName());
                        lTemplate.setIsCompletelyLoaded(true);
                        lTemplate.saveToFile();
                        DialogHelper.removeProgressDialog();
                        
                        // drop the progress dialog and load the next template
                        DialogHandler.getInstance().mProgressDialog = null;
                        
                        // The loaded toast is shown only when there is no further template to
                        // load. The 0 passed as duration is the short toast length.
                        if(!TemplateHandler.loadNextTemplate()) {
                            SIGNificantToast.makeText(AppContext.mContext, String.format(AppContext.mResources.getString(R.string.toast_template_loaded), lTemplate.getName()), 
                                    0).show();
                        }
                    } else {
                        TemplateHandler.retrievePagePNG(lTemplate);                        
                    }
    
                    break;
                case 72:
                case 48:
                case 47:
                case 49:
                case 59:
                case 54:
                case 57:
                case 58:
                	// These results all end the download with the result passed through as the
                	// error. Any other ordinal falls to default and only refreshes the drawer.
                	ThreadPool.sharedInstance().remove(lAsyncTask.mTaskID);
                	GeneralUtils.removeAsyncWebServiceTask(lAsyncTask);
                	SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, irgend ein generic error!", null);
                	TemplateHandler.onTemplateDownloadError(lTemplate, lWebServiceResult, pReturnType.getErrorMessage());                       
                	DocumentImage.finishAfterIntentProcessed(false);
                	break;
                default:
                	break;
    		}
    
    		// refresh the template list
    		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TemplateList);
        } 
        }
        catch (Throwable lThrowable)
        {
            // Every throwable, including errors and checked exceptions, is passed on through
            // rethrow$ instead of being swallowed.
            throw rethrow$(lThrowable);
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links, so the check compares where the file
     * will really be written. The separator is appended so that a sibling directory sharing a
     * prefix does not pass. For example, with a directory of "/data/tmpl", the file
     * "/data/tmpl2/x.pdf" is rejected because it does not start with "/data/tmpl/". A file whose
     * path equals the directory itself also returns false. getCanonicalPath can throw IOException,
     * and callers handle that as a failed write.
     */
    private static boolean isInsideDirectory(File pFile, File pDirectory) throws IOException
    {
        String lDirPath = pDirectory.getCanonicalPath();
        if (!lDirPath.endsWith(File.separator))
        {
            lDirPath = lDirPath + File.separator;
        }
        return pFile.getCanonicalPath().startsWith(lDirPath);
    }


    /**
     * Handle result of an asynchronous task retrieving image IDs from the
     * server to match locally stored documents with server.
     *
     * @param result the result of the task, may be null
     */
    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        // synchronize because we need some time to process the result
        if (result == null) {
            SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, webserviceresult war null!");
            WorkstepDocumentHandler.startWorkstepDownloadInBackground();
            return;
        }
        // Processing of one result object is serialized on that object, because handling the
        // result takes time.
        synchronized (result) {
            WebServiceResult wsResult = result.getResult();

            // The result only holds the task id; the task instance with its workstep id and
            // controller result is taken from the ThreadPool.
            ConfigChangeAwareGetDocIdAsyncTask task = (ConfigChangeAwareGetDocIdAsyncTask) ThreadPool.sharedInstance()
                    .get(result.getTaskID());

            // Without a task instance the workstep id is unknown, so the next background download
            // is started and nothing else is done.
            if (task == null) {
                SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, no task instance available!");
                WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                return;
            } else if (wsResult == null) {
                // Every path that finishes a task takes it out of both the ThreadPool and the
                // static list of async web service tasks.
                ThreadPool.sharedInstance().remove(task.mTaskID);
                ConfigChangeAwareGetDocIdAsyncTask endTask = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils
                        .removeAsyncWebServiceTask(task);
                SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, webserviceresult war null!");
                WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                // start new download in background
                return;
            }
            String workstepId = task.mWorkstepId;
            // the cases are ordinals of the web service result
            switch (wsResult.ordinal()) {
                case 61: { // authentication error
                        DialogHelper.removeProgressDialog();
                        // The progress dialog reference is cleared together with the dialog
                        // itself, so that no stale dialog is reused later.
                        DialogHandler.getInstance().mProgressDialog = null;
                        // this task is executed again as soon as the credentials are entered
                        ConfigChangeAwareAsyncTask cloneAsyncTask = task.clone();
                        cloneAsyncTask.setWaitingForCredentials(true);

                        ThreadPool.sharedInstance().remove(task.mTaskID);
                        final ConfigChangeAwareGetDocIdAsyncTask endTask = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils
                                .removeAsyncWebServiceTask(task);
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, authentication error!", null);
                        /*
                         * re-enqueue the task and wait for the user to enter the credentials.
                         */
                        ThreadPool.sharedInstance().enqueue(cloneAsyncTask);
                        SdkManager.sharedInstance().onWebServiceResultError(wsResult, WebServiceCall.GetWorkstepDocumentImages_v2, result.getException(), workstepId);

                        Bundle extras = new Bundle();
                        // The credentials dialog gets the clone's id so it can resume that waiting
                        // task once the credentials are entered.
                        extras.putString("asyncTaskId", cloneAsyncTask.mTaskID);
                        // dialog asking for the credentials
                        AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR, extras);
                    }
                    break;
                case 3: { //workstep document download ok!
                    final WorkstepDocument doc = WorkstepDocumentHandler.findWorkstepDocumentByIdOnServer(workstepId);
                    // Without the document, the controller result or a non-empty document list
                    // there is nothing to match, so this is handled as a wrong server result.
                    if (doc == null
                            || task.mWorkstepControllerResult == null
                            || WorkstepDocumentHandler.mWorkstepDocumentList == null
                            || WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty()) {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, WorkstepDocumentImages_v1 failed!", null);
                        ThreadPool.sharedInstance().remove(task.mTaskID);
                        ConfigChangeAwareGetDocIdAsyncTask endTask = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils
                                .removeAsyncWebServiceTask(task);
                        /*
                         * Server failure
                         */
                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetWorkstepDocumentImages_v2, null, workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                        }
                        // start new download in background
                        WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                        break;
                    }
                    WorkstepControllerResult mWorkstepControllerResult = task.mWorkstepControllerResult;
                    SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, got workstep document image ids for " + doc.getWorkstepId());
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    ConfigChangeAwareGetDocIdAsyncTask endTask = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils
                            .removeAsyncWebServiceTask(task);
                    // Any non-ok result removes the document from the list and from the file,
                    // detaches it from the screen when shown, and starts the next download.
                    if (mWorkstepControllerResult.mBaseResult == BaseResult.ok) {
                        try {
                            // process the image DocIDs here!
                            // get the images DocIDs
                            List<Element> pages = mWorkstepControllerResult.mOkInfo.getChild("documentPages")
                                    .getChildren("page");

                            //this list holds the indices that must be replaced in Documentview
                            ArrayList<Integer> pleaseReloadIndices = new ArrayList<Integer>();

                            //doc images
                            if (AppMembers.sDocumentView == null) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                break;
                            }

                            // get list of pages!
                            // override bitmaprefvector if neccessary!!
                            if (doc.mBitmapRefVector == null) {
                                doc.mBitmapRefVector = new Vector<BitmapReference>();
                            }
                            ArrayList<BitmapReference> shouldDelete = new ArrayList<BitmapReference>();
                            boolean currentPageIndexShouldBeUpdated = false;
                            // Bring mBitmapRefVector to mNumberOfPages entries. Missing pages are
                            // appended starting at the current size. When there are more entries
                            // than pages, the extra ones are deleted from disk and removed from
                            // the vector.
                            if (doc.mBitmapRefVector.size() < doc.mWorkstepInfo.mNumberOfPages) {
                                for (int index = doc.mBitmapRefVector.size(); index < doc.mWorkstepInfo.mNumberOfPages; index++) {
                                    // mPageSizes is looked up with index + 1, so its keys count
                                    // pages from 1. A page without a size gets no reference, and
                                    // the vector can then stay shorter than mNumberOfPages.
                                    DimensionF page = doc.mWorkstepInfo.mPageSizes.get(index + 1);
                                    if (page != null) {
                                        BitmapReference bitmapReference = new BitmapReference(Integer.toString(index),
                                                Calculate.getMaxPossibleDPI(page.getWidth(), page.getHeight(), 842, 1191, doc.getDefaultDocumentDPI()));
                                        doc.mBitmapRefVector.add(bitmapReference);
                                    }
                                }
                            } else if (doc.mBitmapRefVector.size() > doc.mWorkstepInfo.mNumberOfPages) {
                                //too many pages at the moment:
                                //maybe we have deleted one, or several pages => synchronize with the workstepinfo v2!

                                //is current docRef & pageNumber still valid?
                                int currentPageIndex = doc.getDocumentIndexForPageIndexInDocReference(doc.mPageIndex, doc.mDocRefNumber);
                                // The shown page lies past the new page count, so the position
                                // moves to the document index mNumberOfPages, and the view is told
                                // to update later.
                                if (currentPageIndex >= doc.mWorkstepInfo.mNumberOfPages) {
                                    //too old => get latest pageindex!
                                    SIGNificantDataPair<Integer, Integer> newPosition = doc.getDocRefAndPageNumberForDocumentIndex(doc.mWorkstepInfo.mNumberOfPages);
                                    doc.mDocRefNumber = newPosition.getKey();
                                    doc.mPageIndex = newPosition.getValue();
                                    currentPageIndexShouldBeUpdated = true;
                                }

                                for (int index = 0; index < doc.mBitmapRefVector.size(); index++) {
                                    // Only entries from mNumberOfPages onward are removed; with 5
                                    // entries and 3 pages, indices 3 and 4 are deleted.
                                    if (index >= doc.mWorkstepInfo.mNumberOfPages) {
                                        DocumentImage.deleteBitmapReference(doc.mBitmapRefVector.get(index));
                                        shouldDelete.add(doc.mBitmapRefVector.get(index));
                                    }
                                }

                                //delete the elements
                                doc.mBitmapRefVector.removeAll(shouldDelete);
                            }

                            // Even a single page in the response marks the document as having
                            // image ids.
                            if (pages.size() > 0) {
                                doc.mHasAnyImageDocIdLoaded = true;
                            }
                            for (Element p : pages) {
                                // The server numbers pages from 1, so the page number is reduced
                                // by one before mapping it with DocRefNumber to an index in
                                // mBitmapRefVector; page number 3 in DocRefNumber 0 looks up page
                                // index 2.
                                int indexInVector = doc.getDocumentIndexForPageIndexInDocReference(Integer.parseInt(p.getAttributeValue("number")) - 1, Integer.parseInt(p.getAttributeValue("DocRefNumber")));
                                // The index must exist in mBitmapRefVector; an index outside it
                                // throws IndexOutOfBoundsException, which the
                                // IllegalArgumentException handler below does not catch.
                                BitmapReference currentBitmapReference = doc.mBitmapRefVector.get(indexInVector);
                                String newDocId = p.getTextTrim();
                                // getDocId() must not be null here, otherwise equals throws a
                                // NullPointerException.
                                if (!currentBitmapReference.getDocId().equals(newDocId)) {
                                    String filename = "";
                                    if (currentBitmapReference.getPath2File() != null) {
                                        filename = new File(currentBitmapReference.getPath2File()).getName();
                                    }

                                    // a template page only gets the new docId, unless its file belongs to a workstep
                                    if (currentBitmapReference.getDocId().startsWith("template_")
                                            && !filename.startsWith("Workstep")) {
                                        SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, ersetze bei template BitmapReference mit dem index: "
                                                + indexInVector + " die id von: "
                                                + currentBitmapReference.getDocId() +
                                                " auf: " + newDocId);
                                        //don't replace doc, but replace just the docId!
                                        currentBitmapReference.setDocId(newDocId);
                                    } else {
                                        // Keep the old DPI so the replacement is rendered at the
                                        // same resolution.
                                        float dpi = currentBitmapReference.getDPI();

                                        DocumentImage.deleteBitmapReference(currentBitmapReference);
                                        //replace this bitmapReference
                                        BitmapReference newRef = new BitmapReference(newDocId, dpi);
                                        doc.mBitmapRefVector.set(indexInVector, newRef);
                                        //should be reloaded!
                                        pleaseReloadIndices.add(indexInVector);
                                        // Skip the setForceReload(false) below, because the new
                                        // reference has to be loaded again.
                                        continue;
                                    }
                                }
                                // the reference is up to date, no forced reload
                                currentBitmapReference.setForceReload(false);
                            }
                            // save even if no docId has changed, pages may have been added or deleted
                            WorkstepDocumentHandler.saveWorkstepDocument2File(doc);
                            // update view
                            // is the page that was refreshed, currently shown?
                            if (doc == WorkstepDocumentHandler.mWorkstepDocument)
                            {
                                // Images are requested again if some ids are still missing or a
                                // page is flagged for reload.
                                if (!doc.hasAllDocIdsLoaded() || doc.isAnyImageDocIdForceReload()) {
                                    SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, WorkstepDocumentImages_v1, rufe GetWorkstepDocumentImages_v1 erneut!");
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(doc);
                                }
                                int currentViewIndex = doc.getDocumentIndexForPageIndexInDocReference(doc.mPageIndex, doc.mDocRefNumber);
                                boolean ensureLoadingToScreen = false;
                                // currentViewIndex must be a valid index of the adjusted vector.
                                if (doc.mBitmapRefVector.get(currentViewIndex).isCached2Disk()) {
                                    //we have cached it, so retrieve the PNGs
                                    int didLoadSuccess = WorkstepDocumentHandler.retrieveAllPagePNGs(doc);
                                    // The after-sync action runs only when every page PNG was
                                    // loaded.
                                    if (didLoadSuccess == doc.mBitmapRefVector.size()) {
                                        Action2CallAfterSyncHandler.callActionToCallAfterSync(doc.getWorkstepId(), true);
                                    }
                                } else {
                                    //cache it and load it onto screen
                                    ensureLoadingToScreen = true;
                                    WorkstepDocumentHandler.setWorkstepDocumentPageAsPageBitmap(true);
                                    WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true, false, true);
                                }

                                // Reload the visible page when the current position was moved,
                                // when no docId changed (pleaseReloadIndices empty) or when the
                                // shown page itself got a new docId; a change on another page
                                // alone skips this reload.
                                if (currentPageIndexShouldBeUpdated || pleaseReloadIndices.isEmpty() || pleaseReloadIndices.contains(currentViewIndex)) {
                                    //reload at the current position
                                    if (WorkstepDocumentHandler.mWorkstepDocument != null && !ensureLoadingToScreen) {
                                        WorkstepDocumentHandler.setWorkstepDocumentPageAsPageBitmap(true);
                                        WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true, false, true);
                                    }
                                }
                                // The navigation bar shows a 1-based page number out of the number
                                // of pages in the view.
                                DocumentImage.updateNavigationBar(AppMembers.sDocumentView.getCurrentItem() + 1, AppMembers.sDocumentView.getBitmapRefVector().size());
                            } else {
                                // For a document that is not shown, only the PNGs are fetched and
                                // nothing is redrawn.
                                SIGNificantLog.w("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, retrieving PNGs for + " + doc.getWorkstepId() + " (ids " + pleaseReloadIndices + ")");
                                if (!doc.hasAllDocIdsLoaded() || doc.isAnyImageDocIdForceReload()) {
                                    SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, WorkstepDocumentImages_v1, rufe GetWorkstepDocumentImages_v1!");
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(doc);
                                }
                                int didLoadSuccess = WorkstepDocumentHandler.retrieveAllPagePNGs(doc);
                                if (didLoadSuccess == doc.mBitmapRefVector.size()) {
                                    Action2CallAfterSyncHandler.callActionToCallAfterSync(doc.getWorkstepId(), true);
                                }
                            }
                            DocumentImage.updateGlobalSyncState();
                        } catch (IllegalArgumentException e) {
                            // some error in processing??
                            e.printStackTrace();
                            SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepDocumentImages_v1_Error, WebServiceCall.GetWorkstepDocumentImages_v2, e, workstepId);
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, WorkstepDocumentImages_v1, error: " + e.getLocalizedMessage(), e);
                        }
                    } else {
                        DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
                        // error from v1 get!
                        ErrorHandler.parseErrorInfo(doc, mWorkstepControllerResult.mErrorInfo, true, WebServiceCall.GetWorkstepDocumentImages_v2, null);

                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(doc);
                        // check if we have to detach document from screen!
                        if (doc == WorkstepDocumentHandler.mWorkstepDocument) {
                            WorkstepDocumentHandler.detachDocumentFromView(true, -1);
                        }
                        // start new download
                        WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                    }
                }
                break;
                // generic errors
                case 72:
                case 48:
                case 47:
                case 49:
                case 59:
                case 54: {
                    // delete task from list
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    SdkManager.sharedInstance().onWebServiceResultError(
                            wsResult, WebServiceCall.GetWorkstepDocumentImages_v2, result.getException(), workstepId);
                    // ... and from static list
                    final ConfigChangeAwareGetDocIdAsyncTask endTask = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils
                            .removeAsyncWebServiceTask(task);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, any generic error!", null);
                    /*
                     * set document background to error
                     */
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    // If no other download is started, the drawer switches to the sync state list
                    // so the error is visible.
                    if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground()) {
                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    }
                }
                break;
                default:
                    break;
            }
            //always do this after the end of an async task
            DocumentImage.updateGlobalSyncState();
        }
    }


    @Override
    public void handleAsyncTaskResult(WebServiceResult ergebnis, WorkstepDocument nextWorkstepDocument) {
        // Any Throwable is passed to rethrow$, so checked exceptions leave the method unchanged
        // and are never swallowed.
        try {
            if (DocumentImage.mAsyncWebServiceTask != null) {
                // License results are handled before the general dispatch below and return early.
                // They never reach the workstep switch.
                if (ergebnis == WebServiceResult.LicenseConfigurationProcessed) {
                    SharedPreferences preferences = LicenseHandler.getLicensePreference();
                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // The license email is stored under the server as key, so each server
                        // keeps its own activation email.
                        editor.putString(
                                DocumentImage.mAsyncWebServiceTask.mWebService.getServer(),
                                DocumentImage.mAsyncWebServiceTask
                                        .getLicenseConfigurationEmail());
                        editor.apply();
                    }

                    // A plain substring test on the license XML. A change in whitespace or
                    // formatting of this element in the response would send the flow to the
                    // "activated" branch.
                    if (DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString().contains("<ActiveState>0</ActiveState>")) {
                        // urlPre and email are read before the task is removed, because removal
                        // replaces the static reference with the value returned by
                        // removeAsyncWebServiceTask.
                        String urlPre = DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre();
                        String email =
                                DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationEmail();
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        // The license is inactive here, so the client list for this user is
                        // fetched next. The result comes back through this handler as
                        // GetLicenseDetailsForUserProcessed.
                        LicenseHandler.getLicenseDetailsForUser_v1(urlPre, email);
                    } else {
                        SIGNificantToast.makeText(
                                AppContext.mContext,
                                AppContext.mResources
                                        .getString(R.string.device_activated),
                                Toast.LENGTH_LONG).show();
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        SdkManager.sharedInstance().onProductGotLicensed();
                    }


                    return;
                } else if (ergebnis == WebServiceResult.GetLicenseDetailsForUserProcessed) {
                    WorkstepControllerResult workstepControllerResult =
                            DocumentImage.mAsyncWebServiceTask
                                    .mWorkstepControllerResult;
                    // An ok result is handled in this branch; a refusal after it, as a failed
                    // licensing.
                    if (workstepControllerResult.mBaseResult == BaseResult.ok) {
                        GetLicenseDetailsForUserResult getLicenseDetailsForUserResult =
                                new GetLicenseDetailsForUserResult(
                                        workstepControllerResult.mOkInfo);
                        //das sind die clients, die diese urlPre/APIKEY combination
                        // benutzen. Ist dieses Gerät bereits aktiviert?
                        String emailAndHash =
                                DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);
                        boolean alreadyActivated = false;

                        // A non-empty list means the license is already in use by some clients. An
                        // empty list means no client is registered yet, and this device is
                        // activated directly in the else branch.
                        if (getLicenseDetailsForUserResult.getClientIdentifiers().length > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("licenseResult", getLicenseDetailsForUserResult);
                            // This stores the license configuration XML string under the key
                            // "ActivationEmail". The receiver of dialog 75 reads it under that
                            // key.
                            bundle.putString("ActivationEmail", DocumentImage.mAsyncWebServiceTask
                                    .getLicenseConfigurationXMLString());
                            bundle.putString("urlPre", DocumentImage.mAsyncWebServiceTask
                                    .mWebService.getURLpre());

                            // The loop stops at the first match. Duplicate identifiers do not
                            // change the result.
                            for (int i = 0;
                                 i < getLicenseDetailsForUserResult.getClientIdentifiers().length;
                                 i++) {
                                if (getLicenseDetailsForUserResult.getClientIdentifiers()[i]
                                        .equalsIgnoreCase(emailAndHash)) {
                                    alreadyActivated = true;
                                    break;
                                }
                            }
                            if (alreadyActivated) {
                                SharedPreferences preferences =
                                        LicenseHandler.getLicensePreference();
                                if (preferences != null) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // This branch writes the configuration XML string, not the
                                    // email that the LicenseConfigurationProcessed branch writes
                                    // under the same server key.
                                    editor.putString(
                                            DocumentImage.mAsyncWebServiceTask
                                                    .mWebService.getServer(),
                                            DocumentImage.mAsyncWebServiceTask
                                                    .getLicenseConfigurationXMLString());
                                    editor.apply();
                                }

                                SIGNificantToast.makeText(
                                        AppContext.mContext,
                                        AppContext.mResources
                                                .getString(R.string.device_already_activated),
                                        Toast.LENGTH_LONG).show();
                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                SdkManager.sharedInstance().onProductGotLicensed();
                            } else {
                                // Dialog 75 is shown, and the task removed, only when the SDK
                                // listener does not handle the failure itself by returning true.
                                // When it does handle it, the task stays set.
                                if (!SdkManager.sharedInstance()
                                        .onProductFailedToBeLicensed(null)) {
                                    AppContext.mCurrentActivity
                                            .showDialog(75, bundle);
                                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                }
                            }
                        } else {
                            // Every value the update call needs is copied out before the task is
                            // removed.
                            String urlPre = DocumentImage.mAsyncWebServiceTask
                                    .mWebService.getURLpre();
                            String appName = TransactionInformation.mNameProductName;
                            String appVersion = SdkManager.getAppVersion();
                            String appBuildTimestampAsString = SdkManager.getAppBuildDate();
                            String licenseKeyEmail = DocumentImage.mAsyncWebServiceTask
                                    .getLicenseConfigurationXMLString();
                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                            // The final true is passed through unchanged to
                            // updateLicenseActiveState_v1.
                            LicenseHandler.updateLicenseActiveState_v1(urlPre, licenseKeyEmail,
                                    emailAndHash, appName, appVersion,
                                    appBuildTimestampAsString, true);
                        }
                        // Whatever branch ran, an ok license-details result never reaches the
                        // switch below.
                        return;
                    }
                    // a refusal ends as a failed licensing does: the app is told, its error shown, the progress dialog removed
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    LicenseHandler.handleGetLicense_v1Result(workstepControllerResult.mErrorInfo);
                    return;
                }
            }

            // Both flags stay false for offline results and for tasks without request data. Later
            // branches use them to decide whether to notify the signature capture or the remote
            // signing handler.
            boolean bioVerificationWasUsed = false;
            boolean remoteSignatureWasUsed = false;

            SIGNificantLog.d("WorkstepControllerResult: ergebnis: init bioVerificationWasUsed" +
                    " 1: false");
            if ((ergebnis != AppMembers.sOfflineResult) && (DocumentImage.mAsyncWebServiceTask != null)
                    && (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null)
                    && (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0)) {

                // Only the first request data entry is looked at. Later entries in the list never
                // set these flags.
                bioVerificationWasUsed = DocumentImage
                        .mAsyncWebServiceTask
                        .mWorkstepWebserviceRequestDataArrayList
                        .get(0).mUseBioVerification;

                // a remote signature carries the Dalnedor OTP and device password
                remoteSignatureWasUsed = (DocumentImage
                        .mAsyncWebServiceTask
                        .mWorkstepWebserviceRequestDataArrayList
                        .get(0)
                        .mSignatureConfig != null
                        && DocumentImage
                        .mAsyncWebServiceTask
                        .mWorkstepWebserviceRequestDataArrayList
                        .get(0).mSignatureConfig.mAdditionalInformationConfigValues != null
                        && DocumentImage
                        .mAsyncWebServiceTask
                        .mWorkstepWebserviceRequestDataArrayList
                        .get(0).mSignatureConfig.mAdditionalInformationConfigValues.mDalnedorOtp != null
                        && DocumentImage
                        .mAsyncWebServiceTask
                        .mWorkstepWebserviceRequestDataArrayList
                        .get(0).mSignatureConfig.mAdditionalInformationConfigValues.mDalnedorDevicePassword != null);
            }

            // Any result other than a signed workstep, after a request that used bio verification,
            // counts as a failed verification. The capture screen is told so that it stops
            // waiting.
            if ((ergebnis != WebServiceResult.SignedWorkstepDocument_v1)
                    && (bioVerificationWasUsed)) {
                SIGNificantLog
                        .e("Significant",
                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other error while trying the bioverification!",
                                null);
                DocumentImage
                        .sendBroadcast2CaptureSignature(
                                3,
                                -1);
            }

            // The document found by the task's server workstep id takes precedence over the passed
            // document. The passed document is only the fallback when there is no task or no id.
            WorkstepDocument aktWorkstepDocument = nextWorkstepDocument;
            if ((DocumentImage.mAsyncWebServiceTask != null)
                    && (DocumentImage.mAsyncWebServiceTask.mWorkstepId != null)) {
                aktWorkstepDocument = WorkstepDocumentHandler
                        .findWorkstepDocumentByIdOnServer(DocumentImage.mAsyncWebServiceTask.mWorkstepId);
            }

            // A null result means the task ended without a usable result. This always ends in
            // setupWorkstepMode and a return, so the switch below never sees null.
            if (ergebnis == null) {
                Exception exception = null;
                WebServiceCall webservice2Call = null;
                String workstepId = null;

                // Exception, call and id are saved before removal, so they can still be handed to
                // the SDK error callback after the task is gone.
                if (DocumentImage.mAsyncWebServiceTask != null) {
                    exception = DocumentImage.mAsyncWebServiceTask.mException;
                    webservice2Call = DocumentImage
                            .mAsyncWebServiceTask.mWebservice2Call;

                    // The finish action is reported as failed while the task still exists, because
                    // it needs the task's call type.
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(
                                    DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null,
                            aktWorkstepDocument);

                    workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                }

                Action2CallAfterSyncHandler.clear();
                SIGNificantLog
                        .d("DocumentImage, handleAsyncTaskResult, result from AsyncTask is null!");
                DialogHelper.removeProgressDialog();
                DialogHandler.getInstance().mProgressDialog = null;

                // The generic unknown-network dialog appears only when the SDK listener returns
                // false, meaning it did not handle the error.
                if (!SdkManager.sharedInstance()
                        .onWebServiceResultError(ergebnis, webservice2Call,
                                exception, workstepId)) {

                    DialogHandler
                            .getInstance()
                            .showGenericDialog(
                                    GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                }

                WorkstepDocumentHandler
                        .setupWorkstepMode();
                return;
            }

            boolean invalidateWorkstepDocumentList = true;

            // dispatched on the ordinal of the result
            switch (ergebnis.ordinal()) {
                // These two ordinals share one error path. It marks the workstep's sync state as
                // error, switches the drawer to the sync list and shows the generic network error.
                case 72:
                case 48: {
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    // This reads mWorkstepId without a null check, so this path assumes a task is
                    // present.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance()
                            .setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, aktWorkstepDocument);
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler
                                .getInstance()
                                .showGenericDialog(
                                        GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                    }
                    break;
                }
                // Same sequence as above; only the dialog differs.
                case 47: {
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance()
                            .setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, aktWorkstepDocument);
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler
                                .getInstance()
                                .showGenericDialog(
                                        GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                    }
                    break;
                }
                // Same sequence again, ending in the generic web service error dialog.
                case 49: {
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance()
                            .setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, aktWorkstepDocument);
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler
                                .getInstance()
                                .showGenericDialog(
                                        GenericSimpleDialog.DialogType.WEBSERVICE_GENERIC_ERROR);
                    }
                    break;
                }
                // This error path tries to show the server's own localized message before falling
                // back to a generic dialog.
                case 59: {
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();
                    NavigationDrawerHandler.sharedInstance()
                            .setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, aktWorkstepDocument);
                    // The controller result is kept in a local before the task is removed, so the
                    // error info is still readable afterwards.
                    WorkstepControllerResult workstepControllerResult =
                            DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    int errorStringId = -1;
                    int errorStringIdDocumentUnencrypted = -1;

                    //extract the errorMessage
                    if (workstepControllerResult != null && workstepControllerResult.mBaseResult == BaseResult.failed &&
                            workstepControllerResult.mErrorInfo != null && workstepControllerResult.mErrorInfo
                            .mErrorID != null) {
                        try {
                            // The server error id is mapped to a string resource by name, with
                            // dashes replaced by underscores. For example, an id "ERROR-100" looks
                            // up R.string.ERROR_100. An unknown id throws NoSuchFieldException and
                            // leaves errorStringId at -1.
                            Field field = R.string.class.getDeclaredField(workstepControllerResult
                                    .mErrorInfo.mErrorID.replace("-", "_"));
                            // The fields are static, so the object passed to getInt is ignored.
                            errorStringId = field.getInt(field);

                            // This second lookup sits in the same try. If the first lookup fails,
                            // this one is skipped and both ids stay -1.
                            field = R.string.class.getDeclaredField("ERROR_12461");
                            errorStringIdDocumentUnencrypted = field.getInt(field);
                        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
                            e.printStackTrace();
                        }
                    }

                    Action2CallAfterSyncHandler.clear();

                    if ((!SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId))) {
                        // -1 means no matching resource was found, so a plain wrong-result dialog
                        // is shown instead of the server text.
                        if (errorStringId != -1) {
                            SIGNificantLog
                                    .e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WebService_Wrong_Result_Error, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR)",
                                            null);
                            Bundle bundle = new Bundle();
                            bundle.putString(
                                    "DialogParameter_LocalizedErrorMessage",
                                    AppContext.mResources.getString(errorStringId));

                            DialogHandler
                                    .getInstance()
                                    .showGenericDialog(
                                            GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR,
                                            bundle);
                        } else {
                            DialogHandler
                                    .getInstance()
                                    .showGenericDialog(
                                            GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                        }
                    }
                    // For this one error id the local document is deleted from both the list and
                    // the file. The return also skips the global sync state update below.
                    if (errorStringId != -1 && errorStringId == errorStringIdDocumentUnencrypted) {
                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                        return;
                    }

                    DocumentImage.updateGlobalSyncState();
                    break;
                }
                // Unlike the cases above, the task is removed before anything else. The document
                // is passed to dialog 52 in a bundle.
                case 60: {
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("processingWorkstepDocument", aktWorkstepDocument);
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
                        AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_MIDAIR_COLLISION, bundle);
                    }
                    // The document is marked unsynced rather than error, so it stays a candidate
                    // for another sync.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            aktWorkstepDocument.getWorkstepIdOnServer(), SyncState.unsynced);
                    DocumentImage.updateGlobalSyncState();
                    break;
                }
                // This case keeps the task. A clone is made before removal and put back as the
                // static task afterwards, so the same call can be run again from dialog 68.
                case 61:
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    if (DocumentImage.mAsyncWebServiceTask != null) {
                        // the task is kept for a later retry
                        ConfigChangeAwareAsyncTaskGeneral taskCopy = DocumentImage.mAsyncWebServiceTask.clone();
                        // The SDK listener is told here whatever it returns, and dialog 68 is
                        // shown regardless.
                        SdkManager.sharedInstance().onWebServiceResultError(
                                ergebnis,
                                DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                                DocumentImage.mAsyncWebServiceTask.mException,
                                DocumentImage.mAsyncWebServiceTask.mWorkstepId);
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        DocumentImage.mAsyncWebServiceTask = taskCopy;
                        AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR);
                        // With no document open, only the title is refreshed to match the state.
                        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
                            AppContext.getDocumentImage().refreshDocumentTitle();
                        }
                    }
                    break;
                case 58:
                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(
                            ergebnis,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException,
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler
                                .getInstance()
                                .showGenericDialog(
                                        GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    break;
                // Envelope content: every document of the envelope is written to the shared folder
                // and then zipped. The zip is either sent or saved next to the document.
                case 18:
                case 19: {
                    SIGNificantLog.d("handleAsyncTaskResult ... entered EnvelopeContent_v3");

                    // The list comes from the task, so it is read before the task is removed.
                    ArrayList<WorkstepControllerResult> workstepControllerResultList = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResultList;

                    if (workstepControllerResultList != null && !workstepControllerResultList.isEmpty()) {
                        SendOrExportFileMode sendOrExportFileMode = DocumentImage.mAsyncWebServiceTask
                                .mSendOrExportFileMode;
                        DocumentContentNeeded4 save4Mode = DocumentImage.mAsyncWebServiceTask.mSave4Mode;
                        WorkstepControllerResult workstepControllerResult = DocumentImage.mAsyncWebServiceTask
                                .mWorkstepControllerResult;

                        WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                        String workstepId = null;

                        // This check is always true at this point, because the task was already
                        // dereferenced above.
                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }

                        // Aufraeumen
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        // The document and its page images are refreshed from the main result. A
                        // failure is only logged, and the zipping continues.
                        if (workstepControllerResult != null) {
                            try {
                                WorkstepDocumentHandler
                                        .updateWorkstepDocumentFromWorkstepControllerResult(
                                                aktWorkstepDocument, ergebnis,
                                                workstepControllerResult, null, true);

                                aktWorkstepDocument.mGetAllImageDocIds = true;
                                WorkstepDocumentHandler
                                        .getWorkstepDocumentImages_v1(aktWorkstepDocument);
                            } catch (UnsupportedWorkstepinformationException e1) {
                                e1.printStackTrace();
                            } catch (InvalidWorkstepinformationException e1) {
                                e1.printStackTrace();
                            }
                        }

                        File targetDirectory = SIGNificantFileProvider.getSharedFolder();
                        String zipDirectory;
                        // When exporting, the zip is placed next to the document file. When
                        // sending, it is placed in the shared folder.
                        if (ergebnis == WebServiceResult.EnvelopeContent_v3) {
                            zipDirectory = aktWorkstepDocument.getDocument().getFilePathOnly();
                        } else {
                            zipDirectory = targetDirectory.getAbsolutePath();
                        }
                        String zipFileName = aktWorkstepDocument.getDocument().getProcessedFilename();
                        // The name is cut at the last ".pdf" only when that is not at the start.
                        // For example, "contract.pdf" becomes "contract"; a name ".pdf" stays as
                        // it is.
                        if (zipFileName != null) {
                            int extensionIndex = zipFileName.lastIndexOf(".pdf");
                            if (extensionIndex > 0) {
                                //Extension gefunden
                                zipFileName = zipFileName.substring(0, extensionIndex);
                            }
                        }
                        // If no usable name is found, the workstep name plus "_envelopeDocuments"
                        // is used. For example, "Lease" gives "Lease_envelopeDocuments.zip".
                        if (zipFileName == null || zipFileName.isEmpty()) {
                            zipFileName = aktWorkstepDocument.mWorkstepName + "_envelopeDocuments";
                        }
                        String zipFullPath = zipDirectory + File.separator + zipFileName + ".zip";

                        // The array has one slot per result. Its slots are only all filled if the
                        // loop below runs to the end without a break.
                        String[] pathsToFilesToAdd2Zip = new String[workstepControllerResultList.size()];

                        boolean performZipping = true;
                        // The list is invalidated again only on an error inside the loop.
                        invalidateWorkstepDocumentList = false;

                        for (int i = 0; i < workstepControllerResultList.size(); ++i) {
                            workstepControllerResult = workstepControllerResultList.get(i);

                            if (workstepControllerResult != null &&
                                    workstepControllerResult.mBaseResult == BaseResult.ok) {
                                FileContainer fileContainer;

                                String fileName;
                                try {
                                    fileContainer = FileContainer
                                            .FromXmlElement(workstepControllerResult
                                                    .mOkInfo
                                                    .getChild("FileContainer"));

                                    SIGNificantLog
                                            .i("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer id: "
                                                            + fileContainer
                                                            .getDocumentId());
                                    SIGNificantLog
                                            .i("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer filename: "
                                                            + fileContainer
                                                            .getSourceFileName());

                                    // Files are numbered from 1 in list order, and the number
                                    // prefix keeps names unique inside the zip.
                                    if (sendOrExportFileMode == SendOrExportFileMode.original) {
                                        fileName = (i + 1) + "_" + fileContainer
                                                .getProcessedSourceFileName();
                                    } else if (sendOrExportFileMode == SendOrExportFileMode.flattened) {
                                        fileName = (i + 1) + "_" + fileContainer
                                                .getProcessedFlattenedSourceFileName();
                                    } else {
                                        //bei beiden Dokumenten wechseln sich Original und Flattened ab
                                        int fileNumer = (i + 2) / 2;
                                        //gerader Index: Original
                                        if (i % 2 == 0) {
                                            fileName = (fileNumer) + "_" + fileContainer
                                                    .getProcessedSourceFileName();
                                        } else {
                                            fileName = (fileNumer) + "_" + fileContainer
                                                    .getProcessedFlattenedSourceFileName();
                                        }
                                    }

                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    invalidateWorkstepDocumentList = true;
                                    if (!SdkManager.sharedInstance()
                                            .onWebServiceResultError(
                                                    WebServiceResult.DocumentContent_v3_Error,
                                                    webservice2Call, e, workstepId)) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    // A break here leaves the loop, not the switch. performZipping
                                    // stays true, so zipping still runs with the slots that were
                                    // filled.
                                    break;
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    invalidateWorkstepDocumentList = true;
                                    if (!SdkManager.sharedInstance()
                                            .onWebServiceResultError(
                                                    WebServiceResult.DocumentContent_v3_Error,
                                                    webservice2Call, e, workstepId)) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    invalidateWorkstepDocumentList = true;
                                    break;
                                }

                                FileOutputStream out = null;
                                try {
                                    // Every file is written to the shared folder, whatever the
                                    // final zip location is.
                                    File file = new File(targetDirectory, fileName);

                                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file: "
                                            + targetDirectory.getAbsolutePath() + File.separator
                                            + fileName);

                                    out = new FileOutputStream(file);
                                    out.write(fileContainer.getSourceFileContent());
                                    pathsToFilesToAdd2Zip[i] = file.getAbsolutePath();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A write failure stops the zipping altogether, so no partial
                                    // zip is created from this path.
                                    performZipping = false;
                                    invalidateWorkstepDocumentList = true;
                                    SIGNificantLog
                                            .e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!",
                                                    e);
                                    if (!SdkManager
                                            .sharedInstance()
                                            .onWebServiceResultError(
                                                    WebServiceResult.DocumentContent_v3_Error,
                                                    webservice2Call,
                                                    e, workstepId)) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    break;
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    performZipping = false;
                                    invalidateWorkstepDocumentList = true;
                                    SIGNificantLog
                                            .e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!",
                                                    e);
                                    if (!SdkManager.sharedInstance()
                                            .onWebServiceResultError(
                                                    WebServiceResult.DocumentContent_v3_Error,
                                                    webservice2Call,
                                                    e, workstepId)) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                    }
                                    break;
                                } finally {
                                    // The stream is closed whether the write succeeded or failed.
                                    GeneralUtils.closeQuietly(out);
                                }

                            } else {
                                // A result that is missing or not ok also stops the loop.
                                // performZipping is left as it was.
                                invalidateWorkstepDocumentList = true;
                                if (!SdkManager.sharedInstance()
                                        .onWebServiceResultError(
                                                WebServiceResult.DocumentContent_v3_Error,
                                                webservice2Call, null,
                                                workstepId)) {
                                    DialogHandler
                                            .getInstance()
                                            .showGenericDialog(
                                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            }
                        }

                        //if not everything went bad, we go on
                        if (performZipping) {
                            Compress compresser = new Compress(pathsToFilesToAdd2Zip, zipFullPath);
                            compresser.zip();

                            // Any other result leaves the zip in place without sending or showing
                            // it.
                            if (ergebnis == WebServiceResult.EnvelopeContent_v3Ready2Send) {
                                WorkstepDocumentHandler.sendDocumentZip(zipFullPath, save4Mode);
                                DocumentImage.updateGlobalSyncState();

                            } else if (ergebnis == WebServiceResult.EnvelopeContent_v3) {
                                Bundle bundleExport = new Bundle();
                                bundleExport.putString(
                                        "DOCUMENTSAVED_PATH",
                                        zipFullPath);
                                DialogHandler
                                        .getInstance()
                                        .showGenericDialog(
                                                GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED,
                                                bundleExport);
                                DocumentImage.updateGlobalSyncState();
                            }
                        }

                        // The progress dialog is removed only at the end of the whole envelope
                        // flow, after sending or showing the dialog.
                        DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
                    } else {
                        SIGNificantLog
                                .e("Significant",
                                        "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, (Envelope)DocumentContent_v3 failed!",
                                        null);
                        // The task is expected to be non-null here, because the list was read from
                        // it to reach this branch.
                        String workstepId = null;

                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }

                        // Aufraeumen
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
                        // This reads mWebservice2Call from the static task right after it was
                        // replaced by the return value of removeAsyncWebServiceTask.
                        if (!SdkManager.sharedInstance().onWebServiceResultError(
                                WebServiceResult.DocumentContent_v3_Error,
                                DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null,
                                workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(
                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                    }
                    break;
                }
                // Single document content, with an optional second flattened file when the mode is
                // "both". The task's main controller result must be present for this branch.
                case 16:
                case 17: {
                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult != null) {
                        WorkstepControllerResult workstepControllerResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                        WorkstepControllerResult workstepControllerResult2 = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult2;
                        SendOrExportFileMode exportFileMode = DocumentImage.mAsyncWebServiceTask.mSendOrExportFileMode;
                        DocumentContentNeeded4 save4Mode = DocumentImage.mAsyncWebServiceTask.mSave4Mode;
                        ArrayList<WorkstepControllerResult> workstepControllerResultList = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResultList;

                        WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                        String workstepId = null;

                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }

                        // Aufraeumen
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        // The document is refreshed from the first list entry, not from the main
                        // result. A failure is only logged.
                        if (workstepControllerResultList != null && workstepControllerResultList.size() > 0) {
                            try {
                                WorkstepDocumentHandler
                                        .updateWorkstepDocumentFromWorkstepControllerResult(
                                                aktWorkstepDocument, ergebnis,
                                                workstepControllerResultList.get(0), null, true);

                                aktWorkstepDocument.mGetAllImageDocIds = true;
                                WorkstepDocumentHandler
                                        .getWorkstepDocumentImages_v1(aktWorkstepDocument);
                            } catch (UnsupportedWorkstepinformationException e1) {
                                e1.printStackTrace();
                            } catch (InvalidWorkstepinformationException e1) {
                                e1.printStackTrace();
                            }
                        }

                        if (workstepControllerResult.mBaseResult == BaseResult.ok) {
                            FileContainer fileContainer;
                            FileContainer fileContainer2;

                            String fileName;
                            String fileName2;

                            try {
                                fileContainer = FileContainer
                                        .FromXmlElement(workstepControllerResult
                                                .mOkInfo
                                                .getChild("FileContainer"));

                                SIGNificantLog
                                        .i("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer id: "
                                                        + fileContainer
                                                        .getDocumentId());
                                SIGNificantLog
                                        .i("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer filename: "
                                                        + fileContainer
                                                        .getSourceFileName());
                                // The output name follows the export mode. It is the processed
                                // file name unless the mode is flattened.
                                fileName = aktWorkstepDocument.getDocument().getProcessedFilename();
                                if (exportFileMode == SendOrExportFileMode.flattened) {
                                    fileName = aktWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                                }
                                // In "both" mode, the second result must hold the flattened
                                // container. If it is null, the NullPointerException handler below
                                // reports a content error.
                                if (exportFileMode == SendOrExportFileMode.both) {
                                    //dann hole hier noch das Flattened
                                    fileContainer2 = FileContainer
                                            .FromXmlElement(workstepControllerResult2
                                                    .mOkInfo
                                                    .getChild("FileContainer"));
                                    fileName2 = aktWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                                } else {
                                    fileContainer2 = null;
                                    fileName2 = null;
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                DialogHelper.removeProgressDialog();
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (!SdkManager.sharedInstance()
                                        .onWebServiceResultError(
                                                WebServiceResult.DocumentContent_v3_Error,
                                                webservice2Call, e, workstepId)) {
                                    DialogHandler
                                            .getInstance()
                                            .showGenericDialog(
                                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                DialogHelper.removeProgressDialog();
                                DialogHandler.getInstance().mProgressDialog = null;
                                if (!SdkManager.sharedInstance()
                                        .onWebServiceResultError(
                                                WebServiceResult.DocumentContent_v3_Error,
                                                webservice2Call, e, workstepId)) {
                                    DialogHandler
                                            .getInstance()
                                            .showGenericDialog(
                                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Other exceptions end the case silently. The progress dialog
                                // stays up.
                                break;
                            }

                            FileOutputStream out = null;
                            try {
                                String fnamemitpfad;
                                // When sending, the file goes to the shared folder. When
                                // exporting, it goes next to the document.
                                if (ergebnis != WebServiceResult.DocumentContent_v3) {
                                    fnamemitpfad = SIGNificantFileProvider.getSharedFolder().getAbsolutePath();
                                } else {
                                    fnamemitpfad = aktWorkstepDocument.getDocument().getFilePathOnly();
                                }
                                File file = new File(fnamemitpfad,
                                        fileName);
                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, GetDocumentContent_v1 file: "
                                        + fnamemitpfad + "/"
                                        + fileName);
                                out = new FileOutputStream(file);
                                out.write(fileContainer.getSourceFileContent());
                                // The first stream is closed before the second file is opened, so
                                // only one stream is ever open at a time.
                                if (exportFileMode == SendOrExportFileMode.both) {
                                    GeneralUtils.closeQuietly(out);
                                    file = new File(fnamemitpfad, fileName2);
                                    out = new FileOutputStream(file);
                                    out.write(fileContainer2.getSourceFileContent());
                                }

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                SIGNificantLog
                                        .e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                e);
                                DialogHelper.removeProgressDialog();
                                DialogHandler.getInstance().mProgressDialog = null;

                                if (!SdkManager.sharedInstance()
                                        .onWebServiceResultError(
                                                WebServiceResult.DocumentContent_v3_Error,
                                                webservice2Call,
                                                e, workstepId)) {
                                    DialogHandler
                                            .getInstance()
                                            .showGenericDialog(
                                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                SIGNificantLog
                                        .e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                e);
                                DialogHelper.removeProgressDialog();
                                DialogHandler.getInstance().mProgressDialog = null;

                                if (!SdkManager.sharedInstance()
                                        .onWebServiceResultError(
                                                WebServiceResult.DocumentContent_v3_Error,
                                                webservice2Call,
                                                e, workstepId)) {
                                    DialogHandler
                                            .getInstance()
                                            .showGenericDialog(
                                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }
                                break;
                            } finally {
                                GeneralUtils.closeQuietly(out);
                            }

                            // fileName2 is null unless the mode is "both". sendDocument receives
                            // it as it is.
                            if (ergebnis == WebServiceResult.DocumentContent_v3Ready2Send) {
                                WorkstepDocumentHandler.sendDocument(fileName, fileName2, save4Mode);
                                DocumentImage.updateGlobalSyncState();
                                return;
                            }
                            if (ergebnis == WebServiceResult.DocumentContent_v3) {
                                if (aktWorkstepDocument != null
                                        && aktWorkstepDocument.getDocument() != null) {
                                    Bundle bundleExport = new Bundle();

                                    // A null fileName2 means a single file was written, so the
                                    // dialog shows the path for that one file.
                                    if (fileName2 == null) {
                                        if (exportFileMode == SendOrExportFileMode.flattened) {
                                            bundleExport.putString(
                                                    "DOCUMENTSAVED_PATH",
                                                    FilePathHelper
                                                            .removeEmulatedFromPath(aktWorkstepDocument
                                                                    .getDocument()
                                                                    .getFilePathOnly())
                                                            + "/"
                                                            + aktWorkstepDocument
                                                            .getDocument()
                                                            .getProcessedFlattenedFilename());

                                            DialogHandler
                                                    .getInstance()
                                                    .showGenericDialog(
                                                            GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED,
                                                            bundleExport);
                                        } else {
                                            bundleExport.putString(
                                                    "DOCUMENTSAVED_PATH",
                                                    FilePathHelper
                                                            .removeEmulatedFromPath(aktWorkstepDocument
                                                                    .getDocument()
                                                                    .getFilePathOnly())
                                                            + "/"
                                                            + aktWorkstepDocument
                                                            .getDocument()
                                                            .getProcessedFilename());

                                            DialogHandler
                                                    .getInstance()
                                                    .showGenericDialog(
                                                            GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED,
                                                            bundleExport);
                                        }
                                    } else {

                                        //bei beiden muss es fuer beide angezeigt werden...
                                        bundleExport.putString(
                                                "DOCUMENTSAVED_PATH",
                                                FilePathHelper
                                                        .removeEmulatedFromPath(aktWorkstepDocument
                                                                .getDocument()
                                                                .getFilePathOnly())
                                                        + "/"
                                                        + aktWorkstepDocument
                                                        .getDocument()
                                                        .getProcessedFilename() + " and " +
                                                        FilePathHelper
                                                                .removeEmulatedFromPath(aktWorkstepDocument
                                                                        .getDocument()
                                                                        .getFilePathOnly()
                                                                        + "/"
                                                                        + aktWorkstepDocument
                                                                        .getDocument()
                                                                        .getProcessedFlattenedFilename()));
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED,
                                                        bundleExport);
                                    }
                                }

                                DocumentImage.updateGlobalSyncState();
                                return;
                            }
                            // This is reached only for results that are neither Ready2Send nor a
                            // plain export. The document list is then left as it is.
                            invalidateWorkstepDocumentList = false;
                            break;
                        }

                        // A result that is not ok ends here with a content error.
                        DialogHelper.removeProgressDialog();
                        DialogHandler.getInstance().mProgressDialog = null;
                        if (!SdkManager.sharedInstance().onWebServiceResultError(
                                WebServiceResult.DocumentContent_v3_Error,
                                webservice2Call, null, workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(
                                    GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                        break;
                    }
                    SIGNificantLog
                            .e("Significant",
                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, DocumentContent_v1 failed!",
                                    null);
                    String workstepId = null;

                    if (DocumentImage.mAsyncWebServiceTask != null) {
                        workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    }

                    // Aufraeumen
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    DialogHelper.removeProgressDialog();
                    DialogHandler.getInstance().mProgressDialog = null;
                    if (!SdkManager.sharedInstance().onWebServiceResultError(
                            WebServiceResult.DocumentContent_v3_Error,
                            DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            null, workstepId)) {
                        DialogHandler.getInstance().showGenericDialog(
                                GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    break;
                }
                // For a report-added result, the task is only removed. Nothing else changes.
                case 20:
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ReportAdded!");
                    invalidateWorkstepDocumentList = false;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 22:
                case 31:
                case 33:
                case 34:
                case 35: {
                    // Workstep actions. The online path handles a server result; the offline path
                    // runs after the break at the end of this block.
                    if (ergebnis != AppMembers.sOfflineResult && !aktWorkstepDocument.isOffline()) {
                        if (DocumentImage.mAsyncWebServiceTask != null
                                && DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult != null) {
                            DialogHelper.removeProgressDialog();
                            DialogHandler.getInstance().mProgressDialog = null;
                            // Without any document list and without a document on the task,
                            // nothing can be updated. The whole flow is reset.
                            if (WorkstepDocumentHandler.mWorkstepDocumentList == null
                                    && DocumentImage.mAsyncWebServiceTask.mWorkstepDocument == null) {
                                SdkEventListenerWrapper.sharedInstance().onSDKError(
                                        ApplicationEventListener.SDKError.WorkstepListIsNull, null, null);
                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                Action2CallAfterSyncHandler.clear();
                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, online result, mWorkstepDocumentList is null!");
                                DialogHandler
                                        .getInstance()
                                        .showGenericDialog(
                                                GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                                WorkstepDocumentHandler.setupWorkstepMode();
                                return;
                            }

                            // This must be computed before removal. It later decides whether
                            // finish or reject first reloads page images.
                            boolean hasTextAnnotations =
                                    DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null
                                    && DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0
                                    && DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations != null
                                    && DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations.size() > 0;

                            WorkstepControllerResult workstepControllerResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                            WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                            String transactionInformationXMLString = DocumentImage.mAsyncWebServiceTask.getTransactionInformationXMLString();
                            String transactionId;
                            try {
                                // A transaction id that cannot be parsed is set to null. That
                                // later forces a workstep information reload.
                                transactionId = TransactionInformation.FromXMLString(transactionInformationXMLString).mTransactionId;
                            } catch (Exception e) {
                                SIGNificantLog.w("Retrieving transactionId for webservice with failed result did not succeed...");
                                transactionId = null;
                            }

                            ArrayList<WorkstepModification> serverModifications;
                            // Server modifications are only fetched for a failed result, to check
                            // whether the transaction actually reached the server.
                            if (workstepControllerResult != null
                                    && workstepControllerResult.mBaseResult == BaseResult.failed) {
                                serverModifications = AsyncMethods.retrieveServerModifications(
                                        DocumentImage.mAsyncWebServiceTask.mWebService,
                                        aktWorkstepDocument.getWorkstepIdOnServer(),
                                        transactionInformationXMLString);
                            } else {
                                serverModifications = new ArrayList<>();
                            }

                            // Aufraeumen
                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                            // A null controller result is logged and treated like success: the
                            // code skips straight to the common update after this block.
                            if (workstepControllerResult == null) {
                                SIGNificantLog.d("WorkstepControllerResult ist ein dummy result!");
                            } else {
                                if (workstepControllerResult.mBaseResult != BaseResult.ok) {
                                    boolean reloadWorkstepInformation = transactionId == null;
                                    boolean showError;

                                    // the failed transaction may already have been executed on the server
                                    boolean alreadyExecutedOnServer = false;
                                    if (serverModifications != null) {
                                        for (WorkstepModification modification : serverModifications) {
                                            // With a null transactionId this compares each
                                            // modification id to null, so no match is found.
                                            if (modification.getTransactionId().equals(transactionId)) {
                                                alreadyExecutedOnServer = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (alreadyExecutedOnServer) {
                                        SIGNificantLog.d("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult, BaseResult.failed received, but transaction with id '"
                                                        + transactionId
                                                        + "' previously got executed on the server successfully! Therefore no error message will be shown and the WSInfo should get updated as well as the page images...");
                                        SIGNificantLog.w("Significant",
                                                "=> Ignored WSC error:\n"
                                                        + workstepControllerResult.mErrorInfo.getErrorID()
                                                        + " - "
                                                        + workstepControllerResult.mErrorInfo.getErrorMessage());
                                        showError = false;
                                        reloadWorkstepInformation = true;
                                    } else {
                                        showError = true;
                                    }

                                    // The remote signing handler is always told the outcome, even
                                    // when the error itself is ignored.
                                    if (remoteSignatureWasUsed) {
                                        RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
                                    }
                                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                                            aktWorkstepDocument.getWorkstepId(), SyncState.error);
                                    NavigationDrawerHandler.sharedInstance()
                                            .setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                                    boolean bioVerificationSign = ergebnis == WebServiceResult.SignedWorkstepDocument_v1
                                            && bioVerificationWasUsed;
                                    SIGNificantLog.i("Significant",
                                            "WorkstepControllerResult ergebnis f\u00fcr workstep mit id: "
                                                    + aktWorkstepDocument.getWorkstepId() + ": "
                                                    + workstepControllerResult.mBaseResult);

                                    // The detailed bio verification error handling applies only to
                                    // the document on screen during a biometric signing.
                                    if (aktWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument
                                            && bioVerificationSign) {
                                        aktWorkstepDocument.mWorkstepErrorInfo = workstepControllerResult.mErrorInfo;

                                        int errorStringId = -1;
                                        int errorStringIdBioVerificationFailed = -1;
                                        int errorStringIdUserSuspended = -1;
                                        int errorStringIdDecryptionFailed = -1;
                                        int errorStringIdDocumentUnencrypted = -1;
                                        try {
                                            // The same name-based resource lookup as above. Any
                                            // failed lookup leaves the later ids at -1.
                                            Field field = R.string.class.getDeclaredField(
                                                    aktWorkstepDocument.mWorkstepErrorInfo.mErrorID.replace("-", "_"));
                                            errorStringId = field.getInt(field);

                                            field = R.string.class.getDeclaredField("ERROR_12864");
                                            errorStringIdBioVerificationFailed = field.getInt(field);

                                            field = R.string.class.getDeclaredField("ERROR_13407");
                                            errorStringIdUserSuspended = field.getInt(field);

                                            field = R.string.class.getDeclaredField("ERROR_13409");
                                            errorStringIdDecryptionFailed = field.getInt(field);

                                            field = R.string.class.getDeclaredField("ERROR_12461");
                                            errorStringIdDocumentUnencrypted = field.getInt(field);
                                        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
                                            e.printStackTrace();
                                        }

                                        SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ErrorId: "
                                                + aktWorkstepDocument.mWorkstepErrorInfo.mErrorID
                                                + ", ErrorMessage: "
                                                + aktWorkstepDocument.mWorkstepErrorInfo.mErrorMessage);

                                        // Specific error ids are sent to the capture screen with
                                        // their numbers. Those cases do not reload the workstep
                                        // information.
                                        if (errorStringId != -1 && errorStringId == errorStringIdBioVerificationFailed) {
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification failed!",
                                                    null);
                                            DocumentImage.sendBroadcast2CaptureSignature(12864, errorStringId);
                                            reloadWorkstepInformation = false;
                                        } else if (errorStringId != -1 && errorStringId == errorStringIdDecryptionFailed) {
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification decryption failed!",
                                                    null);
                                            DocumentImage.sendBroadcast2CaptureSignature(13409, errorStringId);
                                            reloadWorkstepInformation = false;
                                        } else if (errorStringId == -1 || errorStringId != errorStringIdUserSuspended) {
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other sync error while trying the bioverification!",
                                                    null);
                                            DocumentImage.sendBroadcast2CaptureSignature(3, -1);
                                            Action2CallAfterSyncHandler.clear();
                                            if (errorStringId != -1) {
                                                aktWorkstepDocument.mLocalizedErrorMessage = AppContext.mResources.getString(errorStringId);
                                                WebServiceWrongResultException wrongResultException =
                                                        new WebServiceWrongResultException(aktWorkstepDocument.mLocalizedErrorMessage);
                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei workstepdocument mit id: "
                                                                + aktWorkstepDocument.getWorkstepId(), null);
                                                SIGNificantLog.d("Original error message: ",
                                                        workstepControllerResult.mErrorInfo.mErrorMessage);
                                                if (showError && !SdkManager.sharedInstance().onWebServiceResultError(
                                                        WebServiceResult.BioVerification_Error,
                                                        webservice2Call, wrongResultException,
                                                        aktWorkstepDocument.getWorkstepId())) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("DialogParameter_LocalizedErrorMessage",
                                                            aktWorkstepDocument.mLocalizedErrorMessage);
                                                    DialogHandler
                                                            .getInstance()
                                                            .showGenericDialog(
                                                                    GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR,
                                                                    bundle);
                                                }
                                                // This id removes the local document. The return
                                                // skips saving it back to file below.
                                                if (errorStringId == errorStringIdDocumentUnencrypted) {
                                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                                    return;
                                                }
                                            } else {
                                                SIGNificantLog.e("Significant",
                                                        "DocumentImage, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)",
                                                        null);
                                                if (showError) {
                                                    // This checks mWorkstepErrorInfo on the document,
                                                    // which was set from the same error info just above.
                                                    String errorMessage = aktWorkstepDocument.mWorkstepErrorInfo != null
                                                            ? AppContext.mResources.getString(R.string.error_getworkstepinfo_v1)
                                                            + ":\n"
                                                            + AppContext.mResources.getString(R.string.error_code)
                                                            + ": "
                                                            + workstepControllerResult.mErrorInfo.mErrorID
                                                            + "\n"
                                                            + workstepControllerResult.mErrorInfo.mErrorMessage
                                                            : "";
                                                    ErrorHandler.showErrorDialog(workstepControllerResult.mErrorInfo.mErrorID,
                                                            errorMessage,
                                                            WebServiceResult.BioVerification_Error,
                                                            webservice2Call,
                                                            aktWorkstepDocument.getWorkstepId(),
                                                            GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR);
                                                }
                                            }
                                        } else {
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification User Suspended error!",
                                                    null);
                                            DocumentImage.sendBroadcast2CaptureSignature(13407, errorStringId);
                                            reloadWorkstepInformation = false;
                                        }
                                    } else if (showError && ErrorHandler.parseErrorInfo(aktWorkstepDocument,
                                            workstepControllerResult.mErrorInfo, true,
                                            webservice2Call, null)) {
                                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                        return;
                                    }
                                    // All failed results that reach here still save the document
                                    // and reset the workstep mode. The information reload happens
                                    // only when it was asked for above.
                                    aktWorkstepDocument.removeOldOfflineFiles();
                                    WorkstepDocumentHandler.saveWorkstepDocument2File(aktWorkstepDocument);
                                    DocumentImage.updateGlobalSyncState();
                                    Action2CallAfterSyncHandler.clear();
                                    WorkstepDocumentHandler.setupWorkstepMode();
                                    if (reloadWorkstepInformation) {
                                        WorkstepDocumentHandler.getWorkstepInformation_v1(aktWorkstepDocument);
                                    }
                                    WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
                                    return;
                                }

                                if (remoteSignatureWasUsed) {
                                    RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                                }
                                // A document already synced through OfflineWorkstepsSynced is not
                                // updated a second time from the result.
                                boolean alreadySynced = aktWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument
                                        && ergebnis == WebServiceResult.OfflineWorkstepsSynced
                                        ? aktWorkstepDocument.isSynced() : false;
                                SIGNificantLog.d("WorkstepControllerResult ergebnis f\u00fcr workstep mit id: "
                                        + aktWorkstepDocument.getWorkstepId() + ": "
                                        + workstepControllerResult.mBaseResult);
                                try {
                                    // An ok result without a WorkStepInformation element counts as
                                    // a download failure, and the local document is removed.
                                    if (workstepControllerResult.mOkInfo.getChild("WorkStepInformation") == null) {
                                        if (!SdkManager.sharedInstance().onWebServiceResultError(
                                                WebServiceResult.WorkstepInformation_v1_Error,
                                                webservice2Call, null,
                                                aktWorkstepDocument.getWorkstepId())) {
                                            DialogHandler
                                                    .getInstance()
                                                    .showGenericDialog(
                                                            GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                        }
                                        SIGNificantLog.e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!",
                                                null);
                                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                        return;
                                    }
                                    if (!alreadySynced) {
                                        WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(
                                                aktWorkstepDocument, ergebnis, workstepControllerResult, null, true);
                                    }
                                    boolean bioVerificationSign = ergebnis == WebServiceResult.SignedWorkstepDocument_v1
                                            && bioVerificationWasUsed;
                                    // The bio verification ok signal is queued as a post-sync
                                    // action rather than sent at once.
                                    if (aktWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument
                                            && bioVerificationSign) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(
                                                PostSyncAction.SendBroadcast2CaptureSignatureBioVerificationOk);
                                    }
                                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSynced(
                                            aktWorkstepDocument.getWorkstepId(),
                                            aktWorkstepDocument.getWorkstepIdOnServer());
                                    // This uses the current rectangle of the document view to find
                                    // the task that has just been finished.
                                    if (bioVerificationWasUsed && (ergebnis == WebServiceResult.SignedWorkstepDocument_v1
                                            && AppMembers.sDocumentView.mAktRect != null)) {
                                        Task taskById = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
                                                .getTaskById(AppMembers.sDocumentView.mAktRect.mId);
                                        SdkEventListenerWrapper.sharedInstance().didFinishTask(taskById);
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: "
                                                    + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(
                                            WebServiceResult.WebService_Wrong_Result_Error,
                                            webservice2Call, e, aktWorkstepDocument.getWorkstepId())) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                    return;
                                } catch (UnsupportedWorkstepinformationException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: "
                                                    + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(
                                            WebServiceResult.UnsupportedWorkstepInformation_Error,
                                            webservice2Call, e, aktWorkstepDocument.getWorkstepId())) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                    return;
                                } catch (InvalidWorkstepinformationException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: "
                                                    + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(
                                            WebServiceResult.InvalidWorkstepInformation_Error,
                                            webservice2Call, e, aktWorkstepDocument.getWorkstepId())) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
                                    return;
                                }
                            }

                            DocumentImage.updateGlobalSyncState();
                            WorkstepDocumentHandler.setupWorkstepMode();
                            WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();
                            // The named cases use the enum constants, unlike the outer switch on
                            // ordinals.
                            switch (ergebnis) {
                                case FinishedWorkstep_v1:
                                    SdkEventListenerWrapper.sharedInstance().onFinishDocument(
                                            aktWorkstepDocument.getWorkstepIdOnServer(), true);
                                    // With text annotations, the finish action is deferred until
                                    // the page images have been reloaded.
                                    if (hasTextAnnotations) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                                        aktWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                        // This break ends the inner switch. The code then
                                        // continues to the global sync state update and the
                                        // return.
                                        break;
                                    }
                                    Action2CallAfterSyncHandler.callFinishAction(true,
                                            WorkstepDocumentHandler.mWorkstepDocument, FinishType.Finish);
                                    break;
                                case RejectedWorkstep_v1:
                                    SdkEventListenerWrapper.sharedInstance().onRejectDocument(
                                            WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer(), true);
                                    if (hasTextAnnotations) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                                        aktWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                        break;
                                    }
                                    Action2CallAfterSyncHandler.callFinishAction(true,
                                            aktWorkstepDocument, FinishType.Reject);
                                    break;
                                case AttachmentToWorkstepDocument_v1Added:
                                    if (!AutoSteppingHandler.sAutostepping) {
                                        SIGNificantToast.makeText(AppContext.mContext,
                                                AppContext.mResources.getString(R.string.hint_file_added),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    if (hasTextAnnotations) {
                                        aktWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    }
                                    // the tab lists the attachments of the workstep information just taken over
                                    NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.AttachmentList);
                                    NavigationDrawerHandler
                                            .sharedInstance()
                                            .setCurrentNavigationDrawerMode(
                                                    NavigationDrawerModes.AttachmentList,
                                                    true);
                                    break;
                                case DocumentToWorkstepDocument_v1Appended:
                                    if (!AutoSteppingHandler.sAutostepping) {
                                        SIGNificantToast.makeText(AppContext.mContext,
                                                AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    break;
                                case SignedWorkstepDocument_v1:
                                    // Bio verification and remote signing drive their own next
                                    // step, so auto-stepping is only queued for plain signatures.
                                    if (!bioVerificationWasUsed && !remoteSignatureWasUsed) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    }
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    // An ad hoc signature rectangle is removed once the server has
                                    // applied it.
                                    if (AppMembers.sDocumentView.mAktRect != null
                                            && AppMembers.sDocumentView.mAktRect.isSignatureAdhoc()) {
                                        aktWorkstepDocument.mRects.remove(AppMembers.sDocumentView.mAktRect);
                                    }
                                    break;
                                case FilledFormsGroup_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    break;
                                case ConfirmReadingResult_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    break;
                                case AddPictureAnnotation_v1_Result:
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    if (AppMembers.sDocumentView.mPictureRect != null
                                            && AppMembers.sDocumentView.mPictureRect.isPictureAdhoc()) {
                                        aktWorkstepDocument.mPictureRects.remove(AppMembers.sDocumentView.mPictureRect);
                                    }
                                    break;
                                case UndoneLastAction_v1:
                                    // Bitmaps from the last offline file index onward are
                                    // invalidated before the images are fetched again.
                                    aktWorkstepDocument.invalidateBitmapReferences(aktWorkstepDocument.mOfflineFilenames.size() - 1);
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallSDKOnWorkstepUndoneWithOnline);
                                    NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
                                    break;
                                case FreeHandAnnotations_v1Added:
                                    aktWorkstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(aktWorkstepDocument);
                                    break;
                                default:
                                    if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    break;
                            }
                            DocumentImage.updateGlobalSyncState();
                            return;
                        }

                        // The task exists but has no controller result, meaning the server gave no
                        // answer. The action is applied offline, and the app switches to offline
                        // mode.
                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            // no result from the server: continue offline
                            AppMembers.sIsOffline = true;
                            switch (ergebnis) {
                                case FinishedWorkstep_v1:
                                    // Only the first request data entry is replayed offline. The
                                    // task is removed after reading it, before the offline handler
                                    // runs.
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        WorkstepDocumentHandler.offlineFinish(workstepWebserviceRequestData,
                                                aktWorkstepDocument);
                                    }
                                    break;
                                case RejectedWorkstep_v1:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        // Reject applies to the document on screen, not to
                                        // aktWorkstepDocument.
                                        WorkstepDocumentHandler
                                                .offlineReject(
                                                        workstepWebserviceRequestData,
                                                        WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    break;
                                case AttachmentToWorkstepDocument_v1Added:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        AttachAndAppendHandler.offlineFileAttach(workstepWebserviceRequestData,
                                                ".jpg");

                                        NavigationDrawerHandler
                                                .sharedInstance()
                                                .setCurrentNavigationDrawerMode(
                                                        NavigationDrawerModes.AttachmentList,
                                                        true);
                                    }
                                    break;
                                case DocumentToWorkstepDocument_v1Appended:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData
                                                workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask
                                                        .mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        AttachAndAppendHandler.offlineAppendDocument(
                                                workstepWebserviceRequestData, aktWorkstepDocument);
                                    }
                                    break;
                                case SignedWorkstepDocument_v1:
                                    // With an immediate sign connection in the client app, a
                                    // signature is never stored offline. The user sees a sync
                                    // failure instead.
                                    boolean immediateSignConnection = AppContext.isClientApp()
                                            && AppContext.mPreferences.getBoolean(
                                            AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection),
                                            AppContext.mResources.getBoolean(R.bool.pref_default_immediate_sign_connection));
                                    // A remote signature cannot be completed offline, so it is
                                    // reported as failed.
                                    if (remoteSignatureWasUsed) {
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.REMOTE_SIGN_SYNC_FAILED);
                                    } else if (immediateSignConnection) {
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.IMMEDIATE_SIGN_SYNC_FAILED);
                                    } else if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        SignHandler.offlineSign(workstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);

                                        if (!(ThumbnailHandler.sharedInstance().mThumbnailListView == null)) {
                                            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                        }
                                    }

                                    break;
                                case FilledFormsGroup_v1:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        FormFillingHandler.offlineFillFormsGroup(workstepWebserviceRequestData);
                                    }
                                    break;
                                case ConfirmReadingResult_v1:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        ConfirmReadingHandler.offlineConfirmRead(
                                                workstepWebserviceRequestData, aktWorkstepDocument);
                                    }
                                    break;
                                case AddPictureAnnotation_v1_Result:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        PictureAnnotationHandler.sharedInstance().offlinePictureAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);
                                    }
                                    break;
                                case RotateWorkstepDocumentPages_v1_Result:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        RotateDocumentHandler.sharedInstance().offlineRotate(workstepWebserviceRequestData);
                                    }
                                    break;
                                case FreeHandAnnotations_v1Added:
                                    if (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) {

                                        WorkstepWebserviceRequestData workstepWebserviceRequestData =
                                                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                                                        .get(0);

                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, aktWorkstepDocument);

                                        FreehandAnnotationHandler.sharedInstance().offlineFreehandAnnotate(workstepWebserviceRequestData);
                                    }
                                    break;
                                default:
                                    // Actions without an offline handler are reported as download
                                    // errors.
                                    WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                                    String workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;

                                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                    SIGNificantLog.e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + ergebnis + " failed!", null);

                                    Action2CallAfterSyncHandler.clear();
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(
                                            WebServiceResult.WorkstepInformation_v1_Error, webservice2Call,
                                            null, workstepId)) {
                                        DialogHandler
                                                .getInstance()
                                                .showGenericDialog(
                                                        GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                    }
                                    break;
                            }
                        } else {
                            // With no task at all, only the failure is reported. Nothing is
                            // applied offline.
                            SIGNificantLog.e("Significant",
                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + ergebnis + " failed!", null);
                            String workstepId = null;

                            if (DocumentImage.mAsyncWebServiceTask != null) {
                                workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                            }

                            // Aufraeumen
                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                            Action2CallAfterSyncHandler.clear();
                            if (!SdkManager.sharedInstance().onWebServiceResultError(
                                    ergebnis, null, null, workstepId)) {
                                DialogHandler
                                        .getInstance()
                                        .showGenericDialog(
                                                GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                            }
                        }
                        // After an online result the whole case ends here, and the offline
                        // handling below is skipped.
                        invalidateWorkstepDocumentList = false;
                        break;
                    }

                    // offline result or offline workstep document
                    if (remoteSignatureWasUsed) {
                        RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                    }

                    // A document created from a template that has not yet reached the server gets
                    // its expiry from the stored configuration time to live.
                    if ((aktWorkstepDocument != null)
                            && (aktWorkstepDocument.isTemplateCreatedDocumentNotYetSyncedWithServer())) {
                        FileInputStream instream = null;
                        int timeToLive = -1;
                        try {
                            File file = new File(
                                    AbsoluteFile
                                            .getAbsoluteInternalAppDirPath2WorkstepFile(aktWorkstepDocument
                                                    .getWorkstepId())
                                            + File.separator
                                            + "originalWorkstepConfiguration.xml");
                            instream = new FileInputStream(file);

                            // The resource default is used when the file or its value is missing.
                            // Integer.valueOf throws if that resource is not numeric.
                            timeToLive = XmlHandling
                                    .getTimeToLiveFromConfigXML(
                                            instream,
                                            Integer.valueOf(
                                                    AppContext.mResources.getString(
                                                            R.string.pref_default_timetolive)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            timeToLive = Integer.valueOf(
                                    AppContext.mResources.getString(
                                            R.string.pref_default_timetolive));
                        } finally {
                            GeneralUtils.closeQuietly(instream);
                        }

                        // A time to live of 0 leaves the expiry date unset. Any other value, in
                        // minutes, is added to the current time.
                        if (timeToLive != 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.MINUTE, timeToLive);
                            aktWorkstepDocument.mWorkstepInfo.mExpireDate = calendar.getTime();
                        }
                    }

                    // always overload this workstep if it is at hand
                    if (WorkstepDocumentHandler.mWorkstepDocument == (aktWorkstepDocument)) {
                        WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true,
                                ergebnis == WebServiceResult.AttachmentToWorkstepDocument_v1Added,
                                true);
                    }
                    WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

                    switch (ergebnis) {
                        case FinishedWorkstep_v1:
                        case RejectedWorkstep_v1: {
                            FinishType type;
                            if (ergebnis == WebServiceResult.FinishedWorkstep_v1) {
                                SdkEventListenerWrapper.sharedInstance()
                                        .onFinishDocument(aktWorkstepDocument.getWorkstepId(), false);
                                type = FinishType.Finish;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                            } else {
                                SdkEventListenerWrapper.sharedInstance()
                                        .onRejectDocument(aktWorkstepDocument.getWorkstepId(), false);
                                type = FinishType.Reject;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                            }
                            // With false, the finish action runs as an offline finish. The client
                            // app then tries to sync at once.
                            Action2CallAfterSyncHandler.callFinishAction(false, aktWorkstepDocument, type);
                            if (AppContext.isClientApp()) {
                                WorkstepDocumentHandler.syncWorkstepDocument(aktWorkstepDocument,
                                        aktWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument,
                                        aktWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument);
                            }
                            break;
                        }
                        case AttachmentToWorkstepDocument_v1Added:
                            if (!AutoSteppingHandler.sAutostepping) {
                                // Toasts must be shown on the main thread. From a background
                                // thread they are posted to the main looper.
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    SIGNificantToast.makeText(AppContext.mContext,
                                            AppContext.mResources.getString(R.string.hint_file_added),
                                            Toast.LENGTH_LONG).show();
                                    break;
                                }
                                new Handler(Looper.getMainLooper()).post(() -> SIGNificantToast.makeText(AppContext.mContext,
                                        AppContext.mResources.getString(R.string.hint_file_added),
                                        Toast.LENGTH_LONG).show());
                                break;
                            }
                            // During auto-stepping no toast is shown; the flow moves to the next
                            // step instead.
                            AutoSteppingHandler.autoStepNext();
                            break;
                        case DocumentToWorkstepDocument_v1Appended:
                            if (!AutoSteppingHandler.sAutostepping) {
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    SIGNificantToast.makeText(AppContext.mContext,
                                            AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                            Toast.LENGTH_LONG).show();
                                    break;
                                }
                                new Handler(Looper.getMainLooper()).post(() -> SIGNificantToast.makeText(AppContext.mContext,
                                        AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                        Toast.LENGTH_LONG).show());
                                break;
                            }
                            AutoSteppingHandler.autoStepNext();
                            break;
                        case SignedWorkstepDocument_v1:
                        case FilledFormsGroup_v1:
                        case ConfirmReadingResult_v1:
                        case AddPictureAnnotation_v1_Result:
                        case RotateWorkstepDocumentPages_v1_Result:
                            AutoSteppingHandler.autoStepNext();
                            break;
                        case UndoneLastAction_v1:
                            SdkEventListenerWrapper.sharedInstance()
                                    .onWorkstepUndone(aktWorkstepDocument.getWorkstepId(), false);
                            break;
                        default:
                            break;
                    }
                    DocumentImage.updateGlobalSyncState();
                    return;
                }
                // Ordinals not listed here only remove the task. The document list is left
                // unchanged.
                default:
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    invalidateWorkstepDocumentList = false;
                    break;
            }
            // This is still true only for paths that neither cleared it nor returned early.
            if (invalidateWorkstepDocumentList) {
                WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
            }


            DocumentImage.updateGlobalSyncState();
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }


	/*
	 * functions to notify listener about task result
	 */
	@Override
	public void handleDocumentUploadAsyncTaskResult(
			final GenericWebServiceAsyncTaskReturnType pDocumentUploadResult)
	{
		try
		{
			// no result at all: clean up and report an upload error
			if (pDocumentUploadResult == null)
			{
				SIGNificantLog
						.d("Documentimage, handleDocumentUploadAsyncTaskResult, result war null!");
				DialogHelper.removeProgressDialog();
				DialogHandler.getInstance().mProgressDialog = null;
				ThreadPool.sharedInstance().removeTasksOfType(
						ConfigChangeAwareDocumentUploadAsyncTask.class);
				// Returns true when the SDK delegate handled the error, in which case no dialog is
				// shown.
				final boolean errorHandledContinue = SdkManager.sharedInstance()
						.onWebServiceResultError(null,
								WebServiceCall.UploadDocumentChunk_v3, null, null);
				if (!errorHandledContinue)
				{
					DialogHandler
							.getInstance()
							.showGenericDialog(
									GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
				}
				return;
			}

			// Locks on the result object so a second delivery of the same result cannot run this
			// handling concurrently.
			synchronized (pDocumentUploadResult)
			{
				// result of the web service call
				final WebServiceResult mResult = pDocumentUploadResult.getResult();

				// get the AsyncTask so we know about its properties that are
				// necessary here
				ConfigChangeAwareDocumentUploadAsyncTask uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) ThreadPool
						.sharedInstance().get(pDocumentUploadResult.getTaskID());

				if (uploadTask == null)
				{
					// the task is no longer known to the thread pool
					DialogHelper.removeProgressDialog();
					DialogHandler.getInstance().mProgressDialog = null;
					ThreadPool.sharedInstance().removeTasksOfType(
							ConfigChangeAwareDocumentUploadAsyncTask.class);
					final boolean errorHandledContinue = SdkManager.sharedInstance()
							.onWebServiceResultError(null,
									WebServiceCall.UploadDocumentChunk_v3, null,
									null);
					if (!errorHandledContinue)
					{
						DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
					}
					return;
				}

				final boolean showErrorDialogInCaseOfError = uploadTask
						.showErrorDialogInCaseOfError();
				final boolean displayWorkstepAfterCreation = uploadTask
						.showWorkstepAfterCreation();

				WorkstepDocument lWorkstepDocument = uploadTask.mWorkstepDocument;
				final String workstepIdOrNull;

				if (lWorkstepDocument != null)
				{
					workstepIdOrNull = lWorkstepDocument.getWorkstepId();
				} else
				{
					workstepIdOrNull = null;
				}

				PDFDocument pdfDocument;
				PDFDocument pdfDocumentForCreationOfWorkstep;

				boolean uploadingExistingWorkstepDocument;
				// Only workstep IDs starting with "template_" count as an existing workstep
				// document; a null document or ID takes the ad hoc path.
				if ((lWorkstepDocument == null) || (lWorkstepDocument.getWorkstepId() == null)
						|| !lWorkstepDocument.getWorkstepId().startsWith("template_"))
				{
					// upload of an ad hoc workstep document
					pdfDocument = null;

					for (Map.Entry<String, PDFDocument> entry : WorkstepDocumentHandler.sDocumentsToUpload
							.entrySet())
					{
						// Matching is by substring of the task ID, so the first map key contained
						// in the ID wins; keys that are substrings of each other can match the
						// wrong document.
						if (uploadTask.mTaskID.contains(entry.getKey()))
						{
							pdfDocument = WorkstepDocumentHandler.sDocumentsToUpload
									.get(entry.getKey());
							// Records the sync state ID only for the first chunk seen for this
							// document; later chunks keep the first mapping.
							if (!WorkstepDocumentHandler.sDocumentsToUploadIdRelations
									.containsKey(entry.getKey()))
							{
								WorkstepDocumentHandler.sDocumentsToUploadIdRelations
										.put(entry.getKey(),
												uploadTask.mSyncStateId);
							}
							break;
						}
					}

					// maybe it was a part of an envelope ...
					if ((pdfDocument == null)
							&& (WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null))
					{
						for (final PDFDocument doc : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
						{
							if (uploadTask.mTaskID.contains(doc.getFileNameOnly()))
							{
								pdfDocument = doc;
								break;
							}
						}
					}

					pdfDocumentForCreationOfWorkstep = pdfDocument;
					uploadingExistingWorkstepDocument = false;
				} else
				{
					// upload of an existing workstep-document
					if (lWorkstepDocument.hasEnvelopes()
							&& (WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null))
					{
						pdfDocument = null;
						pdfDocumentForCreationOfWorkstep = null;
						for (final PDFDocument doc : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
						{
							if (uploadTask.mTaskID.contains(doc.getFileNameOnly()))
							{
								pdfDocument = doc;
								pdfDocumentForCreationOfWorkstep = doc;
								break;
							}
						}

						// no matching envelope part found
						if (pdfDocument == null)
						{
							DialogHandler
									.getInstance()
									.showGenericDialog(
											GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
						}
					} else
					{
						pdfDocument = lWorkstepDocument.getDocument();
						File mCreationFile = AbsoluteFile
								.getAbsoluteInternalAppDirPath2WorkstepFile(lWorkstepDocument
										.getWorkstepId());
						// For existing workstep documents the workstep is created from the
						// internal app file of the workstep, not the document's own path.
						pdfDocumentForCreationOfWorkstep = new PDFDocument(
								mCreationFile.getAbsolutePath(),
								pdfDocument.getFileNameOnly());
						pdfDocumentForCreationOfWorkstep
								.setFilePathOnly(mCreationFile.getAbsolutePath());
					}
					uploadingExistingWorkstepDocument = true;
				}

				if (pdfDocument != null)
				{
					// store number of bytes processed in PDFDocument for later
					// updating live Progressbar in List
					final int bytesProcessedTemp = pdfDocument.getBytesProcessed();
					// Progress accumulates per chunk; it is reported in whole kilobytes, e.g. 2500
					// bytes gives 2.
					pdfDocument.setBytesProcessed(bytesProcessedTemp
							+ uploadTask.getChunkBytesLength());
					SyncStateManager.sharedInstance().updateProgressBySyncStateId(
							uploadTask.mSyncStateId,
							(pdfDocument.getBytesProcessed() / 1024));

					// The file ID from the first answering chunk becomes the document ID; later
					// chunks do not overwrite it.
					if (pdfDocument.getDocId() == null)
					{
						pdfDocument.setDocId(uploadTask.getFileId());
					}
				}

				// Stays -1 for existing workstep documents, whose task IDs are not parsed; it is
				// passed on to the next chunked upload.
				int chunkNrOfUploadedBytes = -1;
				if (!uploadingExistingWorkstepDocument)
				{
					try
					{
						String chunkNr;

						// The task ID is expected to end in "..._<chunkNr>_<suffix>": cutting at
						// the last underscore, then taking the text after the new last underscore,
						// gives the chunk number (e.g. "doc_3_x" yields 3). An ID without a number
						// leaves -1.
						chunkNr = uploadTask.mTaskID.substring(0,
								uploadTask.mTaskID.lastIndexOf("_"));

						chunkNr = chunkNr.substring(chunkNr.lastIndexOf("_") + 1,
								chunkNr.length());
						chunkNrOfUploadedBytes = Integer.valueOf(chunkNr);
					} catch (final NumberFormatException e)
					{
						chunkNrOfUploadedBytes = -1;
					}
				}

				// This sync state ID is the key used for the sync state list and for finding
				// sibling upload tasks of the same upload.
				String noSdkFunction = uploadTask.mSyncStateId;

				// result can be null if there is an exception or some error occured
				if (mResult == null)
				{
					// The task is removed from the pool before the remaining tasks of its type,
					// and the reference is replaced by whatever the removal helper returns.
					ThreadPool.sharedInstance().remove(uploadTask.mTaskID);
					uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils
							.removeAsyncWebServiceTask(uploadTask);

					SIGNificantLog
							.d("Documentimage, handleDocumentUploadAsyncTaskResult, webserviceresult war null!");
					DialogHelper.removeProgressDialog();
					DialogHandler.getInstance().mProgressDialog = null;

					ThreadPool.sharedInstance().removeTasksOfType(
							ConfigChangeAwareDocumentUploadAsyncTask.class);

					final boolean handledByDelegate = SdkManager.sharedInstance()
							.onWebServiceResultError(null,
									WebServiceCall.UploadDocumentChunk_v3,
									pDocumentUploadResult.getException(),
									workstepIdOrNull);

					if (showErrorDialogInCaseOfError && !handledByDelegate)
					{
						DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
					}
					if (pdfDocument != null)
					{
						pdfDocument.resetAfterUploadFailed();
					}
					return;
				}

				// cases are the ordinals of the web service result
				switch (mResult.ordinal()) {
				case 72:
				case 48:
					// network error: give up this upload
					WorkstepDocumentHandler.removeDocumentFromHashMaps(
							uploadTask.mTaskID, noSdkFunction);

					// Kept before the task reference is replaced, because the workstep may be
					// needed afterwards to finish the activity.
					final WorkstepDocument restoreWorkstepDocumentCopy = uploadTask.mWorkstepDocument;

					ThreadPool.sharedInstance().remove(uploadTask.mTaskID);
					uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils
							.removeAsyncWebServiceTask(uploadTask);

					SIGNificantLog
							.e("Significant",
									"ConfigChangeAwareAsyncTaskHandler, handleDocumentUploadAsyncTaskResult, irgend ein network generic error!",
									null);

					DialogHelper.removeProgressDialog();
					DialogHandler.getInstance().mProgressDialog = null;

					final boolean handledByDelegate = SdkManager.sharedInstance()
							.onWebServiceResultError(mResult,
									WebServiceCall.UploadDocumentChunk_v3,
									pDocumentUploadResult.getException(),
									workstepIdOrNull);

					if (showErrorDialogInCaseOfError && !handledByDelegate)
					{
						DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
					}

					// Ad hoc uploads are marked as failed in the sync state list; existing
					// workstep documents lose their upload entry and are set back to unsynced so
					// they can be uploaded again.
					if (!uploadingExistingWorkstepDocument)
					{
						ThreadPool.sharedInstance()
								.removeTasksOfTypeWithSyncstateId(
										ConfigChangeAwareDocumentUploadAsyncTask.class,
										noSdkFunction);
						SyncStateManager.sharedInstance()
								.updateSyncStateBySyncStateId(noSdkFunction,
										SyncState.error);
						// navigate back to syncstate list
						if (showErrorDialogInCaseOfError)
						{
							NavigationDrawerHandler.sharedInstance()
									.setCurrentNavigationDrawerMode(
											NavigationDrawerModes.SyncStateList);
						}
					} else
					{
						ThreadPool.sharedInstance()
								.removeTasksOfTypeOfWorkstep(
										ConfigChangeAwareDocumentUploadAsyncTask.class,
										lWorkstepDocument);
						SyncStateManager.sharedInstance()
								.removeItemBySyncStateId(noSdkFunction);
						SyncStateManager
								.sharedInstance()
								.updateSyncStateByWorkstepId(
										lWorkstepDocument.getWorkstepId(),
										SyncState.unsynced);
					}

					DocumentImage.updateGlobalSyncState();

					// When the app should close after an intent, a finished or rejected workstep
					// still closes its activity even though the upload failed.
					if (AppMembers.sFinishAfterIntentProcessed)
					{
						if ((restoreWorkstepDocumentCopy != null)
								&& (restoreWorkstepDocumentCopy.isFinished() || restoreWorkstepDocumentCopy
										.isRejected()))
						{
							DocumentImage.finishActivity(
									restoreWorkstepDocumentCopy.getWorkstepId(),
									restoreWorkstepDocumentCopy.isFinished());
						}
					}

					// Resets the document's upload state so a later attempt starts from the
					// beginning.
					if (pdfDocument != null)
					{
						pdfDocument.resetAfterUploadFailed();
					}

					return;
				case 61:
					// authentication failed: requeue a copy that waits for
					// new credentials
					DialogHelper.removeProgressDialog();
					DialogHandler.getInstance().mProgressDialog = null;
					// The clone is taken before the original is removed, so the retry keeps all
					// task properties; it waits in the pool until credentials arrive.
					ConfigChangeAwareAsyncTask retryFailedUpload = uploadTask
							.clone();
					retryFailedUpload.setWaitingForCredentials(true);
					ThreadPool.sharedInstance().remove(uploadTask.mTaskID);
					uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils
							.removeAsyncWebServiceTask(uploadTask);

					SIGNificantLog
							.e("Significant",
									"ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, authentication error!",
									null);

					ThreadPool.sharedInstance().enqueue(retryFailedUpload);
					// The delegate result is ignored here; the credentials dialog is always shown.
					SdkManager.sharedInstance().onWebServiceResultError(mResult,
							WebServiceCall.UploadDocumentChunk_v3,
							pDocumentUploadResult.getException(), workstepIdOrNull);

					final Bundle extras = new Bundle();
					// The dialog finds the waiting retry task through this ID.
					extras.putString("asyncTaskId", retryFailedUpload.mTaskID);
					if (pdfDocument != null)
					{
						extras.putParcelable("pdfDocument", pdfDocument);
					}

					// ask the user for credentials
					AppContext.mCurrentActivity
							.showDialog(StaticIdentifier.DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR, extras);

					// if document could not be loaded yet
					// set title of nonloaded document to Filename
					if (WorkstepDocumentHandler.mWorkstepDocument == null)
					{
						AppContext
								.getDocumentImage()
								.refreshDocumentTitle();
					}
					return;

				case 57:
				case 47:
				case 49:
				case 59:
				case 54:
					// web service error: give up this upload
					WorkstepDocumentHandler.removeDocumentFromHashMaps(
							uploadTask.mTaskID, noSdkFunction);

					ThreadPool.sharedInstance().remove(uploadTask.mTaskID);
					uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils
							.removeAsyncWebServiceTask(uploadTask);

					SIGNificantLog
							.e("Significant",
									"ConfigChangeAwareAsyncTaskHandler, handleDocumentUploadAsyncTaskResult, irgend ein webservice error!",
									null);

					DialogHelper.removeProgressDialog();
					DialogHandler.getInstance().mProgressDialog = null;

					final boolean handledError = SdkManager.sharedInstance()
							.onWebServiceResultError(mResult,
									WebServiceCall.UploadDocumentChunk_v3,
									pDocumentUploadResult.getException(),
									workstepIdOrNull);

					if (showErrorDialogInCaseOfError && !handledError)
					{
						DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
					}

					if (!uploadingExistingWorkstepDocument)
					{
						ThreadPool.sharedInstance()
								.removeTasksOfTypeWithSyncstateId(
										ConfigChangeAwareDocumentUploadAsyncTask.class,
										noSdkFunction);
						SyncStateManager.sharedInstance()
								.updateSyncStateBySyncStateId(noSdkFunction,
										SyncState.error);
						// navigate back to syncstate list
						if (showErrorDialogInCaseOfError)
						{
							NavigationDrawerHandler.sharedInstance()
									.setCurrentNavigationDrawerMode(
											NavigationDrawerModes.SyncStateList);
						}
					} else
					{
						ThreadPool.sharedInstance()
								.removeTasksOfTypeOfWorkstep(
										ConfigChangeAwareDocumentUploadAsyncTask.class,
										lWorkstepDocument);
						SyncStateManager.sharedInstance()
								.removeItemBySyncStateId(noSdkFunction);
						SyncStateManager
								.sharedInstance()
								.updateSyncStateByWorkstepId(
										lWorkstepDocument.getWorkstepId(),
										SyncState.unsynced);
					}

					DocumentImage.updateGlobalSyncState();

					if (pdfDocument != null)
					{
						pdfDocument.resetAfterUploadFailed();
					}

					return;

				default:
					// remove the finished chunk task from the queue
					ThreadPool.sharedInstance().remove(uploadTask.mTaskID);
					uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils
							.removeAsyncWebServiceTask(uploadTask);

					// number of upload tasks still running for this sync state
					final int mRunningTasksForEnvelope = ThreadPool
							.sharedInstance().runningTasksOfTypeWithSyncStateId(
									ConfigChangeAwareDocumentUploadAsyncTask.class,
									noSdkFunction);
					// if there are bytes left for the upload
					if ((pdfDocument != null)
							&& (pdfDocument.getBytes() != null)
							&& (pdfDocument.getBytePosition() < pdfDocument
									.getBytes().length))
					{
						WorkstepDocumentHandler
								.uploadDocumentParallelChunked(
										pdfDocumentForCreationOfWorkstep,
										noSdkFunction,
										chunkNrOfUploadedBytes,
										displayWorkstepAfterCreation,
										showErrorDialogInCaseOfError);
					} else
					{
						// all bytes are uploaded and no upload task is left
						if ((mRunningTasksForEnvelope == 0)
								&& (pdfDocument != null)
								&& (pdfDocument.getBytes() != null))
						{
							// create the workstep from the uploaded document(s)
							ConfigChangeAwareCreateWorkstepAsyncTask createAdhocEnvelopeWorkstep = new ConfigChangeAwareCreateWorkstepAsyncTask(
									this);
							createAdhocEnvelopeWorkstep.mDisplayWorkstep = displayWorkstepAfterCreation;
							createAdhocEnvelopeWorkstep.mSyncStateId = noSdkFunction;
							createAdhocEnvelopeWorkstep.mWebService = AppMembers.sWebService;
							final TransactionInformation tInf = new TransactionInformation(
									AppMembers.sWebService.getServer());
							createAdhocEnvelopeWorkstep
									.setTransactionInformationXMLString(tInf
											.toXMLString());
							createAdhocEnvelopeWorkstep.mPDFDocument = pdfDocument;
							createAdhocEnvelopeWorkstep.mWorkstepConfig = null;
							FileInputStream configIs = null;
							try
							{
								// Template worksteps reuse their stored original configuration
								// when the file exists; otherwise the default ad hoc configuration
								// below is used.
								if ((lWorkstepDocument != null)
										&& (lWorkstepDocument.getWorkstepId() != null)
										&& (lWorkstepDocument.getWorkstepId()
												.startsWith("template_")))
								{
									File zeConfigFile = new File(
											pdfDocumentForCreationOfWorkstep
													.getFilePathOnly()
													+ File.separator
													+ "originalWorkstepConfiguration.xml");
									if (zeConfigFile.exists())
									{
										configIs = new FileInputStream(zeConfigFile);
										createAdhocEnvelopeWorkstep.mWorkstepConfig = XmlHandling
												.LoadXmlConfigFromFile(configIs);
										createAdhocEnvelopeWorkstep.mWorkstepDocument = lWorkstepDocument;
									}
								}
							} catch (Exception e1)
							{
								SIGNificantLog
										.e("Significant",
												"UploadDocument, fehler beim laden der originalWorkstepConfiguration.xml: "
														+ e1.toString(), e1);
								// A failure loading the stored configuration aborts without
								// creating the workstep and without error feedback to the user.
								return;
							} finally
							{
								// The stream is closed on every path, including the early return.
								GeneralUtils.closeQuietly(configIs);
							}

							if (createAdhocEnvelopeWorkstep.mWorkstepConfig == null)
							{
								createAdhocEnvelopeWorkstep.mWorkstepConfig = XmlHandling
										.LoadXmlConfigFromFile(AppContext.mResources
												.openRawResource(R.raw.createadhocworkstep));
							}
							// reduce the time to live where the license requires it
							final Element mTimeToLiveElement = createAdhocEnvelopeWorkstep.mWorkstepConfig
									.getChild("WorkstepTimeToLiveInMinutes");

							if (mTimeToLiveElement != null)
							{
								// Throws NumberFormatException on non-numeric text, which leaves
								// this method through the outer handler.
								final int mTtlVal = Integer
										.valueOf(mTimeToLiveElement
												.getTextTrim());
								if (LicenseCombinationHandler.sharedInstance()
										.reduceTimeToLive())
								{

									final int newTTLValue = Integer
											.valueOf(AppContext.mResources
													.getString(R.string.pref_default_timetolive_non_paying_users));
									// The value is only lowered, never raised: e.g. a config TTL
									// of 100 with a limit of 60 becomes 60, while 30 stays 30.
									if (mTtlVal > newTTLValue)
									{
										mTimeToLiveElement.setText(Integer
												.toString(newTTLValue));
										SIGNificantLog
												.d("DocumentImage, handleDocumentUploadAsyncTaskResult, setting timetolive for nonPayingUser to "
														+ newTTLValue);
									}
								}
							}
							if (WorkstepDocumentHandler.mWorkstepDocumentList == null)
							{
								SIGNificantLog
										.d("UploadDocument, erzeuge neue leere mWorkstepDocumentList!");
								WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
							}
							// An envelope part only marks itself done; the workstep is created by
							// whichever part finishes last.
							if (pdfDocument.isPartOfEnvelope())
							{
								pdfDocument
										.setEnvelopePartFinishedUploading(true);
								// check here if all documents of the envelope have
								// *finished*
								// uploading and then kickoff the createWorkstep
								// AsyncTask
								boolean uploadingEnvelopeThatIsNowFinished = true;
								if ((WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null)
										&& (!WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload
												.isEmpty()))
								{
									// iterate through all parts of the current
									// envelope and check if all of them have
									// finished uploading
									for (final PDFDocument doc : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
									{
										if (!doc.isEnvelopePartFinishedUploading())
										{
											uploadingEnvelopeThatIsNowFinished = false;
											break;
										}
									}
								} else
								{
									// Without a current envelope list the envelope can't be
									// checked as complete, so no workstep is created.
									uploadingEnvelopeThatIsNowFinished = false;
								}

								if (uploadingEnvelopeThatIsNowFinished)
								{
									final ArrayList<PDFDocument> copyEnveloptePartsToUpload = WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload;
									// The shared list is cleared before enqueuing so a
									// late-finishing part can't start a second creation.
									WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload = null;
									WorkstepDocumentHandler.sDocumentsToUploadIdRelations
											.clear();
									SIGNificantLog
											.d("Uploading envelope: has now finished ... try to create it now!");
									// created a defensive copy of the elements
									createAdhocEnvelopeWorkstep.mPDFDocuments = new ArrayList<PDFDocument>(
											copyEnveloptePartsToUpload);
									boolean needPasswordFromAppUser = false;
									for (final PDFDocument singleDocument : createAdhocEnvelopeWorkstep.mPDFDocuments)
									{
										// A single document without a known password makes the
										// whole envelope ask for passwords first.
										if (singleDocument.mDocumentPassword == null)
										{
											needPasswordFromAppUser = true;
										}
									}

									// check if the user has to provide any
									// passwords before creating the adhoc workstep
									if (needPasswordFromAppUser)
									{
										createAdhocEnvelopeWorkstep.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
									} else
									{
										createAdhocEnvelopeWorkstep.mWebServiceToCall = WebServiceCall.CreateAdhocEnvelopeWorkstepAfterUpload;
									}
									ThreadPool.sharedInstance().enqueue(
											createAdhocEnvelopeWorkstep);
								} else
								{
									// other parts are still uploading: drop the
									// sync state entry of this part
									SyncStateManager.sharedInstance()
											.removeItemBySyncStateId(
													noSdkFunction);
									SIGNificantLog
											.d("Uploading envelope: "
													+ createAdhocEnvelopeWorkstep.mPDFDocument
															.getFileNameOnly()
													+ " is now finished uploading ... waiting for next document to be finished uploading");
								}
							} else
							{
								if (pdfDocument.mDocumentPassword == null)
								{
									// check if the user has to provide any passwords
									// before creating the adhoc workstep
									createAdhocEnvelopeWorkstep.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
								} else
								{
									// the password of the document is already known
									createAdhocEnvelopeWorkstep.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUpload;
								}
								ThreadPool.sharedInstance().enqueue(
										createAdhocEnvelopeWorkstep);
							}
						} else
						{
							// other upload tasks are still running, stop HERE!
							SIGNificantLog
									.d("Documentimage, handleDocumentUploadAsyncTaskResult, there are still upload tasks running, stopping HERE!");
						}
					}

					return;
				}
			}
		} catch (Throwable undeclared)
		{
			// passes checked exceptions on unchanged
			throw rethrow$(undeclared);
		}
	}

	@Override
	public void handleGetPDFFileWithIdChunkAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
		try {
			if(result == null) {
				SIGNificantLog.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, result war null!");
				DialogHelper.removeProgressDialog();
				DialogHandler.getInstance().mProgressDialog = null;
				ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);

				if(SdkManager.sharedInstance().onWebServiceResultError(null, null, null, null) == false) {
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
				}
			} else {
				// Locking the result serializes handling of this reply. The task is looked up by
				// its ID, and if the task was already removed (for example after an error
				// cancelled all tasks of this type), the reply is ignored.
				synchronized (result) {
					WebServiceResult webServiceResult = result.getResult();

					ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)ThreadPool.sharedInstance().get(result.getTaskID());
					if(task == null) {
						return;
					}

					// A missing result value is treated as a failure: the task is removed, all
					// pending chunk tasks of this type are cancelled, and the error dialog is
					// shown only if the SDK listener did not handle the error.
					if(webServiceResult == null) {
						ThreadPool.sharedInstance().remove(task.mTaskID);
						task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);

						SIGNificantLog.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, webserviceresult war null!");
						DialogHelper.removeProgressDialog();
						DialogHandler.getInstance().mProgressDialog = null;
						ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
						if(SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), null) == false) {
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
						}

						return;
					}

					String workstepUid = null;
					if(task.mWorkstepDocument != null) {
						workstepUid = task.mWorkstepDocument.getWorkstepId();
					}

					// the cases are ordinals of WebServiceResult
					switch (webServiceResult.ordinal()) { //TODO wird einmal pro pdf-chunk aufgerufen!
						// Ordinals 5 and 6 are the save and the send variants of a chunk result.
						// The save variant is compared directly with FileWithIdChunk_v3 further
						// down.
						case 5:
						case 6: {
							// Only the exact chunk return type is accepted. Any other result class
							// cancels the download as a wrong-result error.
							if(result.getClass() == GetFileWithIdChunk_v3_ReturnType.class) {
								GetPDFFileWithIdChunk_v3_Parameters parameters = task.mGetPDFFileWithIdChunkParameters;

								GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult = (GetFileWithIdChunk_v3_ReturnType) result;
								ThreadPool.sharedInstance().remove(task.mTaskID);
								task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);
		
							    if(getFileWithIdChunkResult != null && getFileWithIdChunkResult.getDocumentId() != null) {
							    	// A non-negative file size marks the first reply of a
							    	// download: it sizes the buffer and the progress bar and
							    	// starts the chunk loop. Later replies carry a negative size
							    	// and one chunk each.
							    	if((int)getFileWithIdChunkResult.getFileSize() >= 0) {
								    	Bundle b = new Bundle();
								    	b.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogDefaultMessage));
								    	if(webServiceResult == WebServiceResult.FileWithIdChunk_v3) //save
								    		b.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogSaveTitle));
								    	else //send
								    		b.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogSendTitle));
								    	b.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
							    		// The bar's maximum is the file size in bytes, but
							    		// progress is later set in kilobytes (bytes processed /
							    		// 1024). For a 2,048,000-byte file the bar stops at 2,000
							    		// of 2,048,000.
							    		b.putInt("progress_dialog_max", (int)getFileWithIdChunkResult.getFileSize());
							    		DialogHandler.refreshAlertDialog(55, false, b);
							    		
							    		byte[] bytes;
							    		try {
							    			// The whole document is held in one array sized from
							    			// the reported file size, cast to int. A file of 5 MB
							    			// needs a 5,242,880-byte array up front. If that
							    			// allocation fails, the download stops with an
							    			// out-of-memory dialog and no further chunk is
							    			// requested.
							    			bytes = new byte[(int)getFileWithIdChunkResult.getFileSize()];
					        	        } catch(OutOfMemoryError oome) {
					        	        	oome.printStackTrace();
					        	        	SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, workstepUid);

					        	        	SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!", null);

					        	            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
						                    return;
					        	        }
							    		
							    		if(WorkstepDocumentHandler.mWorkstepDocument.getDocument() == null) {
							    			WorkstepDocumentHandler.mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);
							    		}

										// For a document that is not adhoc, the file name is
										// replaced by the server's source name, and any processed
										// file name set before is put back afterwards. This keeps
										// the name chosen earlier for the output file from being
										// lost.
										if(!WorkstepDocumentHandler.mWorkstepDocument.isAdhocDocument()) { //check if adhoc
											String originalProcessedFilename = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename();
								        	WorkstepDocumentHandler.mWorkstepDocument.getDocument().setFileNameOnly(getFileWithIdChunkResult.getSourceFileName());
								        	if(originalProcessedFilename != null && originalProcessedFilename.length() > 0) {
												WorkstepDocumentHandler.mWorkstepDocument.getDocument().setProcessedFilename(originalProcessedFilename);
											}									
										}
							    		
							    		// Resetting the position and processed count to zero here
							    		// is needed because completion is detected by comparing
							    		// bytes processed with the array length. A stale count
							    		// from an earlier download would end the loop too early.
							    		WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(bytes);
										WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytePosition(0);
										WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytesProcessed(0);
										WorkstepDocumentHandler.mWorkstepDocument.getDocument().setDocId(getFileWithIdChunkResult.getDocumentId());
										
										// The first chunk is requested before the typewriter
										// workstep result is applied below, so that update runs
										// while the download continues.
										WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(
												WorkstepDocumentHandler.mWorkstepDocument, 
												null, 
												parameters.getSendOrSave(), 
												parameters.getSendOrExportFileMode(),
												parameters.getSave4Mode());
										//Code to update typewriterworkstepcontroller result in local workstepdocument
										if(getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null && getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.ok) {
											try {
												WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(WorkstepDocumentHandler.mWorkstepDocument,
														webServiceResult, 
														getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult(), 
														null, true);
												WorkstepDocumentHandler.mWorkstepDocument.mGetAllImageDocIds = true;
												WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
											} catch (UnsupportedWorkstepinformationException e) {
												e.printStackTrace();
											} catch (InvalidWorkstepinformationException e) {
												e.printStackTrace();
											}
										} else if(getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null && getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.failed) {
											SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: " + getFileWithIdChunkResult.getSourceFileName() + ", getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorID: " + getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorID + ", getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorMessage: " + getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
										}
									
									} else {
										// a negative file size means a received chunk
										if(getFileWithIdChunkResult.getSourceFileContent() != null) {
											// A chunk is copied only if it fits inside the buffer:
											// start index plus length must not pass the array
											// length. For a 1000-byte buffer, a chunk starting at
											// 900 with length 200 is rejected, and the whole
											// download is cancelled with an error.
											if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes() != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes().length >= (int)getFileWithIdChunkResult.getChunkStartIndex() + getFileWithIdChunkResult.getChunkLength()) {
												System.arraycopy(getFileWithIdChunkResult.getSourceFileContent(), 
																 0, 
																 WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes(),
																 (int)getFileWithIdChunkResult.getChunkStartIndex(),
																 getFileWithIdChunkResult.getChunkLength());
												
												// The processed count is a running sum of chunk
												// lengths and not the highest index reached. A chunk
												// delivered twice is counted twice, which can end
												// the loop before every byte is filled.
												WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytesProcessed(
														WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed() + getFileWithIdChunkResult.getChunkLength());
											} else {
												DialogHelper.removeProgressDialog();
												DialogHandler.getInstance().mProgressDialog = null;
												ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
												if(SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepUid) == false) {
													DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
												}
											}
										}
										
										if(DialogHandler.getInstance().mProgressDialog != null) {
											DialogHandler.getInstance().mProgressDialog.setProgress(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed()/1024);
										}
										
										if(WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes() != null) {
											// Another chunk is requested until the processed count
											// reaches the buffer length. Only then is the file
											// written. This runs once per chunk reply.
											if(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed() < WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes().length) {
												WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(
														WorkstepDocumentHandler.mWorkstepDocument, 
														null, 
														parameters.getSendOrSave(), 
														parameters.getSendOrExportFileMode(),
														parameters.getSave4Mode());
											} else {
												DialogHelper.removeProgressDialog();
												DialogHandler.getInstance().mProgressDialog = null;

												String processedFilename = null;
												String processedBackupFilename = null;

												processedFilename = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename();
												
												//check if it is a flattened version which gets copied or saved, in which case we need to work with PDFDocuments latest version
												if(parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattened ||
												   parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal) {
													processedBackupFilename = processedFilename;
													processedFilename = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
												}
												
												File sendFile = null;
												// Files meant to be sent go to the provider's shared
												// folder. Saved files go to the document's own
												// folder, which is created if it is missing.
												if(webServiceResult == WebServiceResult.FileWithIdChunk_v3_Ready2Send) {			    
													sendFile = new File(SIGNificantFileProvider.getSharedFolder(), processedFilename);
												} else {
													if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null) {
														File dir = new File(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly());
														if (!dir.exists()) {
															dir.mkdirs();
														}			
														sendFile = new File(dir, processedFilename);
													}
												}
												
												FileOutputStream fileoutputstream = null;
												try {
													SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: " + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + processedFilename);
													fileoutputstream = new FileOutputStream(sendFile);
													fileoutputstream.write(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes());
												} catch (IOException e) {
													e.printStackTrace();

													SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, workstepUid);

									            	SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
													DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
													return;
							                	} catch (NullPointerException e) {
							                		e.printStackTrace();
													
													SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, workstepUid);

									            	SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
													DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
													return;
						                    	} finally {
						                    		GeneralUtils.closeQuietly(fileoutputstream);
						                    	}

												// The byte buffer is released right after writing so
												// the full document is not held in memory while the
												// next step runs.
												WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(null);

												//handle BOTH, perform flattened after original file
												if(parameters.getSendOrExportFileMode() == SendOrExportFileMode.both) {
													//we already saved the original file and now flatten it
													WorkstepDocumentHandler.genericGetDocumentContent_v1(parameters.getSave4Mode(), SendOrExportFileMode.flattenedAfterOriginal);
													return;
												}
												boolean flattenedAfterOriginal = parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal;
												
												if(webServiceResult == WebServiceResult.FileWithIdChunk_v3_Ready2Send) {
													if(flattenedAfterOriginal) {
														WorkstepDocumentHandler.sendDocument(processedBackupFilename, processedFilename, parameters.getSave4Mode());
													} else {
														WorkstepDocumentHandler.sendDocument(processedFilename, null, parameters.getSave4Mode());
													}
												} else {
													if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null) {
														Bundle b = new Bundle();
														if(!flattenedAfterOriginal) {
															if(parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattened) { //save flattened version
																b.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
																DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED, b);
															} else {
																b.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename());
																DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED, b);
															}
														} else {
															//TODO add translation
															b.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename() + " and " + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
															DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, b);
														}
													}
												}
											}
										}
									}
							    } else {
									DialogHelper.removeProgressDialog();
									DialogHandler.getInstance().mProgressDialog = null;
									ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
									if(SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepUid) == false) {
										DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
									}
							    }
							} else {
								DialogHelper.removeProgressDialog();
								DialogHandler.getInstance().mProgressDialog = null;
								ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
								if(SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepUid) == false) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
								}
							}
						} break;
						// Generic error results: pending sync actions are cleared, and the SDK
						// listener may suppress the error dialog by returning true.
						case 47:
						case 49:
						case 54:
						case 57: 
						case 59: {
							ThreadPool.sharedInstance().remove(task.mTaskID);
							task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);
							Action2CallAfterSyncHandler.clear();

							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any generic error!", null);
							
		        			DialogHelper.removeProgressDialog();
		        			DialogHandler.getInstance().mProgressDialog = null;
		        			ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
							
		        			if(SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), workstepUid)) {
		            			return;
		            		}
							
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
						} break;
						// Network errors show the network dialog. Unlike the generic errors above,
						// other queued chunk tasks of this type are not cancelled here.
						case 48:
						case 72: {
							ThreadPool.sharedInstance().remove(task.mTaskID);
							task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);
							
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any network error!", null);
							
		        			DialogHelper.removeProgressDialog();
		        			DialogHandler.getInstance().mProgressDialog = null;
		        			if(SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), workstepUid) == false) {
							    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
		        			}
		        			return;
						}
						default:
							break;
					}
				}
			}
		} catch (Throwable thrown) {
			// Any throwable, including checked ones, is passed on unchanged instead of being
			// wrapped or swallowed.
			throw rethrow$(thrown);
		}
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
	 * test. Appending the separator keeps a sibling such as "/data/ws12" from matching the folder
	 * "/data/ws1".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
	
	@Override
	public void handleGetFileWithIdChunkAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result)
	{
		try
			{
				if (result == null)
					{
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, result war null!");
						DialogHelper.removeProgressDialog();
						DialogHandler.getInstance().mProgressDialog = null;
						ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
						// When the SDK reports that it handled the error itself, the generic error
						// dialog is skipped. The same pattern is used in every error branch.
						if (!SdkManager.sharedInstance().onWebServiceResultError(null, null, null, null))
							{
								DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
							}
						return;
					}
				else
					{
						// Locking on the result object serializes handling of one result. Results
						// of different chunks are not serialized against each other.
						synchronized (result)
							{
								WebServiceResult res = result.getResult();
								final ConfigChangeAwareAsyncTask task;
								// A result whose task is no longer in the pool is dropped without
								// any user feedback. The cast assumes every registered task with
								// this ID is a chunk-download task.
								if ((task = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) ThreadPool.sharedInstance().get(result.getTaskID())) == null)
									{
										return;
									}
								
								if (res == null)
									{
										// The task is removed from the pool and from the
										// running-task list before the error is reported, so it
										// cannot deliver another result.
										ThreadPool.sharedInstance().remove(task.mTaskID);
										GeneralUtils.removeAsyncWebServiceTask(task);
										SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, webserviceresult war null!");
										DialogHelper.removeProgressDialog();
										DialogHandler.getInstance().mProgressDialog = null;
										ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
										if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetFileWithIdChunk_v3,
												result.getException(), null))
											{
												DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
											}
										return;
									}
								
								String workstepId = null;
								if (task.mWorkstepDocument != null)
									{
										workstepId = task.mWorkstepDocument.getWorkstepId();
									}
								
								// Verzweigung nach dem Ordinalwert des WebServiceResult
								switch (res.ordinal())
									{
										case 5:
											if (result.getClass() == GetFileWithIdChunk_v3_ReturnType.class)
												{
													final GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult = (GetFileWithIdChunk_v3_ReturnType) result;
													
													ThreadPool.sharedInstance().remove(task.mTaskID);
													GeneralUtils.removeAsyncWebServiceTask(task);
													
													final Attachment attachment;
													
													// The lookup uses the shared workstep document
													// rather than the task's own document, and it runs
													// before the document ID is checked for null.
													attachment = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.getAttachmentById(getFileWithIdChunkResult.getDocumentId());
													
													if (getFileWithIdChunkResult.getDocumentId() != null)
														{
															
															// A negative size marks a chunk response; a
															// non-negative size is the first reply, which only
															// announces the total length and triggers buffer
															// allocation below.
															final int fileSize = (int) getFileWithIdChunkResult.getFileSize();
															if (fileSize < 0)
																{
																	if (getFileWithIdChunkResult.getSourceFileContent() != null)
																		{
																			if (attachment != null)
																				{
																					// The chunk is copied only if start plus length fits
																					// in the preallocated buffer. For example, with a
																					// 10240-byte buffer, a chunk at 8192 with length
																					// 2048 ends exactly at 10240 and is accepted, while
																					// length 4096 is rejected. Both operands are cast to
																					// int, so very large values could overflow before
																					// the comparison.
																					if (attachment.getBytes().length >= (int) getFileWithIdChunkResult.getChunkStartIndex()
																							+ (int) getFileWithIdChunkResult.getChunkLength())
																						{
																							System.arraycopy(
																									getFileWithIdChunkResult.getSourceFileContent(),
																									0,
																									attachment.getBytes(),
																									(int) getFileWithIdChunkResult.getChunkStartIndex(),
																									getFileWithIdChunkResult.getChunkLength());
																							// Bytes processed is the sum of chunk lengths, not
																							// the highest offset reached. A chunk that arrives
																							// twice is counted twice and can make the download
																							// look complete too early.
																							attachment.setBytesProcessed(attachment.getBytesProcessed()
																									+ getFileWithIdChunkResult.getChunkLength());
																						}
																					else
																						{
																							DialogHelper.removeProgressDialog();
																							DialogHandler.getInstance().mProgressDialog = null;
																							ThreadPool.sharedInstance().removeTasksOfType(
																									ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
																							if (!SdkManager.sharedInstance().onWebServiceResultError(
																									WebServiceResult.WebService_Wrong_Result_Error,
																									WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
																								{
																									DialogHandler.getInstance().showGenericDialog(
																											DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																								}
																						}
																				}
																			else
																				{
																					DialogHelper.removeProgressDialog();
																					DialogHandler.getInstance().mProgressDialog = null;
																					ThreadPool.sharedInstance().removeTasksOfType(
																							ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
																					if (!SdkManager.sharedInstance()
																							.onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error,
																									WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
																						{
																							DialogHandler.getInstance().showGenericDialog(
																									DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																						}
																					return;
																				}
																		}
																	
																	// If the response had no content, this point is
																	// reached without a null check on the attachment,
																	// and it is dereferenced here and below.
																	if (DialogHandler.getInstance().mProgressDialog != null)
																		{
																			// The dialog maximum was set from the total byte
																			// count, while progress is reported here in KiB. For
																			// example, 204800 bytes processed is shown as 200.
																			DialogHandler.getInstance().mProgressDialog.setProgress(attachment.getBytesProcessed() / 1024);
																		}
																	/**
																	 * Hat man schon alles
																	 * bekommen?
																	 * */
																	if (attachment.getBytesProcessed() < attachment.getBytes().length)
																		{
																			WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument,
																					attachment);
																		}
																	else
																		{
																			DialogHelper.removeProgressDialog();
																			DialogHandler.getInstance().mProgressDialog = null;
																			
																			// alles
																			// erhalten
																			// ->
																			// Datei
																			// schreiben
																			// &
																			// aufmachen
																			final String filename = attachment.getFilename();
																			
																			File file = new File(
																					AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId()),
																					filename);
																			
																			File workstepFolder = new File(
																					AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId()),
																					".");
																			
																			OutputStream fos = null;
																			try
																				{
																					SIGNificantLog.i("Significant",
																							"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: "
																									+ file);
																					// The file name comes from the attachment data, so a
																					// name like "../x" would resolve outside the
																					// workstep folder. The write is refused before the
																					// stream is opened, so nothing is created outside.
																					if (!isInsideFolder(workstepFolder, file))
																						{
																							throw new IOException("attachment file is outside of the workstep folder: " + filename);
																						}
																					fos = new FileOutputStream(file);
																					fos.write(attachment.getBytes());
																					attachment.setCached2Disk(true);
																					attachment.setPath2File(file.getAbsolutePath());
																					// The buffer is released only after a successful
																					// write and after the path is recorded. Releasing it
																					// earlier would lose the data if the write failed.
																					attachment.setBytes(null);
																				}
																			catch (IOException e)
																				{
																					e.printStackTrace();
																					SdkEventListenerWrapper.sharedInstance().onSDKError(
																							SDKError.FileWriteError, e, workstepId);
																					SIGNificantLog
																							.e("Significant",
																									"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!",
																									e);
																					
																					DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																					return;
																				}
																			catch (NullPointerException e)
																				{
																					e.printStackTrace();
																					SdkEventListenerWrapper.sharedInstance().onSDKError(
																							SDKError.FileWriteError, e, workstepId);
																					SIGNificantLog
																							.e("Significant",
																									"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!",
																									e);
																					
																					DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																					return;
																				}
																			finally
																				{
																					// Runs on every path, including the early returns
																					// from the catch blocks, so the stream is never left
																					// open.
																					GeneralUtils.closeQuietly(fos);
																				}
																			
																			NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(
																					NavigationDrawerModes.AttachmentList);
																			
																			AttachAndAppendHandler.showAttachmentFile(file);
																		}
																}
															else
																{
																	Bundle progressBundle = new Bundle();
																	
																	progressBundle.putString("progress_dialog_message",
																			AppContext.mResources.getString(R.string.progressDialogDefaultMessage));
																	progressBundle.putString("progress_dialog_title",
																			AppContext.mResources.getString(R.string.progressDialogDownloadAttachmentTitle));
																	progressBundle.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
																	progressBundle.putInt("progress_dialog_max", fileSize);
																	
																	// The progress dialog is reopened with the total
																	// byte count as its maximum before any chunk is
																	// requested.
																	DialogHandler.refreshAlertDialog(55,
																			false, progressBundle);
																	
																	/**
																	 * initialisiere
																	 * array der
																	 * attachment
																	 * grösse
																	 * */
																	byte[] dummy;
																	try
																		{
																			// The whole attachment is held in memory, so a large
																			// announced size can fail here. That failure is
																			// reported as out of memory rather than as a
																			// download error.
																			dummy = new byte[fileSize];
																			
																		}
																	catch (OutOfMemoryError e)
																		{
																			e.printStackTrace();
																			DialogHelper.removeProgressDialog();
																			DialogHandler.getInstance().mProgressDialog = null;
																			
																			SdkEventListenerWrapper.sharedInstance().onSDKError(SDKError.OutOfMemoryError, null,
																					workstepId);
																			SIGNificantLog
																					.e("Significant",
																							"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetFileInformation_v2, OutOfMemoryError, konnte bytearray nicht anlegen!",
																							null);
																			
																			DialogHandler.getInstance().showGenericDialog(DialogType.OUT_OF_MAINMEMORY);
																			return;
																			
																		}
																	
																	if (attachment != null)
																		{
																			
																			// The buffer, position and counter are reset
																			// together before the first chunk request, so a
																			// repeated download starts again from zero.
																			attachment.setBytes(dummy);
																			attachment.setBytePosition(0);
																			attachment.setBytesProcessed(0);
																			
																			WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument,
																					attachment);
																		}
																	else
																		{
																			DialogHelper.removeProgressDialog();
																			DialogHandler.getInstance().mProgressDialog = null;
																			ThreadPool.sharedInstance().removeTasksOfType(
																					ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
																			if (!SdkManager.sharedInstance()
																					.onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error,
																							WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
																				{
																					DialogHandler.getInstance().showGenericDialog(
																							DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																				}
																			return;
																		}
																}
														}
													else
														{
															DialogHelper.removeProgressDialog();
															DialogHandler.getInstance().mProgressDialog = null;
															ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
															if (!SdkManager.sharedInstance().onWebServiceResultError(
																	WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null,
																	workstepId))
																{
																	DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																}
														}
												}
											else
												{
													// falscher returntyp
													DialogHelper.removeProgressDialog();
													DialogHandler.getInstance().mProgressDialog = null;
													ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
													if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error,
															WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
														{
															DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
														}
												}
											break;
										case 72:
										case 48:
											// Netzwerkfehler
											ThreadPool.sharedInstance().remove(task.mTaskID);
											GeneralUtils.removeAsyncWebServiceTask(task);
											
											SIGNificantLog
													.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any network error!",
															null);
											DialogHelper.removeProgressDialog();
											DialogHandler.getInstance().mProgressDialog = null;
											
											if (!SdkManager.sharedInstance().onWebServiceResultError(res, WebServiceCall.GetFileWithIdChunk_v3, result.getException(),
													workstepId))
												{
													DialogHandler.getInstance().showGenericDialog(DialogType.NETWORK_ERROR_GENERIC);
												}
											break;
										case 57:
										case 47:
										case 49:
										case 59:
										case 54:
											// allgemeine Fehler
											ThreadPool.sharedInstance().remove(task.mTaskID);
											GeneralUtils.removeAsyncWebServiceTask(task);
											
											// Pending post-sync actions are discarded on generic
											// errors, so they do not run after a failed download.
											Action2CallAfterSyncHandler.clear();
											
											SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any generic error!",
													null);
											DialogHelper.removeProgressDialog();
											DialogHandler.getInstance().mProgressDialog = null;
											ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
											
											if (!SdkManager.sharedInstance().onWebServiceResultError(res, WebServiceCall.GetFileWithIdChunk_v3, result.getException(),
													workstepId))
												{
													DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
												}
											break;
										// Other result values leave the task registered and the
										// dialog open.
										default:
											break;
									}
							}
					}
			}
		catch (Throwable undeclared)
			{
				// Any Throwable, checked or not, is passed on unchanged by this helper instead of
				// being wrapped.
				throw rethrow$(undeclared);
			}
	}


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
                    AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR, dialogBundle);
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

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable pThrowable) throws T
	{
		throw (T) pThrowable;
	}
}
