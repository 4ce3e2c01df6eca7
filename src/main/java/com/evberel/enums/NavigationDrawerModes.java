package com.evberel.enums;

/**
 * The lists the navigation drawer can show, in the order of its tabs.
 */
public enum NavigationDrawerModes
{
	/**
	 * The order follows the tabs, so a new mode goes where its tab goes.
	 */
	WorkstepList,
	TemplateList,
	SyncStateList,
	TaskList,
	AttachmentList
}
