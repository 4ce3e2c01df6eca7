package com.decoding.internal;

/**
 * Char step of a string decoder (see the README, hidden strings). It decodes nothing.
 */
public class CharMixer
{

	/**
	 * Decodes nothing: hands back the char unchanged.
	 */
	public static char combineCharWithPrevious(char value, char previous)
	{
		// previous is ignored, so the result never depends on earlier chars.
		return value;
	}
}
