package com.evberel.ui;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPFileHandler;

/**
 * Start screen of sign-on-phone: opens the start view that the settings name (desktop, web or
 * service provider), or the desktop screen for a USB accessory that was attached. A start view
 * that sets {@link #sReset} and ends with RESULT_OK has the settings reset and is opened again.
 */
public class SOPStartActivity extends AppCompatActivity
{
	private static final String DEBUG_TAG = "SOPStartActivity";

	private static final int REQUESTCODE_START_VIEW = 1;

	public static boolean sReset = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// the web viewer asked to close the application
		if (SOPeSAWActivity.sCloseApplication)
		{
			SOPeSAWActivity.sCloseApplication = false;
			finish();
			return;
		}

		if (savedInstanceState == null)
		{
			openStartView();
		}
	}

	private void openStartView()
	{
		String startView = AppContext.mResources.getString(R.string.pref_default_signonphone_start_view);
		UsbAccessory accessory = getIntent().getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

		Intent intent;
		if (accessory != null || "Desktop".equals(startView))
		{
			intent = new Intent(this, SOPDesktopActivity.class);
			intent.putExtra(SOPDesktopActivity.BUNDLE_ATTACHED_ACCESSORY, accessory);
		}
		else if ("Web".equals(startView))
		{
			intent = new Intent(this, SOPOnlineActivity.class);
		}
		else
		{
			intent = new Intent(this, SOPServiceProviderActivity.class);
		}

		SIGNificantLog.d(DEBUG_TAG, "open start view: " + intent.getComponent());
		startActivityForResult(intent, REQUESTCODE_START_VIEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != REQUESTCODE_START_VIEW)
		{
			return;
		}

		if (resultCode == RESULT_OK && sReset)
		{
			sReset = false;
			SOPSettingsActivity.resetToDefaultSettings();
			SOPFileHandler.removeServiceIdentifierFile();
			SOPFileHandler.removeCustomFile();
			openStartView();
		}
		else
		{
			finish();
		}
	}
}
