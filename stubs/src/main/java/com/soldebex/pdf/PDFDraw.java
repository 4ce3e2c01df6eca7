// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: renders a page with
// PDFBox's renderer, copies the pixels into an android.graphics.Bitmap and writes that as PNG or JPEG.
package com.soldebex.pdf;

import android.graphics.Bitmap;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.annots.TextMarkup;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PDFDraw
{
	public static class IntBufferData
	{
		/**
		 * Obfuscator helper: the decode loops of the callers keep their index in the state and leave this step
		 * to advance it; it decodes nothing. No PDFBox counterpart.
		 */
		public static void D(Object state, Object same)
		{
			TextMarkup.step(state, "seedE", "index", "position");
		}
	}

	private double dpi = 92;
	private int width, height;
	private boolean keepAspect = true;
	private boolean drawAnnotations = true;

	public PDFDraw() throws PDFNetException
	{
	}

	public void setDPI(double dpi) throws PDFNetException
	{
		this.dpi = dpi;
		width = 0;
		height = 0;
	}

	public void setImageSize(int width, int height, boolean preserveAspectRatio) throws PDFNetException
	{
		this.width = width;
		this.height = height;
		keepAspect = preserveAspectRatio;
	}

	public void setDrawAnnotations(boolean draw) throws PDFNetException
	{
		drawAnnotations = draw;
	}

	public void destroy() throws PDFNetException
	{
		// nothing to free: PDFBox objects are garbage collected (no PDFBox counterpart)
	}

	/** Renders the page, with its rotation, into a bitmap. */
	public Bitmap getBitmap(Page page) throws PDFNetException
	{
		double pw = page.getPageWidth(), ph = page.getPageHeight();
		int w = width, h = height;
		if (w <= 0 || h <= 0)
		{
			w = (int) Math.max(1, Math.round(pw * dpi / 72.0));
			h = (int) Math.max(1, Math.round(ph * dpi / 72.0));
		}
		float sx = (float) (w / pw), sy = (float) (h / ph);
		if (keepAspect && width > 0 && height > 0)
		{
			sx = sy = Math.min(sx, sy);
			w = (int) Math.max(1, Math.round(pw * sx));
			h = (int) Math.max(1, Math.round(ph * sy));
		}
		try
		{
			PDFRenderer renderer = new PDFRenderer(page.pdfDoc().pdDocument());
			if (!drawAnnotations)
			{
				renderer.setAnnotationsFilter(annotation -> false);
			}
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setBackground(Color.WHITE);
			g.clearRect(0, 0, w, h);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			renderer.renderPageToGraphics(page.getIndex() - 1, g, sx, sy);
			g.dispose();
			int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		}
		catch (IOException | RuntimeException e)
		{
			throw new PDFNetException("Cannot render the page", e);
		}
	}

	/** Renders the page into a file; format "JPEG"/"JPG" gives a JPEG, anything else a PNG. */
	public void export(Page page, String path, String format) throws PDFNetException
	{
		Bitmap bitmap = getBitmap(page);
		boolean jpeg = format != null && format.toUpperCase().startsWith("JP");
		try (OutputStream out = new FileOutputStream(path))
		{
			bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
		}
		catch (IOException e)
		{
			throw new PDFNetException("Cannot write " + path, e);
		}
		finally
		{
			bitmap.recycle();
		}
	}
}
