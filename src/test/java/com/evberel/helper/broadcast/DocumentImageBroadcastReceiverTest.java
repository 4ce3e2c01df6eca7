package com.evberel.helper.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A signature that the capture screen sends for bio verification reaches the document screen as a
 * captured signature; the verification answers sent back under the same action do not.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentImageBroadcastReceiverTest
{
	@Test
	public void onlySignaturesForVerificationAreHandedOn()
	{
		final List<Intent> handled = new ArrayList<>();
		DocumentImage documentImage = new DocumentImage()
		{
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				assertEquals(1, requestCode);
				assertEquals(Activity.RESULT_OK, resultCode);
				handled.add(data);
			}
		};
		DocumentImageBroadcastReceiver receiver = new DocumentImageBroadcastReceiver(documentImage);

		Intent request = new Intent(CaptureSignature.INTENT_BIO_VERIFICATION_ACTION)
				.putExtra(CaptureSignature.INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, CaptureSignature.BIO_VERIFICATION_REQUEST);
		Intent answer = new Intent(CaptureSignature.INTENT_BIO_VERIFICATION_ACTION)
				.putExtra(CaptureSignature.INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, CaptureSignature.BIO_VERIFICATION_OK);
		receiver.onReceive(RuntimeEnvironment.getApplication(), answer);
		receiver.onReceive(RuntimeEnvironment.getApplication(), request);

		assertEquals(1, handled.size());
		assertSame(request, handled.get(0));
	}
}
