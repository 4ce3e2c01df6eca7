package com.evberel.enums;

/**
 * Lock state of the shown document.
 */
public enum DocumentLockState
{
	LOCKED,
	UNLOCKED
}
