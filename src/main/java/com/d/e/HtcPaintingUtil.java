package com.d.e;

/**
 * State of a string decoder between its steps (see the README, hidden strings). It holds values
 * only; nothing here decodes.
 */
public class HtcPaintingUtil
{
	public int cursorX, cursorY, index, key;
}
