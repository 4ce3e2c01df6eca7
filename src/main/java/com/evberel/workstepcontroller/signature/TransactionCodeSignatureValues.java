/*
 * Carries a transaction id and a transaction token as two strings, passable as a Parcel or through
 * Java serialization.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TransactionCodeSignatureValues implements Parcelable, Serializable {

    private static final long serialVersionUID = -1418976171587151062L;

    public String transactionId;
    public String transactionToken;

    public static final Creator<TransactionCodeSignatureValues> CREATOR = new Creator<TransactionCodeSignatureValues>() {
        @Override
        public TransactionCodeSignatureValues createFromParcel(Parcel in) {
            return new TransactionCodeSignatureValues(in);
        }

        @Override
        public TransactionCodeSignatureValues[] newArray(int size) {
            return new TransactionCodeSignatureValues[size];
        }
    };

    public TransactionCodeSignatureValues() {
    }

    /**
     * Reads transactionId before transactionToken, the order writeToParcel uses; since both are
     * strings, swapping one side would exchange their values without any error.
     */
    public TransactionCodeSignatureValues(Parcel in) {
        transactionId = in.readString();
        transactionToken = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionId);
        dest.writeString(transactionToken);
    }
}
