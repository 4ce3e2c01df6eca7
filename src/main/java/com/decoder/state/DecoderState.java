package com.decoder.state;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class DecoderState
{
	public int firstColumn, firstRow, index, offset, position, secondColumn, secondRow;
	public char currentChar, firstChar, previousChar, secondChar;

	/**
	 * Decodes nothing: hands back the given chars unchanged behind four blank key chars, which
	 * the caller drops from its result.
	 */
	public static char[] prepareChars(long key, char[] chars, int salt)
	{
		// Same layout as prepare in com.cipher.state: null chars give four zero chars, two chars
		// give six, copied to indices 4 and 5.
		char[] result = new char[4 + (chars != null ? chars.length : 0)];
		if (chars != null)
		{
			System.arraycopy(chars, 0, result, 4, chars.length);
		}
		return result;
	}
}
