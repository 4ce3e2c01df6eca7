package com.decoding.internal;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class CipherState
{
	/**
	 * Every field starts at zero or the null char until written.
	 */
	public int colorIndex, hue, index, paintMode, strokeWidth;
	public char colorChar, fillChar;
}
