package com.evberel.helper.listeners;

/**
 * Configures the drawer top bar. Either button listener may be null.
 */
public interface NavigationDrawerTopBarSetupListener {
	boolean shouldTitleBarBeUsed();

	boolean shouldTitleBarDividerBeUsed();

	String getTitleText();

	// should return a NavigationDrawerTopBarButtonSetupListener or null
	NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener();

	// should return a NavigationDrawerTopBarButtonSetupListener or null
	NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener();

}
