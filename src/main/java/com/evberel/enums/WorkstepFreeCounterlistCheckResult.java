package com.evberel.enums;

/**
 * Result of checking a workstep against the list of free signed worksteps.
 */
public enum WorkstepFreeCounterlistCheckResult
{
	/**
	 * found and added both come before any saving; savingFailed reports the write.
	 */
	found,
	added,
	noMoreFreeAvailable,
	savingFailed
}
