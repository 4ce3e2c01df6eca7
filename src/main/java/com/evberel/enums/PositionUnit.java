package com.evberel.enums;

/**
 * Unit of positions sent by the server. The name is the server's position unit value; the names
 * are those of MetricUnits.
 */
public enum PositionUnit
{
	/**
	 * Renaming a constant here needs the same rename in MetricUnits.
	 */
	PdfUnits,
	Millimeters,
	Inches,
	Pixels,
	Points
}
