package com.cipher.state;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class drawUtil
{
	/**
	 * Plain public fields: zero and the null char until a caller sets them.
	 */
	public int radius;
	public char shapeChar;
}
