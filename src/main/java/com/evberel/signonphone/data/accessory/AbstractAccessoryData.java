/*
 * Base for accessory messages: a subclass is either parsed from a byte array starting at offset 0
 * or built empty for sending, and both paths set the type id from the SOPAccessoryType value
 * narrowed to a short.
 */
package com.evberel.signonphone.data.accessory;

import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.signonphone.SOPAccessoryType;

public abstract class AbstractAccessoryData extends SerializableObjectList
{
    protected AbstractAccessoryData(byte[] byteArray, int offset, SOPAccessoryType type) throws Throwable
    {
        super(byteArray, offset, (short)type.getValue());
    }

    protected AbstractAccessoryData(SOPAccessoryType type)
    {
        mTypeId = (short)type.getValue();
    }
}
