/*
 * Stand-in for the javax.xml.datatype port repackaged under it.tidalwave.android: hands on to the
 * platform's javax.xml.datatype.Duration.
 */
package it.tidalwave.android.javax.xml.datatype;

import java.util.Date;

public class Duration
{
	private final javax.xml.datatype.Duration duration;

	Duration(javax.xml.datatype.Duration duration)
	{
		this.duration = duration;
	}

	/** Adds this duration to the date, in place. */
	public void addTo(Date date)
	{
		duration.addTo(date);
	}

	public int getYears()
	{
		return duration.getYears();
	}

	public int getMonths()
	{
		return duration.getMonths();
	}

	public int getDays()
	{
		return duration.getDays();
	}

	public int getHours()
	{
		return duration.getHours();
	}

	public int getMinutes()
	{
		return duration.getMinutes();
	}

	public int getSeconds()
	{
		return duration.getSeconds();
	}
}
