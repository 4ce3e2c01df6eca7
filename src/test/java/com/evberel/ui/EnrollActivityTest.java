/*
 * Drives EnrollActivity under Robolectric with a listener on the shared EnrollSdkManager that
 * records its callbacks in mEvents as text. Each test sets the static
 * EnrollActivity.sNumberOfRequiredSigns before opening the activity, and the grid's slot count
 * then follows it. The tests check that lowering the required count keeps signatures already
 * added. They also check that an enrol result or an error reaches the listener and sets how the
 * activity ends. tearDown destroys the manager after each test, and the next setUp registers a new
 * listener.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.GridView;

import com.evberel.helper.AppContext;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.enroll.EnrollEventListener;
import com.evberel.sdk.enroll.EnrollSdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.SignatureImageAdapter;
import com.evberel.webservice.result.EnrollResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.repackage.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Enrolment: the screen asks for as many signatures as enrolment requires, and the server's
 * answer to the enrol call reaches the EnrollSdkManager's listener.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the signature view draws with paths
public class EnrollActivityTest
{
	/**
	 * Callbacks are recorded in call order, each entry ending in ';', so one string comparison
	 * checks both which events fired and their order.
	 */
	private final StringBuilder mEvents = new StringBuilder();

	@Before
	public void setUp()
	{
		AppContext.init(RuntimeEnvironment.getApplication());
		// Only the server error and enrol-finished callbacks record anything. The verification
		// callback is ignored, and onSDKError returns false.
		EnrollSdkManager.sharedInstance().setEnrollEventListener(new EnrollEventListener()
		{
			public void onBiometricServerErrorOccurred(String errorMessage) { mEvents.append("error;"); }
			public void onEnrollDidFinish(boolean isEnrolled) { mEvents.append("enrolled=").append(isEnrolled).append(';'); }
			public void onVerificationDidFinish(boolean didVerify, int score) { }
			public boolean onSDKError(ApplicationEventListener.SDKError error, Exception exception) { return false; }
		});
	}

	@After
	public void tearDown()
	{
		// The manager is a shared instance, so it is torn down after every test rather than left
		// for the next one.
		EnrollSdkManager.onDestroy();
	}

	private EnrollActivity open()
	{
		// Only create() runs, not start or resume. That is enough for the grid to exist and for
		// handleEnrollTaskResult to be called directly.
		return Robolectric.buildActivity(EnrollActivity.class).create().get();
	}

	@Test
	public void theGridOffersOneSlotPerRequiredSignature()
	{
		// No setting stored (the test machine has no encrypted preferences): the count stays.
		EnrollActivity.sNumberOfRequiredSigns = 2;
		EnrollActivity activity = open();

		// The static is checked as well as the grid, because creating the activity could have
		// replaced it from a stored setting.
		assertEquals(2, EnrollActivity.sNumberOfRequiredSigns);
		assertEquals(2, ((GridView) activity.findViewById(R.id.enroll_signature_grid)).getAdapter().getCount());
	}

	@Test
	public void aLowerRequiredCountKeepsTheSignaturesDone()
	{
		EnrollActivity.sNumberOfRequiredSigns = 5;
		// With five required, the adapter starts with five slots, all of them placeholders.
		SignatureImageAdapter adapter = (SignatureImageAdapter)
			((GridView) open().findViewById(R.id.enroll_signature_grid)).getAdapter();
		Bitmap first = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Bitmap second = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		adapter.addSignature(first);
		adapter.addSignature(second);

		// five required, two signed, three placeholders: the setting goes down to three
		adapter.onPreferenceNumberOfRequiredSignsChanged(3);

		// Trace: 5 slots hold 2 signatures and 3 placeholders. Lowering the setting to 3 leaves
		// the 2 signatures and 1 placeholder, which makes 3.
		assertEquals(3, adapter.getCount());
		// The same bitmap objects stay at positions 0 and 1, so the signatures are kept, not
		// recreated.
		assertSame(first, adapter.getItem(0));
		assertSame(second, adapter.getItem(1));
	}

	@Test
	public void theServersAnswerReachesTheListener()
	{
		EnrollActivity completed = open();
		// The outcome EnrollCompleted yields only onEnrollDidFinish(true), and the activity sets
		// RESULT_OK.
		completed.handleEnrollTaskResult(new EnrollResult(enrollResult("EnrollCompleted")));
		assertEquals("enrolled=true;", mEvents.toString());
		assertEquals(Activity.RESULT_OK, shadowOf(completed).getResultCode());

		// Clear the record so the second activity's events are compared on their own.
		mEvents.setLength(0);
		EnrollActivity failed = open();
		// An ErrorInfo instead of a result yields the error callback, then
		// onEnrollDidFinish(false), and the activity finishes.
		failed.handleEnrollTaskResult(new ErrorInfo(new Exception("no server"), "EnrollActivityTest"));
		assertEquals("error;enrolled=false;", mEvents.toString());
		assertTrue(failed.isFinishing());
	}

	/**
	 * Builds the EnrollDynamicProfile_v1Response tree that EnrollResult reads. The response wraps
	 * the result, which holds requestID, baseResult ok and okInfo. okInfo holds the given outcome,
	 * the enrol counts and profile id, an empty rejectedSignatures and a normalisation flag. All
	 * values are strings, as SOAP properties carry them.
	 */
	private static SoapObject enrollResult(String outcome)
	{
		SoapObject infoEnrollOk = new SoapObject("", "infoEnrollOk")
			.addProperty("dbSigIdsRemovedOnEnrollComplete", "")
			.addProperty("nrEnrolled", "3")
			.addProperty("nrNotVerificationEnabledSignaturesInProfile", "0")
			.addProperty("profileId", "p1");
		SoapObject okInfo = new SoapObject("", "okInfo")
			.addProperty("enrollResult", outcome)
			.addProperty("infoEnrollOk", infoEnrollOk)
			.addProperty("rejectedSignatures", new SoapObject("", "rejectedSignatures"))
			.addProperty("signatureNormalizationActive", "false");
		SoapObject result = new SoapObject("", "EnrollDynamicProfile_v1Result")
			.addProperty("requestID", "r1")
			.addProperty("baseResult", "ok")
			.addProperty("okInfo", okInfo);
		return new SoapObject("", "EnrollDynamicProfile_v1Response").addProperty("EnrollDynamicProfile_v1Result", result);
	}
}
