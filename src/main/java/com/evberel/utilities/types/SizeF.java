package com.evberel.utilities.types;

/**
 * simple class around a size with float values insides
 */
public class SizeF {
	public float mWidth;
	public float mHeight;

	public SizeF(float width, float height) {
		this.mWidth = width;
		this.mHeight = height;
	}
}
