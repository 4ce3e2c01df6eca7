/*
 * Shows a fragment-hosted dialog for entering a user ID and a full name, prefilled from the
 * arguments given to newInstance. The arguments live in the fragment's bundle, so onCreateDialog
 * can rebuild the fields after the fragment is re-created. The hosting activity must implement
 * AddUserDialogListener, which onAttach binds. The OK and Cancel buttons report back through that
 * listener, and OK also passes the stored executeAfterOk flag. The listener then reads the typed
 * values through getUserId and getFullName.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

public class AddUserDialog extends AllowingStateLossDialogFragment {

	private static final String EXTRA_USER_ID = "extra_user_id";
	private static final String EXTRA_FULLNAME_ID = "extra_fullname_id";
	private static final String EXTRA_EXECUTE_AFTER_OK = "extra_execute_after_ok";
	
	AddUserDialogListener mListener;
	
	private EditText mEditTextUserID;
	private EditText mEditTextFullName;
	
	/**
	 * Callbacks the host receives; the dialog passes itself so the host can read the typed values
	 * from it.
	 */
	public interface AddUserDialogListener {
		public void onAddUserDialogPositiveClick(AddUserDialog dialog, boolean executeAfterOk);
		
		public void onAddUserDialogNegativeClick(AddUserDialog dialog);
	}
	
	/**
	 * Passes a null full name, so the full-name field starts with no preset text.
	 */
	public static AddUserDialog newInstance(String userId, boolean executeAfterOk) {
		return newInstance(userId, null, executeAfterOk);
	}
	
	public static AddUserDialog newInstance(String userId, String fullname, boolean executeAfterOk) {
		AddUserDialog dialog = new AddUserDialog();
		
		Bundle args = new Bundle(1);
		args.putString(EXTRA_USER_ID, userId);
		args.putString(EXTRA_FULLNAME_ID, fullname);
		args.putBoolean(EXTRA_EXECUTE_AFTER_OK, executeAfterOk);
		
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // naming the context, instead of failing later at a button press.
            mListener = (AddUserDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AddUserDialogListener");
        }
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String paraUserId = getArguments().getString(EXTRA_USER_ID);
		String paraFullName = getArguments().getString(EXTRA_FULLNAME_ID);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.dialog_add_user_title));
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_user_add, null);
		builder.setView(view);
		
		// The two input fields are assigned only here, so getFullName and getUserId throw a
		// NullPointerException if they are called before the dialog has been created.
		mEditTextUserID = (EditText) view.findViewById(R.id.editTextDialogAddUserId);
		mEditTextUserID.setText(paraUserId);
		
		mEditTextFullName = (EditText) view.findViewById(R.id.editTextDialogDisplayName);
		mEditTextFullName.setText(paraFullName);
		
		builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onAddUserDialogNegativeClick(AddUserDialog.this);
			}
		});
		
		builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is read from the arguments at click time rather than from a field, so
				// it still holds after the fragment is re-created.
				mListener.onAddUserDialogPositiveClick(AddUserDialog.this, getArguments().getBoolean(EXTRA_EXECUTE_AFTER_OK));
			}
		});
		
		return builder.create();
	}
	
	public String getFullName() {
		return mEditTextFullName.getText().toString();
	}
	
	public String getUserId() {
		return mEditTextUserID.getText().toString();
	}
}
