package com.decoding.support;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class DecodeState
{
	/**
	 * Public fields, zero or the null char until set by callers.
	 */
	public int index, position;
	public char currentChar, previousChar;
}
