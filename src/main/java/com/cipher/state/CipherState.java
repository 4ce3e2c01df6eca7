package com.cipher.state;

/**
 * State of a string decoder between its steps (see the README, hidden strings). It holds values
 * only; nothing here decodes.
 */
public class CipherState
{
	public int highBound, lowBound, radius;
	public char shapeChar;

	/**
	 * Decodes nothing: hands back the given chars unchanged.
	 */
	public static char[] prepare(long key, char[] chars, int salt)
	{
		return chars;
	}
}
