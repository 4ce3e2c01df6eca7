/*
 * Message saying that a clickable area was clicked; it wraps one AccessoryClickableArea and hands
 * the ten-value encoding to it in both directions.
 */
package com.evberel.signonphone.data.accessory;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.signonphone.SOPAccessoryType;

import java.util.ArrayList;

public class ClickableAreaClickedAccessoryData extends AbstractAccessoryData
{
    public AccessoryClickableArea mClickableArea;

    public ClickableAreaClickedAccessoryData(byte[] byteArray) throws Throwable
    {
        // if this throws an exception, it has to be caught and handled by caller.
        super(byteArray, 0, SOPAccessoryType.ClickableAreaClickedAccessoryData);
    }
    public ClickableAreaClickedAccessoryData(AccessoryClickableArea area)
    {
        super(SOPAccessoryType.ClickableAreaClickedAccessoryData);
        mClickableArea = area;
    }
    @Override
    public void serializeTo(ArrayList<DataType> list)
    {
        // With no area set nothing is written, while deserializeFrom always reads the area's ten
        // values.
        if(mClickableArea!=null)
        {
            mClickableArea.serializeTo(list);
        }
    }
    @Override
    public int deserializeFrom(ArrayList<DataType> list, int index)
    {
        mClickableArea = new AccessoryClickableArea();
        index = mClickableArea.deserializeFrom(list, index);
        return index;
    }
}
