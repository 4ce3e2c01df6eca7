package com.evberel.enums;

/**
 * Which version of a document is sent or exported. The name is kept in the save file mode
 * preference.
 */
public enum SendOrExportFileMode
{
	/**
	 * Renaming a constant makes stored preference values fail valueOf.
	 */
	original,
	flattened,
	both,
	flattenedAfterOriginal
}
