package com.decoder.state;

/**
 * State of a string decoder between its steps (see the README, hidden strings). It holds values
 * only; nothing here decodes.
 */
public class shortToByteArray
{
	public int countC, countE;
	public char charA, charD;
}
