package com.evberel.handler;

import android.os.Bundle;
import android.text.TextUtils;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.helper.AppContext;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature_sdk.R;
import com.evberel.ui.SOPOnlineActivity;
import com.evberel.ui.dialog.AuthentificationDialog;
import com.evberel.webservice.WebServiceSession;
import com.evberel.webservice.thread.ThreadPool;

import java.util.HashMap;

/**
 * Static session state: sWebServiceSession stays null until init or one of the restore methods
 * runs.
 */
public class SessionTimeOutHandler {

    public static WebServiceSession sWebServiceSession;
	public static AuthentificationDialog sSessionDialog;
	
	/**
	 * This method starts the webservice tasks (only when there any pending and waiting).
	 * This method takes the current activity and choose between starting a subset or all of the tasks
	 * depending on the fact, if there are a task, that handles the Accept Session Timeout.
	 * 
	 * @param updateAllTasks if true then all tasks should be updated, if false only the tasks, that don't handle
	 * 	the Accept Session Timeout
	 */
	public static void startWebserviceTasks(boolean updateAllTasks) {
		//if activity is null, do not start any tasks now
		
		if (AppContext.mCurrentActivity == null)
			return;
		
		// Any activity other than SOPOnlineActivity starts the pooled tasks regardless of
		// updateAllTasks. On SOPOnlineActivity the pool is never started here; only the
		// accept-token flow resumes, and only when updateAllTasks is false.
		if (!(AppContext.mCurrentActivity instanceof SOPOnlineActivity)) {
			ThreadPool.sharedInstance().startTasks();
		}
		else { //for accept token button (has a timeout and when clicked needs to continue even after session authentification dialog)
			if (!updateAllTasks) {
				((SOPOnlineActivity)AppContext.mCurrentActivity).onAcceptTokenClicked();
			}
		}
	}
	
	/**
	 * checks the current WebServiceSession and if the session is
	 * still valid it starts the webservice tasks otherwise it displays the session dialog.
	 * when the user successfuly authentificates, the webservice tasks are
	 * then started by the handleWebServiceCallResult method.
	 * 
	 * returns true if current session is valid or not used and the webservice tasks are started
	 * otherwise false and dialog is shown.
	 */
	public static boolean checkWebServiceSession() {
		// A null or disabled session counts as not used, so tasks start at once and true is
		// returned.
		if (sWebServiceSession != null && sWebServiceSession.isWebServiceSessionEnabled()) {
			if (sWebServiceSession.isSessionStillValid()) {
				startWebserviceTasks(true);
				
				return true;
			}
			else {
				//session timed out or user hasn't entered credentials yet:
                //show the session dialogs on the UI thread
                if (AppContext.mCurrentActivity == null)
                	return false;
                // The method returns false before the dialog appears, because the dialog is shown
                // later on the UI thread. An app-lock dialog that is already showing is switched
                // to session authentication. removeDialog forces the next showDialog to build that
                // dialog again.
                AppContext.mCurrentActivity.runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                    	AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_WEB_SESSION_AUTHENTIFICATION_DIALOG);
                    	if (AppLockHandler.sSessionDialog != null && AppLockHandler.sSessionDialog.isShowing()) {
							AppLockHandler.sSessionDialog.hide();
							AppLockHandler.sSessionDialog.setDialogState(AuthentificationDialogType.SessionAuthentification);
							AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_APP_SESSION_AUTHENTIFICATION_DIALOG);
							AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_APP_SESSION_AUTHENTIFICATION_DIALOG);
						}
                    }
                });
			}
		}
		else {
			//session not used: start the web service tasks directly
			startWebserviceTasks(true);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Checks if the webservice session is used for the tasks and if it is still valid.
	 * 
	 * @return true if the webservice session is used for the tasks and if it is still valid
	 */
	public static boolean isWebServiceSessionUsedAndValid() {
		return  sWebServiceSession != null 
				&& sWebServiceSession.isWebServiceSessionEnabled()
				&& sWebServiceSession.isSessionStillValid();
	}
	
	/**
	 * disables webservice session for cancelled session timeout dialog
	 */
	public static void disableWebServiceSession() {
		// Tasks are started even after disabling, so cancelling authentication does not leave
		// waiting tasks stuck.
		if (sWebServiceSession != null && sWebServiceSession.isWebServiceSessionEnabled()) {
			sWebServiceSession.disableWebServiceSession();
		}
		
		//ensure for button tasks, that canceling authentification ensures going on
		startWebserviceTasks(true);
	}
	
	private static void updateWebServiceSession(boolean updateAllTasks) {
		if (sWebServiceSession != null && sWebServiceSession.isWebServiceSessionEnabled()) {
			sWebServiceSession.updateWebServiceSession();
		}
		
		startWebserviceTasks(updateAllTasks);
	}
	
	/**
	 * registers webservice session for checking for the given credentials of user and password
	 * on timing out session
	 */
	public static void enableWebServiceSession(String username, String password) {
		if (sWebServiceSession != null) {
			sWebServiceSession.setUser(username);
			sWebServiceSession.setPassword(password);		
		}
		
		// Passing false resumes the accept-token flow when SOPOnlineActivity is current. With a
		// null session the credentials are dropped, but this step still runs.
		updateWebServiceSession(false);
	}
	
	public static void handleWebServiceCallResult(boolean successfulCall) {
		if (!successfulCall) {
			disableWebServiceSession();
		}
		else {
			updateWebServiceSession(true);
			
			// Credentials are stored only when the session is enabled and both values are
			// non-empty, and only after the session update has started the tasks.
			if (sWebServiceSession != null 
					&& sWebServiceSession.isWebServiceSessionEnabled()
					&& !TextUtils.isEmpty(sWebServiceSession.getUser())
					&& !TextUtils.isEmpty(sWebServiceSession.getPassword())) {
				AppContext.mPreferences.putString(
						AppContext.mResources.getString(R.string.pref_key_server_username),
						sWebServiceSession.getUser());
				AppContext.mPreferences.putString(
						AppContext.mResources.getString(R.string.pref_key_server_password),
						sWebServiceSession.getPassword());
			}
		}
	}
	
	public static AuthentificationDialog getAuthentificationDialog() {
		// Every call creates a new dialog and replaces the static reference.
		sSessionDialog = new AuthentificationDialog(AppContext.mCurrentActivity, AuthentificationDialogType.SessionAuthentification);	
		return sSessionDialog;
	}
	
	public static void onDestroy() {
		sWebServiceSession = null;
	}
	
	public static void init() {
		sWebServiceSession = new WebServiceSession();
	}
	
	public static void restoreInstanceState(Bundle savedInstanceState) {
		// savedInstanceState must be non-null. A missing key starts a fresh session instead of
		// keeping the current one.
		if (savedInstanceState.containsKey("WebServiceSession")) {
			sWebServiceSession = (WebServiceSession) savedInstanceState.getParcelable("WebServiceSession");
		}
		else {
			init();
		}
	}
	
	public static void onLastDocumentViewData(HashMap<String, Object> lastWSSession) {
		if (lastWSSession.containsKey("WebServiceSession")) {
			sWebServiceSession = (WebServiceSession) lastWSSession.get("WebServiceSession");
		}
		else {
			init();
		}
	}
}
