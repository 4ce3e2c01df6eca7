// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: makes content elements
// (text, images, forms, groups) that an ElementWriter writes; the elements share the builder's graphics
// state and text matrix.
package com.soldebex.pdf;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSStream;

public class ElementBuilder
{
	GState gs = new GState();
	Matrix2D textMatrix = Matrix2D.identity();

	public ElementBuilder() throws PDFNetException
	{
	}

	public void reset() throws PDFNetException
	{
		gs = new GState();
		textMatrix = Matrix2D.identity();
	}

	public void destroy() throws PDFNetException
	{
		// nothing to free: PDFBox objects are garbage collected (no PDFBox counterpart)
	}

	private Element shared(int type)
	{
		Element e = new Element(type, gs);
		e.builder = this;
		return e;
	}

	public Element createTextBegin(Font font, double size) throws PDFNetException
	{
		gs.font = font;
		gs.fontSize = size;
		textMatrix = Matrix2D.identity();
		return shared(Element.e_text_begin);
	}

	public Element createTextBegin() throws PDFNetException
	{
		textMatrix = Matrix2D.identity();
		return shared(Element.e_text_begin);
	}

	public Element createTextRun(String text) throws PDFNetException
	{
		if (gs.font == null)
		{
			throw new PDFNetException("No font for the text run");
		}
		Element e = shared(Element.e_text);
		e.text = gs.font.encode(text);
		e.textChanged = true;
		return e;
	}

	public Element createUnicodeTextRun(String text) throws PDFNetException
	{
		return createTextRun(text);
	}

	public Element createTextNewLine() throws PDFNetException
	{
		return shared(Element.e_text_new_line);
	}

	public Element createTextEnd() throws PDFNetException
	{
		return shared(Element.e_text_end);
	}

	public Element createGroupBegin() throws PDFNetException
	{
		return shared(Element.e_group_begin);
	}

	public Element createGroupEnd() throws PDFNetException
	{
		return shared(Element.e_group_end);
	}

	/** A rectangle path at (x, y) of the given width and height, neither filled nor stroked. */
	public Element createRect(double x, double y, double width, double height) throws PDFNetException
	{
		Element e = shared(Element.e_path);
		e.rect = new double[] { x, y, width, height };
		return e;
	}

	public Element createImage(Image image, Matrix2D mtx) throws PDFNetException
	{
		GState own = gs.copy();
		own.transform = mtx.copy();
		Element e = new Element(Element.e_image, own);
		e.image = image;
		return e;
	}

	public Element createForm(Obj form) throws PDFNetException
	{
		if (!form.isStream())
		{
			throw new PDFNetException("not a form XObject");
		}
		GState own = gs.copy();
		own.transform = Matrix2D.identity();
		Element e = new Element(Element.e_form, own);
		e.xobject = (COSStream) form.cos();
		return e;
	}
}
