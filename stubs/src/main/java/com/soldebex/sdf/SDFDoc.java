// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: the object level of a
// document (PDFBox's COSDocument).
package com.soldebex.sdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;

public class SDFDoc
{
	public enum SaveMode
	{
		NO_FLAGS(0), INCREMENTAL(1), REMOVE_UNUSED(2), LINEARIZED(16), COMPATIBILITY(32);

		public final long flag;

		SaveMode(long flag)
		{
			this.flag = flag;
		}
	}

	private final PDDocument doc;
	private final Object owner;

	public SDFDoc(PDDocument doc, Object owner)
	{
		this.doc = doc;
		this.owner = owner;
	}

	/** The PDFDoc of this object level. */
	public Object owner()
	{
		return owner;
	}

	public PDDocument pdDocument()
	{
		return doc;
	}

	/** One more than the highest object number in the cross-reference table. */
	public long xRefSize() throws PDFNetException
	{
		long max = 0;
		for (COSObjectKey key : doc.getDocument().getXrefTable().keySet())
		{
			max = Math.max(max, key.getNumber());
		}
		return max + 1;
	}

	private java.util.Map<Long, COSObjectKey> keys;

	/** The object with this number (generation of the table), or null when the table has none. */
	public Obj getObj(int number) throws PDFNetException
	{
		COSDocument cos = doc.getDocument();
		if (keys == null)
		{
			keys = new java.util.HashMap<>();
			for (COSObjectKey key : cos.getXrefTable().keySet())
			{
				keys.put(key.getNumber(), key);
			}
		}
		COSObjectKey key = keys.get((long) number);
		if (key == null)
		{
			return null;
		}
		try
		{
			COSObject o = cos.getObjectFromPool(key);
			return o == null ? null : Obj.wrap(o.getObject(), owner);
		}
		catch (java.io.IOException e)
		{
			throw new PDFNetException(e);
		}
	}
}
