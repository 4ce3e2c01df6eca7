package com.evberel.helper;

import android.os.Build;

/**
 * Tells whether the app runs on an emulator instead of a real device, from the build values that
 * the emulator images set.
 */
public class Emulator
{
	public static boolean DeviceIsEmulator()
	{
		// Any single match counts as an emulator, so a real device reporting one of these values
		// is treated as one too; the last check needs both brand and device to start with
		// "generic".
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.HARDWARE.equals("goldfish")
				|| Build.HARDWARE.equals("ranchu")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.PRODUCT.startsWith("sdk")
				|| Build.PRODUCT.contains("emulator")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
	}
}
