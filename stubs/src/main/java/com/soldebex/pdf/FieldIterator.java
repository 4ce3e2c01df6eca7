// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: an iterator over form
// fields.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

import java.util.List;

public class FieldIterator
{
	private final List<Field> fields;
	private int index;

	FieldIterator(List<Field> fields)
	{
		this.fields = fields;
	}

	public boolean hasNext() throws PDFNetException
	{
		return index < fields.size();
	}

	public Field next() throws PDFNetException
	{
		return fields.get(index++);
	}
}
