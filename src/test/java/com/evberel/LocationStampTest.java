package com.evberel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.ixtatia.digitalsignature.android.MainActivity;
import com.ixtatia.digitalsignature.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import signingserver.SigningServer;

/**
 * With "Use location" on, the device's position (the host's location fix, through the fused location provider) goes
 * with the transaction of the next action to the signing server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LocationStampTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private SigningServer server;

	@After
	public void stop()
	{
		System.setOut(out);
		if (server != null)
			server.stop();
	}

	private void runUntil(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Not reached in 60 s: " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	@Test
	public void theFormFillCarriesTheDevicesPosition() throws Exception
	{
		server = new SigningServer(0, Files.createTempDirectory("worksteps").toFile());
		server.start();
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		System.setOut(new PrintStream(new OutputStream()
		{
			@Override
			public void write(int b)
			{
				out.write(b);
				log.write(b);
			}
		}, true));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {0})};
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		AppContext.mPreferences.putBoolean(app.getString(R.string.pref_key_use_location), true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.1372);
		fix.setLongitude(11.5756);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		Uri link = Uri.parse("significant://open?protocol=http&server=127.0.0.1&port=" + server.getPort()
				+ "&WorkstepId=" + SigningServer.SAMPLE);
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
		runUntil("the sample's workstep information", () -> WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null
				&& WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded());

		FormFillingHandler.taskClicked(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
				.getTaskById("FormsGroup1"), false, false);
		FormFillingHandler.sharedInstance().getEdittext().setText("Jane Roe");
		FormFillingHandler.endFormFillingMode(true);
		runUntil("the form filled", () -> server.workstep(SigningServer.SAMPLE).infoXml().contains("<filledFormGroups>1"));
		assertTrue(log.toString("UTF-8").contains(
				"FillFormsGroup_v2 on workstep sample at latitude 48.1372, longitude 11.5756"));
	}
}
