package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.evberel.ClientWorkstepTest;
import com.evberel.helper.AppContext;
import com.ixtatia.digitalsignature.android.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.time.Duration;

import signingserver.SigningServer;

/**
 * The activation link against the signing server's stand-in, whose licence calls refuse: the app ends the activation
 * as a failed licensing and stays unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LicenseActivationTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private SigningServer server;

	@After
	public void stop()
	{
		if (server != null)
			server.stop();
	}

	@Test
	public void aRefusedActivationEndsAsAFailedLicensing() throws Exception
	{
		server = new SigningServer(0, Files.createTempDirectory("worksteps").toFile());
		server.start();
		// spinners report a selection as on a device: once it changes, not on every setSelection
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {0})};
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Uri link = Uri.parse("significant://licenseactivation?protocol=http&server=127.0.0.1&port=" + server.getPort()
				+ "&ActivationEmail=jane.roe@example.org");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link))
				.setup().get();

		long end = System.currentTimeMillis() + 60000;
		while (activity.getSupportFragmentManager().findFragmentByTag("Generic_Error") == null
				&& System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();

		DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Generic_Error");
		assertTrue("the licensing error shows", error != null && error.getDialog().isShowing());
		assertFalse("the progress dialog is gone", DialogHandler.getInstance().mProgressDialog.isShowing());
		assertEquals(1, ShadowLog.getLogsForTag("MainActivity").stream()
				.filter(log -> log.msg.equals("onProductFailedToBeLicensed")).count());
		assertFalse(LicenseHandler.isLicensed());
	}
}
