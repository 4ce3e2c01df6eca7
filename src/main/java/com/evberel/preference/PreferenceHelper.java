package com.evberel.preference;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Helpers shared by the custom preferences of this package.
 */
public class PreferenceHelper {
	/**
	 * Whether one of the custom preference dialogs (list or edit text) is among the given
	 * fragments, so that a second tap does not stack another dialog on top of it.
	 *
	 * @param fragments The fragments of the current fragment manager.
	 * @return True if a custom preference dialog is open.
	 */
	public static boolean isAnyCustomPreferenceAlreadyOpen(List<Fragment> fragments) {
		// An empty list means no dialog is open, so the method returns false.
		for (Fragment fragment : fragments) {
			// Only these two dialog types count; any other fragment in the list is skipped.
			if (fragment instanceof ListPreference.ListPreferenceDialogFragment
				|| fragment instanceof EditTextPreference.EditTextPreferenceDialogFragment) {
				return true;
			}
		}
		return false;
	}
}
