// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a free text annotation.
package com.soldebex.pdf.annots;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Rect;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSName;

public class FreeText extends Annot
{
	public static final int e_FreeText = 0;
	public static final int e_FreeTextCallout = 1;
	public static final int e_FreeTextTypeWriter = 2;

	public FreeText(Annot annot) throws PDFNetException
	{
		super(annot);
	}

	public FreeText(Obj d) throws PDFNetException
	{
		super(d);
	}

	public static FreeText create(PDFDoc doc, Rect pos) throws PDFNetException
	{
		FreeText t = new FreeText(new Obj(create("FreeText", pos), doc));
		t.getSDFObj().dict().setString(COSName.DA, "/Helv 12 Tf 0 g");
		return t;
	}

	/** Sets /IT: 0 plain free text, 1 callout, 2 typewriter. */
	public void setIntentName(int intent) throws PDFNetException
	{
		String[] names = { "FreeText", "FreeTextCallout", "FreeTextTypeWriter" };
		getSDFObj().dict().setName(COSName.IT, names[Math.max(0, Math.min(2, intent))]);
	}
}
