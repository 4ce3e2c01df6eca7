package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SigType;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SignatureParams;
import com.evberel.sdk.PredefinedSignRect;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.CaptureSignature;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The rules the signature handler decides: which screen signs which field, which fields are synced
 * before signing, online or offline, and that a cancelled capture changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SignHandlerTest
{
	@Before
	public void setUp()
	{
		AppContext.init(RuntimeEnvironment.getApplication());
		AppMembers.sIsOffline = true;
		AppMembers.sOfflineResult = null;
		AppMembers.sIntentIsRunning = false;
	}

	private static SignatureRectangle field(String id, SigType sigType, String transactionMode)
	{
		SignatureRectangle rect = new SignatureRectangle();
		rect.mId = id;
		rect.mIsEnabled = true;
		rect.mAllowedSigTypes = new AllowedSignatureTypes(id, sigType, true);
		if (transactionMode != null)
		{
			rect.mParamsBundle.putString(Sig.XmlNameParamTransactionMode, transactionMode);
		}
		return rect;
	}

	@Test
	public void eachSignatureTypeIsSignedOnItsScreen()
	{
		assertEquals(SignHandler.SignatureScreen.CaptureSignature,
				SignHandler.getSignatureScreen(field("s1", SigType.biometricsignature, null)));
		assertEquals(SignHandler.SignatureScreen.TransactionCode,
				SignHandler.getSignatureScreen(field("s2", SigType.transactioncode, null)));
		assertEquals(SignHandler.SignatureScreen.TransactionCode,
				SignHandler.getSignatureScreen(field("s3", SigType.transactioncode, "TransactionCodeSenderPlugin")));
		assertEquals(SignHandler.SignatureScreen.RemoteSignature,
				SignHandler.getSignatureScreen(field("s4", SigType.transactioncode, Sig.XmlNameParamTrModTypeRemoteSignature)));
		// the remote mode only counts for transaction code fields
		assertEquals(SignHandler.SignatureScreen.CaptureSignature,
				SignHandler.getSignatureScreen(field("s5", SigType.biometricsignature, Sig.XmlNameParamTrModTypeRemoteSignature)));
	}

	@Test
	public void serverSignedFieldsAreSyncedBeforeSigning()
	{
		Sig sig = new Sig();
		assertNull(SignHandler.getSyncBeforeSigningAction(SignHandler.SignatureScreen.CaptureSignature, sig));
		assertNull(SignHandler.getSyncBeforeSigningAction(SignHandler.SignatureScreen.TransactionCode, sig));
		assertEquals(PostSyncAction.SignRemoteSignatureAfterSync,
				SignHandler.getSyncBeforeSigningAction(SignHandler.SignatureScreen.RemoteSignature, sig));
		sig.mIsBioVerificationEnabled = true;
		assertEquals(PostSyncAction.SignBioVerificationSignatureField,
				SignHandler.getSyncBeforeSigningAction(SignHandler.SignatureScreen.CaptureSignature, sig));
	}

	@Test
	public void aSignatureGoesOnlineOnlyWhenTheAppIsOnlineAndTheDocumentHasNothingToSync()
	{
		WorkstepDocument document = new WorkstepDocument("ws1");
		document.mOfflineFilenames.push("ws1");
		WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();

		assertFalse(SignHandler.isOnlineSign(request, document));
		AppMembers.sIsOffline = false;
		assertTrue(SignHandler.isOnlineSign(request, document));
		// an offline change waits for the sync, so the signature joins it
		document.mOfflineFilenames.push("ws1_1");
		assertFalse(SignHandler.isOnlineSign(request, document));
		// a bio verification needs the server's answer
		request.mUseBioVerification = true;
		assertTrue(SignHandler.isOnlineSign(request, document));
	}

	@Test
	public void aCancelledCaptureChangesNothing()
	{
		WorkstepDocument document = new WorkstepDocument("ws1");
		document.mOfflineFilenames.push("ws1");
		SignatureRectangle rect = field("sig1", SigType.biometricsignature, null);
		document.mRects.add(rect);

		Intent data = new Intent();
		data.putExtra(CaptureSignature.INTENT_BUNDLE_AktRectId, "sig1");
		data.putExtra(CaptureSignature.INTENT_BUNDLE_AktWorkstepId, "ws1");
		data.putExtra(CaptureSignature.INTENT_BUNDLE_SignatureDataContainer, (Parcelable) new SignatureDataContainer());

		assertFalse(SignHandler.handleOnActivityResultCaptureSignature(data, Activity.RESULT_CANCELED, document));
		assertFalse(rect.mIsCompleted);
		assertTrue(rect.mIsEnabled);
		assertEquals(1, document.mOfflineFilenames.size());
		assertNull(AppMembers.sOfflineResult);
	}

	@Test
	public void signingAHandwrittenFieldOpensTheCaptureScreenForIt()
	{
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		AppContext.mCurrentActivity = activity;
		WorkstepDocument document = new WorkstepDocument("ws1");
		document.mOfflineFilenames.push("ws1");
		SignatureRectangle rect = field("sig1", SigType.biometricsignature, null);
		rect.setPage(1);
		rect.getDocRect().set(10f, 20f, 110f, 70f);
		document.mRects.add(rect);
		WorkstepDocumentHandler.mWorkstepDocument = document;
		AppMembers.sDocumentView = new TouchImageViewPager(activity);
		AppMembers.sDocumentView.setAktRect(rect);

		SignHandler.captureSignature();

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CaptureSignature.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(SignHandler.REQUEST_CODE_CAPTURE_SIGNATURE, started.requestCode);
		assertEquals("sig1", started.intent.getStringExtra(CaptureSignature.BUNDLE_AKT_RECT_ID));
		assertEquals("ws1", started.intent.getStringExtra(CaptureSignature.BUNDLE_AKT_WORKSTEP_ID));
		assertEquals(110f, started.intent.getFloatExtra(CaptureSignature.BUNDLE_SIGNRECTDOCRIGHT, 0f), 0f);
		assertFalse(started.intent.getBooleanExtra(CaptureSignature.BUNDLE_BIO_VERIFICATION, true));

		// a completed field is not signed again
		AppMembers.sIntentIsRunning = false;
		rect.mIsCompleted = true;
		SignHandler.captureSignature();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void aPredefinedFieldKeepsItsDocumentThroughACopyAndAParcel()
	{
		PredefinedSignRect rect = new PredefinedSignRect();
		rect.setId("sig2");
		rect.setPage(1);
		rect.setDocRefNumber(2);

		Parcel parcel = Parcel.obtain();
		new PredefinedSignRect(rect).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		PredefinedSignRect received = PredefinedSignRect.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals(2, received.getDocRefNumber());
		assertEquals("sig2", received.getId());
	}

	@Test
	public void aPositioningThatIsNoKnownTypeReadsAsUnknown()
	{
		Bundle params = new Bundle();
		params.putString("positioning", "anywhere");
		assertEquals(SigPositioningType.UNKNOWN, SignatureParams.getSigPositioning(params));
	}

	@Test
	public void aSignatureKeepsTheServersCertificateThroughAParcel()
	{
		SignatureDataContainer signature = new SignatureDataContainer();
		signature.setUseCertificateFromFileSystem(false);
		signature.setCertificateFromServer("MIIBserver");

		Parcel parcel = Parcel.obtain();
		signature.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		SignatureDataContainer received = SignatureDataContainer.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertFalse(received.useCertificateFromFileSystem());
		assertEquals("MIIBserver", received.getCertificateFromServer());
	}
}
