package com.cipher.runtime;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class CipherState
{
	public int index, left, right;

	/**
	 * Leaves the round keys as they are.
	 */
	public static void transformKey(int[] roundKeys)
	{
	}

	/**
	 * Hands back the half block unchanged.
	 */
	public static int mixWord(int value)
	{
		// Any int, negative included, comes back unchanged; transformKey likewise changes nothing.
		return value;
	}
}
