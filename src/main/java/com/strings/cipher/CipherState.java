package com.strings.cipher;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class CipherState
{
	/**
	 * Public fields that callers read and write directly. All of them start at zero.
	 */
	public int index, left, right;

	/**
	 * Leaves the round keys as they are.
	 */
	public static void transformKeys(int[] roundKeys)
	{
	}

	/**
	 * Hands back the half block unchanged.
	 */
	public static int roundFunction(int value)
	{
		return value;
	}
}
