// Stands in for the PDF engine com.soldebex (not served), over Apache PDFBox 2.0.x: a PDF date, in UTC.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

import java.util.Calendar;
import java.util.TimeZone;

public class Date
{
	private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	public Date(short year, byte month, byte day, byte hour, byte minute, byte second) throws PDFNetException
	{
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute, second);
	}

	public Calendar toCalendar()
	{
		return (Calendar) calendar.clone();
	}
}
