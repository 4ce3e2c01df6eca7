/*
 * Holds a rectangle as an origin plus width and height in doubles. Right and bottom are found by
 * adding the size to the origin, so a negative size places them before the origin.
 */
package com.evberel.utilities.types;

/**
 * simple class around a rectangle with double values insides
 */
public class RectangleD {
	public double mX;
	public double mY;
	public double mWidth;
	public double mHeight;

	public RectangleD(double x, double y, double width, double height) {
		this.mX = x;
		this.mY = y;
		this.mWidth = width;
		this.mHeight = height;
	}

	public double left() {
		return mX;
	}

	public double top() {
		return mY;
	}

	public double right() {
		return mX + mWidth;
	}

	public double bottom() {
		return mY + mHeight;
	}

}
