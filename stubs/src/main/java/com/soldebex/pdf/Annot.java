// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: an annotation
// dictionary, with PDFBox's appearance generation and a flattening that draws the normal appearance into
// the page.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.util.DateConverter;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Annot
{
	public static final int e_Text = 0;
	public static final int e_Link = 1;
	public static final int e_FreeText = 2;
	public static final int e_Line = 3;
	public static final int e_Square = 4;
	public static final int e_Circle = 5;
	public static final int e_Polygon = 6;
	public static final int e_Polyline = 7;
	public static final int e_Highlight = 8;
	public static final int e_Underline = 9;
	public static final int e_Squiggly = 10;
	public static final int e_StrikeOut = 11;
	public static final int e_Stamp = 12;
	public static final int e_Caret = 13;
	public static final int e_Ink = 14;
	public static final int e_Popup = 15;
	public static final int e_FileAttachment = 16;
	public static final int e_Sound = 17;
	public static final int e_Movie = 18;
	public static final int e_Widget = 19;
	public static final int e_Screen = 20;
	public static final int e_PrinterMark = 21;
	public static final int e_TrapNet = 22;
	public static final int e_Watermark = 23;
	public static final int e_3D = 24;
	public static final int e_Redact = 25;
	public static final int e_Projection = 26;
	public static final int e_RichMedia = 27;
	public static final int e_Unknown = 28;

	private static final List<String> SUBTYPES = Arrays.asList("Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon",
			"PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup", "FileAttachment", "Sound",
			"Movie", "Widget", "Screen", "PrinterMark", "TrapNet", "Watermark", "3D", "Redact", "Projection", "RichMedia");

	// flags, as bit numbers of /F
	public static final int e_invisible = 0;
	public static final int e_hidden = 1;
	public static final int e_print = 2;
	public static final int e_no_zoom = 3;
	public static final int e_no_rotate = 4;
	public static final int e_no_view = 5;
	public static final int e_annot_read_only = 6;
	public static final int e_locked = 7;
	public static final int e_toggle_no_view = 8;
	public static final int e_locked_contents = 9;

	// appearance states
	public static final int e_normal = 0;
	public static final int e_rollover = 1;
	public static final int e_down = 2;

	public static class BorderStyle
	{
		public static final int e_solid = 0;
		public static final int e_dashed = 1;
		public static final int e_beveled = 2;
		public static final int e_inset = 3;
		public static final int e_underline = 4;

		final int style;
		final double width, hr, vr;

		public BorderStyle(int style, double width, double hr, double vr) throws PDFNetException
		{
			this.style = style;
			this.width = width;
			this.hr = hr;
			this.vr = vr;
		}
	}

	private final COSDictionary d;
	private PDFDoc doc;

	public Annot(Obj d) throws PDFNetException
	{
		this(d == null || !(d.owner() instanceof PDFDoc) ? null : (PDFDoc) d.owner(), d == null ? null : d.cos());
	}

	protected Annot(Annot other) throws PDFNetException
	{
		this(other.doc, other.d);
	}

	Annot(PDFDoc doc, COSBase d)
	{
		this.doc = doc;
		this.d = d instanceof COSDictionary ? (COSDictionary) d : null;
	}

	/** A new annotation dictionary of the subtype, not yet on a page. */
	protected static COSDictionary create(String subtype, Rect rect)
	{
		COSDictionary d = new COSDictionary();
		d.setItem(COSName.TYPE, COSName.ANNOT);
		d.setItem(COSName.SUBTYPE, COSName.getPDFName(subtype));
		d.setItem(COSName.RECT, rect.toCOSArray());
		d.setItem(COSName.M, new COSString(DateConverter.toString(java.util.Calendar.getInstance())));
		return d;
	}

	COSDictionary dict() throws PDFNetException
	{
		if (d == null)
		{
			throw new PDFNetException("Invalid annotation");
		}
		return d;
	}

	void attach(PDFDoc doc)
	{
		if (this.doc == null)
		{
			this.doc = doc;
		}
	}

	public PDFDoc pdfDoc()
	{
		return doc;
	}

	public boolean isValid() throws PDFNetException
	{
		return d != null;
	}

	public Obj getSDFObj() throws PDFNetException
	{
		return new Obj(dict(), doc);
	}

	public int getType() throws PDFNetException
	{
		int i = SUBTYPES.indexOf(dict().getNameAsString(COSName.SUBTYPE));
		return i < 0 ? e_Unknown : i;
	}

	public Rect getRect() throws PDFNetException
	{
		COSBase r = Obj.resolve(dict().getDictionaryObject(COSName.RECT));
		return r instanceof COSArray ? new Rect(new Obj(r)) : Rect.of(0, 0, 0, 0);
	}

	public void setRect(Rect rect) throws PDFNetException
	{
		dict().setItem(COSName.RECT, rect.toCOSArray());
	}

	/** The page that lists this annotation, found by /P or by a search of the pages. */
	public Page getPage() throws PDFNetException
	{
		if (doc == null)
		{
			return null;
		}
		for (int i = 1; i <= doc.getPageCount(); i++)
		{
			Page page = doc.getPage(i);
			COSArray annots = page.annots(false);
			if (annots != null && annots.indexOfObject(dict()) >= 0)
			{
				return page;
			}
		}
		return null;
	}

	public boolean getFlag(int flag) throws PDFNetException
	{
		return (dict().getInt(COSName.F, 0) & (1 << flag)) != 0;
	}

	public void setFlag(int flag, boolean value) throws PDFNetException
	{
		int f = dict().getInt(COSName.F, 0);
		dict().setInt(COSName.F, value ? f | (1 << flag) : f & ~(1 << flag));
	}

	public String getContents() throws PDFNetException
	{
		String s = dict().getString(COSName.CONTENTS);
		return s == null ? "" : s;
	}

	public void setContents(String contents) throws PDFNetException
	{
		dict().setString(COSName.CONTENTS, contents);
	}

	public void setDate(Date date) throws PDFNetException
	{
		dict().setDate(COSName.M, date.toCalendar());
	}

	public void setBorderStyle(BorderStyle bs) throws PDFNetException
	{
		COSDictionary b = new COSDictionary();
		b.setItem(COSName.TYPE, COSName.getPDFName("Border"));
		b.setItem(COSName.W, new COSFloat((float) bs.width));
		b.setName(COSName.S, new String[] { "S", "D", "B", "I", "U" }[Math.max(0, Math.min(4, bs.style))]);
		dict().setItem(COSName.BS, b);
		COSArray border = new COSArray();
		border.add(new COSFloat((float) bs.hr));
		border.add(new COSFloat((float) bs.vr));
		border.add(new COSFloat((float) bs.width));
		dict().setItem(COSName.BORDER, border);
	}

	public void setColor(ColorPt color, int components) throws PDFNetException
	{
		COSArray c = new COSArray();
		for (float f : color.components(components))
		{
			c.add(new COSFloat(f));
		}
		dict().setItem(COSName.C, c);
	}

	public void setAppearance(Obj appearance) throws PDFNetException
	{
		setAppearance(appearance, e_normal, null);
	}

	public void setAppearance(Obj appearance, int state, String appState) throws PDFNetException
	{
		COSDictionary ap = dict().getCOSDictionary(COSName.AP);
		if (ap == null)
		{
			ap = new COSDictionary();
			dict().setItem(COSName.AP, ap);
		}
		COSName key = state == e_rollover ? COSName.R : state == e_down ? COSName.D : COSName.N;
		if (appState == null)
		{
			ap.setItem(key, appearance.cos());
			return;
		}
		COSBase sub = Obj.resolve(ap.getDictionaryObject(key));
		if (!(sub instanceof COSDictionary) || sub instanceof COSStream)
		{
			sub = new COSDictionary();
			ap.setItem(key, sub);
		}
		((COSDictionary) sub).setItem(COSName.getPDFName(appState), appearance.cos());
	}

	/** Makes the appearance anew where PDFBox can (fields, and the markup types it has handlers for). */
	public void refreshAppearance() throws PDFNetException
	{
		try
		{
			if (getType() == e_Widget)
			{
				new Field(doc, dict()).refreshAppearance();
				return;
			}
			PDAnnotation a = PDAnnotation.createAnnotation(dict());
			a.constructAppearances(doc == null ? null : doc.pdDocument());
		}
		catch (IOException | RuntimeException e)
		{
			throw new PDFNetException("Cannot refresh the appearance", e);
		}
	}

	/** Draws the normal appearance into the page content and takes the annotation off the page. */
	public void flatten(Page page) throws PDFNetException
	{
		try
		{
			PDAnnotation a = PDAnnotation.createAnnotation(dict());
			PDAppearanceStream ap = a.getNormalAppearanceStream();
			if (ap == null && getType() != e_Widget)
			{
				// no appearance yet: PDFBox makes one for the markup types it knows
				a.constructAppearances(page.pdfDoc().pdDocument());
				ap = a.getNormalAppearanceStream();
			}
			PDRectangle rect = a.getRectangle();
			if (ap != null && rect != null && !a.isHidden() && !a.isInvisible() && ap.getBBox() != null)
			{
				PDRectangle bbox = ap.getBBox();
				Matrix fm = ap.getMatrix();
				float[][] corners = { { bbox.getLowerLeftX(), bbox.getLowerLeftY() }, { bbox.getUpperRightX(), bbox.getLowerLeftY() },
						{ bbox.getLowerLeftX(), bbox.getUpperRightY() }, { bbox.getUpperRightX(), bbox.getUpperRightY() } };
				double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
				for (float[] c : corners)
				{
					double x = fm.getScaleX() * c[0] + fm.getShearX() * c[1] + fm.getTranslateX();
					double y = fm.getShearY() * c[0] + fm.getScaleY() * c[1] + fm.getTranslateY();
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
				}
				Rect box = Rect.of(minX, minY, maxX, maxY);
				double sx = box.width() == 0 ? 1 : rect.getWidth() / box.width();
				double sy = box.height() == 0 ? 1 : rect.getHeight() / box.height();
				Matrix m = new Matrix((float) sx, 0, 0, (float) sy, (float) (rect.getLowerLeftX() - sx * minX),
						(float) (rect.getLowerLeftY() - sy * minY));
				PDPage p = page.pdPage();
				try (PDPageContentStream cs = new PDPageContentStream(page.pdfDoc().pdDocument(), p, PDPageContentStream.AppendMode.APPEND,
						true, true))
				{
					cs.saveGraphicsState();
					cs.transform(m);
					cs.drawForm(ap);
					cs.restoreGraphicsState();
				}
			}
			page.annotRemove(this);
		}
		catch (IOException | RuntimeException e)
		{
			throw new PDFNetException("Cannot flatten the annotation", e);
		}
	}

	static COSInteger integer(long v)
	{
		return COSInteger.get(v);
	}
}
