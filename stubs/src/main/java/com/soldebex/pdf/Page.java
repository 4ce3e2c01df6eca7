// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a page (PDFBox's
// PDPage): boxes, rotation in quarter turns, annotations.
package com.soldebex.pdf;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Page
{
	public static final int e_0 = 0;
	public static final int e_90 = 1;
	public static final int e_180 = 2;
	public static final int e_270 = 3;

	private final PDFDoc doc;
	private final PDPage page;

	Page(PDFDoc doc, PDPage page)
	{
		this.doc = doc;
		this.page = page;
	}

	public PDPage pdPage()
	{
		return page;
	}

	public PDFDoc pdfDoc()
	{
		return doc;
	}

	public Obj getSDFObj() throws PDFNetException
	{
		return new Obj(page.getCOSObject(), doc);
	}

	public boolean isValid() throws PDFNetException
	{
		return page != null;
	}

	/** 1-based number of the page in its document, or 0 when it is in none. */
	public int getIndex() throws PDFNetException
	{
		return doc.pdDocument().getPages().indexOf(page) + 1;
	}

	public int getRotation() throws PDFNetException
	{
		return ((page.getRotation() / 90) % 4 + 4) % 4;
	}

	public void setRotation(int quarterTurns) throws PDFNetException
	{
		page.setRotation((quarterTurns % 4) * 90);
	}

	public Rect getCropBox() throws PDFNetException
	{
		return Rect.of(page.getCropBox());
	}

	public void setCropBox(Rect box) throws PDFNetException
	{
		page.setCropBox(box.toPDRectangle());
	}

	public Rect getMediaBox() throws PDFNetException
	{
		return Rect.of(page.getMediaBox());
	}

	public void setMediaBox(Rect box) throws PDFNetException
	{
		page.setMediaBox(box.toPDRectangle());
	}

	/** Width of the crop box as shown, that is after the rotation. */
	public double getPageWidth() throws PDFNetException
	{
		PDRectangle box = page.getCropBox();
		return getRotation() % 2 == 0 ? box.getWidth() : box.getHeight();
	}

	public double getPageHeight() throws PDFNetException
	{
		PDRectangle box = page.getCropBox();
		return getRotation() % 2 == 0 ? box.getHeight() : box.getWidth();
	}

	/** Maps page space to the rotated, cropped page with its origin at the lower left. */
	public Matrix2D getDefaultMatrix() throws PDFNetException
	{
		PDRectangle box = page.getCropBox();
		double w = box.getWidth(), h = box.getHeight();
		Matrix2D shift = Matrix2D.of(1, 0, 0, 1, -box.getLowerLeftX(), -box.getLowerLeftY());
		Matrix2D turn;
		switch (getRotation())
		{
			case e_90: turn = Matrix2D.of(0, -1, 1, 0, 0, w); break;
			case e_180: turn = Matrix2D.of(-1, 0, 0, -1, w, h); break;
			case e_270: turn = Matrix2D.of(0, 1, -1, 0, h, 0); break;
			default: turn = Matrix2D.identity(); break;
		}
		return Matrix2D.compose(shift, turn);
	}

	COSArray annots(boolean create)
	{
		COSDictionary d = page.getCOSObject();
		COSBase a = Obj.resolve(d.getDictionaryObject(COSName.ANNOTS));
		if (!(a instanceof COSArray) && create)
		{
			a = new COSArray();
			d.setItem(COSName.ANNOTS, a);
		}
		return a instanceof COSArray ? (COSArray) a : null;
	}

	public int getNumAnnots() throws PDFNetException
	{
		COSArray a = annots(false);
		return a == null ? 0 : a.size();
	}

	public Annot getAnnot(int index) throws PDFNetException
	{
		COSArray a = annots(false);
		if (a == null || index < 0 || index >= a.size())
		{
			throw new PDFNetException("No annotation " + index);
		}
		return new Annot(doc, Obj.resolve(a.get(index)));
	}

	public void annotPushBack(Annot annot) throws PDFNetException
	{
		COSDictionary d = annot.dict();
		annots(true).add(d);
		d.setItem(COSName.P, page.getCOSObject());
		annot.attach(doc);
	}

	public void annotRemove(Annot annot) throws PDFNetException
	{
		COSArray a = annots(false);
		if (a != null)
		{
			a.removeObject(annot.dict());
		}
	}
}
