/*
 * Holds a pair of vertical and horizontal text alignments and passes it between components as a
 * Parcel. Each enum's ordinal is written as an int, vertical first, and read back in the same
 * order. A new instance starts at Top, and its horizontal side comes from DocumentImage.isRTL() at
 * construction time: Right for right-to-left layouts and Left otherwise.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.ui.DocumentImage;

import java.io.Serializable;

public class TextAlignment implements Parcelable, Serializable
{
	private static final long serialVersionUID = 7142007707182361768L;

	public enum Vertical
	{
		Top,
		Center,
		Bottom
	}
	
	public enum Horizontal
	{
		Left, 
		Center, 
		Right;
		
		public static Horizontal getDefaultHorizontalAlignment()
		{
			if (DocumentImage.isRTL())
			{
				return Horizontal.Right;
			}
			else
			{
				return Horizontal.Left;
			}
		}
	}

	public Vertical		VerticalAlignment;
	public Horizontal	HorizontalAlignment;

	public TextAlignment()
	{
		this.VerticalAlignment = Vertical.Top;
		this.HorizontalAlignment = Horizontal.getDefaultHorizontalAlignment();
	}
	
	// parcelable

		public static final Parcelable.Creator<TextAlignment> CREATOR = new Parcelable.Creator<TextAlignment>()
																   {
																		public TextAlignment createFromParcel(Parcel in) 
																		{
																			return new TextAlignment(in);
																		}
		
																		public TextAlignment[] newArray(int size) 
																		{
																			return new TextAlignment[size];
																		}
															};
        public TextAlignment(Parcel parcel)
        {
        	// Reads must follow the order used by writeToParcel. An int outside values() throws
        	// ArrayIndexOutOfBoundsException, so changing the order of constants between writing
        	// and reading would restore the wrong alignment.
        	this.VerticalAlignment = Vertical.values()[parcel.readInt()];
        	this.HorizontalAlignment = Horizontal.values()[parcel.readInt()];
        }
	
		@Override
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(this.VerticalAlignment.ordinal());
			dest.writeInt(this.HorizontalAlignment.ordinal());
		}
}
