/*
 * Shows a one-button alert whose title, message and button label come from the fragment arguments
 * set in newInstance; the button only dismisses the fragment. Because the texts live in the
 * arguments rather than in fields, they survive the fragment being recreated.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

@SuppressLint("ValidFragment")
public class EnrollRejectedDialog extends AllowingStateLossDialogFragment
{
	private static final String EXTRA_TITLE = "extra_title";
	private static final String EXTRA_MESSAGE = "extra_message";
	private static final String EXTRA_BUTTON = "extra_button";

	public static EnrollRejectedDialog newInstance(String title, String message, String button)
	{
		EnrollRejectedDialog dialog = new EnrollRejectedDialog();
		
		Bundle args = new Bundle(2);
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_MESSAGE, message);
		args.putString(EXTRA_BUTTON, button);
		
		dialog.setArguments(args);
		
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The arguments must have been set through newInstance; otherwise getArguments() returns
		// null here.
		String title = getArguments().getString(EXTRA_TITLE);
		String message = getArguments().getString(EXTRA_MESSAGE);
		String button = getArguments().getString(EXTRA_BUTTON);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title).setMessage(message).setNeutralButton(button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Dismisses the fragment rather than only the dialog, so the fragment is removed
				// along with what is shown.
				EnrollRejectedDialog.this.dismiss();
			}
		});
		
		return builder.create();
	}
}
