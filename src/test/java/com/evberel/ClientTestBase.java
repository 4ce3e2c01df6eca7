package com.evberel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.ui.TouchImageViewPager;
import com.ixtatia.digitalsignature.android.MainActivity;
import com.ixtatia.digitalsignature.android.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import signingserver.SigningServer;

/**
 * What the tests of the client against the signing server's stand-in share: a new stand-in server on port 0 for each
 * test, the app installed as on a device (signed, its permissions allowed), the sample opened from its link, and the
 * main looper run until a condition holds.
 */
public abstract class ClientTestBase
{
	protected final Application app = RuntimeEnvironment.getApplication();
	/** What is printed to System.out (the server's log among it), once teeOut is called. */
	protected final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	protected SigningServer server;

	@Before
	public void install() throws Exception
	{
		// Port 0 lets the system choose a free port. getPort reports the one in use.
		server = new SigningServer(0, Files.createTempDirectory("worksteps").toFile());
		server.start();
		// spinners report a selection as on a device: once it changes, not on every setSelection
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Gives the package a signature, as an installed app has one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {0})};
		// Grants every permission that the manifest requests, so no permission prompt stops the
		// flows.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	@After
	public void stop()
	{
		// Restores the real console, so later tests do not print into this test's log.
		System.setOut(out);
		if (server != null)
			server.stop();
	}

	/** Copies what is printed to System.out into log as well. */
	protected void teeOut()
	{
		// Autoflush is on so each line reaches log at once. The runUntil conditions read log while
		// the test waits.
		System.setOut(new PrintStream(new OutputStream()
		{
			@Override
			public void write(int b)
			{
				out.write(b);
				log.write(b);
			}
		}, true));
	}

	/** Points the app's server setting at the stand-in server. */
	protected void pointAtServer()
	{
		AppContext.mPreferences.putString(app.getString(R.string.pref_key_server_url), "http://127.0.0.1:" + server.getPort());
	}

	/** Opens the link to the workstep on the stand-in server. */
	protected void open(String workstepId)
	{
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
				"significant://open?protocol=http&server=127.0.0.1&port=" + server.getPort() + "&WorkstepId=" + workstepId)))
				.setup();
	}

	/** Opens the sample from its link and runs until its page image shows. */
	protected void openSample() throws Exception
	{
		// Remembered so that the wait below needs a new document view, not one left from an
		// earlier open.
		TouchImageViewPager before = AppMembers.sDocumentView;
		open(SigningServer.SAMPLE);
		runUntil("the sample's page image", () -> AppMembers.sDocumentView != before
				&& WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded()
				&& AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurView() != null
				&& AppMembers.sDocumentView.getCurView().getBitmap() != null);
	}

	/** Runs the main looper, with real time for the background tasks, until the condition holds (at most 60 s). */
	protected void runUntil(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call())
		{
			// The message shows the sample's workstep state even when another workstep was
			// awaited.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Not reached in 60 s: " + what + "; the server's workstep: "
						+ server.workstep(SigningServer.SAMPLE).infoXml());
			// Idles the looper in 100 ms steps of virtual time, then sleeps in real time so
			// background threads and the server can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}
}
