// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a colour space
// (only DeviceRGB is asked for).
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;

public class ColorSpace
{
	final PDColorSpace cs;

	private ColorSpace(PDColorSpace cs)
	{
		this.cs = cs;
	}

	public static ColorSpace createDeviceRGB() throws PDFNetException
	{
		return new ColorSpace(PDDeviceRGB.INSTANCE);
	}
}
