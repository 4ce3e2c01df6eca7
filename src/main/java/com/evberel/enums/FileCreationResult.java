package com.evberel.enums;

/**
 * Result of creating a file or folder.
 */
public enum FileCreationResult
{
	succeeded,
	failed_because_already_exists,
	failed_because_name_empty,
	failed_because_no_space,
	failed_unknown
}
