// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: reads page content as
// elements, one per operator, with PDFBox's content stream parser; keeps the graphics and text state so
// that text elements carry their font, text matrix, transformation and bounding box.
package com.soldebex.pdf;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class ElementReader
{
	private static final List<String> PATH_OPS = Arrays.asList("m", "l", "c", "v", "y", "h", "re", "S", "s", "f", "F", "f*", "B", "B*",
			"b", "b*", "n", "W", "W*");

	/** The graphics and text state that q and Q save and restore. */
	private static class State
	{
		Matrix2D ctm = Matrix2D.identity();
		Font font;
		double fontSize, charSpacing, wordSpacing, horizontalScale = 1, leading, rise;

		State copy()
		{
			State s = new State();
			s.ctm = ctm.copy();
			s.font = font;
			s.fontSize = fontSize;
			s.charSpacing = charSpacing;
			s.wordSpacing = wordSpacing;
			s.horizontalScale = horizontalScale;
			s.leading = leading;
			s.rise = rise;
			return s;
		}
	}

	private static class Context
	{
		List<Object> tokens;
		int pos;
		PDResources resources;
		State state;
		Deque<State> saved = new ArrayDeque<>();
		Matrix2D tm = Matrix2D.identity(), tlm = Matrix2D.identity();
		Element last;
	}

	private final Deque<Context> contexts = new ArrayDeque<>();

	public ElementReader() throws PDFNetException
	{
	}

	public void begin(Page page) throws PDFNetException
	{
		contexts.clear();
		push(page.pdPage(), page.pdPage().getResources(), new State());
	}

	private void push(PDContentStream stream, PDResources resources, State state) throws PDFNetException
	{
		Context c = new Context();
		try
		{
			PDFStreamParser parser = new PDFStreamParser(stream);
			parser.parse();
			c.tokens = parser.getTokens();
		}
		catch (IOException e)
		{
			throw new PDFNetException("Cannot read the content", e);
		}
		c.resources = resources;
		c.state = state;
		contexts.push(c);
	}

	/** Goes into the form XObject of the last element read; end() comes back out. */
	public void formBegin() throws PDFNetException
	{
		Context c = contexts.peek();
		if (c == null || c.last == null || c.last.type != Element.e_form)
		{
			throw new PDFNetException("The last element is no form");
		}
		PDFormXObject form = new PDFormXObject(c.last.xobject);
		State s = c.state.copy();
		Matrix m = form.getMatrix();
		s.ctm = Matrix2D.compose(Matrix2D.of(m.getScaleX(), m.getShearY(), m.getShearX(), m.getScaleY(), m.getTranslateX(), m.getTranslateY()),
				s.ctm);
		push(form, form.getResources() != null ? form.getResources() : c.resources, s);
	}

	public void end() throws PDFNetException
	{
		contexts.poll();
	}

	public void destroy() throws PDFNetException
	{
		contexts.clear();
	}

	private static double num(List<COSBase> ops, int i)
	{
		return i < ops.size() && ops.get(i) instanceof COSNumber ? ((COSNumber) ops.get(i)).floatValue() : 0;
	}

	/** The next element of the current content, or null at its end. */
	public Element next() throws PDFNetException
	{
		Context c = contexts.peek();
		if (c == null)
		{
			return null;
		}
		List<COSBase> operands = new ArrayList<>();
		while (c.pos < c.tokens.size())
		{
			Object t = c.tokens.get(c.pos++);
			if (t instanceof COSBase)
			{
				operands.add((COSBase) t);
				continue;
			}
			Operator op = (Operator) t;
			Element e = element(c, op, operands);
			c.last = e;
			return e;
		}
		return null;
	}

	private Element element(Context c, Operator op, List<COSBase> ops) throws PDFNetException
	{
		State s = c.state;
		String name = op.getName();
		int type = Element.e_null;
		switch (name)
		{
			case "q":
				c.saved.push(s.copy());
				type = Element.e_group_begin;
				break;
			case "Q":
				if (!c.saved.isEmpty())
				{
					c.state = s = c.saved.pop();
				}
				type = Element.e_group_end;
				break;
			case "cm":
				s.ctm = Matrix2D.compose(Matrix2D.of(num(ops, 0), num(ops, 1), num(ops, 2), num(ops, 3), num(ops, 4), num(ops, 5)), s.ctm);
				break;
			case "BT":
				c.tm = Matrix2D.identity();
				c.tlm = Matrix2D.identity();
				type = Element.e_text_begin;
				break;
			case "ET":
				type = Element.e_text_end;
				break;
			case "Tf":
				s.fontSize = num(ops, 1);
				s.font = font(c, ops.isEmpty() ? null : ops.get(0));
				break;
			case "Tc": s.charSpacing = num(ops, 0); break;
			case "Tw": s.wordSpacing = num(ops, 0); break;
			case "Tz": s.horizontalScale = num(ops, 0) / 100.0; break;
			case "TL": s.leading = num(ops, 0); break;
			case "Ts": s.rise = num(ops, 0); break;
			case "Td":
			case "TD":
				if ("TD".equals(name))
				{
					s.leading = -num(ops, 1);
				}
				newLine(c, num(ops, 0), num(ops, 1));
				type = Element.e_text_new_line;
				break;
			case "T*":
				newLine(c, 0, -s.leading);
				type = Element.e_text_new_line;
				break;
			case "Tm":
				c.tlm = Matrix2D.of(num(ops, 0), num(ops, 1), num(ops, 2), num(ops, 3), num(ops, 4), num(ops, 5));
				c.tm = c.tlm.copy();
				type = Element.e_text_new_line;
				break;
			case "'":
			case "\"":
			case "Tj":
			case "TJ":
				return text(c, op, ops);
			case "Do":
				type = Element.e_null;
				break;
			case "BI":
				type = Element.e_inline_image;
				break;
			case "sh":
				type = Element.e_shading;
				break;
			case "BMC":
			case "BDC":
				type = Element.e_marked_content_begin;
				break;
			case "EMC":
				type = Element.e_marked_content_end;
				break;
			case "MP":
			case "DP":
				type = Element.e_marked_content_point;
				break;
			default:
				type = PATH_OPS.contains(name) ? Element.e_path : Element.e_null;
				break;
		}
		Element e = raw(c, type, op, ops);
		if ("Do".equals(name) && !ops.isEmpty() && ops.get(0) instanceof COSName && c.resources != null)
		{
			try
			{
				PDXObject x = c.resources.getXObject((COSName) ops.get(0));
				if (x != null)
				{
					e = raw(c, x instanceof PDFormXObject ? Element.e_form : Element.e_image, op, ops);
					e.xobject = (COSStream) x.getCOSObject();
				}
			}
			catch (IOException ignored)
			{
				// an unreadable XObject stays a plain element
			}
		}
		return e;
	}

	private Element raw(Context c, int type, Operator op, List<COSBase> ops)
	{
		GState g = new GState();
		g.transform = c.state.ctm.copy();
		g.font = c.state.font;
		g.fontSize = c.state.fontSize;
		Element e = new Element(type, g);
		e.op = op;
		e.operands = new ArrayList<>(ops);
		e.resources = c.resources;
		e.readCtm = c.state.ctm.copy();
		return e;
	}

	private static Font font(Context c, COSBase name)
	{
		if (!(name instanceof COSName) || c.resources == null)
		{
			return null;
		}
		try
		{
			PDFont f = c.resources.getFont((COSName) name);
			return f == null ? null : new Font(f);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static void newLine(Context c, double tx, double ty)
	{
		c.tlm = Matrix2D.compose(Matrix2D.of(1, 0, 0, 1, tx, ty), c.tlm);
		c.tm = c.tlm.copy();
	}

	private Element text(Context c, Operator op, List<COSBase> ops)
	{
		State s = c.state;
		String name = op.getName();
		if ("\"".equals(name))
		{
			s.wordSpacing = num(ops, 0);
			s.charSpacing = num(ops, 1);
		}
		if ("'".equals(name) || "\"".equals(name))
		{
			newLine(c, 0, -s.leading);
		}
		Element e = raw(c, Element.e_text, op, ops);
		e.charSpacing = s.charSpacing;
		e.wordSpacing = s.wordSpacing;
		e.horizontalScale = s.horizontalScale;
		e.rise = s.rise;
		e.textMatrix = c.tm.copy();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		double advance = 0;
		boolean firstNumber = true;
		List<COSBase> items = new ArrayList<>();
		COSBase last = ops.isEmpty() ? null : ops.get(ops.size() - 1);
		if (last instanceof COSArray)
		{
			for (COSBase item : (COSArray) last)
			{
				items.add(item);
			}
		}
		else if (last != null)
		{
			items.add(last);
		}
		for (COSBase item : items)
		{
			if (item instanceof COSString)
			{
				byte[] b = ((COSString) item).getBytes();
				bytes.write(b, 0, b.length);
				advance += width(s, b);
			}
			else if (item instanceof COSNumber)
			{
				double n = ((COSNumber) item).floatValue();
				if (firstNumber && bytes.size() == 0)
				{
					e.posAdjustment = n;
				}
				firstNumber = false;
				advance -= n / 1000.0 * s.fontSize * s.horizontalScale;
			}
		}
		e.text = bytes.toByteArray();
		e.advance = advance;
		double ascent = 0.75, descent = -0.25;
		try
		{
			if (s.font != null)
			{
				ascent = s.font.getAscent() / 1000.0;
				descent = s.font.getDescent() / 1000.0;
			}
		}
		catch (PDFNetException ignored)
		{
			// the defaults stay
		}
		Matrix2D trm = Matrix2D.compose(c.tm, s.ctm);
		double y0 = descent * s.fontSize + s.rise, y1 = ascent * s.fontSize + s.rise;
		double[][] corners = { { 0, y0 }, { advance, y0 }, { 0, y1 }, { advance, y1 } };
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (double[] p : corners)
		{
			com.soldebex.pdf.Point q = trm.apply(p[0], p[1]);
			minX = Math.min(minX, q.x);
			minY = Math.min(minY, q.y);
			maxX = Math.max(maxX, q.x);
			maxY = Math.max(maxY, q.y);
		}
		e.bbox = Rect.of(minX, minY, maxX, maxY);
		c.tm = Matrix2D.compose(Matrix2D.of(1, 0, 0, 1, advance, 0), c.tm);
		return e;
	}

	/** Advance in text space of a string shown in the current state. */
	private static double width(State s, byte[] codes)
	{
		if (s.font == null)
		{
			return 0;
		}
		double w = 0;
		try
		{
			java.io.InputStream in = new java.io.ByteArrayInputStream(codes);
			while (in.available() > 0)
			{
				int before = in.available();
				int code = s.font.font.readCode(in);
				double g = s.font.font.getWidth(code) / 1000.0 * s.fontSize + s.charSpacing;
				if (before - in.available() == 1 && code == 32)
				{
					g += s.wordSpacing;
				}
				w += g * s.horizontalScale;
			}
		}
		catch (IOException e)
		{
			// a broken code ends the measure
		}
		return w;
	}
}
