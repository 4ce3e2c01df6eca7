// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: an image XObject made
// from an image file (PDFBox's PDImageXObject).
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.SDFDoc;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.IOException;

public class Image
{
	final PDImageXObject image;

	private Image(PDImageXObject image)
	{
		this.image = image;
	}

	public static Image create(PDFDoc doc, String path) throws PDFNetException
	{
		return create(doc.pdDocument(), path);
	}

	public static Image create(SDFDoc doc, String path) throws PDFNetException
	{
		return create(doc.pdDocument(), path);
	}

	private static Image create(PDDocument doc, String path) throws PDFNetException
	{
		try
		{
			return new Image(PDImageXObject.createFromFile(path, doc));
		}
		catch (IOException | RuntimeException e)
		{
			throw new PDFNetException("Cannot read the image " + path, e);
		}
	}

	public Obj getSDFObj() throws PDFNetException
	{
		return new Obj(image.getCOSObject());
	}

	public int getImageWidth() throws PDFNetException
	{
		return image.getWidth();
	}

	public int getImageHeight() throws PDFNetException
	{
		return image.getHeight();
	}
}
