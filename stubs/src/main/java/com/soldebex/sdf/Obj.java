// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a low-level PDF object
// (dictionary, array, name, string, number, stream) over PDFBox's COS objects.
package com.soldebex.sdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.cos.COSUpdateInfo;
import org.apache.pdfbox.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class Obj
{
	private final COSBase base;
	private final Object owner;

	public Obj(COSBase base)
	{
		this(base, null);
	}

	/** An object of the given document (a PDFDoc), so that annotations and fields made from it find it. */
	public Obj(COSBase base, Object owner)
	{
		this.base = resolve(base);
		this.owner = owner;
	}

	/** Wraps a COS object, or gives null for a missing one. */
	public static Obj wrap(COSBase base)
	{
		return wrap(base, null);
	}

	public static Obj wrap(COSBase base, Object owner)
	{
		COSBase b = resolve(base);
		return b == null || b instanceof COSNull ? null : new Obj(b, owner);
	}

	/** The document this object was reached from, or null. */
	public Object owner()
	{
		return owner;
	}

	public static COSBase resolve(COSBase b)
	{
		return b instanceof COSObject ? ((COSObject) b).getObject() : b;
	}

	/** The PDFBox object underneath. */
	public COSBase cos()
	{
		return base;
	}

	public COSDictionary dict() throws PDFNetException
	{
		if (!(base instanceof COSDictionary))
		{
			throw new PDFNetException("not a dictionary");
		}
		return (COSDictionary) base;
	}

	private COSArray array() throws PDFNetException
	{
		if (!(base instanceof COSArray))
		{
			throw new PDFNetException("not an array");
		}
		return (COSArray) base;
	}

	private void changed()
	{
		if (base instanceof COSUpdateInfo)
		{
			((COSUpdateInfo) base).setNeedToBeUpdated(true);
		}
	}

	public boolean isArray() throws PDFNetException { return base instanceof COSArray; }
	public boolean isDict() throws PDFNetException { return base instanceof COSDictionary; }
	public boolean isString() throws PDFNetException { return base instanceof COSString; }
	public boolean isName() throws PDFNetException { return base instanceof COSName; }
	public boolean isNumber() throws PDFNetException { return base instanceof COSNumber; }
	public boolean isStream() throws PDFNetException { return base instanceof COSStream; }
	public boolean isContainer() throws PDFNetException { return base instanceof COSDictionary || base instanceof COSArray; }

	/** Free cross-reference entries are not handed out by PDFBox, so an object in hand is never free. */
	public boolean isFree() throws PDFNetException
	{
		return false;
	}

	public int size() throws PDFNetException
	{
		if (base instanceof COSArray)
		{
			return ((COSArray) base).size();
		}
		if (base instanceof COSDictionary)
		{
			return ((COSDictionary) base).size();
		}
		return 0;
	}

	public Obj getAt(int index) throws PDFNetException
	{
		return wrap(array().getObject(index), owner);
	}

	public String getName() throws PDFNetException
	{
		return base instanceof COSName ? ((COSName) base).getName() : null;
	}

	public double getNumber() throws PDFNetException
	{
		return base instanceof COSNumber ? ((COSNumber) base).floatValue() : 0;
	}

	public boolean getBool() throws PDFNetException
	{
		return base instanceof org.apache.pdfbox.cos.COSBoolean && ((org.apache.pdfbox.cos.COSBoolean) base).getValue();
	}

	public String getAsPDFText() throws PDFNetException
	{
		if (base instanceof COSString)
		{
			return ((COSString) base).getString();
		}
		if (base instanceof COSName)
		{
			return ((COSName) base).getName();
		}
		return "";
	}

	/** The bytes of a string, or the decoded data of a stream. */
	public byte[] getBuffer() throws PDFNetException
	{
		if (base instanceof COSString)
		{
			return ((COSString) base).getBytes();
		}
		if (base instanceof COSStream)
		{
			try (InputStream in = ((COSStream) base).createInputStream())
			{
				return IOUtils.toByteArray(in);
			}
			catch (IOException e)
			{
				throw new PDFNetException(e);
			}
		}
		return new byte[0];
	}

	public DictIterator getDictIterator() throws PDFNetException
	{
		return new DictIterator(dict(), null, owner);
	}

	/** An iterator at the entry of the key; it has no next when the key is missing. */
	public DictIterator find(String key) throws PDFNetException
	{
		return new DictIterator(dict(), COSName.getPDFName(key), owner);
	}

	public DictIterator get(String key) throws PDFNetException
	{
		return find(key);
	}

	public Obj findObj(String key) throws PDFNetException
	{
		if (!(base instanceof COSDictionary))
		{
			return null;
		}
		return wrap(((COSDictionary) base).getDictionaryObject(COSName.getPDFName(key)), owner);
	}

	public void put(String key, Obj value) throws PDFNetException
	{
		dict().setItem(COSName.getPDFName(key), value == null ? null : value.cos());
		changed();
	}

	public void putName(String key, String name) throws PDFNetException
	{
		dict().setItem(COSName.getPDFName(key), COSName.getPDFName(name));
		changed();
	}

	public void putString(String key, String value) throws PDFNetException
	{
		dict().setItem(COSName.getPDFName(key), new COSString(value == null ? "" : value));
		changed();
	}

	public void putString(String key, byte[] value) throws PDFNetException
	{
		dict().setItem(COSName.getPDFName(key), new COSString(value == null ? new byte[0] : value));
		changed();
	}

	public void putNumber(String key, double value) throws PDFNetException
	{
		dict().setItem(COSName.getPDFName(key), number(value));
		changed();
	}

	public void putBool(String key, boolean value) throws PDFNetException
	{
		dict().setBoolean(COSName.getPDFName(key), value);
		changed();
	}

	public void putRect(String key, double x1, double y1, double x2, double y2) throws PDFNetException
	{
		COSArray a = new COSArray();
		a.add(number(x1));
		a.add(number(y1));
		a.add(number(x2));
		a.add(number(y2));
		dict().setItem(COSName.getPDFName(key), a);
		changed();
	}

	public Obj putDict(String key) throws PDFNetException
	{
		COSDictionary d = new COSDictionary();
		dict().setItem(COSName.getPDFName(key), d);
		changed();
		return new Obj(d, owner);
	}

	public Obj putArray(String key) throws PDFNetException
	{
		COSArray a = new COSArray();
		dict().setItem(COSName.getPDFName(key), a);
		changed();
		return new Obj(a, owner);
	}

	public void erase(String key) throws PDFNetException
	{
		dict().removeItem(COSName.getPDFName(key));
		changed();
	}

	public void pushBackString(String value) throws PDFNetException
	{
		array().add(new COSString(value == null ? "" : value));
		changed();
	}

	public void pushBack(Obj value) throws PDFNetException
	{
		array().add(value.cos());
		changed();
	}

	public static COSBase number(double value)
	{
		if (value == Math.rint(value) && Math.abs(value) < Integer.MAX_VALUE)
		{
			return COSInteger.get((long) value);
		}
		return new COSFloat((float) value);
	}

	public boolean equals(Object o)
	{
		return o instanceof Obj && ((Obj) o).base == base;
	}

	public int hashCode()
	{
		return System.identityHashCode(base);
	}
}
