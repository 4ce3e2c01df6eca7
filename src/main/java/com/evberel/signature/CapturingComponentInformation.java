/*
 * Describes a capturing component by a name and a version. It can travel between Android
 * components as a Parcel holding just those two strings. It also plugs into
 * SerializableObjectList's DataType-list protocol, where serializeTo and deserializeFrom must
 * agree on a fixed layout of three string entries per object.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.Utf8StringDataType;

import java.io.Serializable;
import java.util.ArrayList;

public class CapturingComponentInformation extends SerializableObjectList
        implements Parcelable, Serializable
{
    private static final long serialVersionUID = -291818521003401298L;

    private String            name;
    private String            version;

    /**
     * Reads name, then version, which is the order writeToParcel writes them. The empty third
     * entry used by serializeTo is not part of the Parcel form.
     */
    public CapturingComponentInformation(Parcel aParcel)
    {
        name = aParcel.readString();
        version = aParcel.readString();
    }

    public CapturingComponentInformation()
    {

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aParcel, int flags)
    {
        aParcel.writeString(name);
        aParcel.writeString(version);
    }

    public static final Parcelable.Creator<CapturingComponentInformation> CREATOR =
                                                                                   new Parcelable.Creator<CapturingComponentInformation>()
                                                                                   {
                                                                                       @Override
                                                                                       public CapturingComponentInformation createFromParcel(
                                                                                               Parcel source)
                                                                                       {
                                                                                           return new CapturingComponentInformation(
                                                                                                                                         source);
                                                                                       }

                                                                                       @Override
                                                                                       public CapturingComponentInformation[] newArray(
                                                                                               int size)
                                                                                       {
                                                                                           return new CapturingComponentInformation[size];
                                                                                       }
                                                                                   };

    public String getName()
    {
        return name;
    }

    public void setName(String aName)
    {
        name = aName;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String aVersion)
    {
        version = aVersion;
    }

    /**
     * Appends exactly three entries in order: name, version and an empty string. Any other object
     * serialized into the same list follows directly after them.
     */
    @Override
    public void serializeTo(ArrayList<DataType> aDataTypeArrayList)
    {
        aDataTypeArrayList.add(new Utf8StringDataType(name));
        aDataTypeArrayList.add(new Utf8StringDataType(version));

        // Keeps the entry count at three; deserializeFrom skips this slot unread, so removing it
        // would make the reader consume the next object's first entry.
        aDataTypeArrayList.add(new Utf8StringDataType(""));
    }

    /**
     * Reads from aCurrentPosition and returns the index just past this object's entries. For
     * example, starting at 5 it reads name from 5 and version from 6, skips 7, and returns 8 for
     * the next reader. The list must hold at least three entries from that position.
     */
    @Override
    public int deserializeFrom(ArrayList<DataType> aDataTypeArrayList,
            int aCurrentPosition)
    {
        int tCurrentPosition = aCurrentPosition;
        // Casts each value to String, so the entries at these positions must hold String values.
        name = (String) aDataTypeArrayList.get(tCurrentPosition++).getValue();
        version = (String) aDataTypeArrayList.get(tCurrentPosition++)
                .getValue();

        tCurrentPosition++; // Skip the empty string written by serializeTo

        return tCurrentPosition;
    }
}
