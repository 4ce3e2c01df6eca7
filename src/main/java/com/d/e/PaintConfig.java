/*
 * Mutable holder of five public int settings and two chars.
 */
package com.d.e;

public class PaintConfig {

    public int hue;
    public int index;
    public int colorIndex;
    public int strokeWidth;
    public char fillChar;
    public char colorChar;
    public int paintMode;
}
