/*
 * Mutable holder of a single public int field, no methods.
 */
package com.d.e;

public class ShortValueHolder {

    public int shortValue;
}
