/*
 * Holds one local message as an id, a type and raw payload bytes, and carries it through Android
 * parcels and Java serialization; subclasses restore the type when reading a parcel.
 */
package com.evberel.signonphone.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.signonphone.ISOPType;

import java.io.Serializable;
import java.util.Arrays;

public abstract class AbstractSOPLocalContent<TType extends ISOPType> implements Parcelable, Serializable
{
	private static final long serialVersionUID = -1049241584891860053L;

	protected int mMsgId;
	protected byte[] mBytes;
	protected TType mType;

	public int getMsgId()
	{
		return mMsgId;
	}

	/**
	 * @param value
	 *            the message id to set
	 */
	public void setMsgId(int value)
	{
		this.mMsgId = value;
	}

	public TType getType()
	{
		return mType;
	}

	/**
	 * @param value
	 *            the type to set
	 */
	public void setType(TType value)
	{
		this.mType = value;
	}

	public byte[] getBytes()
	{
		return mBytes;
	}

	/**
	 * @param value
	 *            the bytes to set
	 */
	public void setBytes(byte[] value)
	{
		this.mBytes = value;
	}

	protected AbstractSOPLocalContent(int msgId, TType type, byte[] bytes)
	{
		mMsgId = msgId;
		mType = type;
		mBytes = bytes;
	}

	/**
	 * Reads only the id and then the bytes, in the order writeToParcel wrote them; the type's int
	 * follows in the parcel, so a subclass constructor must read it right after calling this.
	 */
	protected AbstractSOPLocalContent(Parcel in)
	{
		mMsgId = in.readInt();
		mBytes = in.createByteArray();
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mMsgId);
		dest.writeByteArray(mBytes);
		// The type is written last, as its int value, and mType must be non-null here.
		dest.writeInt(mType.getValue());
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SOPLocalContent =>");
		builder.append(" mMsgId: ").append(mMsgId);
		builder.append(" Type: ").append(mType);
		builder.append(" mBytes: ").append(Arrays.toString(mBytes));
		return builder.toString();
	}
}
