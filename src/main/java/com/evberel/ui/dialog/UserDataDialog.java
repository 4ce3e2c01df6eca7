/*
 * A dialog fragment that lets the user edit a user ID and a profile name, marking either as
 * required and focusing one field. newInstance packs the values and flags into the fragment's
 * arguments, and onCreateDialog builds the AlertDialog from them. Both buttons report to the
 * hosting activity, which onAttach casts to UserDataDialogListener. On OK the listener receives
 * the three flags and reads the edited text through getProfileName and getUserId. These two
 * getters work only after onCreateDialog has assigned the fields.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

public class UserDataDialog extends AllowingStateLossDialogFragment {

	/**
	 * These are argument keys. newInstance writes them and onCreateDialog and the OK listener read
	 * the same keys, so renaming one side breaks the lookup.
	 */
	private static final String EXTRA_USER_ID = "extra_userid";
	private static final String EXTRA_PROFILE_NAME = "extra_profile_name";
	private static final String EXTRA_FOCUS = "focus";
	private static final String EXTRA_USER_ID_REQUIRED = "extra_userid_required";
	private static final String EXTRA_PROFILE_NAME_REQUIRED = "extra_profile_name_required";
	private static final String EXTRA_EXECUTE_AFTER_OK = "enroll_after_ok";

	private EditText mEditTextProfileName;
	private EditText mEditTextUserId;

	public static UserDataDialog newInstance(String aUserId, String aProfileName, boolean pUserIdRequired) {
		// The third argument is stored as the execute-after-OK flag, not as user-ID-required. Both
		// required flags are false, and focus is 0, which is the user ID field.
		return newInstance(aUserId, aProfileName, false, false, 0, pUserIdRequired);
	}

	public static UserDataDialog newInstance(String aUserId, String aProfileName, boolean aUserIdRequired, boolean aProfileNameRequired, int aFocus, boolean pExecuteAfterOk) {
		UserDataDialog ret = new UserDataDialog();

		// Sized for the six values stored below.
		Bundle args = new Bundle(6);
		args.putString(EXTRA_USER_ID, aUserId);
		args.putString(EXTRA_PROFILE_NAME, aProfileName);
		args.putBoolean(EXTRA_USER_ID_REQUIRED, aUserIdRequired);
		args.putBoolean(EXTRA_PROFILE_NAME_REQUIRED, aProfileNameRequired);
		args.putInt(EXTRA_FOCUS, aFocus);
		args.putBoolean(EXTRA_EXECUTE_AFTER_OK, pExecuteAfterOk);

		ret.setArguments(args);

		return ret;
	}

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface UserDataDialogListener {
		public void onUserDataDialogPositiveClick(UserDataDialog dialog, boolean pUserIdRequired, boolean pProfileNameRequired, boolean pExecuteAfterOk);

		public void onUserDataDialogNegativeClick(UserDataDialog dialog);
	}

	// Use this instance of the interface to deliver action events
	UserDataDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the UserDataDialogListener
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the UserDataDialogListener so we can send events to the host
			mListener = (UserDataDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement UserDataDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.dialog_enroll_data_title));

		// A missing string comes back as null from the Bundle, and setText shows null as an empty
		// field.
		String aProfileName = getArguments().getString(EXTRA_PROFILE_NAME);
		String aUserId = getArguments().getString(EXTRA_USER_ID);
		int focus = getArguments().getInt(EXTRA_FOCUS);

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_enrollment_data, null);
		builder.setView(v);

		mEditTextProfileName = v.findViewById(R.id.editTextDialogProfileName);
		mEditTextProfileName.setText(aProfileName);

		// A required field gets a coloured hint with a trailing asterisk. The entered value itself
		// is not checked here.
		if (getArguments().getBoolean(EXTRA_PROFILE_NAME_REQUIRED)) {
			mEditTextProfileName.setHintTextColor(Color.parseColor("#ff6969"));
			mEditTextProfileName.setHint(getString(R.string.enroll_profileName) + " *");
		}

		mEditTextUserId = v.findViewById(R.id.editTextDialogUserId);
		mEditTextUserId.setText(aUserId);

		if (getArguments().getBoolean(EXTRA_USER_ID_REQUIRED)) {
			mEditTextUserId.setHintTextColor(Color.parseColor("#ff6969"));
			mEditTextUserId.setHint(getString(R.string.enroll_UserId) + " *");
		}

		// A value of 0 focuses the user ID and 1 focuses the profile name. Any other value
		// requests no focus.
		if (focus == 0) {
			mEditTextUserId.requestFocus();
		} else if (focus == 1) {
			mEditTextProfileName.requestFocus();
		}

		builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onUserDataDialogNegativeClick(UserDataDialog.this);
			}
		});

		builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The flags are re-read from the arguments at click time, so the listener gets
				// exactly the values given to newInstance.
				mListener.onUserDataDialogPositiveClick(UserDataDialog.this, getArguments().getBoolean(EXTRA_USER_ID_REQUIRED), getArguments().getBoolean(EXTRA_PROFILE_NAME_REQUIRED),getArguments().getBoolean(EXTRA_EXECUTE_AFTER_OK));
			}
		});

		return builder.create();
	}

	/**
	 * Returns the text as currently typed, possibly empty, with no trimming and no required-field
	 * check.
	 */
	public String getProfileName() {
		return mEditTextProfileName.getText().toString();
	}

	public String getUserId() {
		return mEditTextUserId.getText().toString();
	}
}
