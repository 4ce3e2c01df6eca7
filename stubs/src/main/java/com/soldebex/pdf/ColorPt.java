// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a colour value of up
// to four components.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

public class ColorPt
{
	private final double[] c = new double[4];

	public ColorPt(double x, double y, double z, double w) throws PDFNetException
	{
		c[0] = x;
		c[1] = y;
		c[2] = z;
		c[3] = w;
	}

	public double get(int index) throws PDFNetException
	{
		return c[index];
	}

	public float[] components(int count)
	{
		float[] f = new float[count];
		for (int i = 0; i < count; i++)
		{
			f[i] = (float) c[i];
		}
		return f;
	}
}
