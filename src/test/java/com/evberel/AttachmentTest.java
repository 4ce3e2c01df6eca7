package com.evberel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.sdk.SdkManager;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.fragments.AttachmentTabFragment;
import com.ixtatia.digitalsignature.android.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import signingserver.SigningServer;

/**
 * Attaching a file that the user picks, against the signing server's stand-in: the app processes the picked file on
 * a background thread; a text file reaches the server's PDF as an attachment, an empty one shows the app's message.
 * The attached files are listed in the document's Attachments tab, and a tap there hands the viewer the file's bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentTest extends ClientTestBase
{
	/** The user picks the file in the file picker that the app starts. */
	private void pick(File file)
	{
		// With a null argument the app starts its own file picker, which the next lines check and
		// answer.
		SdkManager.sharedInstance().openFile(null);
		ShadowActivity activity = shadowOf(AppContext.mCurrentActivity);
		Intent picker = activity.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// Answers as the picker would: OK, with a file URI for the chosen file.
		activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void pickedTextFilesAreAttachedListedAndOpenedAndAnEmptyOneIsRefused() throws Exception
	{
		pointAtServer();
		openSample();

		File dir = Files.createTempDirectory("picked").toFile();
		File note = new File(dir, "note.txt");
		Files.write(note.toPath(), "Delivery on Monday".getBytes("UTF-8"));
		pick(note);
		// The pick is processed on a background thread, so the test polls until the server's
		// attachment count reaches 1.
		runUntil("the file attached", () -> server.workstep(SigningServer.SAMPLE).infoXml().contains("<appliedAttachments>1"));
		try (PDDocument pdf = PDDocument.load(server.workstep(SigningServer.SAMPLE).pdf))
		{
			PDComplexFileSpecification attached = pdf.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get("note.txt");
			assertArrayEquals("Delivery on Monday".getBytes("UTF-8"), attached.getEmbeddedFile().toByteArray());
		}

		// a second file; the app shows its Attachments tab, which lists both, and the user taps the first there
		File list = new File(dir, "list.txt");
		Files.write(list.toPath(), "Chairs, tables".getBytes("UTF-8"));
		pick(list);
		runUntil("the second file attached", () -> server.workstep(SigningServer.SAMPLE).infoXml().contains("<appliedAttachments>2"));
		// A one-element array lets the lambda below store the fragment it finds.
		AttachmentTabFragment[] tab = {null};
		runUntil("the tab lists both files", () -> {
			// Only a fragment with a view counts, since getListView needs one. The count check
			// waits until the second file is listed too.
			for (Fragment fragment : ((FragmentActivity) AppContext.mCurrentActivity).getSupportFragmentManager().getFragments())
				if (fragment instanceof AttachmentTabFragment && fragment.getView() != null)
					tab[0] = (AttachmentTabFragment) fragment;
			return tab[0] != null && tab[0].getListAdapter().getCount() == 2;
		});
		ListView items = tab[0].getListView();
		assertEquals("note.txt", ((NavigationDrawerItem) items.getItemAtPosition(0)).getName());
		assertEquals("list.txt", ((NavigationDrawerItem) items.getItemAtPosition(1)).getName());
		ShadowActivity activity = shadowOf(AppContext.mCurrentActivity);
		// Cleared so that the viewer found below is the tap's, not an activity left from earlier
		// picks.
		activity.clearNextStartedActivities();
		items.performItemClick(null, 0, 0);
		runUntil("the viewer started", () -> activity.peekNextStartedActivity() != null);
		Intent viewer = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		try (InputStream in = app.getContentResolver().openInputStream(viewer.getData()))
		{
			assertArrayEquals("Delivery on Monday".getBytes("UTF-8"), in.readAllBytes());
		}

		// the app checks for an empty file where it attaches offline, on the thread that processes the pick: the
		// connection is gone, and the app works offline
		server.stop();
		// The offline flag sends the pick down the path where the empty-file check is made.
		AppMembers.sIsOffline = true;
		File empty = new File(dir, "empty.txt");
		empty.createNewFile();
		// Reset so that a toast from earlier steps cannot end the wait below.
		ShadowToast.reset();
		pick(empty);
		runUntil("the app's message", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.toast_attachment_0_bytes), ShadowToast.getTextOfLatestToast());
	}
}
