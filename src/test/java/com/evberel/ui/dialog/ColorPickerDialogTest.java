/*
 * Shows ColorPickerDialog first in pen mode, then in marker mode, clicks one palette entry each
 * time and reads the stored colour back from FreehandAnnotationHandler's shared instance. Each
 * palette's length is checked against its resource array, and entries are expected in the array's
 * order, so a click at position i stores entry i.
 */
package com.evberel.ui.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The full colour picker of the freehand annotation offers the palette of the pen's mode and
 * stores the picked colour as that mode's colour.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest
{
	private static ListView showPicker(Activity activity, boolean markerMode)
	{
		// The dialog is shown through the framework FragmentManager, and
		// executePendingTransactions creates it at once; without it getDialog() could still be
		// null here.
		ColorPickerDialog dialog = ColorPickerDialog.newInstance(0, markerMode);
		dialog.show(activity.getFragmentManager(), "colorPicker");
		activity.getFragmentManager().executePendingTransactions();
		return ((AlertDialog) dialog.getDialog()).getListView();
	}

	@Test
	public void thePickedColourIsStoredForThePensMode()
	{
		// AppContext is initialised and pointed at the activity before any dialog is shown.
		AppContext.init(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.mCurrentActivity = activity;
		int[] penColors = activity.getResources().getIntArray(R.array.color_palette_predefined_colors);
		int[] highlightColors = activity.getResources().getIntArray(R.array.color_palette_predefined_highlightcolors);

		ListView list = showPicker(activity, false);
		assertEquals(penColors.length, list.getAdapter().getCount());
		// Clicking position 2 with id 2 must store penColors[2] as the pen colour.
		list.performItemClick(null, 2, 2);
		assertEquals(penColors[2], FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationColor());

		list = showPicker(activity, true);
		assertEquals(highlightColors.length, list.getAdapter().getCount());
		// In marker mode position 1 stores highlightColors[1] as the highlight colour, and the pen
		// colour picked before is left as it was.
		list.performItemClick(null, 1, 1);
		assertEquals(highlightColors[1], FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationHighlightColor());
		// the pen colour stays
		assertEquals(penColors[2], FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationColor());
	}
}
