package com.evberel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.local.SOPAccessoryCommunication;
import com.evberel.signonphone.local.SOPBluetoothCommunication;
import com.evberel.signonphone.local.SOPLanCommunication;
import com.evberel.signonphone.local.SOPLocalCommunication;

import java.util.HashMap;

/**
 * Signature capture screen of sign-on-phone: the phone is the signature pad of a desktop client
 * (LAN, Bluetooth, USB accessory) or of a server job. The sig view and its buttons are set up by
 * {@link AbstractDalnedorSigningActivity}; this adds the task data the starting screen hands in
 * (extras), the connection to the client and the switch between waiting and signing.
 *
 * @param <TCommunication> the connection to the client
 */
public abstract class AbstractSOPCaptureSignature<TCommunication extends SOPLocalCommunication<?, ?>>
		extends AbstractDalnedorSigningActivity
{
	private static final String DEBUG_TAG = "AbstractSOPCaptureSignature";

	/**
	 * The starting screen must put its extras under these exact key strings. A missing one reads
	 * as null, or as false for the licence flag.
	 */
	public static final String BUNDLE_SERVER_IDENTIFIER = "server_identifier";
	public static final String BUNDLE_BINDING_XML = "binding_xml";
	public static final String BUNDLE_BIO_ENCRYPT_CERTIFICATE = "bio_encryp_certificat";
	public static final String BUNDLE_TEXTS = "texts";
	public static final String BUNDLE_IS_LICENSED = "islicensed";

	/**
	 * The desktop client this screen signs for; null for a server job (token)
	 */
	protected SOPServerIdentifier mServerIdentifier;

	/**
	 * The connection to the desktop client; null for a server job (token)
	 */
	protected TCommunication mCommunication;

	protected boolean mConnectedToClient;

	/**
	 * True while a signing task is shown
	 */
	protected boolean mCurrentlyInSignMode;

	protected String mBindingXML;

	protected String mBioEncryptCertificate;

	protected HashMap<String, String> mTexts;

	/**
	 * Licence state of the task; an unlicensed task signs with a watermark and the demo certificate
	 */
	protected boolean mIsLicensed;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mServerIdentifier = extras.getParcelable(BUNDLE_SERVER_IDENTIFIER);
			mBindingXML = extras.getString(BUNDLE_BINDING_XML);
			mBioEncryptCertificate = extras.getString(BUNDLE_BIO_ENCRYPT_CERTIFICATE);
			mTexts = (HashMap<String, String>) extras.getSerializable(BUNDLE_TEXTS);
			mIsLicensed = extras.getBoolean(BUNDLE_IS_LICENSED, false);
		}

		// Without extras, or for a server job, the identifier is null and so is the connection.
		// The cast is unchecked, so a connection of the wrong kind fails only where it is used as
		// TCommunication.
		mCommunication = (TCommunication) getCommunication(mServerIdentifier);
		mConnectedToClient = mCommunication != null && mCommunication.isConnected();

		if (mDisconnectButton != null)
		{
			mDisconnectButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @return the shared connection for the kind of client, or null without one
	 */
	private static SOPLocalCommunication<?, ?> getCommunication(SOPServerIdentifier serverIdentifier)
	{
		// Switching on a null type would throw NullPointerException, so both nulls return early.
		if (serverIdentifier == null || serverIdentifier.getType() == null)
		{
			return null;
		}

		switch (serverIdentifier.getType())
		{
			// Paired and found Bluetooth devices share the one Bluetooth connection.
			case BluetoothPaired:
			case BluetoothFound:
				return SOPBluetoothCommunication.sharedInstance();
			case WLAN:
				return SOPLanCommunication.sharedInstance();
			case Accessory:
				return SOPAccessoryCommunication.sharedInstance();
			default:
				return null;
		}
	}

	/**
	 * Switches the buttons between waiting for a task (header visible: only disconnect) and
	 * signing one (accept, retry, cancel).
	 */
	protected void toggleHeaderButtons(boolean isHeaderVisible)
	{
		// A visible header means waiting, so the signing buttons are removed from the layout.
		int signingButtonVisibility = isHeaderVisible ? View.GONE : View.VISIBLE;
		for (View button : new View[] { mAcceptButton, mRetryButton, mCancelButton })
		{
			if (button != null)
			{
				button.setVisibility(signingButtonVisibility);
			}
		}

		if (mSignatureColorSpinner != null)
		{
			// The spinner shows only while signing, and only if the colour may be changed.
			// INVISIBLE keeps its space in the layout, unlike GONE.
			mSignatureColorSpinner.setVisibility(!isHeaderVisible && isAllowedToAlterSignatureColor() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Hides the sig view until the next task; the strokes stay, so a completed signature can
	 * still be read from it.
	 */
	protected void stopSigView()
	{
		if (mSigView != null)
		{
			mSigView.setEnabled(false);
			mSigView.setVisibility(View.INVISIBLE);
		}

		if (mSignModeIndicator != null)
		{
			mSignModeIndicator.setVisibility(View.INVISIBLE);
		}

		setSignatureAvailable(false);
		toggleHeaderButtons(true);
	}

	/**
	 * Ends the screen: the starting screen shows the error and disconnects when asked to.
	 */
	protected void handleError(String errorCode, String errorMessage, boolean doDisconnect)
	{
		SIGNificantLog.w(DEBUG_TAG, "handleError: " + errorCode + ", " + errorMessage);

		Intent data = new Intent();
		// The starting screen reads the error back under these keys.
		data.putExtra("intent_error_code", errorCode);
		data.putExtra("intent_error_message", errorMessage);
		data.putExtra("intent_bundle_do_disconnect", doDisconnect);

		// The result must be set before finish, or it does not reach the starting screen.
		setResult(Activity.RESULT_CANCELED, data);
		finish();
	}

	@Override
	protected boolean isMovingSignatureViewAllowed()
	{
		return false;
	}

	@Override
	protected boolean isAllowedToShowAcceptButtonForTooShortSignature()
	{
		// The resource says whether to hide the button, hence the negation.
		return !AppContext.mResources.getBoolean(R.bool.pref_default_sig_too_short_hide_acceptButton);
	}

	@Override
	protected boolean isAllowedToShowCancelButtonForTooShortSignature()
	{
		return true;
	}

	@Override
	protected boolean isSigningOnlyAllowedInLandscape()
	{
		return AppContext.mResources.getBoolean(R.bool.pref_default_CaptureSignatue_only_landscape);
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
