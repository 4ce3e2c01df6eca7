/*
 * Holds a rectangle as x, y, width and height floats, plus a page number, a document reference
 * number defaulting to 1 and a ReferenceCorner defaulting to "Lower_Left". It can be passed as a
 * Parcel or through Java serialization.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SigFieldPosition implements Parcelable, Serializable {

    private static final long serialVersionUID = -3234586332146108692L;

    public float x;
    public float y;
    public float width;
    public float height;
    public int PageNr;
    public int mDocRefNumber = 1;
    public String ReferenceCorner = "Lower_Left";

    public static final Creator<SigFieldPosition> CREATOR = new Creator<SigFieldPosition>() {
        @Override
        public SigFieldPosition createFromParcel(Parcel in) {
            return new SigFieldPosition(in);
        }

        @Override
        public SigFieldPosition[] newArray(int size) {
            return new SigFieldPosition[size];
        }
    };

    public SigFieldPosition() {
    }

    /**
     * Reads four floats, two ints and one string in the order writeToParcel writes them; a Parcel
     * stores no field names, so reordering one side would shift values, for example width into y.
     */
    public SigFieldPosition(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.width = in.readFloat();
        this.height = in.readFloat();
        this.PageNr = in.readInt();
        this.mDocRefNumber = in.readInt();
        this.ReferenceCorner = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
        dest.writeFloat(this.width);
        dest.writeFloat(this.height);
        dest.writeInt(this.PageNr);
        dest.writeInt(this.mDocRefNumber);
        dest.writeString(this.ReferenceCorner);
    }
}
