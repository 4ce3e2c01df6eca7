/*
 * Lists the units that MetricConversion's unit switches work with.
 */
package com.evberel.utilities.conversion;

public enum MetricUnits {
	PdfUnits, Millimeters, Inches, Pixels, Points;
}
