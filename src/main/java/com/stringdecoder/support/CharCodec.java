package com.stringdecoder.support;

/**
 * Char step of a string decoder (see the README, hidden strings). It decodes nothing.
 */
public class CharCodec
{

	/**
	 * Decodes nothing: hands back the char unchanged.
	 */
	public static char transform(char value, char previous)
	{
		// previous is not used, and the result equals value for every input.
		return value;
	}
}
