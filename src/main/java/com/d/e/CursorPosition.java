/*
 * Mutable holder of two public int cursor coordinates, with no logic.
 */
package com.d.e;

public class CursorPosition {

    public int cursorX;
    public int cursorY;
}
