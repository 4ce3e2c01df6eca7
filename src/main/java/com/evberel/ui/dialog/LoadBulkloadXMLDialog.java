/*
 * Collects a server URL and credentials for loading a bulk-load XML and passes them to
 * LoadBulkloadXMLHandler. updateDialogViewFromSharedPrefs fills the fields from shared preferences
 * and should be called before show, because show may skip the dialog and start the load straight
 * from the current field text. The positive button saves the input back to preferences and then
 * starts the load. The user name and password are stored only when the save-credentials box is
 * ticked; the negative button just closes. The dialog is skipped only when don't-show-again is set
 * and the previous request did not fail, so a failure brings it back.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evberel.handler.LoadBulkloadXMLHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;

public class LoadBulkloadXMLDialog extends AlertDialog implements
	DialogInterface.OnClickListener
{
	// //////////////////////////////////////////////////////////////////////
	// member variables
	// //////////////////////////////////////////////////////////////////////
	
	// input views
	private EditText mServerUrl;
	private EditText mUser;
	private EditText mPassword;
	/**
	 * These two checkboxes decide what the positive button writes to preferences and whether show
	 * skips the dialog next time.
	 */
	private CheckBox mSaveCredentials;
	private CheckBox mDontShowAgain;
	
	// //////////////////////////////////////////////////////////////////////
	// constructor / initializing
	// //////////////////////////////////////////////////////////////////////
	
	public LoadBulkloadXMLDialog(Context context)
	{
		super(context);
		
		// The keyboard stays hidden when the dialog opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// get layout view
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_add_bulkloading_layout, null);
	
		// check view
		if(dialogView == null)
		{
			SIGNificantLog.d("LoadBulkloadXMLDialog, dialogView is null!");
			// Returning here leaves every input field null, so the dialog has no content or
			// buttons.
			return;
		}
		
		// set view and title
		setView(dialogView);
		setTitle(AppContext.mResources.getString(R.string.dialog_bulkloading_title));
		
		// get view pointers
		mServerUrl = (EditText) dialogView.findViewById(R.id.dialog_bulkloading_server_input);
		mUser = (EditText) dialogView.findViewById(R.id.dialog_bulkloading_user_input);
		mPassword = (EditText) dialogView.findViewById(R.id.dialog_bulkloading_password_input);
		mSaveCredentials = (CheckBox) dialogView.findViewById(R.id.dialog_bulkloading_save_credentials);
		mDontShowAgain = (CheckBox) dialogView.findViewById(R.id.dialog_bulkloading_not_show_again);
		
		// set buttons
		setButton(BUTTON_NEGATIVE, AppContext.mResources.getString(R.string.cancelText), this);
		// Both buttons use this class's onClick, which tells them apart by the which value.
		setButton(BUTTON_POSITIVE, AppContext.mResources.getString(R.string.dialog_bulkloading_positive_button), this);
	}

	// //////////////////////////////////////////////////////////////////////
	// from DialogInterface.OnClickListener
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		switch (which)
		{
			case BUTTON_POSITIVE:
				
				// The dialog is closed before the load starts. Any exception afterwards is only
				// printed, and the dialog is not reopened.
				dismiss();
				
				try
				{
					// get input
					String serverUrl = mServerUrl.getText().toString();
					String user = mUser.getText().toString();
					String password = mPassword.getText().toString();
					
					boolean saveCredentials = mSaveCredentials.isChecked();
					boolean dontShowAgain = mDontShowAgain.isChecked();
					
					// save input to shared preferences
					AppContext.mPreferences.putString(
						AppContext.mResources.getString(R.string.pref_key_bulkloading_server),
						serverUrl);
					
					// Credentials are written only when the box is ticked. Unticking it leaves any
					// earlier saved values in place.
					if (saveCredentials)
					{
						AppContext.mPreferences.putString(
							AppContext.mResources.getString(R.string.pref_key_server_username),
							user);
						
						AppContext.mPreferences.putString(
							AppContext.mResources.getString(R.string.pref_key_server_password),
							password);
					}
					
					// Both flags are saved on every confirm, so unticking a box on a later run
					// clears it.
					AppContext.mPreferences.putBoolean(
						AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials),
						saveCredentials);
					
					AppContext.mPreferences.putBoolean(
						AppContext.mResources.getString(R.string.pref_key_bulkloading_dialog_dont_show_again),
						dontShowAgain);
					
					// The list holds the user name at index 0 and the password at index 1.
					ArrayList<String> credentials = new ArrayList<String>();
					
					// add username
					credentials.add(user);
					// add password
					credentials.add(password);
					
					// save temporarily for user authentication
					LoadBulkloadXMLHandler.setAttributeValues(credentials);
					
					// The URL is used exactly as typed, even when it is empty.
					LoadBulkloadXMLHandler.loadBulkloadXml(serverUrl);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				break;
				
			default:
				
				// The negative button, or any other value, only closes the dialog.
				dismiss();
				break;
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// public methods
	// //////////////////////////////////////////////////////////////////////
	
	public void updateDialogViewFromSharedPrefs()
	{
		// retrieve previous settings from preferences
		mServerUrl.setText(AppContext.mPreferences.getString(
			AppContext.mResources.getString(R.string.pref_key_bulkloading_server),
			AppContext.mResources.getString(R.string.pref_default_bulkloading_server)));
		
		// A missing user name or password becomes an empty string, while the server URL falls back
		// to its default resource.
		mUser.setText(AppContext.mPreferences.getString(
			AppContext.mResources.getString(R.string.pref_key_server_username),
			""));
		
		mPassword.setText(AppContext.mPreferences.getString(
			AppContext.mResources.getString(R.string.pref_key_server_password),
			""));
		
		mSaveCredentials.setChecked(AppContext.mPreferences.getBoolean(
			AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials), 
			AppContext.mResources.getBoolean(R.bool.pref_default_server_save_all_credentials)));
		
		mDontShowAgain.setChecked(AppContext.mPreferences.getBoolean(
			AppContext.mResources.getString(R.string.pref_key_bulkloading_dialog_dont_show_again),
			AppContext.mResources.getBoolean(R.bool.pref_default_bulkloading_dialog_dont_show_again)));
	}
	
	@Override
	public void show()
	{
		// get preferences for not showing this dialog ever again
		boolean dontShowClicked = AppContext.mPreferences.getBoolean(
			AppContext.mResources.getString(R.string.pref_key_bulkloading_dialog_dont_show_again),
			AppContext.mResources.getBoolean(R.bool.pref_default_bulkloading_dialog_dont_show_again));
		
		// Example: if don't-show-again is ticked and the last request succeeded, the load starts
		// without any dialog. If the last request failed, the dialog appears again.
		if(dontShowClicked && !LoadBulkloadXMLHandler.didLastRequestFail())
		{
			// jump directly to bulkloading
			
			// get input
			String serverUrl = mServerUrl.getText().toString();
			// The fields are not reloaded from preferences here; they hold whatever the last
			// updateDialogViewFromSharedPrefs call or the user put there. Unlike the positive
			// button, this path saves nothing to preferences.
			String user = mUser.getText().toString();
			String password = mPassword.getText().toString();
			
			ArrayList<String> credentials = new ArrayList<String>();
			
			// add username
			credentials.add(user);
			// add password
			credentials.add(password);
			
			// save temporarily for user authentication
			LoadBulkloadXMLHandler.setAttributeValues(credentials);
			
			LoadBulkloadXMLHandler.loadBulkloadXml(serverUrl);
		}
		else
		{
			super.show();
		}
	}
}
