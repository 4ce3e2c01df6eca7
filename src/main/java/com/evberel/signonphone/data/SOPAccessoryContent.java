package com.evberel.signonphone.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.SOPAccessoryType;
import com.evberel.signonphone.data.accessory.AbstractAccessoryData;
import com.evberel.signonphone.data.accessory.ClickableAreaClickedAccessoryData;
import com.evberel.signonphone.data.accessory.DeviceInformationAccessoryData;
import com.evberel.signonphone.data.accessory.EncryptedSignaturePacketAccessoryData;
import com.evberel.signonphone.data.accessory.ExchangeEncryptionPublicKeyAccessoryData;
import com.evberel.signonphone.data.accessory.SignatureTaskAccessoryData;

public class SOPAccessoryContent extends AbstractSOPLocalContent<SOPAccessoryType>
{
	public static final Parcelable.Creator<SOPAccessoryContent> CREATOR = new Parcelable.Creator<SOPAccessoryContent>()
			{
				public SOPAccessoryContent createFromParcel(Parcel source)
				{
					return new SOPAccessoryContent(source);
				}

				public SOPAccessoryContent[] newArray(int size)
				{
					return new SOPAccessoryContent[size];
				}
			};

	/**
	 * Creates a new accessory content instance
	 * 
	 * @param msgId
	 *            the id of the message
	 * @param accessoryType
	 *            the accessory type of the accessory message
	 * @param accessoryData
	 *            the data of the accessory to format
	 * @throws Throwable
	 *            if the accessory data cannot be converted to bytes
	 */
	public SOPAccessoryContent(int msgId, SOPAccessoryType accessoryType, AbstractAccessoryData accessoryData) throws Throwable
	{
		// A null data object yields an empty payload; toBytes failures propagate to the caller.
		super(msgId, accessoryType, accessoryData != null ? accessoryData.toBytes() : new byte[0]);
	}


	/**
	 * Creates a new accessory content instance
	 * 
	 * @param msgId
	 *            the id of the message
	 * @param accessoryType
	 *            the accessory type of the accessory message
	 * @param accessoryData
	 *            the raw bytes of the accessory data
	 */
	public SOPAccessoryContent(int msgId, SOPAccessoryType accessoryType, byte[] accessoryData)
	{
		// A null array is stored as an empty array, so mBytes is never null from this constructor.
		super(msgId, accessoryType, accessoryData != null ? accessoryData : new byte[0]);
	}

	protected SOPAccessoryContent(Parcel in)
	{
		super(in);
		// Must follow super(in), which consumes id and bytes first; the parcel read order must
		// match writeToParcel.
		mType = SOPAccessoryType.fromValue(in.readInt());
	}

	/**
	 * Gives the accessory data
	 * @return the accessory data parsed from the bytes, or null if the type is unknown or parsing fails
	 */
	public AbstractAccessoryData toAccessoryData()
	{
		// Constructor failures on malformed bytes are caught below, so callers get null instead of
		// an exception.
		try
		{
			// A null type throws here and is caught too; types without a case fall through to
			// null.
			switch (mType)
			{
				case ClickableAreaClickedAccessoryData:
					return new ClickableAreaClickedAccessoryData(mBytes);
				case DeviceInformationAccessoryData:
					return new DeviceInformationAccessoryData(mBytes);
				case EncryptedSignaturePacketAccessoryData:
					return new EncryptedSignaturePacketAccessoryData(mBytes);
				case ExchangeEncryptionPublicKeyAccessoryData:
					return new ExchangeEncryptionPublicKeyAccessoryData(mBytes);
				case SignatureTaskAccessoryData:
					return new SignatureTaskAccessoryData(mBytes);
			}
		}
		catch (Throwable e)
		{
			SIGNificantLog.w(getClass().getName(), "Failed to get accessory data ...", e);
		}
		return null;
	}
}
