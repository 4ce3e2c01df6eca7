/*
 * Checks MetricConversion: 25.4 mm is one inch, 72 PDF units, and back, and 72 points at 144 dpi
 * give 144 pixels.
 */
package com.evberel.utilities.conversion;

import static org.junit.Assert.assertEquals;

import com.evberel.pdf.exceptions.NotSupportedException;

import org.junit.Test;

public class MetricConversionTest
{
	@Test
	public void millimetresGoToPdfUnitsAndBack() throws Exception
	{
		assertEquals(72.0, MetricConversion.ToPdfUnits(25.4, MetricUnits.Millimeters), 1e-9);
		assertEquals(25.4, MetricConversion.FromPdfUnits(72.0, MetricUnits.Millimeters), 1e-9);
		assertEquals(144.0, MetricConversion.PointsToPixels(72.0, 144.0), 1e-9);
	}

	/**
	 * Pixels have no fixed size in PDF units, so converting them without a dpi throws
	 * NotSupportedException.
	 */
	@Test(expected = NotSupportedException.class)
	public void pixelsNeedADpi() throws Exception
	{
		MetricConversion.ToPdfUnits(1, MetricUnits.Pixels);
	}
}
