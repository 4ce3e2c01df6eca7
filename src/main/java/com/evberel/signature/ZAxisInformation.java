/*
 * Holds the pen's z-axis support flag and its short min and max values, and moves them in two
 * ways. Through an Android Parcel they go as a one-element boolean array, then min and max as
 * ints. Through the transport protocol's DataType list they go as max, min, then supported. In
 * each pair of writer and reader the order must match. deserializeFrom reads from a given start
 * index and returns the index just past its own entries, so the caller can go on with the next
 * block.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.BoolDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.SignedInt16DataType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Pen z-axis (height above the surface) capability: whether it is supported, and its value range.
 */
public class ZAxisInformation extends SerializableObjectList implements Parcelable, Serializable {

	private static final long serialVersionUID = 2754133920487136531L;

	private boolean supported;
	private short minValue;
	private short maxValue;

	public ZAxisInformation() {

	}

	public ZAxisInformation(Parcel pIn) {
		// Sized 1 to match the one-element array that writeToParcel writes.
		boolean[] lBoolArray = new boolean[1];
		pIn.readBooleanArray(lBoolArray);
		this.supported = lBoolArray[0];
		// The int was widened from a short when written, so casting back gives the same value.
		this.minValue = (short) pIn.readInt();
		this.maxValue = (short) pIn.readInt();
	}

	public void writeToParcel(Parcel pOut, int flags) {
		pOut.writeBooleanArray(new boolean[] { this.supported });
		pOut.writeInt(this.minValue);
		pOut.writeInt(this.maxValue);
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ZAxisInformation> CREATOR = new Parcelable.Creator<ZAxisInformation>() {
		public ZAxisInformation createFromParcel(Parcel in) {
			return new ZAxisInformation(in);
		}

		public ZAxisInformation[] newArray(int size) {
			return new ZAxisInformation[size];
		}
	};

	public boolean isSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public short getMinValue() {
		return minValue;
	}

	public void setMinValue(short minValue) {
		this.minValue = minValue;
	}

	public short getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(short maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Wire order follows the other capability blocks (names in alphabetical order): max, min,
	 * supported; deserializeFrom reads the same order.
	 */
	@Override
	public void serializeTo(ArrayList<DataType> rawDataList) {
		rawDataList.add(new SignedInt16DataType(maxValue));
		rawDataList.add(new SignedInt16DataType(minValue));
		rawDataList.add(new BoolDataType(supported));
	}

	@Override
	public int deserializeFrom(ArrayList<DataType> rawDataList, int startIndex) {
		// Each entry's getValue() must be a Short (a Boolean for the third), or the cast throws
		// ClassCastException. Example: startIndex 5 reads entries 5, 6 and 7 and returns 8.
		maxValue = (Short) rawDataList.get(startIndex++).getValue();
		minValue = (Short) rawDataList.get(startIndex++).getValue();
		supported = (Boolean) rawDataList.get(startIndex++).getValue();
		return startIndex;
	}
}
