package com.d.e;

/**
 * The four lookup tables that TableLoader.mixWord reads (see the README, hidden strings). Their
 * contents are not known; the tables hold zeros, so nothing is decoded with them.
 */
public class CipherTables
{
	/**
	 * One shared instance; final fixes only the reference, the 4 by 256 ints stay writable.
	 */
	public static final CipherTables instance = new CipherTables();

	public final int[][] boxes = new int[4][256];
}
