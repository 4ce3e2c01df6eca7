package com.decoder.support;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class IndexCounter
{
	/**
	 * An int despite the name; values beyond short range are kept.
	 */
	public int shortValue;
}
