package com.evberel.enums;

/**
 * What the downloaded document content is needed for. The ordinal is kept in saved state.
 */
public enum DocumentContentNeeded4
{
	/**
	 * Append new constants at the end; reordering changes what saved ordinals mean.
	 */
	SaveOnly,
	Save4Send,
	Save4OpenWith,
	Save4ViewIn
}
