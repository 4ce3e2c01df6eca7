package com.strings.state;

/**
 * State of a string decoder between its steps (see the README, hidden strings). It holds values
 * only; nothing here decodes.
 */
public class DecodeState
{
	public int highBound, lowBound;

	/**
	 * Decodes nothing: hands back the given chars unchanged.
	 */
	public static char[] prepareChars(long key, char[] chars, int salt)
	{
		return chars;
	}
}
