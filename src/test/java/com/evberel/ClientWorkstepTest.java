package com.evberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.workstepcontroller.Task;
import com.ixtatia.digitalsignature.android.MainActivity;
import com.ixtatia.digitalsignature.android.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import signingserver.SigningServer;

/**
 * The client's own jobs against the signing server's stand-in: the sample workstep is loaded from its link,
 * its page shows, its text field is filled through form filling, its field is signed with a transaction code
 * (the code that the server "texts" is read from its log) and the workstep is finished from the menu; the
 * server's PDF then holds the field's value and the signature's image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientWorkstepTest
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

	/** Runs the main looper, with real time for the background tasks, until the condition holds (at most 60 s). */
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

	@Test
	public void sampleFromItsLinkIsFilledSignedAndFinished() throws Exception
	{
		server = new SigningServer(0, Files.createTempDirectory("worksteps").toFile());
		server.start();
		// spinners report a selection as on a device: once it changes, not on every setSelection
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
		AppContext.mPreferences.putString(app.getString(R.string.pref_key_server_url), "http://127.0.0.1:" + server.getPort());
		Uri link = Uri.parse("significant://open?protocol=http&server=127.0.0.1&port=" + server.getPort()
				+ "&WorkstepId=" + SigningServer.SAMPLE);
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();

		// the page shows
		runUntil("the sample's page image", () -> WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded()
				&& AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurView() != null
				&& AppMembers.sDocumentView.getCurView().getBitmap() != null);
		WorkstepDocument document = WorkstepDocumentHandler.mWorkstepDocument;
		assertEquals(1, document.getPageNumbers());

		// the signature, with the transaction code that the server texts
		Task signTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById("Signature1");
		SignHandler.taskClicked(signTask, true);
		Pattern code = Pattern.compile("transaction code (\\d{6})");
		runUntil("the transaction code", () -> code.matcher(log.toString("UTF-8")).find());
		Matcher matcher = code.matcher(log.toString("UTF-8"));
		matcher.find();
		TransactionCodeDialog dialog = TransactionCodeHandler.sTransactionCodeDialog;
		runUntil("the transaction's answer", () -> dialog.getTransactionCodeResult() != null);
		((EditText) dialog.findViewById(R.id.dialog_transaction_code_token_textview)).setText(matcher.group(1));
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		runUntil("the field signed", () -> server.workstep(SigningServer.SAMPLE).infoXml().contains("<appliedSignatures>1"));

		// the text field, through form filling
		Task formsTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
				.getTaskById("FormsGroup1");
		FormFillingHandler.taskClicked(formsTask, false, false);
		EditText input = FormFillingHandler.sharedInstance().getEdittext();
		input.setText("Jane Roe");
		FormFillingHandler.endFormFillingMode(true);
		runUntil("the form filled", () -> server.workstep(SigningServer.SAMPLE).infoXml().contains("<filledFormGroups>1"));

		// finish, as the menu does
		shadowOf(AppContext.mCurrentActivity).clickMenuItem(R.id.opt_finish);
		shadowOf(Looper.getMainLooper()).idle();
		// the user confirms
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil("the workstep finished", () -> server.workstep(SigningServer.SAMPLE).infoXml().contains("<workstepFinished>1"));

		try (PDDocument pdf = PDDocument.load(server.workstep(SigningServer.SAMPLE).pdf))
		{
			assertEquals("Jane Roe", pdf.getDocumentCatalog().getAcroForm().getField("Name").getValueAsString());
			// the signature field's area (72, 500, 250 x 80 points from the lower left) holds the blue stamp
			BufferedImage page = new PDFRenderer(pdf).renderImageWithDPI(0, 72);
			int blue = 0;
			for (int x = 72; x < 322; x++)
				for (int y = page.getHeight() - 580; y < page.getHeight() - 500; y++)
				{
					int rgb = page.getRGB(x, y);
					blue += (rgb & 0xff) > ((rgb >> 16) & 0xff) + 60 ? 1 : 0;
				}
			assertTrue("blue pixels in the field: " + blue, blue > 200);
		}
	}
}
