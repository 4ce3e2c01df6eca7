/*
 * Contract for switching the navigation drawer between NavigationDrawerModes, refreshing or
 * resetting its content and showing or hiding it; one overload adds a forceUpdate flag.
 */
package com.evberel.helper.listeners;

import com.evberel.enums.NavigationDrawerModes;

public interface NavigationDrawerListener {
	void setCurrentNavigationDrawerMode(NavigationDrawerModes mode);

	void setCurrentNavigationDrawerMode(NavigationDrawerModes mode,
			boolean forceUpdate);

	void updateNavigationDrawer(NavigationDrawerModes mode);

	void updateNavigationDrawer();

	void resetNavigationDrawer();

	void displayNavigationDrawer(boolean value);

}
