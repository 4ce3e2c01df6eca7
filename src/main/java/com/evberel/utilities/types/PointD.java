package com.evberel.utilities.types;

/**
 * simple class around a point with double values insides
 */
public class PointD {
	public double mX;
	public double mY;

	public PointD() {
		this.mX = 0;
		this.mY = 0;
	}

	public PointD(double x, double y) {
		this.mX = x;
		this.mY = y;
	}
}
