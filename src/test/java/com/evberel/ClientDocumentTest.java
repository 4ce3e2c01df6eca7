package com.evberel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.provider.SIGNificantFileProvider;
import com.ixtatia.digitalsignature.android.MainActivity;
import com.ixtatia.digitalsignature.android.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import signingserver.SigningServer;

/**
 * The client's document jobs against the signing server's stand-in, as ClientWorkstepTest drives them: Send from
 * the menu hands the server's PDF to another app, Save as from the menu writes it to the device under the user's
 * name, a link to a workstep that the server no longer has removes it with the app's own message, and the Documents
 * tab's open icon opens the quick start guide that the app puts into its data folder as an ad hoc workstep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientDocumentTest extends ClientTestBase
{
	@Test
	public void sendHandsTheServersPdfToAnotherApp() throws Exception
	{
		open(SigningServer.SAMPLE);
		runUntil("the sample's pages", () -> WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded());
		shadowOf(AppContext.mCurrentActivity).clickMenuItem(R.id.opt_send);
		shadowOf(Looper.getMainLooper()).idle();
		// the file-name dialog: the user keeps the name
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil("the chooser", () -> shadowOf(AppContext.mCurrentActivity).peekNextStartedActivity() != null);

		Intent send = shadowOf(AppContext.mCurrentActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(Files.readAllBytes(server.workstep(SigningServer.SAMPLE).pdf.toPath()), Files.readAllBytes(
				new File(SIGNificantFileProvider.getSharedFolder(), attached.getLastPathSegment()).toPath()));
	}

	@Test
	public void saveAsWritesTheServersPdfUnderTheUsersName() throws Exception
	{
		open(SigningServer.SAMPLE);
		runUntil("the sample's pages", () -> WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded());
		MenuBuilder menu = new MenuBuilder(AppContext.mCurrentActivity);
		AppContext.mCurrentActivity.onCreateOptionsMenu(menu);
		AppContext.mCurrentActivity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.opt_save).isVisible());
		shadowOf(AppContext.mCurrentActivity).clickMenuItem(R.id.opt_save);
		shadowOf(Looper.getMainLooper()).idle();
		// the file-name dialog: the user names the file
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("Signed copy");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File saved = new File(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly(), "Signed copy.pdf");
		runUntil("the saved file", saved::exists);

		try (PDDocument copy = PDDocument.load(saved); PDDocument original = PDDocument.load(server.workstep(SigningServer.SAMPLE).pdf))
		{
			assertEquals(original.getNumberOfPages(), copy.getNumberOfPages());
			assertEquals(new PDFTextStripper().getText(original), new PDFTextStripper().getText(copy));
		}
	}

	@Test
	public void linkToAWorkstepThatTheServerNoLongerHasRemovesIt() throws Exception
	{
		String message = app.getString(R.string.ERROR_12461);
		open("gone");
		runUntil("the app's message", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
			return dialog != null && dialog.isShowing() && text != null && message.contentEquals(text.getText());
		});
		assertFalse(WorkstepDocumentHandler.getWorkstepIds().contains("gone"));
	}

	@Test
	public void openIconOpensTheQuickStartGuideAsAnAdHocWorkstep() throws Exception
	{
		pointAtServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		File folder = new File(Environment.getExternalStorageDirectory(), "SIGNificant_Data");
		assertTrue(new File(folder, "demo_contract_form.pdf").isFile());
		// the Documents tab's top bar comes first
		activity.findViewById(R.id.nav_drawer_title_button_end).performClick();
		runUntil("the guide's pages", () -> WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector != null // set after the document
				&& WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded());

		File onServer = server.workstep(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer()).pdf;
		try (InputStream raw = app.getResources().openRawResource(R.raw.quickstart_guide);
				PDDocument guide = PDDocument.load(raw); PDDocument workstep = PDDocument.load(onServer))
		{
			assertEquals(guide.getNumberOfPages(), workstep.getNumberOfPages());
			assertEquals(new PDFTextStripper().getText(guide), new PDFTextStripper().getText(workstep));
		}
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-port") // the drawer overlays the document
	public void closingTheDrawerGivesThePageButtonsBack() throws Exception
	{
		openSample();
		// a document screen without a thumbnail list
		ThumbnailHandler.sharedInstance().mThumbnailListView = null;
		NavigationDrawerHandler drawer = NavigationDrawerHandler.sharedInstance();
		View page = AppContext.mCurrentActivity.findViewById(R.id.page);

		// without the slide, which needs drawing that the test does not do
		drawer.mDrawerLayout.openDrawer(drawer.mNavigationDrawer, false);
		assertFalse(page.isClickable());
		drawer.mDrawerLayout.closeDrawer(drawer.mNavigationDrawer, false);
		assertTrue(page.isClickable());
	}
}
