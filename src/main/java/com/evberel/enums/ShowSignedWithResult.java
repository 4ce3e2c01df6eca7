package com.evberel.enums;

/**
 * Whether a signature shows the signed-with note, and why.
 */
public enum ShowSignedWithResult
{
	/**
	 * SignHandler.getShowSignedWithResult picks among the last three constants.
	 */
	Do,
	DoBecauseNotSubscribed,
	DoBecauseNoMoreFreeWorkstepSignsAvailable,
	DontBecauseFreeWorkstepSignsAvailable
}
