/*
 * Holds a mutable pair of float dimensions that can be passed between Android components as a
 * Parcel or stored through Java serialization. The Parcel form is width followed by height, and
 * the Parcel constructor reads them back in that order, so both sides must change together.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Holds two float values of a dimension (width and height) and provides functions to get and
 * set those values.
 * 
 */
public class DimensionF implements Parcelable, Serializable
{
	private static final long serialVersionUID = 5209655764563416832L;

	public static final Parcelable.Creator<DimensionF> CREATOR
	        = new Parcelable.Creator<DimensionF>()
    {
        public DimensionF createFromParcel(Parcel in)
        {
            return new DimensionF(in);
        }

        public DimensionF[] newArray(int size)
        {
            return new DimensionF[size];
        }
    };
	
    /**
     * The write order must match the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    	dest.writeFloat(mWidth);
        dest.writeFloat(mHeight);
    }
	
	private float mWidth;
	private float mHeight;
	
	/**
	 * Leaves width and height at 0.
	 */
	public DimensionF()
	{
		
	}
	
	public DimensionF(float width, float height)
	{
		mWidth = width;
		mHeight = height;
	}
	
	/**
	 * Copies both fields and throws NullPointerException when given null.
	 */
	public DimensionF(DimensionF dimension)
	{
		mWidth = dimension.mWidth;
		mHeight = dimension.mHeight;
	}
	
    public DimensionF(Parcel in)
    {
    	mWidth = in.readFloat();
    	mHeight = in.readFloat();
    }
	
	public float getWidth()
	{
		return mWidth;
	}

	public void setWidth(float width)
	{
		mWidth = width;
	}

	public float getHeight()
	{
		return mHeight;
	}

	public void setHeight(float height)
	{
		mHeight = height;
	}

	@Override
	public int describeContents()
    {
	    return 0;
    }
}
