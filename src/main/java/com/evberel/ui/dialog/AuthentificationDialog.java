/*
 * Builds a modal login dialog that serves three authentication modes chosen by an
 * AuthentificationDialogType. The constructor inflates the layout and adds all three buttons.
 * updateDialogView, which setDialogState also runs, then sets the visible OK button, the dim
 * level, the info text and the stored user name for the current mode. Positive and Cancel presses
 * go through onClick, which passes the credentials or the cancellation to the session, app-lock or
 * sign-on-phone handlers and then dismisses. show replaces the neutral button's handler, so a
 * failed app-lock login keeps the dialog open.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;

public class AuthentificationDialog extends AlertDialog implements DialogInterface.OnClickListener {

	TextView mDialogInformationText;
	
	EditText mUserInput;
	EditText mPasswordInput;
	
	AuthentificationDialogType mDialogState;

	public AuthentificationDialog(Context context) {
		super(context);

		// make sure we do not get the keyboard popping up right at the beginning
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = factory.inflate(R.layout.dialog_authentification_layout, null);
		if (dialogView == null)
		{
			SIGNificantLog.d("AuthentificationDialog, dialogView is null!");
			// This early return leaves the text and input fields unset and adds no buttons to the
			// dialog.
			return;
		}
		setView(dialogView);
		
		String dialogTitle = AppContext.mResources.getString(R.string.dialog_authentification_title);
		setTitle(dialogTitle);
		
		setInverseBackgroundForced(true);

		mDialogInformationText = (TextView)dialogView.findViewById(R.id.dialog_authentification_information_text);
		mUserInput = (EditText)dialogView.findViewById(R.id.dialog_authentification_user_input);
		mPasswordInput = (EditText)dialogView.findViewById(R.id.dialog_authentification_password_input);

		setButton(BUTTON_NEGATIVE, getContext().getResources().getString(R.string.cancelText), this);
		// Neutral and positive both read OK. updateDialogView shows only one of them per mode, and
		// show rebinds the neutral one.
		setButton(BUTTON_NEUTRAL, AppContext.mResources.getString(R.string.okText), this);
		setButton(BUTTON_POSITIVE, getContext().getResources().getString(R.string.okText), this);
		
		// Together with setCancelable(false), the dialog can be left only through one of its
		// buttons.
		setCanceledOnTouchOutside(false);
		
		setCancelable(false);
	}
	
	/**
	 * The one-argument constructor leaves the mode null, so updateDialogView needs the mode set
	 * here or through setDialogState.
	 */
	public AuthentificationDialog(Context context, AuthentificationDialogType type)
	{
		this(context);
		
		this.mDialogState = type;
	}
	
	/**
	 * getButton returns null until the dialog has been shown, so this method, and setDialogState,
	 * which calls it, must run after show.
	 */
	public void updateDialogView()
	{
		String informationText = null;
		
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		
		switch (this.mDialogState)
		{
			case AppSessionAuthentification:
			{
				this.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
				this.getButton(AlertDialog.BUTTON_NEUTRAL).setClickable(true);
				this.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
				this.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
				// In app-lock mode a dim of 1.0 fully blacks out the screen behind the dialog; the
				// other modes dim it to 0.7.
				params.dimAmount = 1.0f;
				informationText = AppContext.mResources.getString(R.string.dialog_authentification_appsession_info);
			}
			break;
			
			case SignOnPhoneAuthentifcation:
			{
				this.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
				this.getButton(AlertDialog.BUTTON_NEUTRAL).setClickable(false);
				this.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
				this.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
				params.dimAmount = 0.7f;
				informationText = AppContext.mResources.getString(R.string.signonphone_dialog_authentification_info);
			}
			break;
			
			case SessionAuthentification:
			default:
			{
				this.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
				this.getButton(AlertDialog.BUTTON_NEUTRAL).setClickable(false);
				this.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
				this.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
				params.dimAmount = 0.7f;
				informationText = AppContext.mResources.getString(R.string.dialog_authentification_session_info);
			}
			break;
		}
		
		// Adding the flag dispatches the edited attributes object to the window, which is what
		// applies the dimAmount set above.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		String userName = "";
		if(this.mDialogState == AuthentificationDialogType.SignOnPhoneAuthentifcation) {
			userName = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_server_username),
					AppContext.mResources.getString(R.string.pref_default_signonphone_server_username));	
		}
		else {
			userName = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), "");
		}
		this.mUserInput.setText(userName);
		
		// The name field is locked only in app-lock mode when a name is stored. For example, a
		// stored "user1" there is read-only, while an empty value lets the user type a name.
		if(TextUtils.isEmpty(userName) || this.mDialogState == AuthentificationDialogType.SessionAuthentification
				|| this.mDialogState == AuthentificationDialogType.SignOnPhoneAuthentifcation) {
			mUserInput.setEnabled(true);
			mUserInput.setClickable(true);
		}
		else {
			mUserInput.setEnabled(false);
			mUserInput.setClickable(false);
		}
		
		mDialogInformationText.setText(informationText);

		// reset password field
		this.mPasswordInput.setText("");
	}
	
	public AuthentificationDialogType getDialogType()
	{
		return this.mDialogState;
	}
	
	public void setDialogState(AuthentificationDialogType state)
	{
		this.mDialogState = state;
		
		this.updateDialogView();
	}

	/**
	 * Receives Cancel and positive presses only, because show gives the neutral button its own
	 * listener. Every path ends in dismiss.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which)
		{
			case BUTTON_POSITIVE:
			{
				String username = this.mUserInput.getText().toString();
				String password = this.mPasswordInput.getText().toString();
				switch (mDialogState) {
					case SignOnPhoneAuthentifcation:
						SOPAuthenticationHandler.sharedInstance().onPositiveButtonClicked(username, password);
						break;
					case SessionAuthentification:
						SessionTimeOutHandler.enableWebServiceSession(username, password);
					default:
					break;
				}
			}
			break;
		
			case BUTTON_NEGATIVE:
			{
				switch (this.mDialogState)
				{
					case SessionAuthentification:
					{	
						SessionTimeOutHandler.disableWebServiceSession();
					}
					break;
					case AppSessionAuthentification:
					{
						// Cancelling the app-lock login ends the app instead of returning to it.
						AppLockHandler.endApp();
					}
					break;
					
					default:
					{
						
					}
					break;
				}
			}
			break;
			
			default:
			{
				
			}
			break;
		}
		
		// Calls the base dismiss, so the app-ending branch of the boolean overload is never
		// reached from here.
		super.dismiss();
	}
	
	@Override
	public void show() {	
		super.show();
		
		
		// AlertDialog buttons dismiss the dialog after their listener runs. A View listener set on
		// the created button skips that step, so a rejected login can show its error while the
		// dialog stays up.
		Button posButton = this.getButton(AlertDialog.BUTTON_NEUTRAL);
        posButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Only app-lock mode shows the neutral button; in the other modes it is hidden and
            	// presses do nothing.
            	if (mDialogState == AuthentificationDialogType.AppSessionAuthentification)
        		{
        			String userName = mUserInput.getText().toString();
        			String password = mPasswordInput.getText().toString();
        			
        			if (!AppLockHandler.handleAuthentificationAttempt(userName, password))
        			{
        				String errorMessage = AppContext.mResources.getString(R.string.dialog_authentification_appsession_error);
        				mDialogInformationText.setText(errorMessage);
        			}
        			else
        			{
        				// update/renew the app session
        				AppLockHandler.updateSession();
        				dismiss(true);
        			}
        		}
            }
        });
	}
	
	/**
	 * Passing false ends the app before dismissing. The only call in this class passes true, after
	 * a successful login.
	 */
	void dismiss(boolean authentificationSuccessful)
	{
		if(!authentificationSuccessful)
		{
			AppLockHandler.endApp();
		}
		
		super.dismiss();
	}
}
