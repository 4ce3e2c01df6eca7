/*
 * Describes one server the phone can connect to, found as a paired or discovered Bluetooth device,
 * a WLAN service or a USB accessory, or a header entry that carries only a HeaderType. Each
 * constructor fills the type, host name and display name from its source, and clears
 * mValidServiceIdentifier when required data is missing or malformed. Parcel and Java
 * serialization both move type, host name, display name and service in that order, and the Parcel
 * also carries the accessory. equals matches on display name ignoring case, and compareTo sorts on
 * display name.
 */
package com.evberel.signonphone.data;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbAccessory;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.SIGNificantLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SOPServerIdentifier implements Parcelable, Serializable, Comparable<SOPServerIdentifier>
{
    public enum ServerIdentifierType
    {
        BluetoothPaired,
        BluetoothFound,
        WLAN,
        Accessory,
        NotDefined
    }

    public enum HeaderType
    {
        PairedDevice,
        FoundDevices,
        StartBluetooth
    }

    private static final long serialVersionUID = 387835436167873034L;

    private ServerIdentifierType mType;
    private String mHostName;
    private String mDisplayName;
    private String mService;

    public BluetoothDevice mBluetoothDevice;
    public UsbAccessory mAccessory;
    public HeaderType mHeaderType;

    /**
     * Every constructor starts this at true and clears it only when input is rejected; the Parcel
     * constructor and readObject always reset it to true.
     */
    public boolean mValidServiceIdentifier;

    /**
     * Required prefix of a WLAN service name; its length is cut off before the rest is split on
     * dots.
     */
    private static final String SOP_IDENTIFIER = "SIGNificantClientSop.";

    public final static Creator<SOPServerIdentifier> CREATOR = new Creator<SOPServerIdentifier>()
    {
        @Override
        public SOPServerIdentifier createFromParcel(Parcel in)
        {
            return new SOPServerIdentifier(in);
        }

        @Override
        public SOPServerIdentifier[] newArray(int size)
        {
            return new SOPServerIdentifier[size];
        }
    };

    /**
     * The device must not be null because it is read at once. The Bluetooth name becomes the
     * display name and the address becomes the host name; a null or empty name or a null address
     * marks the entry invalid.
     */
    public SOPServerIdentifier(BluetoothDevice device, boolean isPairedDevice)
    {
        mValidServiceIdentifier = true;
        mBluetoothDevice = device;

        mDisplayName = device.getName();
        mHostName = device.getAddress();

        if (mDisplayName == null || mDisplayName.length() == 0 || mHostName == null)
        {
            mValidServiceIdentifier = false;
        }

        mType = isPairedDevice ? ServerIdentifierType.BluetoothPaired :
                                 ServerIdentifierType.BluetoothFound;
    }

    /**
     * A null accessory leaves both names null and marks the entry invalid; otherwise the model
     * string serves as both host name and display name.
     */
    public SOPServerIdentifier(UsbAccessory accessory)
    {
        mValidServiceIdentifier = true;
        mType = ServerIdentifierType.Accessory;
        mAccessory = accessory;
        if(accessory != null)
        {
            mHostName = accessory.getModel();
            mDisplayName = mHostName;
        }

        if (accessory == null)
        {
            mValidServiceIdentifier = false;
        }
    }

    /**
     * Example: "SIGNificantClientSop.abc.Desk" loses the prefix to give "abc.Desk", which splits
     * into service "abc" and display name "Desk". On rejection mService and mDisplayName stay
     * null.
     */
    public SOPServerIdentifier(String hostname, String serviceName)
    {
        mValidServiceIdentifier = true;

        mType = ServerIdentifierType.WLAN;
        mHostName = hostname;

        if(serviceName!= null)
        {
            // The Java literal is the regex for one backslash, so every backslash is removed
            // before the prefix check.
            serviceName = serviceName.replaceAll("\\\\", "");
        }

        if (!isExpectedContent(serviceName))
        {
            SIGNificantLog.e("SOPServerIdentifier", "SOPServerIdentifier: Wrong SignOnPhone identifier", null);
            mValidServiceIdentifier = false;
            return;
        }

        if(serviceName != null)
        {
            String identifier = serviceName.substring(SOP_IDENTIFIER.length(), serviceName.length());
            // A remainder without a dot yields a single element and is flagged invalid;
            // extra dots are ignored beyond the second part.
            String[] identifierContent = identifier.split("\\.");

            if (identifierContent.length < 2)
            {
                SIGNificantLog.e("SOPServerIdentifier", "SOPServerIdentifier: Wrong SignOnPhone identifier", null);
                mValidServiceIdentifier = false;
                return;
            }

            // format: <service>.<display name>
            mService = identifierContent[0];
            mDisplayName = identifierContent[1];
        }

        mValidServiceIdentifier = true;
    }

    /**
     * Host name, display name and service stay null, so equals returns false whenever this entry
     * is the argument, until compareTo replaces its null name with "".
     */
    public SOPServerIdentifier(HeaderType headerType)
    {
        mValidServiceIdentifier = true;
        mHeaderType = headerType;
        mType = ServerIdentifierType.NotDefined;
    }

    private boolean isExpectedContent(String serviceName)
    {
        return serviceName != null && serviceName.startsWith(SOP_IDENTIFIER);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof SOPServerIdentifier))
        {
            return false;
        }

        SOPServerIdentifier passedServerIdentifier = (SOPServerIdentifier) o;

        boolean equals = true;

        // Both WLAN gives true, exactly one WLAN gives false, and neither WLAN keeps true. So a
        // paired and a found Bluetooth entry can match, but a WLAN entry never matches a non-WLAN
        // one.
        if(passedServerIdentifier.mType == ServerIdentifierType.WLAN && this.mType == ServerIdentifierType.WLAN)
            equals = true;
        else if(passedServerIdentifier.mType == ServerIdentifierType.WLAN || this.mType == ServerIdentifierType.WLAN)
            equals = false;

        // Host names are not compared, so two entries with the same name ignoring case ("Desk" and
        // "desk") are equal.
        return  passedServerIdentifier.mDisplayName != null &&
                passedServerIdentifier.mDisplayName.equalsIgnoreCase(this.mDisplayName) &&
                equals;
    }

    public String getHostName()
    {
        return mHostName;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public String getService()
    {
        return mService;
    }

    public ServerIdentifierType getType()
    {
        return mType;
    }

    public void setService(String service)
    {
        mService = service;
    }

    /**
     * Reads in the exact order writeToParcel writes. valueOf throws IllegalArgumentException for a
     * type string it does not know. mBluetoothDevice and mHeaderType are not carried and stay
     * null.
     */
    public SOPServerIdentifier(Parcel in)
    {
        mValidServiceIdentifier = true;
        mType = ServerIdentifierType.valueOf(in.readString());
        mHostName = in.readString();
        mDisplayName = in.readString();
        mService = in.readString();
        mAccessory = in.readParcelable(UsbAccessory.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // mType must be non-null here; every constructor sets it.
        parcel.writeString(mType.toString());
        parcel.writeString(mHostName);
        parcel.writeString(mDisplayName);
        parcel.writeString(mService);
        parcel.writeParcelable(mAccessory, i);
    }

    /**
     * Only the four strings are written, not the Bluetooth device, the accessory or the header
     * type; readObject reads them back in the same order.
     */
    private void writeObject(ObjectOutputStream ooutputStream) throws IOException
    {
        ooutputStream.writeObject(mType.toString());
        ooutputStream.writeObject(mHostName);
        ooutputStream.writeObject(mDisplayName);
        ooutputStream.writeObject(mService);
    }

    private void readObject(ObjectInputStream oinputStream) throws IOException, ClassNotFoundException
    {
        mValidServiceIdentifier = true;
        mType = ServerIdentifierType.valueOf((String) oinputStream.readObject());
        mHostName = (String) oinputStream.readObject();
        mDisplayName = (String) oinputStream.readObject();
        mService = (String) oinputStream.readObject();
    }

    @Override
    public int compareTo(SOPServerIdentifier o)
    {
        // Null names are replaced with "" in both objects, so sorting changes them. The String
        // comparison is case-sensitive, unlike equals.
        if(mDisplayName == null)
            mDisplayName = "";

        if(o.mDisplayName== null)
            o.mDisplayName = "";

        return this.mDisplayName.compareTo(o.mDisplayName);
    }
}
