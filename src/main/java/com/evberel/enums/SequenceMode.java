package com.evberel.enums;

/**
 * Order in which workstep tasks must be done. The name is the SequenceMode attribute of the
 * WorkstepTasks element.
 */
public enum SequenceMode
{
	/**
	 * Names match the SequenceMode attribute text exactly, case included.
	 */
	NoSequenceEnforced,
	SequenceEnforced,
	SequenceOnlyRequiredTasks
}
