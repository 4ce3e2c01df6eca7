package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The sign-on-phone start screen opens the start view of the settings (desktop) and, when that
 * view asks for a reset, resets the settings and opens it again instead of closing.
 */
@RunWith(RobolectricTestRunner.class)
public class SOPStartActivityTest
{
	@Test
	public void opensStartViewAndReopensItAfterReset()
	{
		ActivityController<SOPStartActivity> controller = Robolectric.buildActivity(SOPStartActivity.class).create();
		SOPStartActivity activity = controller.get();

		// Create alone starts the desktop screen for a result.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SOPDesktopActivity.class.getName(), started.getComponent().getClassName());

		// Sets the static flag as the desktop screen would before returning.
		SOPStartActivity.sReset = true;
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
		// Handling the result clears the flag and starts the desktop screen again.
		assertFalse(SOPStartActivity.sReset);
		assertEquals(SOPDesktopActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(activity.isFinishing());

		// With no reset pending, a cancelled result closes the start screen.
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}
}
