package com.d.e;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class HtcPaintingUtil
{
	/**
	 * Four ints, zero until a caller writes them; no bounds are kept.
	 */
	public int cursorX, cursorY, index, key;
}
