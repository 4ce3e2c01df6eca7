/*
 * Holds four strings, mDalnedorDevicePassword, mDalnedorOtp, mDeviceInformation and mSigTypeId,
 * which can be passed as a Parcel or through Java serialization; the Parcel constructor reads them
 * in the order writeToParcel writes them.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AdditionalInformationConfigValues implements Parcelable, Serializable {
    private static final long serialVersionUID = 1675558315804217339L;

    public String mDalnedorDevicePassword;
    public String mDalnedorOtp;
    public String mDeviceInformation;
    public String mSigTypeId;

    public static final Creator<AdditionalInformationConfigValues> CREATOR = new Creator<AdditionalInformationConfigValues>() {
        @Override
        public AdditionalInformationConfigValues createFromParcel(Parcel in) {
            return new AdditionalInformationConfigValues(in);
        }

        @Override
        public AdditionalInformationConfigValues[] newArray(int size) {
            return new AdditionalInformationConfigValues[size];
        }
    };

    public AdditionalInformationConfigValues() {
    }

    /**
     * All four fields are strings, so a read order that differs from writeToParcel would silently
     * swap values between fields rather than fail.
     */
    protected AdditionalInformationConfigValues(Parcel in) {
        mDalnedorDevicePassword = in.readString();
        mDalnedorOtp = in.readString();
        mDeviceInformation = in.readString();
        mSigTypeId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDalnedorDevicePassword);
        dest.writeString(mDalnedorOtp);
        dest.writeString(mDeviceInformation);
        dest.writeString(mSigTypeId);
    }
}
