package com.evberel.enums;

/**
 * How a workstep is closed.
 */
public enum FinishType
{
	/**
	 * Unfinished is the state before either Finish or Reject.
	 */
	Unfinished,
	Finish,
	Reject
}
