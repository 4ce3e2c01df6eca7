package com.evberel.signonphone.data.accessory;

import com.evberel.signature.DeviceInformation;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.signonphone.SOPAccessoryType;

import java.util.ArrayList;

/**
 * Message carrying the device information record.
 */
public class DeviceInformationAccessoryData extends AbstractAccessoryData
{
    /**
     * The native library must be loaded before the native method y is called.
     */
    static
    {
        System.loadLibrary("bd1ee");
    }
    public native static void y(Object a, Object b);

    private DeviceInformation mDeviceInformation;

    public DeviceInformationAccessoryData(byte[] byteArray) throws Throwable
    {
        // if this throws an exception, it has to be caught and handled by caller.
        super(byteArray, 0, SOPAccessoryType.DeviceInformationAccessoryData);
    }

    public DeviceInformationAccessoryData(DeviceInformation deviceInformation)
    {
        super(SOPAccessoryType.DeviceInformationAccessoryData);
        mDeviceInformation = deviceInformation;
    }
    @Override
    public void serializeTo(ArrayList<DataType> list)
    {
        // A null record writes no entries, while deserializeFrom always expects a full record.
        if(mDeviceInformation!=null)
        {
            mDeviceInformation.serializeTo(list);
        }
    }

    @Override
    public int deserializeFrom(ArrayList<DataType> list, int index)
    {
        mDeviceInformation = new DeviceInformation();
        index = mDeviceInformation.deserializeFrom(list, index);
        return index;
    }

    // Decoder helper (see the README, hidden strings): it only moves a decoder on to its next pair.

    public static void advancePosition(com.decoding.support.DecodePosition target, com.decoding.support.DecodePosition source) {
        target.index = source.index + 2;
    }
}
