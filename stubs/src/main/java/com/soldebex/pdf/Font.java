// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a font (PDFBox's
// PDFont): the standard 14, or a TrueType file as a CID font.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Font
{
	public static final int e_times_roman = 0;
	public static final int e_times_bold = 1;
	public static final int e_times_italic = 2;
	public static final int e_times_bolditalic = 3;
	public static final int e_helvetica = 4;
	public static final int e_helvetica_bold = 5;
	public static final int e_helvetica_oblique = 6;
	public static final int e_helvetica_boldoblique = 7;
	public static final int e_courier = 8;
	public static final int e_courier_bold = 9;
	public static final int e_courier_oblique = 10;
	public static final int e_courier_boldoblique = 11;
	public static final int e_symbol = 12;
	public static final int e_zapf_dingbats = 13;

	private static final PDType1Font[] STANDARD = { PDType1Font.TIMES_ROMAN, PDType1Font.TIMES_BOLD, PDType1Font.TIMES_ITALIC,
			PDType1Font.TIMES_BOLD_ITALIC, PDType1Font.HELVETICA, PDType1Font.HELVETICA_BOLD, PDType1Font.HELVETICA_OBLIQUE,
			PDType1Font.HELVETICA_BOLD_OBLIQUE, PDType1Font.COURIER, PDType1Font.COURIER_BOLD, PDType1Font.COURIER_OBLIQUE,
			PDType1Font.COURIER_BOLD_OBLIQUE, PDType1Font.SYMBOL, PDType1Font.ZAPF_DINGBATS };

	final PDFont font;

	Font(PDFont font)
	{
		this.font = font;
	}

	public Font(Obj d) throws PDFNetException
	{
		try
		{
			font = PDFontFactory.createFont(d.dict());
		}
		catch (IOException e)
		{
			throw new PDFNetException("Cannot read the font", e);
		}
	}

	public static Font create(PDFDoc doc, int type) throws PDFNetException
	{
		if (type < 0 || type >= STANDARD.length)
		{
			throw new PDFNetException("Unknown standard font " + type);
		}
		return new Font(STANDARD[type]);
	}

	public static Font createCIDTrueTypeFont(PDFDoc doc, InputStream in, boolean embed, boolean subset) throws PDFNetException
	{
		// PDFBox always embeds a Type 0 font: not embedding has no PDFBox counterpart
		try
		{
			return new Font(PDType0Font.load(doc.pdDocument(), in, subset));
		}
		catch (IOException e)
		{
			throw new PDFNetException("Cannot read the font", e);
		}
	}

	public PDFont pdFont()
	{
		return font;
	}

	public Obj getSDFObj() throws PDFNetException
	{
		return new Obj(font.getCOSObject());
	}

	public String getName() throws PDFNetException
	{
		return font.getName();
	}

	public boolean isEmbedded() throws PDFNetException
	{
		return font.isEmbedded();
	}

	private PDFontDescriptor descriptor()
	{
		if (font instanceof PDType0Font)
		{
			return ((PDType0Font) font).getDescendantFont().getFontDescriptor();
		}
		return font.getFontDescriptor();
	}

	/** Size in bytes of the embedded font program, or 0. */
	public long getEmbeddedFontBufSize() throws PDFNetException
	{
		PDFontDescriptor fd = descriptor();
		if (fd == null)
		{
			return 0;
		}
		COSDictionary d = fd.getCOSObject();
		for (COSName key : new COSName[] { COSName.FONT_FILE, COSName.FONT_FILE2, COSName.FONT_FILE3 })
		{
			COSBase s = Obj.resolve(d.getDictionaryObject(key));
			if (s instanceof COSStream)
			{
				try (InputStream in = ((COSStream) s).createInputStream())
				{
					return IOUtils.toByteArray(in).length;
				}
				catch (IOException e)
				{
					throw new PDFNetException(e);
				}
			}
		}
		return 0;
	}

	/** Ascent in glyph space units (thousandths of the font size). */
	public double getAscent() throws PDFNetException
	{
		PDFontDescriptor fd = descriptor();
		if (fd != null && fd.getAscent() != 0)
		{
			return fd.getAscent();
		}
		try
		{
			return font.getBoundingBox().getUpperRightY();
		}
		catch (IOException e)
		{
			return 750;
		}
	}

	public double getDescent() throws PDFNetException
	{
		PDFontDescriptor fd = descriptor();
		return fd != null && fd.getDescent() != 0 ? fd.getDescent() : -250;
	}

	/** The codes of text in this font; glyphs of a font that PDFBox subsets on save are kept. */
	byte[] encode(String text) throws PDFNetException
	{
		try
		{
			if (font.willBeSubset())
			{
				text.codePoints().forEach(font::addToSubset);
			}
			return font.encode(text);
		}
		catch (IOException | IllegalArgumentException e)
		{
			throw new PDFNetException("The font cannot show " + text, e);
		}
	}

	/** Advance of the codes in thousandths of the font size. */
	double width(byte[] codes)
	{
		double w = 0;
		try
		{
			InputStream in = new ByteArrayInputStream(codes);
			while (in.available() > 0)
			{
				w += font.getWidth(font.readCode(in));
			}
		}
		catch (IOException e)
		{
			// a broken code ends the measure
		}
		return w;
	}

	String decode(byte[] codes)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			InputStream in = new ByteArrayInputStream(codes);
			while (in.available() > 0)
			{
				int code = font.readCode(in);
				String u = font.toUnicode(code);
				sb.append(u != null ? u : String.valueOf((char) code));
			}
		}
		catch (IOException e)
		{
			// a broken code ends the text
		}
		return sb.toString();
	}

	static boolean same(Font a, Font b)
	{
		return a == b || a != null && b != null && a.font.getCOSObject() == b.font.getCOSObject();
	}
}
