// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a point in PDF units.
package com.soldebex.pdf;

public class Point
{
	public double x;
	public double y;

	public Point()
	{
	}

	public Point(double x, double y)
	{
		this.x = x;
		this.y = y;
	}
}
