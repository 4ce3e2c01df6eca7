package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.evberel.ClientTestBase;
import com.evberel.helper.AppContext;
import com.ixtatia.digitalsignature.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The activation link against the signing server's stand-in, whose licence calls refuse: the app ends the activation
 * as a failed licensing and stays unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LicenseActivationTest extends ClientTestBase
{
	@Test
	public void aRefusedActivationEndsAsAFailedLicensing() throws Exception
	{
		Uri link = Uri.parse("significant://licenseactivation?protocol=http&server=127.0.0.1&port=" + server.getPort()
				+ "&ActivationEmail=jane.roe@example.org");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link))
				.setup().get();

		runUntil("the licensing error", () -> activity.getSupportFragmentManager().findFragmentByTag("Generic_Error") != null);
		shadowOf(Looper.getMainLooper()).idle();

		DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Generic_Error");
		assertTrue("the licensing error shows", error != null && error.getDialog().isShowing());
		assertFalse("the progress dialog is gone", DialogHandler.getInstance().mProgressDialog.isShowing());
		assertEquals(1, ShadowLog.getLogsForTag("MainActivity").stream()
				.filter(log -> log.msg.equals("onProductFailedToBeLicensed")).count());
		assertFalse(LicenseHandler.isLicensed());
	}
}
