/*
 * A named screen area sent over the transport protocol, with a source rectangle, a mapped
 * rectangle and a flag for whether clicking it needs signature data. serializeTo writes ten values
 * and deserializeFrom reads them back in the same order. Each rectangle travels as left, top,
 * width and height, and right and bottom are rebuilt on reading. The action constants are the
 * names that isNotHandledInTopbar excludes.
 */
package com.evberel.signonphone.data.accessory;

import android.graphics.Rect;

import com.evberel.significantTransportProtocol.content.BoolDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.SignedInt32DataType;
import com.evberel.significantTransportProtocol.content.Utf8StringDataType;

import java.util.ArrayList;

public class AccessoryClickableArea extends SerializableObjectList
{
    public static final String AcceptAction   = "Accept";
    public static final String AcceptAltAction = "SignatureAccepted";
    public static final String CancelAction   = "Cancel";
    public static final String RetryAction    = "Retry";
    public static final String SkipAction     = "Skip";

    /**
     * Both rectangles start empty rather than null; serializeTo still writes a null rectangle as
     * four zeros.
     */
    public Rect mArea = new Rect();
    public Rect mMappedArea = new Rect();
    public boolean mNeedsSignatureData;
    public String mName;

    public AccessoryClickableArea()
    {
    }

    public AccessoryClickableArea(String name)
    {
        this();
        mName = name;
    }

    /**
     * True only for a non-null name that matches none of the five action names ignoring case:
     * "Help" gives true, while "cancel" or a null name gives false.
     */
    public boolean isNotHandledInTopbar()
    {
        if (mName != null &&
             !mName.equalsIgnoreCase(AccessoryClickableArea.AcceptAction) &&
             !mName.equalsIgnoreCase(AccessoryClickableArea.AcceptAltAction) &&
             !mName.equalsIgnoreCase(AccessoryClickableArea.CancelAction) &&
             !mName.equalsIgnoreCase(AccessoryClickableArea.RetryAction   ) &&
             !mName.equalsIgnoreCase(AccessoryClickableArea.SkipAction    ))
        {
            return true;
        }

        return false;
    }

    @Override
    public void serializeTo(ArrayList<DataType> list)
    {
        // Width and height are written instead of right and bottom: Rect(10,20,110,70) is sent as
        // 10, 20, 100, 50.
        list.add(new SignedInt32DataType(mArea==null?0:mArea.left      ));
        list.add(new SignedInt32DataType(mArea==null?0:mArea.top       ));
        list.add(new SignedInt32DataType(mArea==null?0:mArea.width()   ));
        list.add(new SignedInt32DataType(mArea==null?0:mArea.height()  ));
        list.add(new Utf8StringDataType (mName==null ?"":mName         ));
        list.add(new BoolDataType       (mNeedsSignatureData           ));
        list.add(new SignedInt32DataType(mMappedArea==null?0:mMappedArea.left      ));
        list.add(new SignedInt32DataType(mMappedArea==null?0:mMappedArea.top       ));
        list.add(new SignedInt32DataType(mMappedArea==null?0:mMappedArea.width()   ));
        list.add(new SignedInt32DataType(mMappedArea==null?0:mMappedArea.height()  ));
    }

    @Override
    public int deserializeFrom(ArrayList<DataType> list, int index)
    {
        // Each cast expects the element type serializeTo wrote at that position; a mismatch throws
        // ClassCastException, and a short list throws IndexOutOfBoundsException. The returned
        // index points just past the tenth value, so a caller can keep reading.
        int areaLeft          = (Integer)list.get(index++).getValue();
        int areaTop           = (Integer)list.get(index++).getValue();
        int areaWidth         = (Integer)list.get(index++).getValue();
        int areaHeight        = (Integer)list.get(index++).getValue();
        // Rebuilds right and bottom from the sizes: 10, 20, 100, 50 gives Rect(10,20,110,70).
        mArea = new Rect(areaLeft, areaTop, areaLeft+areaWidth, areaTop+areaHeight);
        mName               = (String )list.get(index++).getValue();
        mNeedsSignatureData = (Boolean)list.get(index++).getValue();
        int mappedAreaLeft   = (Integer)list.get(index++).getValue();
        int mappedAreaTop    = (Integer)list.get(index++).getValue();
        int mappedAreaWidth  = (Integer)list.get(index++).getValue();
        int mappedAreaHeight = (Integer)list.get(index++).getValue();
        mMappedArea = new Rect(mappedAreaLeft, mappedAreaTop, mappedAreaLeft + mappedAreaWidth,
                mappedAreaTop + mappedAreaHeight);
        return index;
    }
}
