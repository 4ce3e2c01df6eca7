package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Specifies how to insert the picture.
 */
public enum AttachMode implements Parcelable {
    /**
     * Picture is attached to the document as a new page.
     */
    asNewPage,
    /**
     * Picture is attached to the document as a file.
     */
    asFile;

	//region Implementation of Parcelable

    public static final Creator<AttachMode> CREATOR = new Creator<AttachMode>() {
        @Override
        public AttachMode createFromParcel(Parcel in) {
            // Reads the ordinal written by writeToParcel, so both ends must use the same constant
            // order. An out of range value throws ArrayIndexOutOfBoundsException.
            return AttachMode.values()[in.readInt()];
        }

        @Override
        public AttachMode[] newArray(int size) {
            return new AttachMode[size];
        }
    };

	/**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation.
     *
     * @return Returns a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public final int describeContents() {
        // No file descriptors are written, only an int.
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
        // Writes only the ordinal. Adding or reordering constants changes what parcels written
        // earlier decode to.
        dest.writeInt(ordinal());
    }

    //endregion
}
