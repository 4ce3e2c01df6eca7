package com.decode.util;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class DecodeIndex
{
	/**
	 * A bare int starting at zero; any value, negative included, is accepted.
	 */
	public int value;
}
