package com.evberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.workstepcontroller.Task;
import com.ixtatia.digitalsignature.android.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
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
public class ClientWorkstepTest extends ClientTestBase
{
	@Test
	public void sampleFromItsLinkIsFilledSignedAndFinished() throws Exception
	{
		teeOut();
		pointAtServer();

		// the page shows
		openSample();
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

	@Test
	public void aCapturedSignatureSignsItsWorkstepWhileAnotherIsShown() throws Exception
	{
		pointAtServer();
		openSample();
		WorkstepDocument sample = WorkstepDocumentHandler.mWorkstepDocument;
		// the Documents tab's open icon shows the quick start guide instead
		NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList);
		AppContext.mCurrentActivity.findViewById(R.id.nav_drawer_title_button_end).performClick();
		runUntil("the guide's pages", () -> WorkstepDocumentHandler.mWorkstepDocument != sample
				&& WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector != null // set after the document
				&& WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded());

		// offline, the capture screen's result for the sample's field: a stroke in a 200 x 80 box
		AppMembers.sIsOffline = true;
		SignatureDataContainer signature = new SignatureDataContainer();
		signature.setSignatureData(new Packet[] {new Packet(10f, 40f, 0.5f, 0), new Packet(100f, 10f, 0.5f, 50),
				new Packet(190f, 70f, 0.5f, 100)});
		Intent result = new Intent();
		result.putExtra(CaptureSignature.INTENT_BUNDLE_SignatureDataContainer, (Parcelable) signature);
		result.putExtra(CaptureSignature.INTENT_BUNDLE_AktRectId, "Signature1");
		result.putExtra(CaptureSignature.INTENT_BUNDLE_AktWorkstepId, sample.getWorkstepId());
		result.putExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxRight, 200f);
		result.putExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxBottom, 80f);
		((DocumentImage) AppContext.mCurrentActivity).onActivityResult(SignHandler.REQUEST_CODE_CAPTURE_SIGNATURE,
				Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(sample.mRects.get(0).mId + " signed", sample.mRects.get(0).mIsCompleted);
	}
}
