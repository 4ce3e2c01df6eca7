/*
 * A mutable pair of int values, width and height, that can travel in a Parcel or through Java
 * serialization. In the Parcel form the two ints are written width first, then height.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Holds two integer values of a dimension (width and height), e.g. a size in points or pixels.
 */
public class Dimension implements Parcelable, Serializable
{
	private static final long serialVersionUID = -3164520467853170240L;

	public static final Parcelable.Creator<Dimension> CREATOR
	        = new Parcelable.Creator<Dimension>()
	{
		public Dimension createFromParcel(Parcel in)
		{
			return new Dimension(in);
		}

		public Dimension[] newArray(int size)
		{
			return new Dimension[size];
		}
	};

	private int mWidth;
	private int mHeight;

	/**
	 * Leaves width and height at 0.
	 */
	public Dimension()
	{

	}

	public Dimension(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Reads width and then height, the order writeToParcel writes them; reversing either side
	 * would swap the two values.
	 */
	public Dimension(Parcel in)
	{
		mWidth = in.readInt();
		mHeight = in.readInt();
	}

	public int getWidth()
	{
		return mWidth;
	}

	public void setWidth(int width)
	{
		mWidth = width;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public void setHeight(int height)
	{
		mHeight = height;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
	}
}
