package com.evberel.utilities.types;

/**
 * simple class around a size with double values insides
 */
public class SizeD {
	public double mWidth;
	public double mHeight;

	public SizeD(double width, double height) {
		this.mWidth = width;
		this.mHeight = height;
	}
}
