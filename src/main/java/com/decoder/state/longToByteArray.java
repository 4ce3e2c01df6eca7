package com.decoder.state;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class longToByteArray
{
	/**
	 * Public ints starting at zero; callers may write any value.
	 */
	public int pieceD, pieceE;
}
