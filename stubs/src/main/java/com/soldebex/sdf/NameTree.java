// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a name tree under the
// catalog's /Names dictionary, keyed by byte strings.
package com.soldebex.sdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;

import java.util.ArrayList;
import java.util.List;

public class NameTree
{
	private final COSDictionary root;
	private final PDFDoc doc;

	private NameTree(COSDictionary root, PDFDoc doc)
	{
		this.root = root;
		this.doc = doc;
	}

	private static COSDictionary names(PDFDoc doc, boolean create) throws PDFNetException
	{
		COSDictionary catalog = doc.pdDocument().getDocumentCatalog().getCOSObject();
		COSBase names = Obj.resolve(catalog.getDictionaryObject(COSName.NAMES));
		if (!(names instanceof COSDictionary) && create)
		{
			names = new COSDictionary();
			catalog.setItem(COSName.NAMES, names);
			catalog.setNeedToBeUpdated(true);
		}
		return names instanceof COSDictionary ? (COSDictionary) names : null;
	}

	public static NameTree find(PDFDoc doc, String name) throws PDFNetException
	{
		COSDictionary names = names(doc, false);
		COSBase tree = names == null ? null : Obj.resolve(names.getDictionaryObject(COSName.getPDFName(name)));
		return new NameTree(tree instanceof COSDictionary ? (COSDictionary) tree : null, doc);
	}

	public static NameTree create(PDFDoc doc, String name) throws PDFNetException
	{
		NameTree found = find(doc, name);
		if (found.isValid())
		{
			return found;
		}
		COSDictionary tree = new COSDictionary();
		tree.setItem(COSName.NAMES, new COSArray());
		COSDictionary names = names(doc, true);
		names.setItem(COSName.getPDFName(name), tree);
		names.setNeedToBeUpdated(true);
		return new NameTree(tree, doc);
	}

	public boolean isValid() throws PDFNetException
	{
		return root != null;
	}

	public Obj getSDFObj() throws PDFNetException
	{
		return Obj.wrap(root, doc);
	}

	private static void collect(COSDictionary node, List<COSBase> keys, List<COSBase> values, int depth)
	{
		COSBase names = Obj.resolve(node.getDictionaryObject(COSName.NAMES));
		if (names instanceof COSArray)
		{
			COSArray a = (COSArray) names;
			for (int i = 0; i + 1 < a.size(); i += 2)
			{
				keys.add(a.getObject(i));
				values.add(a.get(i + 1));
			}
		}
		COSBase kids = Obj.resolve(node.getDictionaryObject(COSName.KIDS));
		if (kids instanceof COSArray && depth < 32)
		{
			for (COSBase kid : (COSArray) kids)
			{
				COSBase k = Obj.resolve(kid);
				if (k instanceof COSDictionary)
				{
					collect((COSDictionary) k, keys, values, depth + 1);
				}
			}
		}
	}

	public DictIterator getIterator() throws PDFNetException
	{
		List<COSBase> keys = new ArrayList<>();
		List<COSBase> values = new ArrayList<>();
		if (root != null)
		{
			collect(root, keys, values, 0);
		}
		return new DictIterator(keys, values, doc);
	}

	/** Adds or replaces the entry; the tree is kept as one sorted leaf. */
	public void put(byte[] key, Obj value) throws PDFNetException
	{
		if (root == null)
		{
			throw new PDFNetException("invalid name tree");
		}
		List<COSBase> keys = new ArrayList<>();
		List<COSBase> values = new ArrayList<>();
		collect(root, keys, values, 0);
		COSString k = new COSString(key);
		int at = 0;
		while (at < keys.size() && compare(keys.get(at), k) < 0)
		{
			at++;
		}
		if (at < keys.size() && compare(keys.get(at), k) == 0)
		{
			values.set(at, value.cos());
		}
		else
		{
			keys.add(at, k);
			values.add(at, value.cos());
		}
		COSArray names = new COSArray();
		for (int i = 0; i < keys.size(); i++)
		{
			names.add(keys.get(i));
			names.add(values.get(i));
		}
		root.removeItem(COSName.KIDS);
		root.removeItem(COSName.LIMITS);
		root.setItem(COSName.NAMES, names);
		root.setNeedToBeUpdated(true);
	}

	private static int compare(COSBase a, COSBase b)
	{
		byte[] x = a instanceof COSString ? ((COSString) a).getBytes() : new byte[0];
		byte[] y = b instanceof COSString ? ((COSString) b).getBytes() : new byte[0];
		for (int i = 0; i < Math.min(x.length, y.length); i++)
		{
			int d = (x[i] & 0xff) - (y[i] & 0xff);
			if (d != 0)
			{
				return d;
			}
		}
		return x.length - y.length;
	}
}
