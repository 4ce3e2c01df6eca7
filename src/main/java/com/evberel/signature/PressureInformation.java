/*
 * Holds pen pressure capabilities: two flags and a minimum and maximum pressure as shorts. The
 * values can be carried two ways: through an Android Parcel, with writeToParcel and the Parcel
 * constructor used by CREATOR, or through the transport protocol's DataType list, with serializeTo
 * and deserializeFrom. In each pair the reading side must take the fields in exactly the order the
 * writing side puts them.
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

public class PressureInformation extends SerializableObjectList implements Parcelable, Serializable {

	private static final long serialVersionUID = -5604553591544272058L;
	
	private boolean supported;
	private boolean airmovesSupported;
	private short minPressure;
	private short maxPressure;
	
	public PressureInformation(){
		
	}
	
	public PressureInformation(Parcel pIn) {
		// The array length of two and the order, supported then airmovesSupported, must match the
		// array built in writeToParcel.
		boolean[] lBoolArray = new boolean[2];
		pIn.readBooleanArray(lBoolArray);
		this.supported = lBoolArray[0];
		this.airmovesSupported = lBoolArray[1];
		// The shorts are written as ints, so narrowing back to short gives the original value.
		this.minPressure = (short)pIn.readInt();
		this.maxPressure = (short)pIn.readInt();
	}
	
	public void writeToParcel(Parcel pOut, int flags) {
		boolean[] lBoolArray = new boolean[2];
		lBoolArray[0] = this.supported;
		lBoolArray[1] = this.airmovesSupported;
		pOut.writeBooleanArray(lBoolArray);
		pOut.writeInt(this.minPressure);
		pOut.writeInt(this.maxPressure);
	}

	//Parcelable
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PressureInformation> CREATOR = new Parcelable.Creator<PressureInformation>() {
		public PressureInformation createFromParcel(Parcel in) {
			return new PressureInformation(in);
		}

		public PressureInformation[] newArray(int size) {
			return new PressureInformation[size];
		}
	};

	public boolean isSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public short getMinPressure() {
		return minPressure;
	}

	public void setMinPressure(short minPressure) {
		this.minPressure = minPressure;
	}

	public short getMaxPressure() {
		return maxPressure;
	}

	public void setMaxPressure(short maxPressure) {
		this.maxPressure = maxPressure;
	}

	public boolean isAirmovesSupported() {
		return airmovesSupported;
	}

	public void setAirmovesSupported(boolean airmovesSupported) {
		this.airmovesSupported = airmovesSupported;
	}

	@Override
	public void serializeTo(ArrayList<DataType> rawDataList) {
		// This order differs from the parcel order. deserializeFrom reads the same four values in
		// this same order, so a change to one method must be made in the other as well.
		rawDataList.add(new BoolDataType(airmovesSupported));
		rawDataList.add(new SignedInt16DataType(maxPressure));
		rawDataList.add(new SignedInt16DataType(minPressure));
		rawDataList.add(new BoolDataType(supported));
	}

	@Override
	public int deserializeFrom(ArrayList<DataType> rawDataList, int startIndex) {
		// Reads four consecutive elements starting at startIndex and returns the index just past
		// them. For example, a startIndex of 3 returns 7, which lets the caller go on with the
		// next object's fields.
		DataType element;
		element = rawDataList.get(startIndex++);
		airmovesSupported = (Boolean)element.getValue();
		
		element = rawDataList.get(startIndex++);
		maxPressure = (Short)element.getValue();
		
		element = rawDataList.get(startIndex++);
		minPressure = (Short)element.getValue();
		
		element = rawDataList.get(startIndex++);
		supported = (Boolean)element.getValue();
		return startIndex;
	}
		
}
