/*
 * Describes one allowed signature type as an id, a SigType and a preferred flag, passable as a
 * Parcel or through Java serialization. getDeepCopy returns a new instance built by the private
 * copy constructor.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.SigType;

import java.io.Serializable;

public class AllowedSignatureTypes implements Parcelable, Serializable {

    private static final long serialVersionUID = -4798891215392430444L;

    public static final Creator<AllowedSignatureTypes> CREATOR = new Creator<AllowedSignatureTypes>() {
        @Override
        public AllowedSignatureTypes createFromParcel(Parcel in) {
            return new AllowedSignatureTypes(in);
        }

        @Override
        public AllowedSignatureTypes[] newArray(int size) {
            return new AllowedSignatureTypes[size];
        }
    };

    public AllowedSignatureTypes(String id, SigType sigType, boolean preferred) {
        this.mId = id;
        this.mSigType = sigType;
        this.mPreferred = preferred;

    }

    /**
     * Copies the three fields by assignment, so the copy shares the source's String and SigType
     * objects, while the mPreferred flag is independent.
     */
    private AllowedSignatureTypes(AllowedSignatureTypes ast) {
        this.mId = ast.mId;
        this.mSigType = ast.mSigType;
        this.mPreferred = ast.mPreferred;
    }

    public AllowedSignatureTypes getDeepCopy() {
        return new AllowedSignatureTypes(this);
    }

    public String mId;

    public SigType mSigType;

    public boolean mPreferred;

    protected AllowedSignatureTypes(Parcel in) {
        mId = in.readString();
        mSigType = in.readParcelable(SigType.class.getClassLoader());
        // The flag travels as a byte, 1 for true and 0 for false, and any non-zero byte reads as
        // true.
        mPreferred = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeParcelable(mSigType, flags);
        dest.writeByte((byte) (mPreferred ? 1 : 0));
    }
}
