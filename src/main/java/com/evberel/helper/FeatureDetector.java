/*
 * Static device checks used to choose input and layout behaviour. Pressure support depends on the
 * emulator check and the caller's flag. Distinct multitouch comes from PackageManager through the
 * current activity. A tablet display is one whose smallestScreenWidthDp reaches
 * MIN_TABLET_SCREEN_WIDTH_DP. The thresholds are public and non-final, so other code can change
 * them.
 */
package com.evberel.helper;

import android.content.pm.PackageManager;

public class FeatureDetector
{
	public static float MAX_SMARTPHONE_SCREENDIAGONAL = 4.8f;
	public static float MIN_STYLUSMODE_SCREENDIAGONAL = 3.0f;
	public static int MIN_TABLET_SCREEN_WIDTH_DP = 520;

	/**
	 * Returns the caller's flag on a real device and always false on an emulator.
	 */
	public static boolean hasPressureSupport (boolean hasPressureSupport)
	{
		if (Emulator.DeviceIsEmulator() == false)
		{
			if (hasPressureSupport == true)
			{
				SIGNificantLog.d("CaptureSignature, hasPressureSupport: " + hasPressureSupport);
				return true;
			}
			else
			{
				SIGNificantLog.d("CaptureSignature, hasPressureSupport: false");
			}
		}

		return false;
	}


	public static boolean hasTouchscreenMultitouchDistinctSupport ()
	{
		// Requires AppContext.mCurrentActivity to be non-null.
		PackageManager packageManager = AppContext.mCurrentActivity.getPackageManager();
		boolean result;

		try
		{
			result = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
			SIGNificantLog.d("multitouch supported from device: " + result);
		}
		catch (VerifyError error)
		{
			SIGNificantLog.d("multitouch supported from device: FALSE!");
			result = false;
		}

		return result;
	}

	/** Determines if the display is at least of tablet size dimension or not */
	public static boolean hasTabletDisplay ()
	{
		if (AppContext.mResources != null)
		{
			// Example: 600dp gives true, exactly 520dp gives true, and 411dp gives false.
			return AppContext.mResources.getConfiguration().smallestScreenWidthDp >= MIN_TABLET_SCREEN_WIDTH_DP;
		}

		// Without resources set, the display counts as not a tablet.
		return false;
	}
}
