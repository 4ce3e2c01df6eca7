package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.SignedFloat64DataType;
import com.evberel.significantTransportProtocol.content.SignedInt16DataType;
import com.evberel.significantTransportProtocol.content.SignedInt64DataType;
import com.evberel.significantTransportProtocol.content.SignedInt8DataType;
import com.evberel.signonphone.SOPAccessoryType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class represents one signature packet (accessory) that holds one set of data from one "timestamp"
 */
public class Packet extends SerializableObjectList implements Parcelable, Serializable {

	/**
	 * The float and long fields can be filled from either constructor; the int/short one turns its
	 * whole numbers into float.
	 */
	private static final long serialVersionUID = -7873765241895246062L;

	private float mX; // horizontal position (from left)
	private float mY; // vertical position (from top)
	private float mPressure; // pen pressure
	private long mTime; // chronology

	private short mZ; 
	private short mAzimuth; 
	private byte mElevationAngle; 
	private short mPenRotation; 

	public Packet(float x, float y, float pressure, long timestamp) {
		mTypeId = (short) SOPAccessoryType.EncryptedSignaturePacketAccessoryData.getValue();
		mX = x;
		mY = y;
		mPressure = pressure;
		mTime = timestamp;
	}

	public Packet(int x, int y, short z, short pressure, int time, short azimuth, byte elevationAngle, short penRotation) {
		mTypeId = (short) SOPAccessoryType.EncryptedSignaturePacketAccessoryData.getValue();
		mX = x;
		mY = y;
		mPressure = pressure;
		mTime = time;
		mZ = z;
		mAzimuth = azimuth;
		mElevationAngle = elevationAngle;
		mPenRotation = penRotation;
	}
	
	public Packet(Packet pCopy) {
		mTypeId = (short) SOPAccessoryType.EncryptedSignaturePacketAccessoryData.getValue();
		mX = pCopy.getXF();
		mY = pCopy.getYF();
		mPressure = pCopy.getPressureF();
		mTime = pCopy.mTime;
		mZ = pCopy.getZ();
		mAzimuth = pCopy.getAzimuth();
		mElevationAngle = pCopy.getElevationAngle();
		mPenRotation = pCopy.getPenRotation();
	}

	/**
	 * For Parcelable
	 */
	public Packet(Parcel source) {
		// Reads must keep the order and types of writeToParcel: three floats, a long, an int, a
		// byte, and then another int.
		mTypeId = (short) SOPAccessoryType.EncryptedSignaturePacketAccessoryData.getValue();
		mX = source.readFloat();
		mY = source.readFloat();
		mPressure = source.readFloat();
		mTime = source.readLong();
		// Short values are written as int and cut back to short here.
		mZ = (short) source.readInt();
		mAzimuth = (short) source.readInt();
		mElevationAngle = source.readByte();
		mPenRotation = (short) source.readInt();
	}

	/**
	 * The fields are filled by the super constructor from the raw data starting at index 0,
	 * through deserializeFrom.
	 */
	public Packet(byte[] pRawData) throws Throwable {
		super(pRawData, 0, (short) SOPAccessoryType.EncryptedSignaturePacketAccessoryData.getValue());
	}

	/**
	 * For Parcelable
	 */
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(mX);
		dest.writeFloat(mY);
		dest.writeFloat(mPressure);
		dest.writeLong(mTime);
		dest.writeInt(mZ);
		dest.writeInt(mAzimuth);
		dest.writeByte(mElevationAngle);
		dest.writeInt(mPenRotation);
	}

	/**
	 * For Parcelable
	 */
	public static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {
		public Packet createFromParcel(Parcel source) {
			return new Packet(source);
		}

		public Packet[] newArray(int size) {
			return new Packet[size];
		}
	};

	/**
	 * Returns the pen pressure rounded to the nearest integer.
	 */
	public short getPressure() {
		// Rounded and cut to short, so pressures outside the short range wrap around.
		return (short) Math.round(mPressure);
	}

	public void setPressure(short pressure) {
		this.mPressure = (float) pressure;
	}
	
	public float getPressureF() {
		return mPressure;
	}

	public void setPressureF(float pressure) {
		this.mPressure = pressure;
	}

	public int getTime() {
		// The long time is cut to int here, and setTime only takes an int.
		return (int) mTime;
	}

	public void setTime(int timestamp) {
		this.mTime = timestamp;
	}

	/**
	 * Returns the x coordinate rounded to the nearest integer.
	 * 
	 * @return
	 */
	public int getX() {
		return Math.round(mX);
	}

	/**
	 * Returns the unrounded x coordinate.
	 * 
	 * @return
	 */
	public float getXF() {
		return mX;
	}

	public void setX(int x) {
		this.mX = x;
	}

	public void setXF(float x) {
		this.mX = x;
	}
	
	/**
	 * Returns the y coordinate rounded to the nearest integer.
	 * 
	 * @return
	 */
	public int getY() {
		return Math.round(mY);
	}

	/**
	 * Returns the unrounded y coordinate.
	 * 
	 * @return
	 */
	public float getYF() {
		return mY;
	}

	public void setY(int y) {
		this.mY = y;
	}

	public void setYF(float y) {
		this.mY = y;
	}

	/**
	 * z information of the signature packet accessory.
	 */
	public short getZ() {
		return mZ;
	}

	/**
	 * z information of the signature packet accessory.
	 */
	public void setZ(short z) {
		this.mZ = z;
	}

	/**
	 * azimuth information of the signature packet accessory.
	 */
	public short getAzimuth() {
		return mAzimuth;
	}

	/**
	 * azimuth information of the signature packet accessory.
	 */
	public void setAzimuth(short azimuth) {
		this.mAzimuth = azimuth;
	}

	/**
	 * elevationAngle information of the signature packet accessory.
	 */
	public byte getElevationAngle() {
		return mElevationAngle;
	}

	/**
	 * elevationAngle information of the signature packet accessory.
	 */
	public void setElevationAngle(byte elevationAngle) {
		this.mElevationAngle = elevationAngle;
	}

	/**
	 * penRotation information of the signature packet accessory.
	 */
	public short getPenRotation() {
		return mPenRotation;
	}

	/**
	 * penRotation information of the signature packet accessory.
	 */
	public void setPenRotation(short penRotation) {
		this.mPenRotation = penRotation;
	}

	@Override
	public void serializeTo(ArrayList<DataType> rawDataList) {
		// The float fields are widened to 64-bit floats on the wire; deserializeFrom reads them
		// back as Double and narrows them, in exactly this order.
		rawDataList.add(new SignedFloat64DataType(mX));
		rawDataList.add(new SignedFloat64DataType(mY));
		rawDataList.add(new SignedFloat64DataType(mPressure));
		rawDataList.add(new SignedInt64DataType(mTime));
		rawDataList.add(new SignedInt16DataType(mZ));
		rawDataList.add(new SignedInt16DataType(mAzimuth));
		rawDataList.add(new SignedInt8DataType(mElevationAngle));
		rawDataList.add(new SignedInt16DataType(mPenRotation));
	}

	@Override
	public int deserializeFrom(ArrayList<DataType> rawDataList, int startIndex) {
		mX = ((Double) rawDataList.get(startIndex++).getValue()).floatValue();
		mY = ((Double) rawDataList.get(startIndex++).getValue()).floatValue();
		mPressure = ((Double) rawDataList.get(startIndex++).getValue()).floatValue();
		mTime = (Long) rawDataList.get(startIndex++).getValue();
		mZ = (Short) rawDataList.get(startIndex++).getValue();
		mAzimuth = (Short) rawDataList.get(startIndex++).getValue();
		mElevationAngle = (Byte) rawDataList.get(startIndex++).getValue();
		mPenRotation = (Short) rawDataList.get(startIndex++).getValue();
		// Returns the index just past the eight items read, so the caller can keep reading from
		// there.
		return startIndex;
	}
}
