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

/**
 * Reacts to the outcome of background document sync tasks, updating dialogs,
 * sync state and follow-up actions.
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
						AppContext.mCurrentActivity.showDialog(52, b);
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

}
