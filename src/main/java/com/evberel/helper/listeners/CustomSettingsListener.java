/*
 * Callback contract with one method per settings section (general, security, envelope, display,
 * signature and attachment), each receiving that section's parent PreferenceGroup.
 */
package com.evberel.helper.listeners;

import androidx.preference.PreferenceGroup;

public interface CustomSettingsListener {
	void handleCustomGeneralSettings(PreferenceGroup parentDisplayPrefGroup);

	void handleCustomSecuritySettings(PreferenceGroup parentDisplayPrefGroup);

	void handleCustomEnvelopeSettings(PreferenceGroup parentDisplayPrefGroup);

	void handleCustomDisplaySettings(PreferenceGroup parentDisplayPrefGroup);

	void handleCustomSignatureSettings(PreferenceGroup parentDisplayPrefGroup);

	void handleCustomAttachmentSettings(PreferenceGroup parentDisplayPrefGroup);
}
