/*
 * Builds a FreehandAnnotationWidthSpinner on a fresh activity and checks that its third position
 * gives the pen width 4.
 */
package com.evberel.ui.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.evberel.helper.AppContext;
import com.evberel.ui.FreehandAnnotationWidthSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The freehand annotation's pen width spinner offers the widths of its resource array.
 */
@RunWith(RobolectricTestRunner.class)
public class PenWidthAdapterTest
{
	@Test
	public void theSpinnersSelectedItemIsAPenWidth()
	{
		// The spinner is built on AppContext.mCurrentActivity, which is read right after this
		// init.
		AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
		FreehandAnnotationWidthSpinner spinner = new FreehandAnnotationWidthSpinner(AppContext.mCurrentActivity);

		// Positions count from zero, so 2 is the third width in the array.
		spinner.setSelection(2);
		// freehand_annotation_pen_width: 1, 2, 4, 6, 8
		assertEquals(4, spinner.getSelectedItem());
	}
}
