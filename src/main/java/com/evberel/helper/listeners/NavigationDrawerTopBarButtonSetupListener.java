/*
 * Describes one top bar button: whether it is used, its image and its click action.
 */
package com.evberel.helper.listeners;

public interface NavigationDrawerTopBarButtonSetupListener {
	boolean shouldTitleButtonBeUsed();

	int getTitleButtonImageResource();

	void executeTitleButtonClick();
}
