/*
 * Holds a pair of display name strings, DisplayNameKey and DisplayNameValue, passable as a Parcel
 * or through Java serialization.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AdditionalSignatureConfigValues implements Parcelable, Serializable {

    private static final long serialVersionUID = 976838933796917359L;

    public String DisplayNameKey;

    public String DisplayNameValue;

    public static final Creator<AdditionalSignatureConfigValues> CREATOR = new Creator<AdditionalSignatureConfigValues>() {
        @Override
        public AdditionalSignatureConfigValues createFromParcel(Parcel in) {
            return new AdditionalSignatureConfigValues(in);
        }

        @Override
        public AdditionalSignatureConfigValues[] newArray(int size) {
            return new AdditionalSignatureConfigValues[size];
        }
    };

    public AdditionalSignatureConfigValues() {

    }

    /**
     * Reads DisplayNameKey before DisplayNameValue, matching writeToParcel; since both are
     * strings, a mismatch would swap them silently.
     */
    public AdditionalSignatureConfigValues(Parcel in) {

        DisplayNameKey = in.readString();
        DisplayNameValue = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(DisplayNameKey);
        dest.writeString(DisplayNameValue);
    }
}
