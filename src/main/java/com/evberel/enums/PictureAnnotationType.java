package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Defines the picture source type of {@link InputMode#PictureAnnotation}
 */
public enum PictureAnnotationType implements Parcelable
{
	/**
	 * Picture taken with the camera
	 */
	CAMERA,
	/**
	 * Picture picked from the gallery
	 */
	GALLERY;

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

	public static final Creator<PictureAnnotationType> CREATOR = new Creator<PictureAnnotationType>()
			{
				@Override
				public PictureAnnotationType createFromParcel(Parcel in)
				{
					return PictureAnnotationType.values()[in.readInt()];
				}

				@Override
				public PictureAnnotationType[] newArray(int size)
				{
					return new PictureAnnotationType[size];
				}
			};
}
