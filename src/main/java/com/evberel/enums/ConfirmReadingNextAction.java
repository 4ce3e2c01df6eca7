package com.evberel.enums;

/**
 * What happens after a reading task was confirmed.
 */
public enum ConfirmReadingNextAction
{
	/**
	 * Nothing leaves the selection and the steps as they are.
	 */
	Nothing,
	KeepSelected,
	AutoStepNext,
	AutoStepCancel
}
