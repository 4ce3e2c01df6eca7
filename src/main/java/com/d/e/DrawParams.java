/*
 * Mutable holder pairing a public int radius with one char.
 */
package com.d.e;

public class DrawParams {

    public int radius;
    public char shapeChar;
}
