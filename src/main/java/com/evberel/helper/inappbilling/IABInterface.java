package com.evberel.helper.inappbilling;

import androidx.fragment.app.FragmentManager;

/**
 * Contract for the in-app billing component. Boolean queries report false when billing is
 * unavailable, and callers treat that as "not available" rather than as an error.
 */
public interface IABInterface {

	/**
	 * Set up the connection with the in-app billing component
	 */
	void connect();

	/**
	 * Starts task of getting available In-App billing capability
	 * 
	 * @return boolean If Library is available, otherwise <b>false</b>
	 */
	boolean enableInAppPurchases();

	/**
	 * Get ItemToPurchase list from In-App Billing Inventory
	 * 
	 * @return boolean If Library is available, otherwise <b>false</b>
	 */
	boolean isInventoryAvailable();

	/**
	 * Shows a dialog for the in-app billing
	 */
	void showIabPurchaseDialog(FragmentManager fragmentManager);

	/**
	 * Checks whether a valid signature subscription exists
	 * 
	 * @return boolean If Library is available, otherwise <b>false</b>
	 */
	boolean hasValidSignatureSubscription();

	/**
	 * In-app billing should be destroyed
	 */
	void onDestroy();

}
