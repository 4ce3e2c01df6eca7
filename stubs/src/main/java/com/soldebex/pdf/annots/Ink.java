// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: an ink annotation
// (free-hand strokes in /InkList).
package com.soldebex.pdf.annots;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.Rect;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;

public class Ink extends Annot
{
	public Ink(Annot annot) throws PDFNetException
	{
		super(annot);
	}

	public Ink(Obj d) throws PDFNetException
	{
		super(d);
	}

	public static Ink create(PDFDoc doc, Rect pos) throws PDFNetException
	{
		Ink ink = new Ink(new Obj(create("Ink", pos), doc));
		ink.getSDFObj().dict().setItem(COSName.INKLIST, new COSArray());
		return ink;
	}

	/** Sets point number pointIndex of stroke number pathIndex, growing the lists as needed. */
	public void setPoint(int pathIndex, int pointIndex, Point p) throws PDFNetException
	{
		COSArray list = getSDFObj().dict().getCOSArray(COSName.INKLIST);
		if (list == null)
		{
			list = new COSArray();
			getSDFObj().dict().setItem(COSName.INKLIST, list);
		}
		while (list.size() <= pathIndex)
		{
			list.add(new COSArray());
		}
		COSBase path = Obj.resolve(list.get(pathIndex));
		COSArray coords = (COSArray) path;
		while (coords.size() < 2 * pointIndex + 2)
		{
			coords.add(new COSFloat(0));
		}
		coords.set(2 * pointIndex, new COSFloat((float) p.x));
		coords.set(2 * pointIndex + 1, new COSFloat((float) p.y));
	}

	public void setOpacity(double opacity) throws PDFNetException
	{
		getSDFObj().dict().setFloat(COSName.CA, (float) opacity);
	}
}
