package com.decoding.support;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class DecoderState
{
	/**
	 * current and previous are plain fields; nothing copies one into the other.
	 */
	public int index, position;
	public char current, previous;
}
