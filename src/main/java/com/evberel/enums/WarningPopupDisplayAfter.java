/*
 * A single-constant enum sent through a Parcel as its ordinal int and rebuilt by indexing
 * values(), so writing and reading rely on the same constant order.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public enum WarningPopupDisplayAfter implements Parcelable, Serializable
{
	FillOrSignField;

	@Override
	public final int describeContents() 
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel parcel, int flags) 
	{
		parcel.writeInt(this.ordinal());
	}

	public static final Parcelable.Creator<WarningPopupDisplayAfter> CREATOR = new Parcelable.Creator<WarningPopupDisplayAfter>() 
	{
		public WarningPopupDisplayAfter createFromParcel(Parcel parcel) 
		{
			// Any int other than 0 throws ArrayIndexOutOfBoundsException, because only one
			// constant exists.
			return WarningPopupDisplayAfter.values()[parcel.readInt()];
		}

		public WarningPopupDisplayAfter[] newArray(int size) 
		{
			return new WarningPopupDisplayAfter[size];
		}
	};
	 
}
