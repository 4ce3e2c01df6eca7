/*
 * An Android screen that captures a handwritten signature and returns it to the caller as a result
 * intent. After the base signing activity accepts a finished signature, processCompletedSignature
 * packs the signature data, colours, screen-to-document matrix and bounding boxes into one intent.
 * It then takes one of three paths: broadcast a bio-verification request and wait for a local
 * broadcast reply, show a free-workstep dialog whose OK button finishes, or finish at once. The
 * receiver is registered in onCreate and unregistered in onDestroy, and location updates follow
 * the lifecycle callbacks. The current rect and workstep ids survive rotation through the hash
 * returned by onRetainNonConfigurationInstance.
 */
package com.evberel.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.SignatureModes;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;

import java.io.File;
import java.util.HashMap;

/**
 * Implements the permission-result callback so that a granted location permission can restart
 * location tracking while this screen is open.
 */
public class CaptureSignature extends AbstractDalnedorSigningActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Bundle key for the message text handed to showDialog for the three bio error dialogs; both
	 * the create and the prepare step read it back.
	 */
	private static final String BUNDLE_KEY_ERROR_MESSAGE = "ErrorMessage";
	/**
	 * Boolean extra in the starting intent; when absent, getBoolean yields false and no bio
	 * verification is requested.
	 */
	public static final String BUNDLE_BIO_VERIFICATION = "BioVerification";
	/**
	 * Status value the receiver compares against the broadcast's status extra; the matching code
	 * string appends the decimal form of the int to "ERROR_".
	 */
	public static final int BIO_VERIFICATION_ERROR = 0x3240;
	public static final String BIO_VERIFICATION_ERROR_CODE = "ERROR_" + BIO_VERIFICATION_ERROR;
	public static final int BIO_VERIFICATION_DECRYPT_ERROR = 0x3461;
	public static final String BIO_VERIFICATION_DECRYPT_ERROR_CODE = "ERROR_" + BIO_VERIFICATION_DECRYPT_ERROR;
	public static final int BIO_VERIFICATION_USER_SUSPENDED_ERROR = 0x345F;
	public static final String BIO_VERIFICATION_USER_SUSPENDED_ERROR_CODE = "ERROR_"
			+ BIO_VERIFICATION_USER_SUSPENDED_ERROR;
	/**
	 * Extra keys and action of the bio-verification broadcast; the same action is used for the
	 * outgoing request and the incoming reply.
	 */
	public static final String INTENT_BIO_VERIFICATION_UNLOCALIZED_ERROR = "unlocalizedError";
	public static final String INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY = "status";
	public static final String INTENT_BIO_VERIFICATION_ERROR_CODE_BUNDLE_KEY = "internalErrorCode";
	public static final String INTENT_BIO_VERIFICATION_ACTION = "bio-verification";
	/**
	 * Status put on the outgoing request. Because the request uses the action this activity's own
	 * receiver listens for, the receiver also gets the request, but status 1 matches none of its
	 * branches and is ignored.
	 */
	public static final int BIO_VERIFICATION_REQUEST = 1;
	public static final int BIO_VERIFICATION_OK = 2;
	public static final int BIO_VERIFICATION_OTHER_ERROR = 3;

	/**
	 * Dialog ids passed to showDialog and dispatched by internalCreateDialog and
	 * internalPrepareDialog.
	 */
	protected static final int DIALOG_NETWORK_ERROR_GENERIC_UNKNOWN = 1;
	public static final int DIALOG_BIO_PROGRESS = 3;
	public static final int DIALOG_BIO_VERIFICATION_ERROR = 4;
	public static final int DIALOG_BIO_USER_SUSPENDED_ERROR = 5;
	public static final int DIALOG_BIO_DECRYPT_ERROR = 6;

	public static final int DIALOG_FREE_WORSTEP_SIGNS_LEFT = 7;
	public static final int DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT = 8;
	public static final int DIALOG_ENABLE_LOCATION = 9;

	/**
	 * Keys read from the starting intent's extras in onCreate.
	 */
	public static final String BUNDLE_AKT_RECT_ID = "bundle_aktRectId";
	public static final String BUNDLE_AKT_WORKSTEP_ID = "bundle_aktWorkstepId";
	/**
	 * When this extra is missing, getFloat returns 0, which makes onCreate fall back to the
	 * graphics-resolution preference.
	 */
	public static final String BUNDLE_DPI = "DPI";

	/**
	 * bundle key for the result intent passed on to the free workstep dialogs
	 */
	private static final String BUNDLE_INTENT = "intentBundleKey";

	/**
	 * Arguments for the two free-workstep dialogs: the count left, the next counter date and the
	 * maximum free count.
	 */
	private static final String BUNDLE_FREE_WORSTEP_SIGN = "freeWorkstepSign";
	private static final String BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE = "freeWorkstepSignsNextDate";
	private static final String BUNDLE_FREE_WORSTEP_SIGN_LEFT = "freeWorkstepSignsLeft";

	/**
	 * Set from the starting intent, then overridden by the retained hash after a configuration
	 * change; copied into the result intent and used to decide whether the skip button is visible.
	 */
	private String mAktRectId;
	private String mAktWorkstepId;

	public static final String INTENT_BUNDLE_SignatureColors = "com.evberel.signature.SignatureColors";
	public static final String INTENT_BUNDLE_SignatureThicknesses = "com.evberel.signature.Thicknesses";
	public static final String INTENT_BUNDLE_SignatureDataContainer = "com.evberel.signature.SignatureDataContainer";
	/**
	 * Exactly one of this path key and the parcelable container key is put in the result,
	 * depending on the packet count.
	 */
	public static final String INTENT_BUNDLE_SignatureDataContainerPath = "com.evberel.signature.SignatureDataContainerPath";

	/**
	 * Holds the nine floats filled in by Matrix.getValues.
	 */
	public static final String INTENT_BUNDLE_Screen2DocMatrix = "com.evberel.signature.Screen2DocMatrix";
	public static final String INTENT_BUNDLE_AktRectId = "com.evberel.signature.ibundle_aktRectId";
	public static final String INTENT_BUNDLE_AktWorkstepId = "com.evberel.signature.ibundle_aktWorkstepId";

	/**
	 * The sign area in document coordinates, without the date/location extension.
	 */
	public static final String INTENT_BUNDLE_SignAreaDocLeft = "com.evberel.signature.SignAreaDocLeft";
	public static final String INTENT_BUNDLE_SignAreaDocTop = "com.evberel.signature.SignAreaDocTop";
	public static final String INTENT_BUNDLE_SignAreaDocRight = "com.evberel.signature.SignAreaDocRight";
	public static final String INTENT_BUNDLE_SignAreaDocBottom = "com.evberel.signature.SignAreaDocBottom";

	/**
	 * The drawn signature's box, widened when a timestamp or signed-with text is shown.
	 */
	public static final String INTENT_BUNDLE_SignatureBoundingBoxLeft = "com.evberel.signature.SignatureBoundingBoxLeft";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxTop = "com.evberel.signature.SignatureBoundingBoxTop";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxRight = "com.evberel.signature.SignatureBoundingBoxRight";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxBottom = "com.evberel.signature.SignatureBoundingBoxBottom";

	/**
	 * Keys under which the ids are stored in the hash kept across a configuration change.
	 */
	private static final String LASTCONFIG_aktRectId = "last_aktRectId";
	private static final String LASTCONFIG_aktWorkstepId = "last_aktWorkstepId";

	/**
	 * Created the first time DIALOG_BIO_PROGRESS is built; the receiver and showBioErrorDialog
	 * dismiss it.
	 */
	ProgressDialog mProgressDialog = null;

	/**
	 * Handles bio-verification replies; missing status or error-code extras read as -1.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra(CaptureSignature.INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, -1);
			int errCode = intent.getIntExtra(CaptureSignature.INTENT_BIO_VERIFICATION_ERROR_CODE_BUNDLE_KEY, -1);

			String unlocalizedError = null;

			if (intent.hasExtra(INTENT_BIO_VERIFICATION_UNLOCALIZED_ERROR)) {
				unlocalizedError = intent.getStringExtra(INTENT_BIO_VERIFICATION_UNLOCALIZED_ERROR);
			}

			// Looks the view up again if it is not set, because the branches below clear it or
			// finish through it.
			if (mSigView == null) {
				mSigView = (SigView) findViewById(R.id.SigView);
			}

			// A successful verification finishes with RESULT_FIRST_USER (value 1) and an empty
			// intent instead of RESULT_OK with the signature intent.
			if (status == BIO_VERIFICATION_OK) {
				mProgressDialog.dismiss();
				finishWithResult(RESULT_FIRST_USER, new Intent());
			} else if (status == BIO_VERIFICATION_ERROR) {
				showBioErrorDialog(errCode, unlocalizedError, CaptureSignature.DIALOG_BIO_VERIFICATION_ERROR);
			} else if (status == BIO_VERIFICATION_DECRYPT_ERROR) {
				showBioErrorDialog(errCode, unlocalizedError, CaptureSignature.DIALOG_BIO_DECRYPT_ERROR);
			} else if (status == BIO_VERIFICATION_USER_SUSPENDED_ERROR) {
				showBioErrorDialog(errCode, unlocalizedError, CaptureSignature.DIALOG_BIO_USER_SUSPENDED_ERROR);
			} else if (status == BIO_VERIFICATION_OTHER_ERROR) {
				// For the generic error status, the screen finishes as cancelled only if the
				// signature view could be found.
				mProgressDialog.dismiss();
				if (mSigView != null) {
					finishWithResult(RESULT_CANCELED, new Intent());
				}
			}
		}
	};

	/**
	 * Dismisses the progress dialog and clears the signature so the user must sign again, then
	 * picks the message text. A non-negative errCode is treated as a string resource id and
	 * resolved through getString; otherwise the raw text from the broadcast is used.
	 */
	void showBioErrorDialog(int errCode, String unlocalizedError, int dialogID) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (mSigView != null) {
			mSigView.clear();
			setSignatureAvailable(false);
		}

		Bundle b = new Bundle();
		if (errCode >= 0) {
			// errCode was found in intent bundle and now will be converted to
			// localized string
			b.putString(BUNDLE_KEY_ERROR_MESSAGE, getString(errCode));
		} else if (unlocalizedError != null && !TextUtils.isEmpty(unlocalizedError)) {
			// directly use unlocalized error string
			b.putString(BUNDLE_KEY_ERROR_MESSAGE, unlocalizedError);
		} else {
			// With neither a code nor text, no dialog is shown, but the signature has already been
			// cleared.
			return;
		}

		// Showing a dialog while the activity is finishing is skipped.
		if (!isFinishing()) {
			showDialog(dialogID, b);
		}
	}

	/**
	 * A cancelled result also clears the drawn signature; a null intent is replaced so setResult
	 * always receives an intent.
	 */
	void finishWithResult(int resultCode, Intent intentForResult) {
		if (resultCode == RESULT_CANCELED && mSigView != null) {
			mSigView.clear();
		}

		if (intentForResult == null) {
			intentForResult = new Intent();
		}

		setResult(resultCode, intentForResult);

		SIGNificantLog.d("CaptureSignature, finishWithResult, calling finish, leaving CaptureSignature!");
		finish();
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SIGNificantLog.d("CaptureSignature, onCreate");

		// The superclass is created first; mSigView is null-checked at every use in this method.
		super.onCreate(savedInstanceState);

		// Registered before anything else so replies to a bio request are not missed; onDestroy
		// removes it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(INTENT_BIO_VERIFICATION_ACTION));

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// DPI
			if (mSigView != null) {
				// A missing DPI extra sets 0 here, which the check below then replaces.
				mSigView.setDPI(bundle.getFloat(BUNDLE_DPI));
			}

			// Bio verification
			mIsBioVerificationNeeded = bundle.getBoolean(BUNDLE_BIO_VERIFICATION);

			mAktRectId = bundle.getString(BUNDLE_AKT_RECT_ID);
			mAktWorkstepId = bundle.getString(BUNDLE_AKT_WORKSTEP_ID);
		}

		if (mSigView != null) {
			if (mSigView.getDPI() <= 0.0f) {
				String pref_gfx_resolution = AppContext.mPreferences.getString(getResources().getString(
						R.string.pref_key_gfx_resolution), getResources().getString(
						R.string.pref_default_gfx_resolution));

				// The preference string is parsed as a float, for example "160" gives 160f;
				// non-numeric text throws NumberFormatException.
				float mDPI = Float.valueOf(pref_gfx_resolution);

				mSigView.setDPI(mDPI);
			}

			SIGNificantLog.d("CaptureSignature onCreate, DPI: " + mSigView.getDPI());
			SIGNificantLog.d("CaptureSignature onCreate, mView.mSigPositioning: " + mSigView.getSigPositioning());
		}

		// Change of orientation
		Object data = getLastNonConfigurationInstance();
		// Values from the previous instance win over the intent extras, so rotation keeps the ids
		// already in use.
		if (data != null) {
			HashMap<String, Object> hash = (HashMap<String, Object>) data;
			mAktRectId = (String) hash.get(LASTCONFIG_aktRectId);
			mAktWorkstepId = (String) hash.get(LASTCONFIG_aktWorkstepId);
		}

		if (mSkipButton != null) {
			mSkipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(mAktRectId));
		}

		// Permission prompts run only on a fresh start, not after rotation or state restore, so
		// the user is not asked again.
		if ((savedInstanceState == null) && (data == null)) {
			LocationHandler.handleLocationAndStoragePermissions(false, true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Updates start on every start, paired with LocationHandler.onStop in onStop.
		LocationHandler.startLocationUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SIGNificantLog.d("Significant", "CaptureSignature, onResume!");

		LocationHandler.onResume();

		SIGNificantLog.d("bildschirmdiagonale: " + Calculate.CalcScreenDiagonal(getResources()));

		// set the signmode based on whether a pen is active or not
		if (PenDeviceDetector.isAnyPenActiveAndSupported()) {
			setNewSignatureMode(SignatureModes.SignatureMode_Pen);
		} else {
			setNewSignatureMode(SignatureModes.SignatureMode_Touch);
			PenDeviceDetector.penDeleted();
		}

		showSignModeToastMessage();

		if (mSigView != null) {
			// Pen settings and the hint are set after the mode is chosen, so they match the new
			// mode.
			mSigView.initializePenSettings(false);
			mSigView.setupPenHint();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		SIGNificantLog.d("Significant", "CaptureSignature, onPause!");

		LocationHandler.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		SIGNificantLog.d("Significant", "CaptureSignature, onStop!");

		LocationHandler.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Balances the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Reuses the full result intent, so the request carries every signature extra plus the action
	 * and the REQUEST status.
	 */
	private void requestBioVerification(Intent intent) {
		intent.setAction(INTENT_BIO_VERIFICATION_ACTION);
		intent.putExtra(INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, BIO_VERIFICATION_REQUEST);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * @param sigEndedOutsideSignArea
	 * @return true, if the completed signature was processed, false if the
	 *         super implementation declined to continue
	 */
	@Override
	protected boolean processCompletedSignature(boolean sigEndedOutsideSignArea) {
		// Nothing is packaged when the base class declines the signature.
		boolean continueProcessing = super.processCompletedSignature(sigEndedOutsideSignArea);

		if (!continueProcessing) {
			return false;
		}

		WorkstepCounter wsCounter = WorkstepCounter.sharedInstance();
		// The counter check for the current workstep drives both the free-signing decision and
		// which dialog, if any, is shown later.
		WorkstepFreeCounterlistCheckResult checkResult = wsCounter
				.check4Workstep2BAdded2FreeCounterList(mAktWorkstepId);

		boolean wsSignedForFree = WorkstepCounter.isFreeSigningAvailable(checkResult);
		int maxFreeWorksteps = wsCounter.getFreeWorkstepsLeft();

		ShowSignedWithResult showSignedWith = SignHandler.getShowSignedWithResult(wsSignedForFree);
		// A positive value selects the signs-left dialog, zero selects the no-signs-left dialog,
		// and a negative value finishes directly.
		int showFreeWorkstepSignsLeftDialog = WorkstepCounter.showFreeWorkstepsLeftDialog(checkResult, showSignedWith,
				maxFreeWorksteps);
		String freeWorkstepsNextDate = wsCounter.getNextNewCounterDate().toLocaleString();

		boolean showSignedWithDia = WorkstepCounter.showSignedWith(showSignedWith);

		boolean showDateLocation = AppContext.mPreferences.getBoolean(
				getResources().getString(R.string.pref_key_show_date_location_signature),
				getResources().getBoolean(R.bool.pref_default_show_date_location_signature));

		// When extra text is shown, the union with the text rect is taken; for example, a box of
		// (10,20,110,60) with text at (5,65,90,80) becomes (5,20,110,80).
		RectF signArea = mSigView.getSignatureBoundingBoxRectF();

		// the bounding box is extended when a timestamp or the signed with
		// logo is shown
		if (showDateLocation || showSignedWithDia) {
			RectF loggedStringRect = mSigView.getSignRectScreenLast();
			signArea.left = Math.min(signArea.left, loggedStringRect.left);
			signArea.right = Math.max(signArea.right, loggedStringRect.right);
			signArea.top = Math.min(signArea.top, loggedStringRect.top);
			signArea.bottom = Math.max(signArea.bottom, loggedStringRect.bottom);
		}

		boolean saveSDC2File = AppContext.mPreferences.getBoolean(
				getResources().getString(R.string.pref_key_debug_savesigdatacontainer),
				getResources().getBoolean(R.bool.pref_default_savesigdatacontainer));

		// The view must store the strokes into its container before the container is read on the
		// next line.
		mSigView.StoreSignature2SignatureDataContainer(saveSDC2File);

		mSignatureData = mSigView.getSignatureDataContainer();

		Intent intent = new Intent();

		// Large signatures go through a file instead of the intent: with 1200 packets against a
		// limit of 1000, only the file path is sent.
		int maxPackets = AppContext.mResources.getInteger(R.integer.pref_default_max_packets_4_bundle);

		if (mSignatureData.getSignatureData().length > maxPackets) {

			// A fixed file in the app's files directory; any earlier file is deleted before
			// saving.
			File sourceLocation = new File(getFilesDir().toString() + "/sdc");

			if (sourceLocation.exists()) {
				sourceLocation.delete();
			}

			SIGNificantLog.d("CaptureSignature captureCompleteListener, packetanz: "
					+ mSignatureData.getSignatureData().length + " zu groß, speichere in file ");
			mSignatureData.save2File(sourceLocation.toString());

			intent.putExtra(INTENT_BUNDLE_SignatureDataContainerPath, sourceLocation.toString());
		} else {
			SIGNificantLog.d("CaptureSignature captureCompleteListener, packetanz: "
					+ mSignatureData.getSignatureData().length + " klein genug, übergebe direkt!");

			// The container is put directly as a Parcelable when it is small enough.
			intent.putExtra(INTENT_BUNDLE_SignatureDataContainer, (Parcelable) mSignatureData);
		}

		intent.putExtra(CaptureSignature.INTENT_BUNDLE_SignatureColors, mSigView.getSignatureColorsWithIntArray());

		float[] matrix = new float[9];
		mSigView.getScreen2DocMatrix().getValues(matrix);

		intent.putExtra(CaptureSignature.INTENT_BUNDLE_AktRectId, mAktRectId);
		intent.putExtra(CaptureSignature.INTENT_BUNDLE_AktWorkstepId, mAktWorkstepId);
		intent.putExtra(CaptureSignature.INTENT_BUNDLE_Screen2DocMatrix, matrix);

		intent.putExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxLeft, signArea.left);
		intent.putExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxTop, signArea.top);
		intent.putExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxRight, signArea.right);
		intent.putExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxBottom, signArea.bottom);

		// the original SignArea (without date timestamp and location)
		// SignArea are the original values for the whole Screenrect, where
		// it is allowed to sign!
		intent.putExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocLeft, mSigView.getSignAreaDoc().left);
		intent.putExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocTop, mSigView.getSignAreaDoc().top);
		intent.putExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocRight, mSigView.getSignAreaDoc().right);
		intent.putExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocBottom, mSigView.getSignAreaDoc().bottom);

		// Bio verification takes precedence; on that path no free-workstep dialog is shown and the
		// screen waits for the broadcast reply.
		if (this.mIsBioVerificationNeeded) {
			// The progress dialog is shown before the request is sent so the reply has a dialog to
			// dismiss.
			showDialog(DIALOG_BIO_PROGRESS);
			requestBioVerification(intent);
		} else if (showFreeWorkstepSignsLeftDialog > 0) {

			// The result intent travels in the dialog bundle so the OK button can finish with it.
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_FREE_WORSTEP_SIGN_LEFT, maxFreeWorksteps);
			bundle.putString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE, freeWorkstepsNextDate);
			bundle.putParcelable(BUNDLE_INTENT, intent);

			showDialog(DIALOG_FREE_WORSTEP_SIGNS_LEFT, bundle);

		} else if (showFreeWorkstepSignsLeftDialog == 0) {

			Bundle bundle = new Bundle();
			int maxFreeWorkstepSigns = wsCounter.getMaxFreeWorksteps();
			bundle.putInt(BUNDLE_FREE_WORSTEP_SIGN, maxFreeWorkstepSigns);
			bundle.putString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE, freeWorkstepsNextDate);
			bundle.putParcelable(BUNDLE_INTENT, intent);

			showDialog(DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT, bundle);

		} else {

			finishWithResult(RESULT_OK, intent);
		}

		// Returns true in every branch once the base class accepted, even when finishing still
		// waits for a dialog or a reply.
		return true;
	}

	// Create dialog from code
	@Override
	protected Dialog internalCreateDialog(AlertDialog.Builder builder, int id, Bundle bundle) {
		// Unknown ids leave the dialog null.
		Dialog dialog = null;

		switch (id) {
		case DIALOG_BIO_PROGRESS: {
			// Kept in the field so the receiver and showBioErrorDialog can dismiss it.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getResources().getString(R.string.hint_bio_verifying));
			mProgressDialog.setCancelable(false);
			dialog = mProgressDialog;
			break;
		}

		case DIALOG_NETWORK_ERROR_GENERIC_UNKNOWN: {
			builder.setTitle(getString(R.string.error_network));
			builder.setMessage(getString(R.string.error_network_unknown));
			builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
				}
			});
			dialog = builder.create();
			break;
		}

		case DIALOG_BIO_DECRYPT_ERROR:
		case DIALOG_BIO_USER_SUSPENDED_ERROR:
		case DIALOG_BIO_VERIFICATION_ERROR: {
			// The message comes from the bundle built by showBioErrorDialog.
			String errorMsg = bundle.getString(BUNDLE_KEY_ERROR_MESSAGE);

			builder.setTitle(getString(R.string.error_generic));
			builder.setMessage(errorMsg);
			builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
				}
			});
			dialog = builder.create();
			break;
		}

		case DIALOG_FREE_WORSTEP_SIGNS_LEFT: {

			int freeWorkstepsLeft = bundle.getInt(BUNDLE_FREE_WORSTEP_SIGN_LEFT);
			String nextDate = bundle.getString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE);

			final Intent signatureIntent = (Intent) bundle.getParcelable(BUNDLE_INTENT);

			builder.setTitle(getString(R.string.hint_generic));
			int freeWorksteps2Display = freeWorkstepsLeft;
			// The plural form is chosen by the count; the format arguments are the count, then the
			// date.
			builder.setMessage(String.format(
					AppContext.mResources.getQuantityString(R.plurals.dialog_message_free_workstep_signs_left,
							freeWorksteps2Display), freeWorksteps2Display, nextDate));
			builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					di.dismiss();

					finishWithResult(RESULT_OK, signatureIntent);
				}
			});
			dialog = builder.create();

			break;
		}

		case DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT: {

			int freeWorksteps2Display = bundle.getInt(BUNDLE_FREE_WORSTEP_SIGN);
			String nextDate = bundle.getString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE);

			final Intent signatureIntent = (Intent) bundle.getParcelable(BUNDLE_INTENT);

			builder.setTitle(getString(R.string.hint_generic));
			// This string takes the date first and the count second, unlike the plural message
			// above.
			builder.setMessage(String.format(getString(R.string.dialog_message_free_workstep_signs), nextDate,
					freeWorksteps2Display));
			builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					di.dismiss();

					finishWithResult(RESULT_OK, signatureIntent);
				}
			});
			dialog = builder.create();
			break;
		}

		case DIALOG_ENABLE_LOCATION: {

			builder.setTitle(getString(R.string.hint_generic));
			// The app name is inserted into the location prompt.
			builder.setMessage(AppContext.mResources.getString(R.string.dialog_ask_4_location_Message,
					AppContext.getAppName()));
			builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					LocationHandler.enableLocationSettings();
				}
			});
			builder.setNeutralButton(getString(R.string.dontaskagain), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Stores false under the ask-for-location preference key.
					AppContext.mPreferences.putBoolean(getString(R.string.pref_key_ask_4_location), false);
				}
			});
			builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		}
		}

		return dialog;
	}

	@Override
	protected void internalPrepareDialog(Dialog d, int id, Bundle bundle) {
		// Runs on every show, including when a cached dialog is reused, so the message and OK
		// listener are rebound to the new bundle; otherwise a reused dialog would finish with the
		// intent from an earlier signature.
		AlertDialog dialog = (AlertDialog) d;

		switch (id) {
		case DIALOG_BIO_DECRYPT_ERROR:
		case DIALOG_BIO_USER_SUSPENDED_ERROR:
		case DIALOG_BIO_VERIFICATION_ERROR: {
			String errorMsg = bundle.getString(BUNDLE_KEY_ERROR_MESSAGE);
			dialog.setMessage(errorMsg);
			break;

		}
		case DIALOG_FREE_WORSTEP_SIGNS_LEFT: {
			int freeWorkstepsLeft = bundle.getInt(BUNDLE_FREE_WORSTEP_SIGN_LEFT);
			String nextDate = bundle.getString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE);

			int freeWorksteps2Display = freeWorkstepsLeft;
			dialog.setMessage(String.format(
					AppContext.mResources.getQuantityString(R.plurals.dialog_message_free_workstep_signs_left,
							freeWorksteps2Display), freeWorksteps2Display, nextDate));

			final Intent signatureIntent = (Intent) bundle.getParcelable(BUNDLE_INTENT);

			// The neutral button is replaced so OK returns this signature's intent.
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.okText), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					di.dismiss();

					finishWithResult(RESULT_OK, signatureIntent);
				}
			});
			break;
		}
		case DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT: {
			int freeWorksteps2Display = bundle.getInt(BUNDLE_FREE_WORSTEP_SIGN);
			String nextDate = bundle.getString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE);

			dialog.setMessage(String.format(getString(R.string.dialog_message_free_workstep_signs), nextDate,
					freeWorksteps2Display));

			final Intent signatureIntent = (Intent) bundle.getParcelable(BUNDLE_INTENT);

			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.okText), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					di.dismiss();

					finishWithResult(RESULT_OK, signatureIntent);
				}
			});
			break;
		}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		SIGNificantLog.d("CaptureSignature, onRetainNonConfigurationInstance");

		@SuppressWarnings("unchecked")
		final HashMap<String, Object> hash = (HashMap<String, Object>) super.onRetainNonConfigurationInstance();

		hash.put(LASTCONFIG_aktRectId, mAktRectId);
		hash.put(LASTCONFIG_aktWorkstepId, mAktWorkstepId);

		return hash;
	}

	@Override
	protected void onCancelSignatureClicked() {
		// The button is disabled first so a second tap cannot finish twice.
		setViewEnabled(mCancelButton, false);
		setSignatureAvailable(false);

		Intent bundle = new Intent();
		finishWithResult(RESULT_CANCELED, bundle);
	}

	@Override
	protected void onSkipSignatureClicked() {
		setViewEnabled(mSkipButton, false);
		setSignatureAvailable(false);

		Intent bundle = new Intent();
		// result code 2: signature skipped
		finishWithResult(2, bundle);
	}

	@Override
	protected void onRetrySignatureClicked() {

	}

	@Override
	protected boolean onOverflowButtonPopupMenuItemClicked(MenuItem item) {
		return false;
	}

	@Override
	protected void onDisconnectSignatureClicked() {

	}

	@Override
	protected void onCreateOverflowButtonPopupMenu(PopupMenu popup) {

	}

	// @formatter:off
	@Override
	protected boolean isSigningOnlyAllowedInLandscape() {
		// Each of these policy checks reads a boolean resource, a device check or a constant.
		return AppContext.mResources.getBoolean(R.bool.pref_default_CaptureSignatue_only_landscape);
	}

	@Override
	protected boolean isMovingSignatureViewAllowed() {
		// Moving the signature view is allowed only when FeatureDetector reports a tablet display.
		return FeatureDetector.hasTabletDisplay();
	}

	@Override
	protected boolean isAllowedToAlterSignatureColor() {
		return AppContext.mResources.getBoolean(R.bool.pref_default_allow_change_sig_color);
	}

	@Override
	protected boolean isAllowedToShowCancelButtonForTooShortSignature() {
		// The cancel button is always offered for a signature that is too short.
		return true;
	}

	@Override
	protected boolean isAllowedToShowAcceptButtonForTooShortSignature() {
		// The accept button for a too-short signature is shown unless the resource asks to hide
		// it.
		return !AppContext.mResources.getBoolean(R.bool.pref_default_sig_too_short_hide_acceptButton);
	}

	// @formatter:on

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The shared handler sees every result first; the loop then stops at the first granted
		// location permission, so updates start once even when both fine and coarse location are
		// granted.
		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

		for (int i = 0; i < permissions.length; ++i) {
			boolean isPermissionGranted = grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED;

			if (isPermissionGranted && (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]))) {
				LocationHandler.startLocationUpdates();
				LocationHandler.handleLocationPermission(true);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// all key events are consumed, so the back button cannot cancel
		// the signing
		return true;
	}
}
