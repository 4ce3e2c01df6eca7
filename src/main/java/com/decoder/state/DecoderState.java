package com.decoder.state;

/**
 * State of a string decoder between its steps (see the README, hidden strings). It holds values
 * only; nothing here decodes.
 */
public class DecoderState
{
	public int firstColumn, firstRow, index, offset, position, secondColumn, secondRow;
	public char currentChar, firstChar, previousChar, secondChar;

	/**
	 * Decodes nothing: hands back the given chars unchanged.
	 */
	public static char[] prepareChars(long key, char[] chars, int salt)
	{
		return chars;
	}
}
