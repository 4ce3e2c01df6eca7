package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

/**
 * Dialog that shows stored server credentials for editing; the host reads the edited values back
 * through the getters when a button callback fires.
 */
public class WrongUserCredentialsDialog extends AllowingStateLossDialogFragment {

	private static final String EXTRA_URL_PRE = "extra_url_pre";
	private static final String EXTRA_USERNAME = "extra_username";
	private static final String EXTRA_PASSWORD = "extra_password";
	 
	
	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface WrongUserCredentialsDialogListener {
	    public void onWrongUserCredentialsDialogPositiveClick(WrongUserCredentialsDialog dialog);
	    public void onWrongUserCredentialsDialogNegativeClick(WrongUserCredentialsDialog dialog);
	}
	
	// Use this instance of the interface to deliver action events
    WrongUserCredentialsDialogListener mListener;
    
	private EditText mEditTextUsername;
	private EditText mEditTextPassword;
	private CheckBox mCheckBoxSave;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments are only ever set by newInstance, so a fragment created any other way has
		// no bundle and getArguments() returns null here.
		String urlPre = getArguments().getString(EXTRA_URL_PRE);
		String authUsername = getArguments().getString(EXTRA_USERNAME);
		String authPassword = getArguments().getString(EXTRA_PASSWORD);
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The title resource must contain exactly one format placeholder; it is filled with the
		// URL prefix, and a null prefix prints as "null".
		builder.setTitle(String.format(getString(R.string.dialog_server_credentialsTitle), urlPre));
		builder.setMessage(getString(R.string.dialog_server_credentialsMessage));

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with a null parent because the AlertDialog supplies the container through
		// setView.
		View view = inflater.inflate(R.layout.serverauthentication, null);

		builder.setView(view);
		
		// These fields are assigned only here, so getUsername, getPassword and saveCredentials
		// throw if called before the dialog is created.
		mEditTextUsername = (EditText) view.findViewById(R.id.serverusername_dialog);
		mEditTextUsername.setText(authUsername);
		mEditTextPassword = (EditText) view.findViewById(R.id.serverpassword_dialog);
		mEditTextPassword.setText(authPassword);
		mCheckBoxSave = (CheckBox) view.findViewById(R.id.checkBoxSave);

		
		// Set the OK and Cancel buttons
		builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// cancel credential storage
				mListener.onWrongUserCredentialsDialogNegativeClick(WrongUserCredentialsDialog.this);
			}
		});
		builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// execute validation again
				mListener.onWrongUserCredentialsDialogPositiveClick(WrongUserCredentialsDialog.this);
			}
		});
		
		return builder.create();
	}
	
	/**
	 * Use this instead of the constructor so the values are kept in the arguments bundle and
	 * survive recreation of the fragment.
	 */
	public static WrongUserCredentialsDialog newInstance(String urlPrefix,
			String username, String password) {
		WrongUserCredentialsDialog dialog = new WrongUserCredentialsDialog();
		// The capacity of 3 matches the three keys put below.
		Bundle bundle = new Bundle(3);
		bundle.putString(EXTRA_URL_PRE, urlPrefix);
		bundle.putString(EXTRA_USERNAME, username);
		bundle.putString(EXTRA_PASSWORD, password);
		dialog.setArguments(bundle);
		return dialog;
	}
	
	public String getUsername() {
		return mEditTextUsername.getText().toString();
	}
	
	public String getPassword() {
		return mEditTextPassword.getText().toString();
	}
	
	public boolean saveCredentials() {
		return mCheckBoxSave.isChecked();
	}
	
	/**
	 * The listener is taken from the host here, before onCreateDialog runs, so both button
	 * handlers can use mListener without a null check.
	 */
	@Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the WrongUserCredentialsDialogListener so we can send events to the host
            mListener = (WrongUserCredentialsDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement WrongUserCredentialsDialogListener");
        }
    }
}
