/*
 * Converts lengths between millimeters, inches, PDF units and pixels, with inches or PDF units as
 * the common scale. The scalar double and float methods do the arithmetic. The overloads for
 * sizes, points and rectangles apply the same scalar conversion to each component and return a new
 * object. The methods that pick a conversion by unit throw NotSupportedException for units that
 * have no case. Pixel conversions need a dpi from the caller, and the class holds no state beyond
 * two constants.
 */
package com.evberel.utilities.conversion;

import android.graphics.PointF;

import com.evberel.pdf.exceptions.NotSupportedException;
import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.RectangleD;
import com.evberel.utilities.types.RectangleF;
import com.evberel.utilities.types.SizeD;
import com.evberel.utilities.types.SizeF;

/*
 * This class is designed to make conversion between metric units like inches,
 * points, millimeters, pixels and the PDF coordinate system easy.
 */
public class MetricConversion {

	/**
	 * PDF user space has 72 units per inch, so one PDF unit equals one point; every pixel and inch
	 * conversion scales by this value.
	 */
	public final static double PdfUnitsPerInch = 72;
	/**
	 * Exact millimeters per inch, used in both directions of the millimeter conversion.
	 */
	public final static double MmPerInch = 25.4;

	// conversion methods for the pdf coordinate system
	public static double MmToInch(double millimeters) {
		return (millimeters / MmPerInch);
	}

	public static double InchToMm(double inch) {
		return (inch * MmPerInch);
	}

	public static double InchToPdfUnit(double inch) {
		return (inch * PdfUnitsPerInch);
	}

	public static double PdfUnitToInch(double pdfUnit) {
		return (pdfUnit / PdfUnitsPerInch);
	}

	/**
	 * Millimeters go through inches first: 25.4 mm becomes 1 inch, then 72 PDF units.
	 */
	public static double ToPdfUnits(double value, MetricUnits metricUnit)
			throws NotSupportedException {
		double convertedValue = value;

		switch (metricUnit) {
		case PdfUnits:
			// value is already in PDF units
			break;
		case Inches:
			convertedValue = InchToPdfUnit(value);
			break;
		case Millimeters:
			convertedValue = InchToPdfUnit(MmToInch(value));
			break;
		// Points need no scaling because a point and a PDF unit are the same size.
		case Points:
			// PDF units are (inch * 72)
			convertedValue = value;
			break;
		// Pixels land here and throw, since this signature has no dpi; pixel values go through the
		// dpi-taking methods below instead.
		default:
			throw new NotSupportedException();
		}

		return convertedValue;
	}

	/**
	 * Inverse of ToPdfUnits: 72 PDF units become 1 inch, or 25.4 mm by way of inches. Only
	 * PdfUnits, Inches and Millimeters have cases, so Points and Pixels throw
	 * NotSupportedException.
	 */
	public static double FromPdfUnits(double value, MetricUnits metricUnit)
			throws NotSupportedException {
		double convertedValue = value;
		switch (metricUnit) {
		case PdfUnits:
			break;
		case Inches:
			convertedValue = PdfUnitToInch(value);
			break;
		case Millimeters:
			convertedValue = InchToMm(PdfUnitToInch(value));
			break;
		default:
			throw new NotSupportedException();
		}
		return convertedValue;
	}

	// conversion methods for pixel representation
	public static double PixelsToPoints(double value, double dpi) {
		return (value * PdfUnitsPerInch / dpi);
	}

	/**
	 * The constant is cast to float so the whole computation stays in float precision.
	 */
	public static float PixelsToPoints(float value, float dpi) {
		return (value * (float) PdfUnitsPerInch / dpi);
	}

	/**
	 * Inverse of PixelsToPoints: 144 points at 150 dpi give 144 * 150 / 72 = 300 pixels.
	 */
	public static double PointsToPixels(double value, double dpi) {
		return (value * dpi / PdfUnitsPerInch);
	}

	public static float PointsToPixels(float value, float dpi) {
		return (value * dpi / (float) PdfUnitsPerInch);
	}

	/**
	 * Solves the pixel formula for dpi: 300 pixels covering 144 points give 300 * 72 / 144 = 150
	 * dpi.
	 */
	public static double GetDpi(double value, double points) {
		return (value * PdfUnitsPerInch / points);
	}

	// conversion methods for SizeD and RectangleD
	public static SizeD PixelsToPoints(SizeD toConvert, double dpi) {
		return new SizeD(PixelsToPoints(toConvert.mWidth, dpi),
				PixelsToPoints(toConvert.mHeight, dpi));
	}

	/**
	 * Origin and size are scaled by the same factor, so the rectangle keeps its proportions and
	 * its position relative to the origin; the input object is not modified.
	 */
	public static RectangleD PixelsToPoints(RectangleD toConvert, double dpi) {
		return new RectangleD(PixelsToPoints(toConvert.mX, dpi),
				PixelsToPoints(toConvert.mY, dpi),
				PixelsToPoints(toConvert.mWidth, dpi),
				PixelsToPoints(toConvert.mHeight, dpi));
	}

	public static PointD PointsToPixels(PointD toConvert, double dpi) {
		return new PointD(PointsToPixels(toConvert.mX, dpi),
				PointsToPixels(toConvert.mY, dpi));
	}

	public static RectangleD PointsToPixels(RectangleD toConvert, double dpi) {
		return new RectangleD(PointsToPixels(toConvert.mX, dpi),
				PointsToPixels(toConvert.mY, dpi),
				PointsToPixels(toConvert.mWidth, dpi),
				PointsToPixels(toConvert.mHeight, dpi));
	}

	public static SizeD PointsToPixels(SizeD toConvert, double dpi) {
		return new SizeD(PointsToPixels(toConvert.mWidth, dpi),
				PointsToPixels(toConvert.mHeight, dpi));
	}

	// conversion methods for float types
	public static SizeF PointsToPixels(SizeF toConvert, float dpi) {
		return new SizeF(PointsToPixels(toConvert.mWidth, dpi),
				PointsToPixels(toConvert.mHeight, dpi));
	}

	/**
	 * PointF is the Android graphics point, read through its public x and y fields.
	 */
	public static PointF PointsToPixels(PointF toConvert, float dpi) {
		return new PointF(PointsToPixels(toConvert.x, dpi),
				PointsToPixels(toConvert.y, dpi));
	}

	public static RectangleF PointsToPixels(RectangleF toConvert, float dpi) {
		return new RectangleF(PointsToPixels(toConvert.mX, dpi),
				PointsToPixels(toConvert.mY, dpi),
				PointsToPixels(toConvert.mWidth, dpi),
				PointsToPixels(toConvert.mHeight, dpi));
	}

	public static RectangleF PixelsToPoints(RectangleF toConvert, float dpi) {
		return new RectangleF(PixelsToPoints(toConvert.mX, dpi),
				PixelsToPoints(toConvert.mY, dpi),
				PixelsToPoints(toConvert.mWidth, dpi),
				PixelsToPoints(toConvert.mHeight, dpi));
	}

}
