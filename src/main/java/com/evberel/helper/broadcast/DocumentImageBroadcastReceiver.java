package com.evberel.helper.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;

/**
 * Receives the local "bio-verification" broadcasts for the document screen. CaptureSignature sends
 * its captured signature with status BIO_VERIFICATION_REQUEST instead of finishing; the document
 * screen then handles it as a captured signature (request code 1, RESULT_OK), which sends it to the
 * server for verification. The answers that the document screen sends back to CaptureSignature
 * under the same action (OK, errors) are not for it and are ignored.
 */
public class DocumentImageBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Request code under which DocumentImage.onActivityResult handles a captured signature.
	 */
	private static final int REQUEST_CODE_CAPTURE_SIGNATURE = 1;

	private final DocumentImage mDocumentImage;

	public DocumentImageBroadcastReceiver(DocumentImage documentImage)
	{
		mDocumentImage = documentImage;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		int status = intent.getIntExtra(CaptureSignature.INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, -1);
		// Only the capture screen's request is handled; the document screen's own answers under
		// the same action arrive here too and would otherwise be taken for a new signature.
		if (status != CaptureSignature.BIO_VERIFICATION_REQUEST)
		{
			return;
		}
		SIGNificantLog.d("DocumentImageBroadcastReceiver, signature for bio verification received");
		// Going through the activity-result path gives the signature the same handling as one
		// returned by a finished CaptureSignature.
		mDocumentImage.onActivityResult(REQUEST_CODE_CAPTURE_SIGNATURE, Activity.RESULT_OK, intent);
	}
}
