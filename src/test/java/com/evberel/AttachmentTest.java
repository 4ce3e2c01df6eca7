package com.evberel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.sdk.SdkManager;
import com.evberel.ui.TouchImageViewPager;
import com.ixtatia.digitalsignature.android.MainActivity;
import com.ixtatia.digitalsignature.android.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import signingserver.SigningServer;

/**
 * Attaching a file that the user picks, against the signing server's stand-in: the app processes the picked file on
 * a background thread; a text file reaches the server's PDF as an attachment, an empty one shows the app's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private SigningServer server;

	@After
	public void stop()
	{
		if (server != null)
			server.stop();
	}

	/** Runs the main looper, with real time for the background threads, until the condition holds (at most 60 s). */
	private void runUntil(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Not reached in 60 s: " + what + "; the server's workstep: "
						+ server.workstep(SigningServer.SAMPLE).infoXml());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/** The user picks the file in the file picker that the app starts. */
	private void pick(File file)
	{
		SdkManager.sharedInstance().openFile(null);
		ShadowActivity activity = shadowOf(AppContext.mCurrentActivity);
		Intent picker = activity.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void pickedTextFileIsAttachedAndAnEmptyOneIsRefused() throws Exception
	{
		server = new SigningServer(0, Files.createTempDirectory("worksteps").toFile());
		server.start();
		// spinners report a selection as on a device: once it changes, not on every setSelection
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {0})};
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		AppContext.mPreferences.putString(app.getString(R.string.pref_key_server_url), "http://127.0.0.1:" + server.getPort());
		Uri link = Uri.parse("significant://open?protocol=http&server=127.0.0.1&port=" + server.getPort()
				+ "&WorkstepId=" + SigningServer.SAMPLE);
		TouchImageViewPager before = AppMembers.sDocumentView;
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
		runUntil("the sample's page image", () -> AppMembers.sDocumentView != before
				&& WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded()
				&& AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurView() != null
				&& AppMembers.sDocumentView.getCurView().getBitmap() != null);

		File dir = Files.createTempDirectory("picked").toFile();
		File note = new File(dir, "note.txt");
		Files.write(note.toPath(), "Delivery on Monday".getBytes("UTF-8"));
		pick(note);
		runUntil("the file attached", () -> server.workstep(SigningServer.SAMPLE).infoXml().contains("<appliedAttachments>1"));
		try (PDDocument pdf = PDDocument.load(server.workstep(SigningServer.SAMPLE).pdf))
		{
			PDComplexFileSpecification attached = pdf.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get("note.txt");
			assertArrayEquals("Delivery on Monday".getBytes("UTF-8"), attached.getEmbeddedFile().toByteArray());
		}

		// the app checks for an empty file where it attaches offline, on the thread that processes the pick: the
		// connection is gone, and the app works offline
		server.stop();
		AppMembers.sIsOffline = true;
		File empty = new File(dir, "empty.txt");
		empty.createNewFile();
		ShadowToast.reset();
		pick(empty);
		runUntil("the app's message", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.toast_attachment_0_bytes), ShadowToast.getTextOfLatestToast());
	}
}
