package com.decoding.state;

/**
 * State of a string decoder between its steps (see the README, hidden strings). Nothing here
 * decodes.
 */
public class convertToPaint
{
	/**
	 * Row and column fields are independent; no range is enforced here.
	 */
	public int firstColumn, firstRow, position, secondColumn, secondRow;
	public char first, second;
}
