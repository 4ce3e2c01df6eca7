/*
 * Callback asked to show or hide a group indicator by flag.
 */
package com.evberel.helper.listeners;

public interface GroupIndicatorListener {
	public void setGroupIndicatorVisibility(boolean visible);
}
