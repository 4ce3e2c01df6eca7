package com.evberel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evberel.handler.SignHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.signature.SignatureRectangle;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.Task;
import com.ixtatia.digitalsignature.android.MainActivity;
import com.ixtatia.digitalsignature.android.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import signingserver.SigningServer;

/**
 * A wrong transaction code: the server's refusal shows as an error, no progress dialog stays on the document, and the
 * right code then signs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WrongTransactionCodeTest extends ClientTestBase
{
	/** Opens the sign task's transaction code dialog, runs until it has the server's answer, and sends the code typed. */
	private void sign(String typed) throws Exception
	{
		Task signTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById("Signature1");
		SignHandler.taskClicked(signTask, true);
		TransactionCodeDialog dialog = TransactionCodeHandler.sTransactionCodeDialog;
		runUntil("the transaction's answer", () -> dialog.getTransactionCodeResult() != null);
		((EditText) dialog.findViewById(R.id.dialog_transaction_code_token_textview)).setText(typed);
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static AlertDialog error()
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			TextView message = dialog.findViewById(android.R.id.message);
			if (dialog.isShowing() && message != null && message.getText().toString().contains("WrongTransactionCode"))
				return (AlertDialog) dialog;
		}
		return null;
	}

	@Test
	public void wrongCodeShowsTheErrorAndTheRightOneThenSigns() throws Exception
	{
		teeOut();
		pointAtServer();
		openSample();

		sign("000000");
		runUntil("the error", () -> error() != null);
		error().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse("a progress dialog stays", dialog instanceof ProgressDialog && dialog.isShowing());

		// the code that the server texted, still valid
		Matcher code = Pattern.compile("transaction code (\\d{6})").matcher(log.toString("UTF-8"));
		code.find();
		sign(code.group(1));
		runUntil("the field signed", () -> server.workstep(SigningServer.SAMPLE).infoXml().contains("<appliedSignatures>1"));
		try (PDDocument pdf = PDDocument.load(server.workstep(SigningServer.SAMPLE).pdf))
		{
			// the signature's stamp
			assertTrue(pdf.getPage(0).getResources().getXObjectNames().iterator().hasNext());
		}
	}

	@Test
	public void aCodeIsSentForTheFieldWhenNoDialogIsOpen() throws Exception
	{
		teeOut();
		pointAtServer();
		openSample();
		// as after the document screen was destroyed, with no transaction code dialog made again
		TransactionCodeHandler.onDestroy();
		TransactionCodeHandler.sTransactionCodeDialog = null;

		for (SignatureRectangle field : WorkstepDocumentHandler.mWorkstepDocument.mRects)
			if (field.mId.equals("Signature1"))
				TransactionCodeHandler.sendTransactionCode_v2(field, false);
		runUntil("the transaction code", () -> Pattern.compile("transaction code \\d{6}").matcher(log.toString("UTF-8")).find());
	}

	@Test
	public void aRefusalWithoutAnErrorNameShowsTheServersMessage() throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		TransactionCodeHandler.handleSendTransactionCode_v2Result(new ErrorInfo((String) null, "The code cannot be sent."));
		shadowOf(Looper.getMainLooper()).idle();

		boolean shown = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			TextView message = dialog.findViewById(android.R.id.message);
			shown |= dialog.isShowing() && message != null && message.getText().toString().equals("The code cannot be sent.");
		}
		assertTrue(shown);
	}
}
