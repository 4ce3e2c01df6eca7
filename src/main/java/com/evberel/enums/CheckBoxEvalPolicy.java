package com.evberel.enums;

/**
 * When a required checkbox counts as filled. The name is the text of the checkbox's
 * RequiredEvalPolicy element; the ordinal travels in parcels, so the order must stay.
 */
public enum CheckBoxEvalPolicy
{
	/**
	 * A constant inserted before IsChecked shifts ordinals and misreads older parcels.
	 */
	None,
	IsChecked
}
