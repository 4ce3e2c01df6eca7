// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a file specification,
// with the file embedded as an /EF stream (PDFBox's PDComplexFileSpecification and PDEmbeddedFile).
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.filters.Filter;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class FileSpec
{
	private final COSDictionary d;
	private final Object owner;

	public FileSpec(Obj d) throws PDFNetException
	{
		if (d == null || !d.isDict())
		{
			throw new PDFNetException("not a file specification");
		}
		this.d = d.dict();
		this.owner = d.owner();
	}

	/** A file specification of the file at path; embed puts its bytes into the document. */
	public static FileSpec create(PDFDoc doc, String path, boolean embed) throws PDFNetException
	{
		File file = new File(path);
		PDComplexFileSpecification spec = new PDComplexFileSpecification();
		spec.setFile(file.getName());
		spec.setFileUnicode(file.getName());
		if (embed)
		{
			try (InputStream in = new FileInputStream(file))
			{
				PDEmbeddedFile ef = new PDEmbeddedFile(doc.pdDocument(), in);
				ef.setSize((int) file.length());
				ef.setModDate(Calendar.getInstance());
				spec.setEmbeddedFile(ef);
				spec.setEmbeddedFileUnicode(ef);
			}
			catch (IOException e)
			{
				throw new PDFNetException("Cannot embed " + path, e);
			}
		}
		return new FileSpec(new Obj(spec.getCOSObject(), doc));
	}

	public Obj getSDFObj() throws PDFNetException
	{
		return new Obj(d, owner);
	}

	public boolean isValid() throws PDFNetException
	{
		return d != null;
	}

	public void setDesc(String desc) throws PDFNetException
	{
		d.setString(COSName.DESC, desc);
	}

	/** The embedded file's data, or null when the file is not embedded. */
	public Filter getFileData() throws PDFNetException
	{
		COSDictionary ef = d.getCOSDictionary(COSName.EF);
		if (ef == null)
		{
			return null;
		}
		for (COSName key : new COSName[] { COSName.UF, COSName.F, COSName.DOS, COSName.MAC, COSName.UNIX })
		{
			COSBase s = Obj.resolve(ef.getDictionaryObject(key));
			if (s instanceof COSStream)
			{
				return new Filter((COSStream) s);
			}
		}
		return null;
	}
}
