// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: one element of page
// content, either read from a content stream (an operator with its operands and the state at that point)
// or made by an ElementBuilder.
package com.soldebex.pdf;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDResources;

import java.util.List;

public class Element
{
	public static final int e_null = 0;
	public static final int e_path = 1;
	public static final int e_text_begin = 2;
	public static final int e_text = 3;
	public static final int e_text_new_line = 4;
	public static final int e_text_end = 5;
	public static final int e_image = 6;
	public static final int e_inline_image = 7;
	public static final int e_shading = 8;
	public static final int e_form = 9;
	public static final int e_group_begin = 10;
	public static final int e_group_end = 11;
	public static final int e_marked_content_begin = 12;
	public static final int e_marked_content_end = 13;
	public static final int e_marked_content_point = 14;

	final int type;
	GState gs;

	// read from a content stream
	Operator op;
	List<COSBase> operands;
	PDResources resources;
	Matrix2D readCtm;
	double charSpacing, wordSpacing, horizontalScale = 1, rise;

	// text
	byte[] text;
	boolean textChanged;
	Matrix2D textMatrix;
	double posAdjustment;
	double advance;
	Rect bbox;

	// made by a builder
	ElementBuilder builder;
	Image image;
	COSStream xobject;
	double[] rect;

	Element(int type, GState gs)
	{
		this.type = type;
		this.gs = gs;
	}

	public int getType() throws PDFNetException
	{
		return type;
	}

	public GState getGState() throws PDFNetException
	{
		return gs;
	}

	public Matrix2D getTextMatrix() throws PDFNetException
	{
		Matrix2D m = builder != null ? builder.textMatrix : textMatrix;
		return m == null ? Matrix2D.identity() : m.copy();
	}

	public void setTextMatrix(Matrix2D m) throws PDFNetException
	{
		if (builder != null)
		{
			builder.textMatrix = m.copy();
		}
		else
		{
			textMatrix = m.copy();
		}
	}

	Matrix2D textMatrixValue()
	{
		Matrix2D m = builder != null ? builder.textMatrix : textMatrix;
		return m == null ? Matrix2D.identity() : m;
	}

	public byte[] getTextData() throws PDFNetException
	{
		return text == null ? new byte[0] : text.clone();
	}

	public void setTextData(byte[] data) throws PDFNetException
	{
		text = data == null ? new byte[0] : data.clone();
		textChanged = true;
	}

	public String getTextString() throws PDFNetException
	{
		return text == null || gs.font == null ? "" : gs.font.decode(text);
	}

	/** Advance of the text in text space, at the font size. */
	public double getTextLength() throws PDFNetException
	{
		if (text == null || gs.font == null)
		{
			return 0;
		}
		if (!textChanged && op != null)
		{
			return advance;
		}
		return gs.font.width(text) / 1000.0 * gs.fontSize;
	}

	public double getPosAdjustment() throws PDFNetException
	{
		return posAdjustment;
	}

	public Rect getBBox() throws PDFNetException
	{
		return bbox;
	}

	public Obj getXObject() throws PDFNetException
	{
		return Obj.wrap(xobject);
	}
}
