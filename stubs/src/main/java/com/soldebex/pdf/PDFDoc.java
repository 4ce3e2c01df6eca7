// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a PDF document
// (PDFBox's PDDocument): open with password, pages, form fields, flattening, signature handlers, save in
// full or incremental.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.SDFDoc;
import com.soldebex.sdf.SecurityHandler;
import com.soldebex.sdf.SignatureHandler;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.cos.COSUpdateInfo;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessBuffer;
import org.apache.pdfbox.pdfwriter.COSWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PDFDoc
{
	/** Bytes of /Contents kept free for the signature. */
	static final int SIGNATURE_SIZE = 0x4000;

	private byte[] source;
	private String fileName = "";
	private PDDocument doc;
	private String password = "";
	private final List<SignatureHandler> handlers = new ArrayList<>();
	private final Map<COSDictionary, SignatureHandler> signatures = new LinkedHashMap<>();

	public PDFDoc() throws PDFNetException
	{
		doc = new PDDocument();
	}

	public PDFDoc(String path) throws PDFNetException
	{
		try
		{
			source = Files.readAllBytes(new File(path).toPath());
		}
		catch (IOException e)
		{
			throw new PDFNetException("Cannot read " + path, e);
		}
		fileName = path;
		open("");
	}

	public PDFDoc(byte[] data) throws PDFNetException
	{
		source = data.clone();
		open("");
	}

	private boolean open(String pw) throws PDFNetException
	{
		try
		{
			doc = PDDocument.load(source, pw);
			password = pw;
			return true;
		}
		catch (InvalidPasswordException e)
		{
			return false;
		}
		catch (IOException e)
		{
			throw new PDFNetException("Cannot open the PDF", e);
		}
	}

	/** The PDFBox document; throws while a password is still needed. */
	public PDDocument pdDocument() throws PDFNetException
	{
		if (doc == null)
		{
			throw new PDFNetException("The document needs a password");
		}
		return doc;
	}

	public boolean initStdSecurityHandler(String pw) throws PDFNetException
	{
		if (doc != null)
		{
			return true;
		}
		return open(pw == null ? "" : pw);
	}

	public SecurityHandler getSecurityHandler()
	{
		return doc == null ? null : new SecurityHandler(doc.getCurrentAccessPermission());
	}

	public String getFileName() throws PDFNetException
	{
		return fileName;
	}

	public SDFDoc getSDFDoc() throws PDFNetException
	{
		return new SDFDoc(pdDocument(), this);
	}

	public Obj getRoot() throws PDFNetException
	{
		return Obj.wrap(pdDocument().getDocumentCatalog().getCOSObject(), this);
	}

	public Obj getAcroForm() throws PDFNetException
	{
		return Obj.wrap(pdDocument().getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.ACRO_FORM), this);
	}

	PDAcroForm acroForm(boolean create) throws PDFNetException
	{
		PDAcroForm form = pdDocument().getDocumentCatalog().getAcroForm();
		if (form == null && create)
		{
			form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
		}
		return form;
	}

	public Obj createIndirectArray() throws PDFNetException
	{
		return new Obj(new COSArray(), this);
	}

	// ---------------------------------------------------------------------------------------------- pages

	public int getPageCount() throws PDFNetException
	{
		return pdDocument().getNumberOfPages();
	}

	/** Page by 1-based number, or null when there is none. */
	public Page getPage(int number) throws PDFNetException
	{
		if (number < 1 || number > getPageCount())
		{
			return null;
		}
		return new Page(this, doc.getPage(number - 1));
	}

	public PageIterator getPageIterator() throws PDFNetException
	{
		return new PageIterator(this, 1);
	}

	public PageIterator getPageIterator(int number) throws PDFNetException
	{
		return new PageIterator(this, number);
	}

	public Page pageCreate() throws PDFNetException
	{
		return pageCreate(Rect.of(0, 0, 612, 792));
	}

	public Page pageCreate(Rect box) throws PDFNetException
	{
		pdDocument();
		PDPage page = new PDPage(box.toPDRectangle());
		return new Page(this, page);
	}

	public void pagePushBack(Page page) throws PDFNetException
	{
		pdDocument().getPages().add(page.pdPage());
	}

	/** Removes the page at the iterator's position (not another place where the same page is listed). */
	public void pageRemove(PageIterator at) throws PDFNetException
	{
		COSDictionary root = pdDocument().getPages().getCOSObject();
		if (removeAt(root, new int[] { at.index() - 1 }, 0))
		{
			root.setInt(COSName.COUNT, root.getInt(COSName.COUNT) - 1);
		}
	}

	private static boolean removeAt(COSDictionary node, int[] remaining, int depth)
	{
		COSBase kidsBase = Obj.resolve(node.getDictionaryObject(COSName.KIDS));
		if (!(kidsBase instanceof COSArray) || depth > 64)
		{
			return false;
		}
		COSArray kids = (COSArray) kidsBase;
		for (int i = 0; i < kids.size(); i++)
		{
			COSBase kid = Obj.resolve(kids.get(i));
			if (!(kid instanceof COSDictionary))
			{
				continue;
			}
			COSDictionary k = (COSDictionary) kid;
			if (k.containsKey(COSName.KIDS))
			{
				int count = k.getInt(COSName.COUNT, 0);
				if (remaining[0] < count)
				{
					if (removeAt(k, remaining, depth + 1))
					{
						k.setInt(COSName.COUNT, count - 1);
						return true;
					}
					return false;
				}
				remaining[0] -= count;
			}
			else if (remaining[0]-- == 0)
			{
				kids.remove(i);
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------------- fields

	/** The terminal field with this fully qualified name, or null. */
	public Field getField(String name) throws PDFNetException
	{
		for (COSDictionary f : terminalFields())
		{
			Field field = new Field(this, f);
			if (name != null && name.equals(field.getName()))
			{
				return field;
			}
		}
		return null;
	}

	/** Every field, one entry per widget where a field has widget kids, in document order. */
	public FieldIterator getFieldIterator() throws PDFNetException
	{
		List<Field> list = new ArrayList<>();
		for (COSDictionary f : terminalFields())
		{
			List<COSDictionary> widgets = Field.widgetKids(f);
			if (widgets.isEmpty())
			{
				list.add(new Field(this, f));
			}
			for (COSDictionary w : widgets)
			{
				list.add(new Field(this, w));
			}
		}
		return new FieldIterator(list);
	}

	/** The fields from the first one with this name (or below it) on. */
	public FieldIterator getFieldIterator(String name) throws PDFNetException
	{
		FieldIterator all = getFieldIterator();
		List<Field> list = new ArrayList<>();
		boolean found = false;
		while (all.hasNext())
		{
			Field f = all.next();
			String n = f.getName();
			found |= n != null && (n.equals(name) || n.startsWith(name + "."));
			if (found)
			{
				list.add(f);
			}
		}
		return new FieldIterator(list);
	}

	List<COSDictionary> terminalFields() throws PDFNetException
	{
		List<COSDictionary> out = new ArrayList<>();
		PDAcroForm form = acroForm(false);
		if (form != null)
		{
			COSBase fields = Obj.resolve(form.getCOSObject().getDictionaryObject(COSName.FIELDS));
			if (fields instanceof COSArray)
			{
				collectFields((COSArray) fields, out, Collections.newSetFromMap(new IdentityHashMap<>()));
			}
		}
		return out;
	}

	private static void collectFields(COSArray array, List<COSDictionary> out, java.util.Set<COSDictionary> seen)
	{
		for (COSBase item : array)
		{
			COSBase f = Obj.resolve(item);
			if (!(f instanceof COSDictionary) || !seen.add((COSDictionary) f))
			{
				continue;
			}
			COSDictionary d = (COSDictionary) f;
			COSBase kids = Obj.resolve(d.getDictionaryObject(COSName.KIDS));
			boolean hasFieldKids = false;
			if (kids instanceof COSArray)
			{
				for (COSBase k : (COSArray) kids)
				{
					COSBase kd = Obj.resolve(k);
					hasFieldKids |= kd instanceof COSDictionary && ((COSDictionary) kd).containsKey(COSName.T);
				}
			}
			if (hasFieldKids)
			{
				collectFields((COSArray) kids, out, seen);
			}
			else
			{
				out.add(d);
			}
		}
	}

	public Field fieldCreate(String name, int type) throws PDFNetException
	{
		PDAcroForm form = acroForm(true);
		COSDictionary f = new COSDictionary();
		f.setItem(COSName.T, new COSString(name));
		switch (type)
		{
			case Field.e_text: f.setItem(COSName.FT, COSName.TX); break;
			case Field.e_choice: f.setItem(COSName.FT, COSName.CH); break;
			case Field.e_signature: f.setItem(COSName.FT, COSName.SIG); break;
			case Field.e_radio: f.setItem(COSName.FT, COSName.BTN); f.setInt(COSName.FF, 1 << 15); break;
			case Field.e_button: f.setItem(COSName.FT, COSName.BTN); f.setInt(COSName.FF, 1 << 16); break;
			default: f.setItem(COSName.FT, COSName.BTN); break;
		}
		COSBase fields = Obj.resolve(form.getCOSObject().getDictionaryObject(COSName.FIELDS));
		if (!(fields instanceof COSArray))
		{
			fields = new COSArray();
			form.getCOSObject().setItem(COSName.FIELDS, fields);
		}
		((COSArray) fields).add(f);
		return new Field(this, f);
	}

	public void refreshFieldAppearances() throws PDFNetException
	{
		PDAcroForm form = acroForm(false);
		if (form == null)
		{
			return;
		}
		try
		{
			form.refreshAppearances();
		}
		catch (IOException | RuntimeException e)
		{
			throw new PDFNetException("Cannot refresh the field appearances", e);
		}
	}

	/** Flattens every annotation that has an appearance into its page (only widgets when formsOnly). */
	public void flattenAnnotations(boolean formsOnly) throws PDFNetException
	{
		for (int i = 1; i <= getPageCount(); i++)
		{
			Page page = getPage(i);
			for (int k = page.getNumAnnots() - 1; k >= 0; k--)
			{
				Annot annot = page.getAnnot(k);
				if (!formsOnly || annot.getType() == Annot.e_Widget)
				{
					annot.flatten(page);
				}
			}
		}
		PDAcroForm form = acroForm(false);
		if (form != null)
		{
			form.getCOSObject().setItem(COSName.FIELDS, new COSArray());
		}
	}

	// ---------------------------------------------------------------------------------------------- signing

	public long addSignatureHandler(SignatureHandler handler) throws PDFNetException
	{
		handlers.add(handler);
		return handlers.size() - 1;
	}

	/** Makes the signature dictionary of a field; the next save signs it through the handler. */
	COSDictionary signatureDictionary(long handlerId) throws PDFNetException
	{
		if (handlerId < 0 || handlerId >= handlers.size())
		{
			throw new PDFNetException("Unknown signature handler " + handlerId);
		}
		COSDictionary sig = new COSDictionary();
		sig.setItem(COSName.TYPE, COSName.SIG);
		sig.setItem(COSName.FILTER, COSName.ADOBE_PPKLITE);
		sig.setItem(COSName.SUB_FILTER, COSName.ADBE_PKCS7_DETACHED);
		// PDFBox finds /Contents only when it comes before /ByteRange
		COSString contents = new COSString(new byte[SIGNATURE_SIZE]);
		contents.setForceHexForm(true);
		sig.setItem(COSName.CONTENTS, contents);
		COSArray range = new COSArray();
		range.add(org.apache.pdfbox.cos.COSInteger.ZERO);
		range.add(org.apache.pdfbox.cos.COSInteger.get(1000000000));
		range.add(org.apache.pdfbox.cos.COSInteger.get(1000000000));
		range.add(org.apache.pdfbox.cos.COSInteger.get(1000000000));
		sig.setItem(COSName.BYTERANGE, range);
		signatures.put(sig, handlers.get((int) handlerId));
		return sig;
	}

	// ---------------------------------------------------------------------------------------------- save

	/**
	 * Flags 1 save incrementally; other flags make a full save: PDFBox has no linearized save (no PDFBox
	 * counterpart), and a full save leaves unused objects out anyway.
	 */
	public void save(String path, long flags, Object progress) throws PDFNetException
	{
		save(path, (flags & 1L) != 0);
	}

	public void save(String path, SDFDoc.SaveMode mode, Object progress) throws PDFNetException
	{
		save(path, mode == SDFDoc.SaveMode.INCREMENTAL);
	}

	public byte[] save(boolean incremental) throws PDFNetException
	{
		pdDocument();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (signatures.isEmpty())
			{
				write(doc, incremental ? source : null, out, null);
				return out.toByteArray();
			}
			// PDFBox signs one signature per incremental save; the first one pending is signed.
			Map.Entry<COSDictionary, SignatureHandler> pending = signatures.entrySet().iterator().next();
			if (incremental && source != null)
			{
				write(doc, source, out, pending.getValue());
			}
			else
			{
				// A full save comes first; then the signature goes into an incremental update of it.
				String field = null;
				for (COSDictionary f : terminalFields())
				{
					if (Obj.resolve(f.getDictionaryObject(COSName.V)) == pending.getKey())
					{
						field = new Field(this, f).getName();
					}
				}
				ByteArrayOutputStream full = new ByteArrayOutputStream();
				write(doc, null, full, null);
				byte[] bytes = full.toByteArray();
				try (PDDocument saved = PDDocument.load(bytes, password))
				{
					PDAcroForm form = saved.getDocumentCatalog().getAcroForm();
					PDField f = form == null || field == null ? null : form.getField(field);
					if (f == null || !(Obj.resolve(f.getCOSObject().getDictionaryObject(COSName.V)) instanceof COSDictionary))
					{
						throw new PDFNetException("The signature field was lost on save");
					}
					write(saved, bytes, out, pending.getValue());
				}
			}
			signatures.remove(pending.getKey());
			return out.toByteArray();
		}
		catch (IOException | RuntimeException e)
		{
			throw new PDFNetException("Cannot save the PDF", e);
		}
	}

	private void save(String path, boolean incremental) throws PDFNetException
	{
		byte[] bytes = save(incremental);
		try (OutputStream out = new FileOutputStream(path))
		{
			out.write(bytes);
		}
		catch (IOException e)
		{
			throw new PDFNetException("Cannot write " + path, e);
		}
		if (fileName.isEmpty())
		{
			fileName = path;
		}
	}

	private void write(PDDocument d, byte[] base, OutputStream out, SignatureHandler signer) throws IOException
	{
		if (base == null && d.isEncrypted() && !d.isAllSecurityToBeRemoved())
		{
			// PDFBox needs a policy to write an encrypted document in full: keep the user password
			// and the permissions, with a new owner password.
			d.protect(new StandardProtectionPolicy(UUID.randomUUID().toString(), password, d.getCurrentAccessPermission()));
		}
		if (base == null)
		{
			d.save(out);
			return;
		}
		markForUpdate(d.getDocument().getTrailer(), Collections.newSetFromMap(new IdentityHashMap<>()));
		try (COSWriter writer = new COSWriter(out, new RandomAccessBuffer(base)))
		{
			if (signer == null)
			{
				writer.write(d);
			}
			else
			{
				writer.write(d, content ->
				{
					signer.reset();
					signer.appendData(IOUtils.toByteArray(content));
					return signer.createSignature();
				});
			}
		}
	}

	/** PDFBox writes in an incremental update only the objects flagged as changed: flag all of them. */
	private static void markForUpdate(COSBase b, java.util.Set<COSBase> seen)
	{
		if (b == null || !seen.add(b))
		{
			return;
		}
		if (b instanceof COSUpdateInfo)
		{
			((COSUpdateInfo) b).setNeedToBeUpdated(true);
		}
		if (b instanceof COSObject)
		{
			markForUpdate(((COSObject) b).getObject(), seen);
		}
		else if (b instanceof COSDictionary)
		{
			for (COSBase v : ((COSDictionary) b).getValues())
			{
				markForUpdate(v, seen);
			}
		}
		else if (b instanceof COSArray)
		{
			for (COSBase v : (COSArray) b)
			{
				markForUpdate(v, seen);
			}
		}
	}

	public void close() throws PDFNetException
	{
		if (doc != null)
		{
			try
			{
				doc.close();
			}
			catch (IOException e)
			{
				throw new PDFNetException(e);
			}
			doc = null;
		}
	}
}
