package com.decoding.support;

/**
 * Char step of a string decoder (see the README, hidden strings). It decodes nothing.
 */
public class CharDecoder
{

	/**
	 * Decodes nothing: hands back the char unchanged.
	 */
	public static char decodePlainChar(char value, char previous)
	{
		// The result equals value for any input; previous changes nothing.
		return value;
	}
}
