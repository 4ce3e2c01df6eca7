package com.decoder.support;

/**
 * State of a string decoder between its steps (see the README, hidden strings). It holds values
 * only; nothing here decodes.
 */
public class DecodeIndex
{
	public int position;
}
