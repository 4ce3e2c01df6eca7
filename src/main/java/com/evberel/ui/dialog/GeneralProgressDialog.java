/*
 * Shows a spinner with a message passed in newInstance, and the user cannot cancel it. The
 * indeterminate drawable is tinted with a color resource. An anonymous ProgressDialog subclass
 * keeps the view handed to setView, so that its onCreate can find the progress bar in it.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

@SuppressLint("ValidFragment")
public class GeneralProgressDialog extends AllowingStateLossDialogFragment
{
	private static final String EXTRA_MESSAGE = "extra_message";

	public static GeneralProgressDialog newInstance(String message)
	{
		GeneralProgressDialog dialog = new GeneralProgressDialog();
		
		Bundle args = new Bundle(1);
		args.putString(EXTRA_MESSAGE, message);
		
		dialog.setArguments(args);
		
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String message = getArguments().getString(EXTRA_MESSAGE);

		// onCreate looks up the bar in the view last given to setView, after super.onCreate. If no
		// view was kept, the lookup throws and the exception is only printed.
		ProgressDialog dialog = new ProgressDialog(getActivity())
		{
			View mView;

			@Override
			protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);

				try
				{
					ProgressBar progressBar = (ProgressBar) mView.findViewById(android.R.id.progress);
					// LightingColorFilter multiplies each RGB channel by the first color and adds
					// the second. With multiplier 0xFF000000 each channel becomes 0 plus the
					// resource color's channel, so the spinner is drawn in that color whatever its
					// own color was.
					progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_indeterminate)));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void setView(View view)
			{
				super.setView(view);
				mView = view;
			}
		};

		dialog.setMessage(message);
		// Both the dialog and the fragment are made non-cancellable, so neither the back key nor
		// an outside touch closes it. The caller must dismiss it.
		dialog.setCancelable(false);
		setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		return dialog;
	}
}
