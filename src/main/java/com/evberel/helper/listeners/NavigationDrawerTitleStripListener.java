/*
 * Callback told whether the navigation drawer's title strip should be displayed.
 */
package com.evberel.helper.listeners;

public interface NavigationDrawerTitleStripListener {
	void handleTitleStripVisibility(boolean displayTitleStrip);
}
