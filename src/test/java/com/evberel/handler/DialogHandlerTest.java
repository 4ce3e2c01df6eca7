/*
 * Shows the server credentials dialog on a fully set-up MainActivity, with arguments that name an
 * async task id no queued request carries. It then presses OK and checks that the dialog closes
 * even though there is no request for it to resume.
 */
package com.evberel.handler;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.evberel.ClientTestBase;
import com.evberel.identifier.StaticIdentifier;
import com.ixtatia.digitalsignature.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The server credentials dialog, as the document screen shows it when a request needs the user's name and password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogHandlerTest extends ClientTestBase
{
	@Test
	public void okInTheServerCredentialsDialogWhoseRequestIsGoneClosesIt()
	{
		pointAtServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Bundle args = new Bundle();
		// The value only has to match no queued task, so the OK handler finds nothing to retry and
		// must still close the dialog.
		args.putString("asyncTaskId", "no longer queued");
		activity.showDialog(StaticIdentifier.DIALOG_SERVER_AUTHENTICATION_REQUIRED_ERROR, args);
		// Idle the main looper so any work queued by showing the dialog runs before ShadowDialog
		// hands it back.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle again so a dismissal posted by the click handler takes effect before isShowing is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
