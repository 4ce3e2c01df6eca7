/*
 * Wraps an in-app billing delegate, held in a static field, behind a lazily created shared
 * instance. Each IABInterface call is forwarded to that delegate only when isLibraryAvailable()
 * reports the library present. Every forwarding method is synchronized on the shared helper, logs
 * any exception from the delegate as a warning and swallows it, then falls back to false or to
 * doing nothing. As shown, isLibraryAvailable() returns false, so each boolean query yields false
 * and each void call has no effect.
 */
package com.evberel.helper.inappbilling;

import androidx.fragment.app.FragmentManager;

import com.evberel.helper.SIGNificantLog;

public class InAppBillingHelper implements IABInterface {

	private static InAppBillingHelper mInAppBillingHelper = null;

	private static IABInterface sIABManagerInstance = null;

	/**
	 * Creates the helper on the first call and returns that same object on every later call.
	 */
	public static InAppBillingHelper sharedInstance() {
		if (null == mInAppBillingHelper) {
			mInAppBillingHelper = new InAppBillingHelper();
		}

		return mInAppBillingHelper;
	}

	/**
	 * Returns if the IAB Library is available.
	 * 
	 * @return boolean
	 */
	private static boolean isLibraryAvailable() {
		return false;
	}

	@Override
	public synchronized void connect() {
		if (isLibraryAvailable()) {
			try {
				sIABManagerInstance.connect();
			} catch (Exception e) {
				SIGNificantLog.w("connect IABManager failed", e);
			}
		}
	}

	@Override
	public synchronized boolean enableInAppPurchases() {
		// Starts as false, so the method answers false both when the library is unavailable and
		// when the delegate throws.
		boolean result = false;

		if (isLibraryAvailable()) {
			try {
				result = sIABManagerInstance.enableInAppPurchases();
			} catch (Exception e) {
				SIGNificantLog.w(
						"IABManager enableInAppPurchases failed", e);
			}
		}

		return result;
	}

	@Override
	public synchronized boolean isInventoryAvailable() {
		boolean result = false;

		if (isLibraryAvailable()) {
			try {
				result = sIABManagerInstance.isInventoryAvailable();
			} catch (Exception e) {
				SIGNificantLog.w(
						"IABManager isInventoryAvailable failed", e);
			}
		}

		return result;
	}

	@Override
	public synchronized void showIabPurchaseDialog(FragmentManager fragmentManager) {
		// A null manager returns before the availability check, so no dialog request reaches the
		// delegate.
		if (null == fragmentManager) {
			return;
		}

		if (isLibraryAvailable()) {
			try {
				sIABManagerInstance.showIabPurchaseDialog(fragmentManager);
			} catch (Exception e) {
				SIGNificantLog.w(
						"IABManager showIabPurchaseDialog failed", e);
			}
		}
	}

	@Override
	public synchronized boolean hasValidSignatureSubscription() {
		boolean result = false;

		if (isLibraryAvailable()) {
			try {
				result = sIABManagerInstance.hasValidSignatureSubscription();
			} catch (Exception e) {
				SIGNificantLog.w(
						"IABManager hasValidSignatureSubscription failed", e);
			}
		}

		return result;
	}

	@Override
	public synchronized void onDestroy() {

		if (isLibraryAvailable()) {
			try {
				sIABManagerInstance.onDestroy();
			} catch (Exception e) {
				SIGNificantLog.w("IABManager onDestroy failed", e);
			}
		}
	}

}
