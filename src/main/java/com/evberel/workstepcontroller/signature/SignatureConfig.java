/*
 * Holds the settings for one signature: a nested AdditionalSignatureConfigValues, a local time,
 * reason and contact strings, and an optional latitude and longitude. It can be passed as a Parcel
 * or through Java serialization, and the Parcel constructor reads fields in the order
 * writeToParcel writes them.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class SignatureConfig implements Parcelable, Serializable {

    private static final long serialVersionUID = -43456877955691125L;

    public AdditionalSignatureConfigValues mValues;

    public Date mLocalTimeInUtc;

    public String mReason;

    public String mContactinfo;

    /**
     * Boxed Doubles let null stand for no location, which a primitive double could not hold.
     */
    public Double mLocationLatitude = null;

    public Double mLocationLongitude = null;

    public static final Creator<SignatureConfig> CREATOR = new Creator<SignatureConfig>() {
        @Override
        public SignatureConfig createFromParcel(Parcel in) {
            return new SignatureConfig(in);
        }

        @Override
        public SignatureConfig[] newArray(int size) {
            return new SignatureConfig[size];
        }
    };


    public SignatureConfig() {

    }

    public SignatureConfig(Parcel in) {
        // Read as a nested Parcelable in the format writeParcelable produced, so a null mValues on
        // the sender stays null.
        mValues = in.readParcelable(AdditionalSignatureConfigValues.class.getClassLoader());
        // A null time was written as 0, so it comes back as the Date at epoch millisecond 0 rather
        // than null.
        mLocalTimeInUtc = new Date(in.readLong());
        mReason = in.readString();
        mContactinfo = in.readString();
        // Yields null when the sender had no location.
        mLocationLatitude = (Double) in.readValue(Double.class.getClassLoader());
        mLocationLongitude = (Double) in.readValue(Double.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mValues, flags);
        dest.writeLong(mLocalTimeInUtc != null ? mLocalTimeInUtc.getTime() : 0);
        dest.writeString(mReason);
        dest.writeString(mContactinfo);
        // Coordinates are written as values so that a missing location stays null.
        dest.writeValue(mLocationLatitude);
        dest.writeValue(mLocationLongitude);
    }
}
