// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a file attachment
// annotation.
package com.soldebex.pdf.annots;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.FileSpec;


public class FileAttachment extends Annot
{
	public FileAttachment(Annot annot) throws PDFNetException
	{
		super(annot);
	}

	public FileSpec getFileSpec() throws PDFNetException
	{
		return new FileSpec(getSDFObj().findObj("FS"));
	}
}
