/*
 * Callback receiving the per-item selected flags after a multi-selection change.
 */
package com.evberel.helper.listeners;

public interface MultiSelectionSpinnerListener {
	void onSelectionChanged(boolean[] selected);
}
