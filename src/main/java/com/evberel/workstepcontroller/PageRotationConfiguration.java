/*
 * Holds one page rotation setting: a clockwise angle, a page number or page count, an all-pages
 * flag and a document reference number. The setting can travel through an Android Parcel, where
 * the constructor reads the fields in the same order writeToParcel writes them. toXml renders it
 * as a JDOM element with a ClockwiseAngle child and a Pages child that wraps a single Page
 * element.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.jdom2.Element;

public class PageRotationConfiguration implements Parcelable, Serializable
{
	private static final long serialVersionUID = 7401228183657258136L;

	public static final String XmlRootNode = "PageRotationConfiguration";
	public static final String XmlName = "PageRotationConfiguration";

	public static final String XmlNameClockwiseAngle = "ClockwiseAngle";

	public static final String XmlNamePages = "Pages";
	public static final String XmlNamePage = "Page";
	public static final String XmlNameNumber = "Number";
	public static final String XmlRangeFrom = "RangeFrom";
	public static final String XmlRangeTo = "RangeTo";
	public static final String XmlNameDocRefNumber = "DocRefNumber";


	public int mClockwiseAngle;
	public boolean mAllPages;
	public int mNumber;
	public int mDocRefNumber;

	/**
	 * Basic constructor
	 */
	public PageRotationConfiguration()
	{
	}

	/**
	 * de-serialization constructor (needed for saving and restoring the parcelable)
	 */
	protected PageRotationConfiguration(Parcel in)
	{
		// Read order must match writeToParcel exactly (angle, doc ref, number, flag), or the
		// values land in the wrong fields.
		mClockwiseAngle = in.readInt();
		mDocRefNumber = in.readInt();
		mNumber = in.readInt();
		// The flag travels as a one-element boolean array, so element 0 is the value.
		mAllPages = in.createBooleanArray()[0];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mClockwiseAngle);
		dest.writeInt(mDocRefNumber);
		dest.writeInt(mNumber);
		dest.writeBooleanArray(new boolean[] {mAllPages});
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public Element toXml()
	{
		Element rootElement = new Element(XmlRootNode);
		Element childElement;

		childElement = new Element(XmlNameClockwiseAngle);
		{
			// The angle is written as decimal text, e.g. 90 becomes "90".
			if (String.valueOf(mClockwiseAngle) != null)
				childElement.setText(String.valueOf(mClockwiseAngle));
		}
		rootElement.addContent(childElement);

		Element pagesElement = new Element(XmlNamePages);
		{
			Element pageElement = new Element(XmlNamePage);
			pagesElement.addContent(pageElement);

			// A zero or negative reference number leaves the DocRefNumber attribute out.
			if (mDocRefNumber > 0)
				pageElement.setAttribute(XmlNameDocRefNumber, String.valueOf(mDocRefNumber));

			// A single page gets Number, e.g. 3 gives Number="3". All pages gives RangeFrom="1"
			// and RangeTo set to mNumber, e.g. 5 gives RangeFrom="1" RangeTo="5". With mNumber 0
			// only RangeFrom is written.
			if (mAllPages == false) {
				if (mNumber > 0)
					pageElement.setAttribute(XmlNameNumber, String.valueOf(mNumber));
			} else
				{
				pageElement.setAttribute(XmlRangeFrom, "1");
				if (mNumber > 0)
					pageElement.setAttribute(XmlRangeTo, String.valueOf(mNumber));
			}
		}
		rootElement.addContent(pagesElement);

		return rootElement;
	}

	/**
	 * Lets Parcel rebuild instances through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<PageRotationConfiguration> CREATOR = new Parcelable.Creator<PageRotationConfiguration>()
	{
		@Override
		public PageRotationConfiguration createFromParcel(Parcel in)
		{
			return new PageRotationConfiguration(in);
		}

		@Override
		public PageRotationConfiguration[] newArray(int size)
		{
			return new PageRotationConfiguration[size];
		}
	};
}
