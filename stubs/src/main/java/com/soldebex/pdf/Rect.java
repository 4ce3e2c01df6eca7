// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a rectangle by two
// corners (x1, y1) and (x2, y2) in PDF units.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Rect
{
	private double x1, y1, x2, y2;

	public Rect() throws PDFNetException
	{
	}

	public Rect(double x1, double y1, double x2, double y2) throws PDFNetException
	{
		set(x1, y1, x2, y2);
	}

	/** Reads a rectangle array object. */
	public Rect(Obj array) throws PDFNetException
	{
		COSBase base = array == null ? null : array.cos();
		if (!(base instanceof COSArray) || ((COSArray) base).size() < 4)
		{
			throw new PDFNetException("not a rectangle array");
		}
		COSArray a = (COSArray) base;
		double[] n = new double[4];
		for (int i = 0; i < 4; i++)
		{
			COSBase item = a.getObject(i);
			n[i] = item instanceof COSNumber ? ((COSNumber) item).floatValue() : 0;
		}
		set(n[0], n[1], n[2], n[3]);
	}

	static Rect of(PDRectangle r)
	{
		if (r == null)
		{
			return null;
		}
		Rect rect = new Rect((Void) null);
		rect.set(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
		return rect;
	}

	/** Makes a rectangle without the checked exception, for the engine's own use. */
	public static Rect of(double x1, double y1, double x2, double y2)
	{
		Rect rect = new Rect((Void) null);
		rect.set(x1, y1, x2, y2);
		return rect;
	}

	private Rect(Void unused)
	{
	}

	private void set(double x1, double y1, double x2, double y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public PDRectangle toPDRectangle()
	{
		return new PDRectangle((float) Math.min(x1, x2), (float) Math.min(y1, y2), (float) Math.abs(x2 - x1), (float) Math.abs(y2 - y1));
	}

	public COSArray toCOSArray()
	{
		COSArray a = new COSArray();
		a.add(new COSFloat((float) x1));
		a.add(new COSFloat((float) y1));
		a.add(new COSFloat((float) x2));
		a.add(new COSFloat((float) y2));
		return a;
	}

	public double getX1() throws PDFNetException { return x1; }
	public double getY1() throws PDFNetException { return y1; }
	public double getX2() throws PDFNetException { return x2; }
	public double getY2() throws PDFNetException { return y2; }
	public void setX1(double x1) throws PDFNetException { this.x1 = x1; }
	public void setY1(double y1) throws PDFNetException { this.y1 = y1; }
	public void setX2(double x2) throws PDFNetException { this.x2 = x2; }
	public void setY2(double y2) throws PDFNetException { this.y2 = y2; }

	public double x1() { return x1; }
	public double y1() { return y1; }
	public double x2() { return x2; }
	public double y2() { return y2; }

	public double width()
	{
		return Math.abs(x2 - x1);
	}

	public double height()
	{
		return Math.abs(y2 - y1);
	}

	public double getWidth() throws PDFNetException
	{
		return width();
	}

	public double getHeight() throws PDFNetException
	{
		return height();
	}

	/** Makes x1 <= x2 and y1 <= y2. */
	public void normalize() throws PDFNetException
	{
		set(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
	}

	public boolean contains(double x, double y) throws PDFNetException
	{
		return x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2);
	}

	/** This rectangle becomes the intersection of r1 and r2; returns whether they intersect. */
	public boolean intersectRect(Rect r1, Rect r2) throws PDFNetException
	{
		double l = Math.max(Math.min(r1.x1, r1.x2), Math.min(r2.x1, r2.x2));
		double b = Math.max(Math.min(r1.y1, r1.y2), Math.min(r2.y1, r2.y2));
		double r = Math.min(Math.max(r1.x1, r1.x2), Math.max(r2.x1, r2.x2));
		double t = Math.min(Math.max(r1.y1, r1.y2), Math.max(r2.y1, r2.y2));
		if (l > r || b > t)
		{
			set(0, 0, 0, 0);
			return false;
		}
		set(l, b, r, t);
		return true;
	}

	public String toString()
	{
		return "Rect[" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + "]";
	}
}
