package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evberel.signature_sdk.R;

/**
 * Asks the user to confirm an action for a user id that was not found. The outcome goes to the
 * host activity through the listener.
 */
public class UserNotFoundDialog extends AllowingStateLossDialogFragment {

	private static final String EXTRA_USER_ID = "UserId";

	/**
	 * The user id is stored in the arguments so it survives the fragment being recreated.
	 */
	public static UserNotFoundDialog newInstance(String aUserId) {
		UserNotFoundDialog ret = new UserNotFoundDialog();

		Bundle args = new Bundle(1);
		args.putString(EXTRA_USER_ID, aUserId);
		ret.setArguments(args);

		return ret;
	}

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface UserNotFoundDialogDialogListener {
		public void onUserNotFoundDialogDialogPositiveClick();
		public void onUserNotFoundDialogDialogNegativeClick();
	}

	// Use this instance of the interface to deliver action events
	UserNotFoundDialogDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the UserNotFoundDialogDialogListener
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the UserNotFoundDialogDialogListener so we can send events to the host
			mListener = (UserNotFoundDialogDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement UserNotFoundDialogDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A missing argument is read as null and formatted into the message as "null".
		String aUserId = getArguments().getString(EXTRA_USER_ID);
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(String.format(getString(R.string.error_enroll_biouser_unknown_create), aUserId));
		builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				mListener.onUserNotFoundDialogDialogNegativeClick();
			}
		});
		builder.setPositiveButton(R.string.error_enroll_biouser_unknown_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onUserNotFoundDialogDialogPositiveClick();
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
