/*
 * Remembers in a static Bundle which PostSyncAction to run once a sync ends, together with an
 * optional file name, and runs it when callActionToCallAfterSync receives the synced workstep's
 * id. The action is stored with setAction2CallAfterSync before the sync; the dispatch may clear
 * it, looks the workstep up through WorkstepDocumentHandler, and routes to content, signing,
 * report, navigation or finish handlers. callFinishAction opens a client action URL at most once
 * per document, can save and detach the displayed document, remove it from the list, delete its
 * folder and end the activity. callFinishActionOnSyncError reuses callFinishAction when a finish
 * or reject sync fails.
 */
package com.evberel.handler;

import android.os.Bundle;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.BrowserHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.workstepcontroller.ClientAction;

public class Action2CallAfterSyncHandler
{
	/**
	 * Public and mutable. The action is stored under "Action2CallAfterSync" and the file name
	 * under "filename2SaveSend". clear() empties this Bundle in place, while onDestroy() replaces
	 * it with a new one.
	 */
	public static Bundle sAction2CallAfterSyncParameters = new Bundle();
	
	public static void setAction2CallAfterSync(PostSyncAction action2CallAfterSync)
	{
		SIGNificantLog.d("Action2CallAfterSyncHandler: setAction2CallAfterSync: " + action2CallAfterSync);
		// Overwrites any action stored earlier, so only one pending action exists at a time.
		sAction2CallAfterSyncParameters.putParcelable("Action2CallAfterSync", action2CallAfterSync);
	}

	public static PostSyncAction getAction2CallAfterSync()
	{
		if (sAction2CallAfterSyncParameters != null)
		{
			// Null when no action has been stored, or after clear() or onDestroy().
			return (PostSyncAction) sAction2CallAfterSyncParameters.getParcelable("Action2CallAfterSync");
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Acts only when all three hold: the failing call was SyncOfflineWorksteps, the finishing call
	 * was FinishWorkstep_v2 or RejectWorkstep_v2, and the given document is the active one. It
	 * then runs callFinishAction on the offline path (false) and ends the activity if
	 * AppMembers.sFinishAfterIntentProcessed is set.
	 */
	public static void callFinishActionOnSyncError(WebServiceCall syncWebServiceCall, WebServiceCall finishedWebServiceCall, WorkstepDocument workstepDocument)
	{
		if (syncWebServiceCall == WebServiceCall.SyncOfflineWorksteps)
		{
			if ((finishedWebServiceCall != null ) 
					&& (WorkstepDocumentHandler.mWorkstepDocumentList != null))
			{
				// detect with which command the workstep was finished
				FinishType finishType = null;
				if (finishedWebServiceCall == WebServiceCall.FinishWorkstep_v2)
				{
					finishType = FinishType.Finish;
				}
				else if (finishedWebServiceCall == WebServiceCall.RejectWorkstep_v2)
				{
					finishType = FinishType.Reject;
				}
				
				if (workstepDocument != null)
				{
					// Compares by reference, so another instance with the same workstep id does
					// not qualify. A null finishType, which comes from any other finishing call,
					// skips everything.
					if ((workstepDocument == WorkstepDocumentHandler.mWorkstepDocument) && (finishType != null))
					{
						// remember values of actual active workstep document
						String workstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();
						// call finish action for the active workstep document
						callFinishAction(false, WorkstepDocumentHandler.mWorkstepDocument, finishType);
						
						// workstepId was read before callFinishAction, so the activity is ended
						// for the workstep that was finished even if that call detaches it from
						// the view.
						if (AppMembers.sFinishAfterIntentProcessed)
						{
							// Passes true for Finish and false for Reject.
							DocumentImage.finishActivity(workstepId, finishType != FinishType.Finish ? false : true);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the pending action and the file name before the optional clear, so clearing cannot
	 * lose the action that is about to run.
	 */
	public static void callActionToCallAfterSync(String workstepId, boolean setAction2CallAfterSyncToNull)
	{
		// remember current action to call after sync locally..
		PostSyncAction whatToDoAfterSync = getAction2CallAfterSync();
		// Null when no file name was stored; it is passed on as is to the content calls below.
		String filename2SaveSend = sAction2CallAfterSyncParameters.getString("filename2SaveSend");
		
		// ...clear the global variable (if requested)
		if (setAction2CallAfterSyncToNull)
		{
			Action2CallAfterSyncHandler.clear();
		}
		
		// detect whether workstep document was finished or rejected with sync error and is not syncable -> use "online workflow" then
		WorkstepDocument workstepDocument = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);
		// An unknown id returns without running anything, even though the stored action may
		// already have been cleared above.
		if (workstepDocument == null)
		{
			String logMessage = "callActionToCallAfterSync: workstep document not found (id: " + workstepId + ")";
			SIGNificantLog.d(logMessage);
			return;
		}
		
		// Stays false when the workstep has no status info or is unfinished. Example: a rejected
		// workstep whose isNotSyncable() is true gives true, so callFinishAction may then remove
		// it from the list, delete its folder and end the activity.
		boolean useOnlineFinishAction = false;
		if ((workstepDocument.mWorkstepInfo != null) && (workstepDocument.mWorkstepInfo.mWorkstepStatus != null) && (!workstepDocument.mWorkstepInfo.mWorkstepStatus.isEmpty()))
		{
			FinishType finishType = FinishType.Unfinished;
			if (workstepDocument.isFinished())
			{
				finishType = FinishType.Finish;
			}
			else if (workstepDocument.isRejected())
			{
				finishType = FinishType.Reject;
			}
			
			if (finishType != FinishType.Unfinished)
			{
				// finish workflow is started, because workstep is finished or rejected with sync error
				useOnlineFinishAction = workstepDocument.isNotSyncable();
			}
			else 
			{
				// finish workflow is *not* started, because workstep is *not* finished or rejected with sync error
				useOnlineFinishAction = false;
			}
		}

		SIGNificantLog.d("callActionToCallAfterSync: whatToDoAfterSync before switch: " + whatToDoAfterSync);
		if (whatToDoAfterSync != null)
		{
			switch (whatToDoAfterSync)
			{
				// The finish type comes from the stored action, not from the document state
				// computed above; only useOnlineFinishAction depends on that state.
				case CallFinishActionAfterFinish:
					callFinishAction(useOnlineFinishAction, workstepDocument, FinishType.Finish);
					break;
				
				case CallFinishActionAfterReject:
					callFinishAction(useOnlineFinishAction, workstepDocument, FinishType.Reject);
					break;
					
				case GetDocumentContent_v1:
					
					// Only this case passes EvberelBoolean.True. The next three cases differ only
					// in the DocumentContentNeeded4 purpose they request.
					WorkstepDocumentHandler.getDocumentContent_v1(filename2SaveSend, EvberelBoolean.True);
					break;
				case GetDocumentContent_v1_4Send:
					WorkstepDocumentHandler.getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4Send, filename2SaveSend);
					break;
					
				case GetDocumentContent_v1_4OpenWith:
					WorkstepDocumentHandler.getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4OpenWith, filename2SaveSend);
					break;
					
				case GetDocumentContent_v1_4ViewIn:
					WorkstepDocumentHandler.getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4ViewIn, filename2SaveSend);
					break;
					
				case SendIssueReport:
					// Uses the active document, not the one looked up by workstepId.
					IssueReportHandler.sendIssueReportIntent(WorkstepDocumentHandler.mWorkstepDocument);
					break;
					
				case SendDocumentLink:
					WorkstepDocumentHandler.sendWorkstepLink();
					break;
					
				case SetAsTemplate:
					AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ENTER_TEMPLATE_NAME);
					break;
					
				// both cases have the same functionality
				case SignBioVerificationSignatureField:
				case SignSignatureFieldForImmediateSign:
					SignHandler.captureSignature(true);
					break;
					
				case SignRemoteSignatureAfterSync:
					// Makes the same call as the two cases above, but in its own case.
					SignHandler.captureSignature(true);
					break;

				case ShowWorkstepListDialog:
					NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList);
					break;
					
				case ShowWorkstepSyncStateDialog:
					NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
					break;
					
				case SendBroadcast2CaptureSignatureBioVerificationOk:
					SIGNificantLog.d("callActionToCallAfterSync: call SendBroadcast2CaptureSignatureBioVerificationOk");
					DocumentImage.sendBroadcast2CaptureSignature(2, -1);
					break;

                case CallAutostepNext:
                    // check if workstep document is still active
                    if (WorkstepDocumentHandler.mWorkstepDocument != null)
                    {
                        // Auto-stepping runs only while the synced workstep is still the active
                        // one, so it never steps through a different document.
                        if (WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId().equals(workstepId))
                        {
                            AutoSteppingHandler.autoStepNext();
                        }
                    }
                    break;

                case CallSDKOnWorkstepUndoneWithOnline:
                // check if a workstep document is active
                    if (WorkstepDocumentHandler.mWorkstepDocument != null)
                    {
                        // Reports the active document's id, not necessarily the synced workstep's.
                        SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);
                    }
                    break;
				// Any action not listed above is ignored.
				default:
					// do nothing
					break;
			}
		}
	}

	/**
	 * Returns at once for any type other than Finish or Reject, or for a null document.
	 * onlineFinishSuccsessful selects the path: with false, the URL opens only if
	 * mCallClientActionOnlyAfterSuccessfulSync is false, and list removal, folder deletion and
	 * ending the activity are all skipped. The close-app save and detach run on both paths.
	 */
	public static void callFinishAction(boolean onlineFinishSuccsessful, WorkstepDocument workstepDocument, FinishType finishType)
	{
		if (finishType == FinishType.Finish || finishType == FinishType.Reject)
		{
			String workstepId;
			if (workstepDocument != null)
			{
				workstepId = workstepDocument.getWorkstepId();
			}
			else
			{
				SIGNificantLog.d("DocumentImage, callFinishAction: workstep is null");
				return;
			}
			SIGNificantLog.d("DocumentImage, callFinishAction: onlineFinishSuccsessful=" + onlineFinishSuccsessful);
			// With a null client action, the URL, close and remove steps are skipped, but folder
			// deletion and ending the activity still apply.
			ClientAction clientAction = workstepDocument.getClientAction();

            // client action null?
            if (clientAction != null)
            {
                // call only after success and sync was successful or call always
                if ((!onlineFinishSuccsessful && !clientAction.mCallClientActionOnlyAfterSuccessfulSync)
                        || onlineFinishSuccsessful)
                {
                    // avoid double calls
                    if (!workstepDocument.mFinishActionsAlreadyCalled)
                    {
                        // Set before the URL is opened, so a later call for the same document does
                        // not open it again.
                        workstepDocument.mFinishActionsAlreadyCalled = true;

                        // A null or empty URL opens nothing, but the document is still marked as
                        // handled.
                        if (clientAction.mURL2Open != null && !clientAction.mURL2Open.equalsIgnoreCase(""))
                        {
                            // detect chooser message
                            String chooserMessage = AppContext.mResources.getString(R.string.chooserDialogOpenClientAction);

                            // open client action URL
                            BrowserHelper.openUrlInBrowser(AppContext.mCurrentActivity, clientAction.mURL2Open, chooserMessage);
                        }
                    }
                }

                // close app?
                if (clientAction.mCloseApp)
                {
                    // Only the document shown in the view is saved and detached; for any other
                    // document the close flag has no effect here.
                    if (workstepDocument == WorkstepDocumentHandler.mWorkstepDocument)
                    {
                        // close flag set: save the current view state and detach the document from the view
                        SIGNificantLog.i("Significant", "DocumentImage, callFinishAction, closing document");

                        // Maps the view's current item index to a (docRef, page) pair. The update
                        // call then takes the value before the key.
                        SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
                        WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, docRefAndPageNumberForDocumentIndex.getValue(), docRefAndPageNumberForDocumentIndex.getKey());
                        WorkstepDocumentHandler.detachDocumentFromView(true, -1);
                    }
                }

                // remove workstep from list on sync (if flag is set)
                if (onlineFinishSuccsessful)
                {
                    if (clientAction.mRemoveDocumentFromRecentDocumentList)
                    {
                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
                    }
                }
            }
			
			// delete folder if not already deleted
			if (!workstepDocument.mFinishActionsAlreadyCalled & onlineFinishSuccsessful)
			{
				FolderHandler.deleteFolderAfterFinish(workstepDocument.mFolder);
			}
			
			// finish activity if requested
			if (onlineFinishSuccsessful 
					&& (AppMembers.sFinishAfterIntentProcessed 
							|| (clientAction != null && clientAction.mCloseApp && AppContext.mResources.getBoolean(R.bool.pref_default_close_app_closes_app))))
			{
				// Runs only after an online finish, and only when intent processing asks for it,
				// or when the client action closes the app and pref_default_close_app_closes_app
				// is true.
				DocumentImage.finishActivity(workstepId, finishType != FinishType.Finish ? false : true);
			}
		}
	}
	
	public static void clear()
	{
		SIGNificantLog.d("Action2CallAfterSyncHandler: sAction2CallAfterSyncParameters: clear()");
		// Drops both the stored action and the file name, keeping the same Bundle instance.
		sAction2CallAfterSyncParameters.clear();
	}
	
	/**
	 * Clears all static references used by this handler
	 */
	public static void onDestroy()
	{
		SIGNificantLog.d("Action2CallAfterSyncHandler: setAction2CallAfterSync: onDestroy");
		// Replaces the Bundle rather than emptying it, so any reference to the old Bundle keeps
		// its contents.
		sAction2CallAfterSyncParameters= new Bundle();
	}
}
