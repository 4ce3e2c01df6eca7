package com.d.e;

/**
 * Data holder
 */
public class InvertedPoint {

    /**
     * Single int value.
     */
    public int invertedValue;
}
