package com.decoding.state;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class DecoderState
{
	/**
	 * Counts start at zero; the chars start as the null char.
	 */
	public int countC, countE;
	public char charA, charD;
}
