package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Defines the SigType of a field the signature is bound to,
 * {@link #biometricsignature} {@link #transactioncode} {@link #picture}
 */
public enum SigType implements Parcelable, Serializable
{
	/**
	 * Biometric signature aka handwritten signature 
	 */
	biometricsignature,
	/**
	 * Transaction code sig type.
	 */
	transactioncode,
	/**
	 * Picture sig type.
	 */
	picture,
	UNKNOWN,
	TOMUCHSIGTYPES;

	private static final long serialVersionUID = -8996158066170597327L;

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(ordinal());

	}

	@Override
	public final int describeContents()
	{
		return 0;
	}

	public static final Creator<SigType> CREATOR = new Creator<SigType>()
			{

				@Override
				public SigType[] newArray(int size)
				{
					return new SigType[size];
				}

				@Override
				public SigType createFromParcel(Parcel source)
				{
					return SigType.values()[source.readInt()];
				}
			};
}
