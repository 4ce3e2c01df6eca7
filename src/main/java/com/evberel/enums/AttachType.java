package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum AttachType implements Parcelable {
    CAMERA,
    GALLERY,
    FILE;

    //region implementation of Parcelable

    public static final Creator<AttachType> CREATOR = new Creator<AttachType>() {

        @Override
        public AttachType createFromParcel(Parcel in) {
            // Maps the ordinal back to a constant; a value outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
            return AttachType.values()[in.readInt()];
        }

        @Override
        public AttachType[] newArray(int size) {
            return new AttachType[size];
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
        // Writes only the ordinal, so the order CAMERA, GALLERY, FILE must stay the same on both
        // ends.
        dest.writeInt(ordinal());
    }

    //endregion

}
