/*
 * Callback receiving the new SignatureModes value when the mode changes.
 */
package com.evberel.helper.listeners;

import com.evberel.enums.SignatureModes;

public interface SignatureModeChangeListener {
	void setNewSignatureMode(SignatureModes mode);
}
