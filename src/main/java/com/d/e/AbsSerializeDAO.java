package com.d.e;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class AbsSerializeDAO
{
	/**
	 * All fields start at zero or the null char; callers set them directly.
	 */
	public int index, position, seedB, seedD, seedE, shift;
	public char current, currentChar;
}
