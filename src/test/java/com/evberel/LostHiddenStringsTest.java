package com.evberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.evberel.enums.DigestAlgorithms;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.signature.HashBinding;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.SOPeSAWActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Jobs go on past hidden strings whose cipher text is lost (empty inputs, empty key tables): each decoder runs to its
 * end and decodes nothing, and the job meets an unknown string.
 */
@RunWith(RobolectricTestRunner.class)
public class LostHiddenStringsTest
{
	@Before
	public void setUp()
	{
		// The handlers read the app context, so it is set up before each test.
		AppContext.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * The first call ends in NoSuchAlgorithmException and the second in IllegalArgumentException,
	 * because the algorithm names cannot be matched without their hidden strings.
	 */
	@Test
	public void hashesMeetAnUnknownDigestAlgorithmInTheirCallersCatch()
	{
		// the sign-on-phone token's log line and the hash binding of a signature
		assertThrows(NoSuchAlgorithmException.class,
				() -> HashBinding.fromData("token".getBytes(StandardCharsets.UTF_8), DigestAlgorithms.Sha256));
		// a server's document hash information names an algorithm that is not known here
		assertThrows(IllegalArgumentException.class, () -> DigestAlgorithms.fromString("SHA-256"));
	}

	@Test
	public void theSignAnywhereScreenOpensWithAnHttpsLink()
	{
		SOPeSAWActivity activity = Robolectric.buildActivity(SOPeSAWActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/workstep?id=1"))).setup().get();
		// A screen that is not finishing shows that the link was taken without its strings.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aBulkFileWithoutProtocolLoadsItsWorksteps()
	{
		// the device is offline, so the worksteps wait for their download (no document screen here to show it)
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.clearAllNetworks();
		// Returns true even though the worksteps cannot be downloaded offline. Both ids are still
		// listed.
		assertTrue(WorkstepDocumentHandler.getWorkstepsFromBulkLoadXMLFileString("<SIGNificantControl>"
				+ "<Bulkloading server=\"127.0.0.1\"><Worksteps><Workstep id=\"first\" /><Workstep id=\"second\" />"
				+ "</Worksteps></Bulkloading></SIGNificantControl>"));
		List<String> ids = new ArrayList<>();
		for (WorkstepDocument document : WorkstepDocumentHandler.mWorkstepDocumentList)
			ids.add(document.getWorkstepId());
		assertTrue(ids.toString(), ids.contains("first") && ids.contains("second"));
	}

	@Test
	public void theFreeSignatureCounterRenewsNextMonthWithoutItsLifetime()
	{
		// what the signature screen's Accept asks the counter
		WorkstepCounter.loadWorkstepCounterFromFile();
		WorkstepCounter counter = WorkstepCounter.sharedInstance();
		Date created = counter.getCreationDateAsDate();
		Date next = counter.getNextNewCounterDate();
		// Date's month is zero-based and wraps, so a counter created in December (11) renews in
		// month 0, January.
		assertEquals((created.getMonth() + 1) % 12, next.getMonth());
		// The new counter starts on the first day of the month.
		assertEquals(1, next.getDate());
	}
}
