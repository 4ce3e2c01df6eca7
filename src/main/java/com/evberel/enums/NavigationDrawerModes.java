package com.evberel.enums;

/**
 * The lists the navigation drawer can show.
 */
public enum NavigationDrawerModes
{
	WorkstepList,
	TaskList,
	AttachmentList,
	SyncStateList,
	TemplateList
}
