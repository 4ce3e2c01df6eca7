package com.decoder.support;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class DecodeCursor
{
	/**
	 * Neither field limits the other; position may exceed length.
	 */
	public int length, position;

	/**
	 * Decodes nothing: hands back the char unchanged.
	 */
	public static char decodeChar(char value, char previous)
	{
		// previous has no effect; the result equals value for every input.
		return value;
	}
}
