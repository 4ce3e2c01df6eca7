package com.evberel.signature;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.AppMembers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jdom2.Element;

public class FreehandAnnotation implements Parcelable, Serializable
{
	private static final long serialVersionUID = 2804713774861975075L;

	protected static final String XmlNameFreeHandAnnotation = "freeHandAnnotation";
	protected static final String XmlNameDocRefNumber = "DocRefNumber";
	protected static final String XmlNamePageNumber = "pageNumber";
	protected static final String XmlNamePenWidth = "penWidth";
	protected static final String XmlNamePenColor = "penColor";
	protected static final String[] XmlNamePenColors = new String[] { "A", "R", "G", "B" };
	public static final String XmlNameLocalTimeInUtc = "localTimeInUtc";

	public Date mLocalTimeInUtc;

	/**
	 * Defaults to 1; this value is part of the Parcel form, so parceled copies keep it.
	 */
	private int mDocRefNumber = 1;
	/**
	 * Stroke color, including the alpha channel
	 */
	private int mColor;
	private int mThicknessPoints;
	private int mThicknessPixel;
	private int mPageIndex;
	private ArrayList<FreehandAnnotationStroke> mStrokes;

	public static final Parcelable.Creator<FreehandAnnotation> CREATOR = new Parcelable.Creator<FreehandAnnotation>()
	{
		public FreehandAnnotation createFromParcel(Parcel in)
		{
			return new FreehandAnnotation(in);
		}

		public FreehandAnnotation[] newArray(int size)
		{
			return new FreehandAnnotation[size];
		}
	};

	/**
	 * Primary constructor, sets default values
	 */
	public FreehandAnnotation()
	{
		mStrokes = new ArrayList<FreehandAnnotationStroke>();
	}

	/**
	 * Create a new FreehandAnnotation
	 * 
	 * @param strokes
	 *            All strokes of this FreehandAnnotation
	 */
	public FreehandAnnotation(ArrayList<FreehandAnnotationStroke> strokes)
	{
		setStrokes(strokes);
	}

	/**
	 * Reads in the order writeToParcel writes. mDocRefNumber is read last, and a time of 0
	 * comes back as the epoch, not null.
	 */
	public FreehandAnnotation(Parcel in)
	{
		mPageIndex = in.readInt();
		mColor = in.readInt();
		mThicknessPoints = in.readInt();
		mThicknessPixel = in.readInt();
		mStrokes = new ArrayList<FreehandAnnotationStroke>();
		in.readTypedList(mStrokes, FreehandAnnotationStroke.CREATOR);
		mLocalTimeInUtc = new Date(in.readLong());
		mDocRefNumber = in.readInt();
	}

	public void setColor(int color)
	{
		this.mColor = color;
	}

	public int getColor()
	{
		return mColor;
	}

	public boolean isEmpty()
	{
		return mStrokes == null || mStrokes.isEmpty();
	}

	public void setStrokes(ArrayList<FreehandAnnotationStroke> strokes)
	{
		// A null argument is replaced by an empty list, so callers never see null strokes.
		mStrokes = (strokes == null) ? new ArrayList<FreehandAnnotationStroke>() : strokes;
	}

	public boolean addStroke(FreehandAnnotationStroke stroke)
	{
		if (mStrokes == null)
			mStrokes = new ArrayList<FreehandAnnotationStroke>();
		// A null stroke is rejected and returns false without changing the list.
		return stroke != null && mStrokes.add(stroke);
	}

	public boolean removeStroke(int index)
	{
		if (mStrokes == null || mStrokes.isEmpty())
			return false;
		// Out-of-range indices are clamped to the first or last stroke
		mStrokes.remove(index >= mStrokes.size() ? mStrokes.size() - 1
		        : (index < 0) ? 0 : index);
		return true;
	}

	public int size()
	{
		return mStrokes != null ? mStrokes.size() : 0;
	}

	public ArrayList<FreehandAnnotationStroke> getStrokes()
	{
		return mStrokes;
	}

	public void setThicknessPoints(int thickness)
	{
		this.mThicknessPoints = thickness;
	}

	public int getThicknessPoints()
	{
		// Never returns less than 1, so an unset thickness of 0 still gives a visible width.
		return Math.max(mThicknessPoints, 1);
	}

	public void setThicknessPixel(int thicknessPixel)
	{
		this.mThicknessPixel = thicknessPixel;
	}

	public int getThicknessPixel()
	{
		return Math.max(mThicknessPixel, 1);
	}

	public int getPageNumber()
	{
		// Page numbers are 1-based; for example, index 0 is page 1.
		return mPageIndex + 1;
	}

	public int getPageIndex()
	{
		return mPageIndex;
	}

	public void setPageIndex(int pageIndex)
	{
		this.mPageIndex = pageIndex;
	}

	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	public void setDocRefNumber(int docRefNumber)
	{
		mDocRefNumber = docRefNumber;
	}

	/**
	 * Calculates total boundaries of all strokes. This is the rectangle in pixel coordinates doc size which includes
	 * all FreehandAnnotationStrokes.
	 * 
	 * @return Boundaries of viewable area
	 */
	public RectF getDocBoundsPixel()
	{
		// The rectangle starts inverted: top begins at MIN and bottom at MAX, because the y axis
		// points up here. With no strokes, the inverted extremes are returned unchanged.
		RectF ret = new RectF(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
		if (mStrokes != null)
		{
			// Integer half of the pen width widens each stroke's bounds; for example, a width of 5
			// adds 2 on every side. This uses the raw field, not the clamped getter.
			int thickness2 = mThicknessPixel / 2;
			for (FreehandAnnotationStroke stroke : mStrokes)
			{
				RectF bounds = stroke.getDocBoundsPixel();
				ret.left = Math.min(ret.left, bounds.left - thickness2);
				// Top is the larger y and bottom the smaller one, matching a bottom-left origin.
				ret.top = Math.max(ret.top, bounds.top + thickness2);
				ret.right = Math.max(ret.right, bounds.right + thickness2);
				ret.bottom = Math.min(ret.bottom, bounds.bottom - thickness2);
			}
		}
		return ret;
	}

	/**
	 * Calculates total boundaries of all strokes. This is the rectangle in point coordinates doc size which includes
	 * all FreehandAnnotationStrokes.
	 * 
	 * @return Boundaries of viewable area
	 */
	public RectF getDocBoundsPoints()
	{
		RectF ret = new RectF(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
		if (mStrokes != null)
		{
			// Integer half of the point width; for example, 3 becomes 1.
			int thickness2 = mThicknessPoints / 2;
			for (FreehandAnnotationStroke stroke : mStrokes)
			{
				RectF bounds = stroke.getDocBoundsPoints();
				ret.left = Math.min(ret.left, bounds.left - thickness2);
				ret.top = Math.max(ret.top, bounds.top + thickness2);
				ret.right = Math.max(ret.right, bounds.right + thickness2);
				ret.bottom = Math.min(ret.bottom, bounds.bottom - thickness2);
			}
		}
		return ret;
	}

	/**
	 * Converts current content to a doc Path
	 * 
	 * @param cornerIsOrigin
	 *            Whether the origin of the document is the top left corner. Value is false if the origin is
	 *            lower left corner. (PDF specific)
	 * @return Paths
	 */
	public Path toDocPathsPixel(boolean cornerIsOrigin)
	{
		Path ret = new Path();
		if (mStrokes != null)
		{
			for (int i = 0; i < mStrokes.size(); i++)
			{
				mStrokes.get(i).addDocPathPixel(ret, cornerIsOrigin);
			}
		}
		return ret;
	}

	/**
	 * Converts current content to a doc Path
	 * 
	 * @param cornerIsOrigin
	 *            Whether the origin of the document is the top left corner. Value is false if the origin is
	 *            lower left corner. (PDF specific)
	 * @return Paths
	 */
	public Path toDocPathsPoints(boolean cornerIsOrigin)
	{
		Path ret = new Path();
		if (mStrokes != null)
		{
			for (int i = 0; i < mStrokes.size(); i++)
			{
				mStrokes.get(i).addDocPathPoints(ret, cornerIsOrigin);
			}
		}
		return ret;
	}

	/**
	 * Converts current content to a Paths with screen coordinates.
	 * 
	 * @param scaleMatrix
	 * @return Paths
	 */
	public Path toScreenPathsPixel(Matrix scaleMatrix)
	{
		Path ret = new Path();
		if (mStrokes != null)
		{
			for (int i = 0; i < mStrokes.size(); i++)
			{
				mStrokes.get(i).addScreenPathPixel(ret, scaleMatrix);
			}
		}
		return ret;
	}

	/**
	 * Method called when serializing
	 * 
	 * @param oos
	 *            Stream to write to
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		// mDocRefNumber is written after the default fields; readObject must read it in the same
		// position.
		oos.defaultWriteObject();
		oos.writeInt(mDocRefNumber);
	}

	/**
	 * Method called when deserializing
	 * 
	 * @param ois
	 *            Stream to read from
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		// Streams that lack the trailing int fall back to the default of 1 instead of failing.
		try
		{
			mDocRefNumber = ois.readInt();
		} catch (Exception ex)
		{
			mDocRefNumber = 1;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(mPageIndex);
		out.writeInt(mColor);
		out.writeInt(mThicknessPoints);
		out.writeInt(mThicknessPixel);
		// Field order must match the Parcel constructor. A null time is written as 0.
		out.writeTypedList(mStrokes);
		out.writeLong(mLocalTimeInUtc != null ? mLocalTimeInUtc.getTime() : 0);
		out.writeInt(mDocRefNumber);
	}

	public Element toJDomElement()
	{
		Element freeHandAnnotationElement = new Element(XmlNameFreeHandAnnotation);
		Element docRefNumberElement = new Element(XmlNameDocRefNumber);
		Element pageNumberElement = new Element(XmlNamePageNumber);
		Element penWidthElement = new Element(XmlNamePenWidth);
		Element penColorElement = new Element(XmlNamePenColor);
		Element penColorAElement = new Element(XmlNamePenColors[0]);
		Element penColorRElement = new Element(XmlNamePenColors[1]);
		Element penColorGElement = new Element(XmlNamePenColors[2]);
		Element penColorBElement = new Element(XmlNamePenColors[3]);
		docRefNumberElement.setText(String.valueOf(mDocRefNumber));
		pageNumberElement.setText(String.valueOf(getPageNumber()));
		// Uses the clamped getter, so at least 1 is written.
		penWidthElement.setText(String.valueOf(getThicknessPoints()));
		// Color is split into 0-255 channels in A, R, G, B order, matching XmlNamePenColors.
		penColorAElement.setText(String.valueOf(Color.alpha(mColor)));
		penColorRElement.setText(String.valueOf(Color.red(mColor)));
		penColorGElement.setText(String.valueOf(Color.green(mColor)));
		penColorBElement.setText(String.valueOf(Color.blue(mColor)));
		freeHandAnnotationElement.addContent(docRefNumberElement);
		freeHandAnnotationElement.addContent(pageNumberElement);
		freeHandAnnotationElement.addContent(penWidthElement);
		penColorElement.addContent(penColorAElement);
		penColorElement.addContent(penColorRElement);
		penColorElement.addContent(penColorGElement);
		penColorElement.addContent(penColorBElement);
		freeHandAnnotationElement.addContent(penColorElement);
		// Throws if mStrokes is null; the constructors and setStrokes always set a list.
		for (FreehandAnnotationStroke stroke : mStrokes)
		{
			freeHandAnnotationElement.addContent(stroke.toJDomElement());
		}
		if (mLocalTimeInUtc != null)
		{
			Element timeElement = new Element(XmlNameLocalTimeInUtc);
			// Set time to be stored in "UTC" format
			SimpleDateFormat sdf = new SimpleDateFormat(AppMembers.sSimpleDateFormatPattern, Locale.ENGLISH);
			sdf.setTimeZone(AppMembers.sSimpleTimeZone);
			// The formatter uses the configured zone and a "Z" suffix is added to mark the value
			// as UTC; the time element is left out when no time is set.
			timeElement.setText(sdf.format(mLocalTimeInUtc) + "Z");
			freeHandAnnotationElement.addContent(timeElement);
		}
		return freeHandAnnotationElement;
	}
}
