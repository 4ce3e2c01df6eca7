package com.decoding.state;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class shortToByteArray
{
	/**
	 * count and index start at zero; nothing ties them together.
	 */
	public int count, index;
	public char currentChar, previousChar;
}
