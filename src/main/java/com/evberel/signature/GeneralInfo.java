package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.Utf8StringDataType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Contains general information about signature pad and signature process. For
 * example version and device id of signature pad as well as name of signer.
 */
public class GeneralInfo extends SerializableObjectList implements Parcelable, Serializable {
    /**
     * Parcel and transport serialization use different field orders. Each write must stay in step
     * with its own read.
     */
    private static final long serialVersionUID = -4158714843851355034L;

    private String name;
    private String deviceId;
    private String deviceVersion;

    /**
     * Default constructor
     */
    public GeneralInfo() {
        super();
    }

    /**
     * Standard constructor for {@link Parcelable} object
     * 
     * @param in
     *            Parcel containing parameters for general info
     */
    public GeneralInfo(Parcel in) {
        // The order is name, deviceId, deviceVersion, matching writeToParcel.
        this.name = in.readString();
        this.deviceId = in.readString();
        this.deviceVersion = in.readString();
    }

    /**
     * Standard creator object using an instance of this class
     */
    public static final Parcelable.Creator<GeneralInfo> CREATOR = new Parcelable.Creator<GeneralInfo>() {
        @Override
        public GeneralInfo createFromParcel(Parcel in) {
            return new GeneralInfo(in);
        }

        @Override
        public GeneralInfo[] newArray(int size) {
            return new GeneralInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel arg, int arg1) {
        arg.writeString(this.name);
        arg.writeString(this.deviceId);
        arg.writeString(this.deviceVersion);
    }

    /**
     * Returns the name of the signer.
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the signer.
     * 
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the device serial number of the device that received the
     * signature.
     * 
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Sets the device serial number of the device that received the signature.
     * 
     * @param deviceId
     *            the deviceId to set
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Returns the device version of the device that received the signature.
     * 
     * @return the deviceVersion
     */
    public String getDeviceVersion() {
        return deviceVersion;
    }

    /**
     * Sets the device version of the device that received the signature.
     * 
     * @param deviceVersion
     *            the deviceVersion to set
     */
    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null field shows up as "null" in the text.
        sb.append("DeviceId:").append(this.deviceId);
        sb.append("|DeviceVersion:").append(this.deviceVersion);
        sb.append("|Name:").append(this.name);
        return sb.toString();
    }

    @Override
    public void serializeTo(ArrayList<DataType> destination) {
        // The order is deviceId, deviceVersion, name, which differs from the Parcel order.
        // deserializeFrom depends on it.
        destination.add(new Utf8StringDataType(this.deviceId));
        destination.add(new Utf8StringDataType(this.deviceVersion));
        destination.add(new Utf8StringDataType(this.name));
    }

    @Override
    public int deserializeFrom(ArrayList<DataType> source, int startIndex) {
        // Exactly three entries are consumed from startIndex onward. Fewer remaining entries throw
        // IndexOutOfBoundsException, and a non-String value throws ClassCastException.
        int i = startIndex;

        this.deviceId = (String) source.get(i++).getValue();
        this.deviceVersion = (String) source.get(i++).getValue();
        this.name = (String) source.get(i++).getValue();

        // Returns the index just past the three entries, where the next reader should start.
        return i;
    }

}
