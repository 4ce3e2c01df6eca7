// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a widget annotation of
// a form field.
package com.soldebex.pdf.annots;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Field;
import com.soldebex.pdf.Rect;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.SDFDoc;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class Widget extends Annot
{
	public Widget(Obj d) throws PDFNetException
	{
		super(d);
	}

	/** A new widget of the field, listed in the field's /Kids; the caller puts it on a page. */
	public static Annot create(SDFDoc doc, Rect pos, Field field) throws PDFNetException
	{
		COSDictionary w = create("Widget", pos);
		COSDictionary f = field.getSDFObj().dict();
		w.setItem(COSName.PARENT, f);
		COSArray kids = f.getCOSArray(COSName.KIDS);
		if (kids == null)
		{
			kids = new COSArray();
			f.setItem(COSName.KIDS, kids);
		}
		kids.add(w);
		return new Annot(new Obj(w, doc.owner()));
	}
}
