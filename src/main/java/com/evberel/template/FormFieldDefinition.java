/*
 * Immutable form field entry of key, value and read-only flag, which can be sent between Android
 * components as a Parcelable. Null keys and values become empty strings when built through the
 * constructors. The Parcel constructor and writeToParcel must read and write the three fields in
 * the same order.
 */
package com.evberel.template;

import android.os.Parcel;
import android.os.Parcelable;

public class FormFieldDefinition
    implements Parcelable {
    /** The separator is only used to delimit IDs and names in case of
     * a multiple select form field (listbox).
     */
    public static final String MULTI_SELECT_LISTBOX_SEPARATOR = "°°°";

    private String mKey = "";
    private String mValue = "";
    private boolean mReadOnly = false;

    /**
     * Calls the two-argument constructor first to set value and flag, then stores the key. An
     * entry built without a key keeps "", and TemplateDefinition.addFormFieldValues rejects such
     * entries.
     */
    public FormFieldDefinition(String key, String value, boolean readOnly) {
        this(value, readOnly);

        if(key == null) {
            key = "";
        }

       mKey = key;
    }

    public FormFieldDefinition(String value, boolean readOnly) {
        if(value == null) {
            value = "";
        }

       mValue = value;
       mReadOnly = readOnly;
    }

    /**
     * Reads key, value and flag in the order writeToParcel writes them. The boolean travels as a
     * one-element array, so element 0 is the flag.
     */
    public FormFieldDefinition(Parcel in) {
        this.mKey = in.readString();
        this.mValue = in.readString();
        this.mReadOnly = in.createBooleanArray()[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mValue);
        dest.writeBooleanArray(new boolean[] { mReadOnly });
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public boolean getReadOnly() {
        return mReadOnly;
    }

    public static final Parcelable.Creator<FormFieldDefinition> CREATOR
        = new Parcelable.Creator<FormFieldDefinition>() {
        @Override
        public FormFieldDefinition createFromParcel(Parcel in) {
            return new FormFieldDefinition(in);
        }

        @Override
        public FormFieldDefinition[] newArray(int size) {
            return new FormFieldDefinition[size];
        }
    };

}
