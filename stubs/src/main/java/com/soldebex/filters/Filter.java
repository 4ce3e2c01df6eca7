// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: the decoded data of a
// stream.
package com.soldebex.filters;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.IOUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Filter
{
	private final COSStream stream;

	public Filter(COSStream stream)
	{
		this.stream = stream;
	}

	public void writeToFile(String path, boolean append) throws PDFNetException
	{
		try (InputStream in = stream.createInputStream(); OutputStream out = new FileOutputStream(path, append))
		{
			IOUtils.copy(in, out);
		}
		catch (IOException e)
		{
			throw new PDFNetException("Cannot write " + path, e);
		}
	}
}
