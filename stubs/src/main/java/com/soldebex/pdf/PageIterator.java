// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: an iterator over the
// pages of a document, from a 1-based page number on.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

public class PageIterator
{
	private final PDFDoc doc;
	private int number;

	PageIterator(PDFDoc doc, int number)
	{
		this.doc = doc;
		this.number = number;
	}

	int index()
	{
		return number;
	}

	public boolean hasNext() throws PDFNetException
	{
		return number >= 1 && number <= doc.getPageCount();
	}

	public Page next() throws PDFNetException
	{
		return doc.getPage(number++);
	}
}
