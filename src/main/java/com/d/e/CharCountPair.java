/*
 * Mutable holder of two public int counts and two chars, without methods.
 */
package com.d.e;

public class CharCountPair {

    public int countE, countC;
    public char charA, charD;

}
