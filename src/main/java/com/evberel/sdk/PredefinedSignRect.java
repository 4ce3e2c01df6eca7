/*
 * Holds one sign rectangle: its position, size, page, reference number, id, required flag and a
 * Bundle of extra parameters. It can pass between Android components as a Parcelable, where
 * writeToParcel and the Parcel constructor must handle the fields in the same order. It can also
 * be stored through Java serialization, where custom writeObject and readObject carry the
 * transient Bundle. The copy constructor and set() copy every field but share the same Bundle
 * object instead of duplicating it.
 */
package com.evberel.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;

public class PredefinedSignRect implements Parcelable, Serializable {

    public static final String ParamPositioning = "positioning";

    public static final String ParamFD = "fd";
    public static final String ParamFDDateFormat = "fd_dateformat";
    public static final String ParamFDTimeFormat = "fd_timeformat";

    /**
     * Changing this value makes streams written with the old value fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1321959897809245501L;
    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;

    /**
     * Stays at -1 until setPage, set(), a parcel or a serialized stream supplies another value.
     */
    private int mPage = -1;

    /**
     * mDocRefNumber is written to the parcel and copied by set(), so a parcel round trip or a
     * copy keeps it.
     */
    private int mDocRefNumber = 1;

    private String mId;

    private boolean mRequired = false;
    /**
     * Only the no-argument constructor creates a fresh Bundle. The copy constructor shares the
     * source's Bundle, and the parcel constructor takes whatever was parceled, which is null if
     * null was written.
     */
    private transient Bundle mParamsBundle;

    public PredefinedSignRect() {
        mParamsBundle = new Bundle();
    }

    public PredefinedSignRect(Parcel source) {
        mX = source.readFloat();
        mY = source.readFloat();
        mWidth = source.readFloat();
        mHeight = source.readFloat();
        mPage = source.readInt();
        mDocRefNumber = source.readInt();
        mId = source.readString();
        // The one-element array must match the length written by writeToParcel, because
        // readBooleanArray fills a caller-supplied array of the stored length.
        boolean[] boArray = new boolean[1];
        source.readBooleanArray(boArray);
        mRequired = boArray[0];
        // Read last because writeToParcel writes it last, and Bundle's class loader is used to
        // recreate it.
        mParamsBundle = source.readParcelable(Bundle.class.getClassLoader());
    }

    public PredefinedSignRect(PredefinedSignRect predefinedSignRect) {
        set(predefinedSignRect);
    }

    public float getX() {
        return mX;
    }

    public void setX(float mX) {
        this.mX = mX;
    }

    public float getY() {
        return mY;
    }

    public void setY(float mY) {
        this.mY = mY;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setHeight(float height) {
        this.mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        this.mWidth = width;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int mPage) {
        this.mPage = mPage;
    }

    public int getDocRefNumber() {
        return mDocRefNumber;
    }

    public void setDocRefNumber(int mDocRefNumber) {
        this.mDocRefNumber = mDocRefNumber;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        this.mRequired = required;
    }

    public Bundle getParamsBundle() {
        return mParamsBundle;
    }

    public void setParamsBundle(Bundle mParamsBundle) {
        this.mParamsBundle = mParamsBundle;
    }

    public void set(PredefinedSignRect predefinedSignRect) {
        this.mX = predefinedSignRect.mX;
        this.mY = predefinedSignRect.mY;
        this.mWidth = predefinedSignRect.mWidth;
        this.mHeight = predefinedSignRect.mHeight;
        this.mPage = predefinedSignRect.mPage;
        this.mDocRefNumber = predefinedSignRect.mDocRefNumber;
        this.mId = predefinedSignRect.mId;
        this.mRequired = predefinedSignRect.mRequired;
        // Assigns the reference, so after a copy both objects read and edit the same Bundle
        // entries.
        this.mParamsBundle = predefinedSignRect.mParamsBundle;
    }

    @Override
    public int describeContents() {
        // Zero declares no special objects, such as file descriptors, in the parceled data.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeFloat(mX);
        parcel.writeFloat(mY);
        parcel.writeFloat(mWidth);
        parcel.writeFloat(mHeight);
        parcel.writeInt(mPage);
        parcel.writeInt(mDocRefNumber);
        parcel.writeString(mId);
        boolean[] boArray = {mRequired};
        parcel.writeBooleanArray(boArray);
        parcel.writeParcelable(mParamsBundle, i);
    }

    /**
     * Android finds this factory by the field name CREATOR when unparceling, so the name and the
     * static modifier must stay.
     */
    public static final Creator<PredefinedSignRect> CREATOR = new Creator<PredefinedSignRect>() {
        @Override
        public PredefinedSignRect createFromParcel(Parcel source) {
            return new PredefinedSignRect(source);
        }

        @Override
        public PredefinedSignRect[] newArray(int size) {
            return new PredefinedSignRect[size];
        }
    };

    // The params bundle is transient; its string entries are written as key/value pairs.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // For example, a Bundle with two string entries writes the int 2, then key1, value1, key2,
        // value2, and readObject reads them back in exactly that order.
        Set<String> keys = mParamsBundle.keySet();
        out.writeInt(mParamsBundle.size());
        for (String key : keys) {
            out.writeUTF(key);
            out.writeUTF(mParamsBundle.getString(key));
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Deserialization does not run this class's constructors, so the transient field would be
        // null here; a new Bundle is built before the stored pairs are put into it.
        mParamsBundle = new Bundle();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            String value = in.readUTF();
            mParamsBundle.putString(key, value);
        }
    }
}
