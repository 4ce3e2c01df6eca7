/*
 * Mutable holder of three public int fields, with no methods.
 */
package com.d.e;

public class SeedValues {

    public int seedE, seedD, seedB;
}
