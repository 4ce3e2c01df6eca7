// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: an affine matrix
// [a b c d h v] in the PDF convention (x' = a*x + c*y + h, y' = b*x + d*y + v).
package com.soldebex.common;

import com.soldebex.pdf.Point;

public class Matrix2D
{
	private double a, b, c, d, h, v;

	public Matrix2D() throws PDFNetException
	{
		this(new double[] { 1, 0, 0, 1, 0, 0 });
	}

	public Matrix2D(double a, double b, double c, double d, double h, double v) throws PDFNetException
	{
		this(new double[] { a, b, c, d, h, v });
	}

	private Matrix2D(double[] m)
	{
		a = m[0];
		b = m[1];
		c = m[2];
		d = m[3];
		h = m[4];
		v = m[5];
	}

	/** Makes a matrix without the checked exception, for the engine's own use. */
	public static Matrix2D of(double a, double b, double c, double d, double h, double v)
	{
		return new Matrix2D(new double[] { a, b, c, d, h, v });
	}

	public static Matrix2D identity()
	{
		return of(1, 0, 0, 1, 0, 0);
	}

	public Matrix2D copy()
	{
		return of(a, b, c, d, h, v);
	}

	public double[] values()
	{
		return new double[] { a, b, c, d, h, v };
	}

	public double getA() throws PDFNetException { return a; }
	public double getB() throws PDFNetException { return b; }
	public double getC() throws PDFNetException { return c; }
	public double getD() throws PDFNetException { return d; }
	public double getH() throws PDFNetException { return h; }
	public double getV() throws PDFNetException { return v; }

	/** The matrix that applies {@code first}, then {@code then}. */
	public static Matrix2D compose(Matrix2D first, Matrix2D then)
	{
		return of(first.a * then.a + first.b * then.c, first.a * then.b + first.b * then.d,
				first.c * then.a + first.d * then.c, first.c * then.b + first.d * then.d,
				first.h * then.a + first.v * then.c + then.h, first.h * then.b + first.v * then.d + then.v);
	}

	/** Moves the result of this matrix by (h, v); returns this matrix. */
	public Matrix2D translate(double h, double v) throws PDFNetException
	{
		this.h += h;
		this.v += v;
		return this;
	}

	/** Returns this matrix applied after m. */
	public Matrix2D multiply(Matrix2D m) throws PDFNetException
	{
		return compose(m, this);
	}

	/** This matrix becomes [a b c d h v] followed by this matrix. */
	public void concat(double a, double b, double c, double d, double h, double v) throws PDFNetException
	{
		Matrix2D r = compose(of(a, b, c, d, h, v), this);
		this.a = r.a;
		this.b = r.b;
		this.c = r.c;
		this.d = r.d;
		this.h = r.h;
		this.v = r.v;
	}

	public static Matrix2D rotationMatrix(double angle) throws PDFNetException
	{
		double cos = Math.cos(angle), sin = Math.sin(angle);
		return of(cos, -sin, sin, cos, 0, 0);
	}

	public Matrix2D inverse() throws PDFNetException
	{
		return invert();
	}

	public Matrix2D invert()
	{
		double det = a * d - b * c;
		if (det == 0)
		{
			return identity();
		}
		return of(d / det, -b / det, -c / det, a / det, (c * v - d * h) / det, (b * h - a * v) / det);
	}

	public Point multPoint(double x, double y) throws PDFNetException
	{
		return apply(x, y);
	}

	public Point apply(double x, double y)
	{
		return new Point(a * x + c * y + h, b * x + d * y + v);
	}

	public boolean isNear(Matrix2D m)
	{
		return Math.abs(a - m.a) < 1e-6 && Math.abs(b - m.b) < 1e-6 && Math.abs(c - m.c) < 1e-6 && Math.abs(d - m.d) < 1e-6
				&& Math.abs(h - m.h) < 1e-6 && Math.abs(v - m.v) < 1e-6;
	}

	public String toString()
	{
		return "[" + a + " " + b + " " + c + " " + d + " " + h + " " + v + "]";
	}
}
