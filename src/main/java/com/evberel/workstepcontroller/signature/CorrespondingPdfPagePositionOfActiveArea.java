/*
 * Pairs a PointF Location with a ReferenceCorner string that defaults to "Lower_Left", and can be
 * passed as a Parcel.
 */
package com.evberel.workstepcontroller.signature;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CorrespondingPdfPagePositionOfActiveArea implements Parcelable, Serializable {

    private static final long serialVersionUID = -1449417829057014099L;

    public PointF Location;

    public String ReferenceCorner = "Lower_Left";

    public static final Creator<CorrespondingPdfPagePositionOfActiveArea> CREATOR = new Creator<CorrespondingPdfPagePositionOfActiveArea>() {
        @Override
        public CorrespondingPdfPagePositionOfActiveArea createFromParcel(Parcel in) {
            return new CorrespondingPdfPagePositionOfActiveArea(in);
        }

        @Override
        public CorrespondingPdfPagePositionOfActiveArea[] newArray(int size) {
            return new CorrespondingPdfPagePositionOfActiveArea[size];
        }
    };


    public CorrespondingPdfPagePositionOfActiveArea() {

    }

    /**
     * The default corner is replaced by whatever was written, null included, and Location comes
     * back as a nested Parcelable, so a null point on the sender stays null.
     */
    public CorrespondingPdfPagePositionOfActiveArea(Parcel in) {
        Location = in.readParcelable(PointF.class.getClassLoader());
        ReferenceCorner = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(Location, flags);
        dest.writeString(ReferenceCorner);
    }

}
