// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: the graphics state of a
// content element (transformation, font, fill colour, leading).
package com.soldebex.pdf;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;

public class GState
{
	Matrix2D transform = Matrix2D.identity();
	Font font;
	double fontSize;
	ColorSpace fillColorSpace;
	ColorPt fillColor;
	double leading = Double.NaN;

	GState copy()
	{
		GState g = new GState();
		g.transform = transform.copy();
		g.font = font;
		g.fontSize = fontSize;
		g.fillColorSpace = fillColorSpace;
		g.fillColor = fillColor;
		g.leading = leading;
		return g;
	}

	public Matrix2D getTransform() throws PDFNetException
	{
		return transform.copy();
	}

	public void setTransform(Matrix2D m) throws PDFNetException
	{
		transform = m.copy();
	}

	public Font getFont() throws PDFNetException
	{
		return font;
	}

	public double getFontSize() throws PDFNetException
	{
		return fontSize;
	}

	public void setFillColorSpace(ColorSpace cs) throws PDFNetException
	{
		fillColorSpace = cs;
	}

	public void setFillColor(ColorPt c) throws PDFNetException
	{
		fillColor = c;
	}

	public void setLeading(double leading) throws PDFNetException
	{
		this.leading = leading;
	}
}
