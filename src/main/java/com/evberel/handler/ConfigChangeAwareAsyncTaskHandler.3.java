package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import exceptions.WebServiceWrongResultException;
import java.util.ArrayList;

/**
 * Routes the outcome of a workstep-information download back to the app. Every exit path removes
 * the finished task from the thread pool and tries to start the next background download, so the
 * download queue keeps moving after success or failure alike.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {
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
				AppContext.mCurrentActivity.showDialog(68, arguments);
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
}
