package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.ColorListAdapter;

/**
 * Pen colour choice of the freehand annotation screen when the simple colour popup is switched
 * off. It offers the same palettes as the popup (pen colours, or highlight colours in marker
 * mode) and hands the chosen colour to the FreehandAnnotationHandler, which stores it.
 */
public class ColorPickerDialog extends DialogFragment
{
	private static final String BUNDLE_PICKED_COLOR = "pickedColor";
	private static final String BUNDLE_MARKER_MODE = "freehand_markerMode";

	public static ColorPickerDialog newInstance(int color, boolean markerMode)
	{
		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle args = new Bundle();
		args.putInt(BUNDLE_PICKED_COLOR, color);
		args.putBoolean(BUNDLE_MARKER_MODE, markerMode);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		final boolean markerMode = args != null && args.getBoolean(BUNDLE_MARKER_MODE);
		int pickedColor = args != null ? args.getInt(BUNDLE_PICKED_COLOR) : 0;

		// the same arrays as the simple popup lists of the freehand annotation screen
		final int colorsId = markerMode ? R.array.color_palette_predefined_highlightcolors : R.array.color_palette_predefined_colors;
		int namesId = markerMode ? R.array.color_palette_highlight_color_names : R.array.color_palette_color_names;

		ColorListAdapter adapter = new ColorListAdapter(getActivity(), colorsId, namesId);
		adapter.setColor(pickedColor);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int[] colors = getResources().getIntArray(colorsId);
				SIGNificantLog.d("ColorPickerDialog, picked color " + Integer.toHexString(colors[which]) + ", marker mode: " + markerMode);
				if (markerMode)
				{
					FreehandAnnotationHandler.sharedInstance().setPickedHighlightColor(colors[which]);
				}
				else
				{
					FreehandAnnotationHandler.sharedInstance().setPickedColor(colors[which]);
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	/**
	 * Key word helper of the hidden-string decoders (SOPCustomer); decodes nothing and hands the
	 * value back unchanged.
	 */
	public static int decodeKeyWord(int keyWord)
	{
		return keyWord;
	}

	/**
	 * Key helper of the hidden-string decoder of TypewriterAnnotationFont; decodes nothing and
	 * hands the value back unchanged.
	 */
	public static int unmaskKey(int key)
	{
		return key;
	}
}
