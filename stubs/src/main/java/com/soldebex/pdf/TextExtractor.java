// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: the text of a page as
// lines of words with their boxes in page space, from PDFBox's text stripper.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class TextExtractor
{
	private final List<List<Word>> lines = new ArrayList<>();
	private String text = "";

	public TextExtractor() throws PDFNetException
	{
	}

	public class Line
	{
		private final int index;

		Line(int index)
		{
			this.index = index;
		}

		public boolean isValid()
		{
			return index < lines.size();
		}

		public Line getNextLine()
		{
			return new Line(index + 1);
		}

		public Word getFirstWord()
		{
			return isValid() && !lines.get(index).isEmpty() ? lines.get(index).get(0) : new Word(null, index, 0, null);
		}
	}

	public class Word
	{
		private final String string;
		private final int line, index;
		private final Rect box;

		Word(String string, int line, int index, Rect box)
		{
			this.string = string;
			this.line = line;
			this.index = index;
			this.box = box;
		}

		public boolean isValid()
		{
			return string != null;
		}

		public String getString()
		{
			return string == null ? "" : string;
		}

		public int getStringLen()
		{
			return getString().length();
		}

		public Rect getBBox()
		{
			return box == null ? Rect.of(0, 0, 0, 0) : Rect.of(box.x1(), box.y1(), box.x2(), box.y2());
		}

		public Word getNextWord()
		{
			List<Word> words = line < lines.size() ? lines.get(line) : null;
			return words != null && index + 1 < words.size() ? words.get(index + 1) : new Word(null, line, index + 1, null);
		}
	}

	/** Reads the text of the page, sorted by position. */
	public void begin(Page page) throws PDFNetException
	{
		lines.clear();
		final List<Word> current = new ArrayList<>();
		lines.add(current);
		int number = page.getIndex();
		try
		{
			PDFTextStripper stripper = new PDFTextStripper()
			{
				@Override
				protected void writeString(String s, List<TextPosition> positions) throws IOException
				{
					super.writeString(s, positions);
					addWords(positions);
				}

				@Override
				protected void writeLineSeparator() throws IOException
				{
					super.writeLineSeparator();
					if (!lines.get(lines.size() - 1).isEmpty())
					{
						lines.add(new ArrayList<>());
					}
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage(number);
			stripper.setEndPage(number);
			StringWriter sw = new StringWriter();
			stripper.writeText(page.pdfDoc().pdDocument(), sw);
			text = sw.toString();
		}
		catch (IOException | RuntimeException e)
		{
			throw new PDFNetException("Cannot read the text", e);
		}
		if (lines.get(lines.size() - 1).isEmpty())
		{
			lines.remove(lines.size() - 1);
		}
	}

	/** Splits a run of the stripper at blanks into words with boxes (glyph origin and advance, font size high). */
	private void addWords(List<TextPosition> positions)
	{
		List<Word> line = lines.get(lines.size() - 1);
		StringBuilder word = new StringBuilder();
		double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		for (TextPosition p : positions)
		{
			String u = p.getUnicode();
			if (u == null || u.trim().isEmpty())
			{
				if (word.length() > 0)
				{
					line.add(new Word(word.toString(), lines.size() - 1, line.size(), Rect.of(x1, y1, x2, y2)));
					word.setLength(0);
				}
				continue;
			}
			double x = p.getTextMatrix().getTranslateX(), y = p.getTextMatrix().getTranslateY();
			double fs = p.getFontSizeInPt();
			double bx2 = x + p.getWidthDirAdj(), by1 = y - 0.2 * fs, by2 = y + 0.8 * fs;
			x1 = word.length() == 0 ? x : Math.min(x1, x);
			y1 = word.length() == 0 ? by1 : Math.min(y1, by1);
			x2 = word.length() == 0 ? bx2 : Math.max(x2, bx2);
			y2 = word.length() == 0 ? by2 : Math.max(y2, by2);
			word.append(u);
		}
		if (word.length() > 0)
		{
			line.add(new Word(word.toString(), lines.size() - 1, line.size(), Rect.of(x1, y1, x2, y2)));
		}
	}

	public String getAsText() throws PDFNetException
	{
		return text;
	}

	public Line getFirstLine() throws PDFNetException
	{
		return new Line(0);
	}

	public void destroy()
	{
		// nothing to free: PDFBox objects are garbage collected (no PDFBox counterpart)
	}
}
