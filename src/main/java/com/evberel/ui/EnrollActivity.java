/*
 * Turns each signature accepted on the base signing screen into encrypted XML, keeps it in
 * mEncryptedSignatures and shows its image in the grid. When enough are collected, startEnroll
 * builds a WebService from the enrolment settings and runs a ConfigChangeAwareEnrollTask. Its
 * result comes back through a proxy listener to handleEnrollTaskResult. That result, like a
 * cancel, is reported to EnrollSdkManager before the screen finishes.
 */
package com.evberel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.XmlHandling;
import com.evberel.sdk.enroll.EnrollSdkManager;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.SignatureImageAdapter;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.EnrollResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareEnrollTask;
import com.evberel.workstepcontroller.ErrorInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Enrolment capture screen: the user signs as many times as the settings require
 * (pref_key_numberOfRequiredSignatures); each accepted signature is encrypted and shown in the grid,
 * and once all are there they go to the biometric server in one enrol call (bio user and profile
 * from the extras, server and login from the enrolment settings). The outcome goes to the
 * EnrollSdkManager's listener.
 */
public class EnrollActivity extends AbstractDalnedorSigningActivity
{
	public static final String DEBUG_TAG = "EnrollActivity";

	public static final String EXTRA_BIO_USER_ID = "bio_user_id";
	public static final String EXTRA_PROFILE_NAME = "profile_name";
	public static final String EXTRA_BIO_ENCRYPT_CERTIFICATE = "bio_encryp_certificat";
	public static final String EXTRA_IS_LICENSED = "islicensed";

	/**
	 * Signatures that one enrolment needs; read from the settings when the screen opens.
	 */
	public static int sNumberOfRequiredSigns = 3;

	/**
	 * Encrypted XML strings in the order they were accepted. The list only grows, and its size
	 * decides when startEnroll runs.
	 */
	private final ArrayList<String> mEncryptedSignatures = new ArrayList<>();
	private SignatureImageAdapter mSignatureImageAdapter;
	private String mBioUserId;
	private String mProfileName;
	private String mBioEncryptCertificate;
	private boolean mIsLicensed;
	/**
	 * The enrol call in flight, or null before the first one. startEnroll checks it so that one
	 * screen runs at most one unfinished call.
	 */
	private ConfigChangeAwareEnrollTask mEnrollTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mBioUserId = extras.getString(EXTRA_BIO_USER_ID);
			mProfileName = extras.getString(EXTRA_PROFILE_NAME);
			mBioEncryptCertificate = extras.getString(EXTRA_BIO_ENCRYPT_CERTIFICATE);
			mIsLicensed = extras.getBoolean(EXTRA_IS_LICENSED, false);
		}

		try
		{
			// Example: a setting of "5" means five signatures are needed, while "0" or "-2" keep
			// the current count and text such as "three" lands in the catch. The field is static,
			// so a count set here also holds for later screens until a valid setting replaces it.
			int required = Integer.parseInt(AppContext.mPreferences.getString(
				getString(R.string.pref_key_numberOfRequiredSignatures), String.valueOf(sNumberOfRequiredSigns)));
			if (required > 0)
			{
				sNumberOfRequiredSigns = required;
			}
		}
		catch (NumberFormatException e)
		{
			SIGNificantLog.w(DEBUG_TAG, "EnrollActivity: number of required signatures is no number, keeping " + sNumberOfRequiredSigns);
		}

		// The enrolment layout is added to the content frame on top of what super.onCreate built.
		// It must exist before the grid is looked up below.
		getLayoutInflater().inflate(R.layout.enroll_signatures, (android.view.ViewGroup) findViewById(android.R.id.content));
		mSignatureImageAdapter = new SignatureImageAdapter(true);
		((GridView) findViewById(R.id.enroll_signature_grid)).setAdapter(mSignatureImageAdapter);
	}

	@Override
	protected boolean processCompletedSignature(boolean bVerified)
	{
		// The base class decides whether the signature is accepted at all. A rejected one is
		// neither encrypted nor counted.
		if (!super.processCompletedSignature(bVerified))
		{
			return false;
		}

		// The strokes are stored into the data container before it is read, so that the container
		// holds this signature.
		mSigView.StoreSignature2SignatureDataContainer(false);
		SignatureDataContainer signatureData = mSigView.getSignatureDataContainer();
		signatureData.setUseCertificateFromFileSystem(false);
		signatureData.setCertificateFromServer(mBioEncryptCertificate);
		// An unlicensed run encrypts with the demo certificate, as on the other capture screens.
		if (!mIsLicensed)
		{
			signatureData.setUseDemoCertificate(true);
		}

		String encryptedSignature;
		try
		{
			// If encryption throws, the signature is dropped and the pad cleared. The count stays
			// where it was and the user signs again.
			encryptedSignature = XmlHandling.elementToString(signatureData.Encrypt().ToElement());
		}
		catch (Exception e)
		{
			SIGNificantLog.e(DEBUG_TAG, "EnrollActivity: encrypting the signature failed", e);
			SIGNificantToast.makeText(AppContext.mContext, R.string.error_enroll_encryption_message, Toast.LENGTH_LONG).show();
			clearSigView();
			return false;
		}

		// The image is taken before clearSigView, which empties the strokes it is drawn from.
		Bitmap signatureImage = mSigView.getSignatureBitmap(mSigView.getSignatureBoundingBoxRectF(), !mIsLicensed);
		mEncryptedSignatures.add(encryptedSignature);
		mSignatureImageAdapter.addSignature(signatureImage);
		clearSigView();

		// With the default of three, the third accepted signature starts the enrol call. Any later
		// acceptance calls startEnroll again, which returns while the task is unfinished.
		if (mEncryptedSignatures.size() >= sNumberOfRequiredSigns)
		{
			startEnroll();
		}
		return true;
	}

	private void clearSigView()
	{
		mSigView.clear();
		mSigView.reset();
		setSignatureAvailable(false);
	}

	/**
	 * Sends the captured signatures to the biometric server of the enrolment settings.
	 */
	private void startEnroll()
	{
		if (mEnrollTask != null && mEnrollTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			return;
		}

		// Server address, user name and password all come from the preferences. The Authorization
		// header is set only when a user name is stored; it carries the user and password joined
		// by a colon, with an empty password if none is stored.
		WebService webService = new WebService(AppContext.mPreferences.getString(getString(R.string.pref_key_bioserver_url), null));
		String username = AppContext.mPreferences.getString(getString(R.string.pref_key_bioserver_username), null);
		if (!TextUtils.isEmpty(username))
		{
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Authorization", username + ":" + AppContext.mPreferences.getString(getString(R.string.pref_key_bioserver_password), ""));
			webService.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
		}

		SIGNificantLog.d(DEBUG_TAG, "EnrollActivity: enrol " + mEncryptedSignatures.size() + " signatures for " + mBioUserId + "/" + mProfileName);
		showNotificationText(true, getString(R.string.enroll_progress_enrolling));
		// The signatures go to the task as an array in the order they were accepted.
		mEnrollTask = new ConfigChangeAwareEnrollTask(enrollTaskListener(), webService, mBioUserId, mProfileName, false,
			mEncryptedSignatures.toArray(new String[0]));
		mEnrollTask.start(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Of the task callbacks only the enrol result is wanted here.
	 */
	private ConfigChangeAwareAsyncTaskListener enrollTaskListener()
	{
		// Object methods such as equals, hashCode and toString are answered by the activity
		// itself, so the proxy can be compared and logged. Every other callback except
		// handleEnrollTaskResult does nothing and returns null.
		return (ConfigChangeAwareAsyncTaskListener) Proxy.newProxyInstance(getClassLoader(),
			new Class<?>[] { ConfigChangeAwareAsyncTaskListener.class }, (proxy, method, args) -> {
				if (method.getDeclaringClass() == Object.class)
				{
					return method.invoke(this, args);
				}
				if ("handleEnrollTaskResult".equals(method.getName()))
				{
					handleEnrollTaskResult((AbstractWebServiceResult) args[0]);
				}
				return null;
			});
	}

	void handleEnrollTaskResult(AbstractWebServiceResult result)
	{
		hideNotificationText();

		// A result that is an ErrorInfo, or an EnrollResult carrying one, fails with its message.
		// Any other type, null included, fails with a null message. Only an EnrollResult without
		// an error goes on.
		ErrorInfo errorInfo = result instanceof ErrorInfo ? (ErrorInfo) result
			: result instanceof EnrollResult ? ((EnrollResult) result).getErrorInfo() : null;
		if (errorInfo != null || !(result instanceof EnrollResult))
		{
			String message = errorInfo != null ? errorInfo.getErrorMessage() : null;
			SIGNificantLog.d(DEBUG_TAG, "EnrollActivity: enrolment failed: " + message);
			EnrollSdkManager.sharedInstance().onBiometricServerErrorOccurred(message);
			EnrollSdkManager.sharedInstance().onEnrollDidFinish(false);
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		// An EnrollResult of any type other than EnrollCompleted still finishes the screen, but
		// reports false and sets RESULT_CANCELED.
		boolean isEnrolled = ((EnrollResult) result).getEnrollResult() == EnrollResult.EnrollResultType.EnrollCompleted;
		SIGNificantLog.d(DEBUG_TAG, "EnrollActivity: enrol result " + ((EnrollResult) result).getEnrollResult());
		EnrollSdkManager.sharedInstance().onEnrollDidFinish(isEnrolled);
		setResult(isEnrolled ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCancelSignatureClicked()
	{
		// Cancelling reports an unfinished enrolment at once, and the signatures gathered so far
		// are not sent.
		EnrollSdkManager.sharedInstance().onEnrollDidFinish(false);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onRetrySignatureClicked()
	{
		// Retry leaves mEncryptedSignatures as it is. Only the availability flag of the signature
		// on the pad is reset.
		setSignatureAvailable(false);
	}

	@Override
	protected void onSkipSignatureClicked()
	{
	}

	@Override
	protected void onDisconnectSignatureClicked()
	{
	}

	@Override
	protected boolean onOverflowButtonPopupMenuItemClicked(MenuItem item)
	{
		return false;
	}

	@Override
	protected void onCreateOverflowButtonPopupMenu(PopupMenu popupMenu)
	{
	}

	@Override
	protected boolean isMovingSignatureViewAllowed()
	{
		return false;
	}

	@Override
	protected boolean isAllowedToAlterSignatureColor()
	{
		return false;
	}

	/**
	 * A too short signature is no good sample for the profile, so it can only be signed again.
	 */
	@Override
	protected boolean isAllowedToShowAcceptButtonForTooShortSignature()
	{
		return false;
	}

	@Override
	protected boolean isAllowedToShowCancelButtonForTooShortSignature()
	{
		return true;
	}

	@Override
	protected boolean isSigningOnlyAllowedInLandscape()
	{
		return false;
	}

	@Override
	protected Dialog internalCreateDialog(AlertDialog.Builder builder, int id, Bundle args)
	{
		return null;
	}

	@Override
	protected void internalPrepareDialog(Dialog dialog, int id, Bundle args)
	{
	}
}
