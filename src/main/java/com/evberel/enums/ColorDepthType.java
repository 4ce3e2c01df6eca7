package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
public enum ColorDepthType implements Parcelable {
    /**
     * Colors
     */
    Color16M,

    /**
     * Greyscale
     */
    Grayscale256;

    //region implementation of Parcelable

    public static final Creator<ColorDepthType> CREATOR = new Creator<ColorDepthType>() {
        @Override
        public ColorDepthType createFromParcel(Parcel in) {
            // Maps the ordinal back to a constant; only 0 or 1 are valid, and other values throw
            // ArrayIndexOutOfBoundsException.
            return ColorDepthType.values()[in.readInt()];
        }

        @Override
        public ColorDepthType[] newArray(int size) {
            return new ColorDepthType[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation.
     *
     * @return Returns a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public final int describeContents() {
        // Holds no file descriptors, so the bitmask is zero.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be {@code 0} or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Writes only the ordinal, so reordering Color16M and Grayscale256 swaps their meaning for
        // parcels already written.
        dest.writeInt(ordinal());
    }

    //endregion
}
