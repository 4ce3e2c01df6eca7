// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: an iterator over the
// entries of a dictionary (or of a name tree), by key and value.
package com.soldebex.sdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import java.util.ArrayList;
import java.util.List;

public class DictIterator
{
	private final List<COSBase> keys = new ArrayList<>();
	private final List<COSBase> values = new ArrayList<>();
	private int index;
	private final Object owner;

	/** Iterates the entries of dict, from the key start on (all entries when start is null). */
	DictIterator(COSDictionary dict, COSName start, Object owner)
	{
		this.owner = owner;
		for (COSName key : dict.keySet())
		{
			keys.add(key);
			values.add(dict.getItem(key));
		}
		if (start != null)
		{
			index = keys.indexOf(start);
			if (index < 0)
			{
				index = keys.size();
			}
		}
	}

	DictIterator(List<COSBase> keys, List<COSBase> values, Object owner)
	{
		this.owner = owner;
		this.keys.addAll(keys);
		this.values.addAll(values);
	}

	public boolean hasNext() throws PDFNetException
	{
		return index < keys.size();
	}

	public void next() throws PDFNetException
	{
		index++;
	}

	public Obj key() throws PDFNetException
	{
		return hasNext() ? Obj.wrap(keys.get(index), owner) : null;
	}

	public Obj value() throws PDFNetException
	{
		return hasNext() ? Obj.wrap(values.get(index), owner) : null;
	}
}
