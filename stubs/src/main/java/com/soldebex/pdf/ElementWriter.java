// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: writes elements into a
// new content stream of a page or into a new form XObject, with PDFBox's content stream writer. Elements
// read from other content take their resources along; text is placed by an explicit text matrix, so that a
// changed transformation of a text element moves just that text.
package com.soldebex.pdf;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.SDFDoc;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class ElementWriter
{
	private static final List<String> DEVICE_SPACES = Arrays.asList("DeviceGray", "DeviceRGB", "DeviceCMYK", "Pattern");

	private static class OutState
	{
		Matrix2D ctm = Matrix2D.identity();
		Font font;
		double size;

		OutState copy()
		{
			OutState s = new OutState();
			s.ctm = ctm.copy();
			s.font = font;
			s.size = size;
			return s;
		}
	}

	private PDDocument pd;
	private PDPage page;
	private COSStream form;
	private PDResources res;
	private ByteArrayOutputStream buf;
	private ContentStreamWriter out;
	private OutState st;
	private final Deque<OutState> saved = new ArrayDeque<>();
	private Matrix2D lastBuilderTm;
	private boolean inText;

	public ElementWriter() throws PDFNetException
	{
	}

	private void start(PDDocument pd)
	{
		this.pd = pd;
		buf = new ByteArrayOutputStream();
		out = new ContentStreamWriter(buf);
		st = new OutState();
		saved.clear();
		lastBuilderTm = null;
		inText = false;
	}

	/** Appends to the content of the page. */
	public void begin(Page page) throws PDFNetException
	{
		start(page.pdfDoc().pdDocument());
		this.page = page.pdPage();
		form = null;
		res = this.page.getResources();
		if (res == null)
		{
			res = new PDResources();
			this.page.setResources(res);
		}
	}

	/** Writes a new form XObject, which end() returns. */
	public void begin(PDFDoc doc) throws PDFNetException
	{
		beginForm(doc.pdDocument());
	}

	public void begin(SDFDoc doc, boolean compress) throws PDFNetException
	{
		// the stream is always Flate-compressed: an uncompressed choice has no PDFBox counterpart
		beginForm(doc.pdDocument());
	}

	private void beginForm(PDDocument pd)
	{
		start(pd);
		page = null;
		form = pd.getDocument().createCOSStream();
		res = new PDResources();
	}

	public void flush() throws PDFNetException
	{
		// the content is kept until end() (no PDFBox counterpart)
	}

	public void destroy() throws PDFNetException
	{
		// nothing to free: PDFBox objects are garbage collected (no PDFBox counterpart)
	}

	public void writePlacedElement(Element e) throws PDFNetException
	{
		writeElement(e);
	}

	public void writeElement(Element e) throws PDFNetException
	{
		if (out == null)
		{
			throw new PDFNetException("The writer has not begun");
		}
		try
		{
			if (e.op != null)
			{
				if (e.type == Element.e_text)
				{
					writeReadText(e);
				}
				else
				{
					writeRaw(e);
				}
			}
			else
			{
				writeBuilt(e);
			}
		}
		catch (IOException ex)
		{
			throw new PDFNetException("Cannot write the element", ex);
		}
	}

	private void emit(String op, COSBase... operands) throws IOException
	{
		List<Object> tokens = new ArrayList<>(Arrays.asList(operands));
		tokens.add(Operator.getOperator(op));
		out.writeTokens(tokens);
	}

	private void emitMatrix(Matrix2D m, String op) throws IOException
	{
		double[] v = m.values();
		emit(op, new COSFloat((float) v[0]), new COSFloat((float) v[1]), new COSFloat((float) v[2]), new COSFloat((float) v[3]),
				new COSFloat((float) v[4]), new COSFloat((float) v[5]));
	}

	private void ensureFont(Font font, double size) throws IOException
	{
		if (font == null || Font.same(st.font, font) && st.size == size)
		{
			return;
		}
		emit("Tf", res.add(font.font), new COSFloat((float) size));
		st.font = font;
		st.size = size;
	}

	/** The text matrix that puts text of matrix tm under transformation t while the output has its own CTM. */
	private Matrix2D placed(Matrix2D tm, Matrix2D t)
	{
		return Matrix2D.compose(Matrix2D.compose(tm, t), st.ctm.invert());
	}

	/** Copies a named resource of the element's source into the output resources; gives the name to use. */
	private COSBase map(COSName kind, COSBase nameBase, PDResources src)
	{
		if (!(nameBase instanceof COSName) || src == null)
		{
			return nameBase;
		}
		COSName name = (COSName) nameBase;
		COSDictionary srcKind = ((COSDictionary) src.getCOSObject()).getCOSDictionary(kind);
		COSBase obj = srcKind == null ? null : srcKind.getItem(name);
		if (obj == null)
		{
			return name;
		}
		COSDictionary outRes = (COSDictionary) res.getCOSObject();
		COSDictionary outKind = outRes.getCOSDictionary(kind);
		if (outKind == null)
		{
			outKind = new COSDictionary();
			outRes.setItem(kind, outKind);
		}
		for (int i = 0; ; i++)
		{
			COSName n = i == 0 ? name : COSName.getPDFName(name.getName() + "_" + i);
			COSBase existing = outKind.getItem(n);
			if (existing == null)
			{
				outKind.setItem(n, obj);
				return n;
			}
			if (Obj.resolve(existing) == Obj.resolve(obj))
			{
				return n;
			}
		}
	}

	private static float num(List<COSBase> ops, int i)
	{
		return i < ops.size() && ops.get(i) instanceof COSNumber ? ((COSNumber) ops.get(i)).floatValue() : 0;
	}

	private void writeRaw(Element e) throws IOException
	{
		List<COSBase> ops = new ArrayList<>(e.operands);
		String name = e.op.getName();
		switch (name)
		{
			case "q":
				saved.push(st.copy());
				break;
			case "Q":
				if (!saved.isEmpty())
				{
					st = saved.pop();
				}
				break;
			case "cm":
				st.ctm = Matrix2D.compose(Matrix2D.of(num(ops, 0), num(ops, 1), num(ops, 2), num(ops, 3), num(ops, 4), num(ops, 5)), st.ctm);
				break;
			case "BT":
				inText = true;
				lastBuilderTm = null;
				break;
			case "ET":
				inText = false;
				break;
			case "Tf":
				if (!ops.isEmpty())
				{
					ops.set(0, map(COSName.FONT, ops.get(0), e.resources));
				}
				st.font = e.gs.font;
				st.size = num(ops, 1);
				break;
			case "Do":
				if (!ops.isEmpty())
				{
					ops.set(0, map(COSName.XOBJECT, ops.get(0), e.resources));
				}
				break;
			case "gs":
				if (!ops.isEmpty())
				{
					ops.set(0, map(COSName.EXT_G_STATE, ops.get(0), e.resources));
				}
				break;
			case "cs":
			case "CS":
				if (!ops.isEmpty() && ops.get(0) instanceof COSName && !DEVICE_SPACES.contains(((COSName) ops.get(0)).getName()))
				{
					ops.set(0, map(COSName.COLORSPACE, ops.get(0), e.resources));
				}
				break;
			case "scn":
			case "SCN":
				if (!ops.isEmpty() && ops.get(ops.size() - 1) instanceof COSName)
				{
					ops.set(ops.size() - 1, map(COSName.PATTERN, ops.get(ops.size() - 1), e.resources));
				}
				break;
			case "sh":
				if (!ops.isEmpty())
				{
					ops.set(0, map(COSName.SHADING, ops.get(0), e.resources));
				}
				break;
			case "BDC":
				if (ops.size() > 1 && ops.get(1) instanceof COSName)
				{
					ops.set(1, map(COSName.PROPERTIES, ops.get(1), e.resources));
				}
				break;
			default:
				break;
		}
		List<Object> tokens = new ArrayList<>(ops);
		tokens.add(e.op);
		out.writeTokens(tokens);
	}

	private void writeReadText(Element e) throws IOException
	{
		ensureFont(e.gs.font, e.gs.fontSize);
		if (!inText)
		{
			emit("BT");
			inText = true;
		}
		emitMatrix(placed(e.textMatrixValue(), e.gs.transform), "Tm");
		String name = e.op.getName();
		if ("\"".equals(name))
		{
			emit("Tw", new COSFloat((float) e.wordSpacing));
			emit("Tc", new COSFloat((float) e.charSpacing));
		}
		if (e.textChanged || e.operands.isEmpty())
		{
			emit("Tj", new COSString(e.text == null ? new byte[0] : e.text));
		}
		else if ("Tj".equals(name) || "TJ".equals(name))
		{
			List<Object> tokens = new ArrayList<>(e.operands);
			tokens.add(e.op);
			out.writeTokens(tokens);
		}
		else
		{
			emit("Tj", e.operands.get(e.operands.size() - 1));
		}
		lastBuilderTm = null;
	}

	private void writeBuilt(Element e) throws IOException, PDFNetException
	{
		GState g = e.gs;
		switch (e.type)
		{
			case Element.e_text_begin:
			{
				emit("BT");
				inText = true;
				ensureFont(g.font, g.fontSize);
				if (!Double.isNaN(g.leading))
				{
					emit("TL", new COSFloat((float) g.leading));
				}
				if (g.fillColor != null)
				{
					float[] c = g.fillColor.components(3);
					emit("rg", new COSFloat(c[0]), new COSFloat(c[1]), new COSFloat(c[2]));
				}
				lastBuilderTm = placed(e.textMatrixValue(), g.transform);
				emitMatrix(lastBuilderTm, "Tm");
				break;
			}
			case Element.e_text:
			{
				ensureFont(g.font, g.fontSize);
				if (!inText)
				{
					emit("BT");
					inText = true;
					lastBuilderTm = null;
				}
				Matrix2D tm = placed(e.textMatrixValue(), g.transform);
				if (lastBuilderTm == null || !tm.isNear(lastBuilderTm))
				{
					emitMatrix(tm, "Tm");
					lastBuilderTm = tm;
				}
				emit("Tj", new COSString(e.text == null ? new byte[0] : e.text));
				break;
			}
			case Element.e_text_new_line:
				emit("T*");
				break;
			case Element.e_text_end:
				emit("ET");
				inText = false;
				break;
			case Element.e_group_begin:
			{
				emit("q");
				saved.push(st.copy());
				if (!g.transform.isNear(st.ctm))
				{
					emitMatrix(Matrix2D.compose(g.transform, st.ctm.invert()), "cm");
					st.ctm = g.transform.copy();
				}
				break;
			}
			case Element.e_group_end:
				emit("Q");
				if (!saved.isEmpty())
				{
					st = saved.pop();
				}
				break;
			case Element.e_path:
				if (e.rect != null)
				{
					emit("re", new COSFloat((float) e.rect[0]), new COSFloat((float) e.rect[1]), new COSFloat((float) e.rect[2]),
							new COSFloat((float) e.rect[3]));
					emit("n");
				}
				break;
			case Element.e_image:
			case Element.e_form:
			{
				COSName name = e.image != null ? res.add(e.image.image) : res.add(new PDFormXObject(e.xobject));
				emit("q");
				emitMatrix(Matrix2D.compose(g.transform, st.ctm.invert()), "cm");
				emit("Do", name);
				emit("Q");
				break;
			}
			default:
				break;
		}
	}

	private COSStream stream(byte[] data) throws IOException
	{
		COSStream s = pd.getDocument().createCOSStream();
		try (OutputStream o = s.createOutputStream(COSName.FLATE_DECODE))
		{
			o.write(data);
		}
		return s;
	}

	/** Finishes the content; gives the form XObject, or the new content stream of the page. */
	public Obj end() throws PDFNetException
	{
		if (out == null)
		{
			throw new PDFNetException("The writer has not begun");
		}
		try
		{
			byte[] content = buf.toByteArray();
			out = null;
			if (form != null)
			{
				try (OutputStream o = form.createOutputStream(COSName.FLATE_DECODE))
				{
					o.write(content);
				}
				form.setItem(COSName.TYPE, COSName.XOBJECT);
				form.setItem(COSName.SUBTYPE, COSName.FORM);
				form.setItem(COSName.RESOURCES, res.getCOSObject());
				return new Obj(form);
			}
			COSDictionary pageDict = page.getCOSObject();
			COSBase old = pageDict.getItem(COSName.CONTENTS);
			COSBase oldResolved = Obj.resolve(old);
			boolean hasOld = oldResolved instanceof COSStream || oldResolved instanceof COSArray && ((COSArray) oldResolved).size() > 0;
			if (!hasOld)
			{
				COSStream s = stream(content);
				pageDict.setItem(COSName.CONTENTS, s);
				return new Obj(s);
			}
			// the old content goes into q ... Q, so its state does not reach the new content
			ByteArrayOutputStream withRestore = new ByteArrayOutputStream();
			withRestore.write("Q\n".getBytes("ISO-8859-1"));
			withRestore.write(content);
			COSStream s = stream(withRestore.toByteArray());
			COSArray contents = new COSArray();
			contents.add(stream("q\n".getBytes("ISO-8859-1")));
			if (oldResolved instanceof COSArray)
			{
				contents.addAll((COSArray) oldResolved);
			}
			else
			{
				contents.add(old);
			}
			contents.add(s);
			pageDict.setItem(COSName.CONTENTS, contents);
			return new Obj(s);
		}
		catch (IOException e)
		{
			throw new PDFNetException("Cannot finish the content", e);
		}
	}
}
