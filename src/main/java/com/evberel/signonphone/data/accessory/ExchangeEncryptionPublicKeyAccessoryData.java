/*
 * Message carrying an elliptic-curve public key for encryption as its two coordinate byte arrays,
 * X and then Y. The sending constructor stores the given arrays, and the getters return those same
 * arrays without copying.
 */
package com.evberel.signonphone.data.accessory;

import com.evberel.significantTransportProtocol.content.ByteArrayDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.signonphone.SOPAccessoryType;

import java.util.ArrayList;

public class ExchangeEncryptionPublicKeyAccessoryData extends AbstractAccessoryData
{
    private byte[] mEncryptionPublicKeyEllipticCurveX;
    private byte[] mEncryptionPublicKeyEllipticCurveY;

    public byte [] getEncryptionPublicKeyEllipticCurveX()
    {
        return mEncryptionPublicKeyEllipticCurveX;
    }

    public byte [] getEncryptionPublicKeyEllipticCurveY()
    {
        return mEncryptionPublicKeyEllipticCurveY;
    }

    public ExchangeEncryptionPublicKeyAccessoryData(byte[] byteArray) throws Throwable
    {
        // if this throws an exception, it has to be caught and handled by caller.
        super(byteArray, 0, SOPAccessoryType.ExchangeEncryptionPublicKeyAccessoryData);
    }

    public ExchangeEncryptionPublicKeyAccessoryData(byte[] encryptionPublicKeyEllipticCurveX,
                                                    byte[] encryptionPublicKeyEllipticCurveY)
    {
        super(SOPAccessoryType.ExchangeEncryptionPublicKeyAccessoryData);
        mEncryptionPublicKeyEllipticCurveX = encryptionPublicKeyEllipticCurveX;
        mEncryptionPublicKeyEllipticCurveY = encryptionPublicKeyEllipticCurveY;
    }
    @Override
    public void serializeTo(ArrayList<DataType> list)
    {
        // A null coordinate is sent as an empty array, so after deserializeFrom the receiver sees
        // a zero-length array, not null.
        list.add(new ByteArrayDataType (mEncryptionPublicKeyEllipticCurveX    != null ? mEncryptionPublicKeyEllipticCurveX : new byte[0]));
        list.add(new ByteArrayDataType (mEncryptionPublicKeyEllipticCurveY    != null ? mEncryptionPublicKeyEllipticCurveY : new byte[0]));
    }

    @Override
    public int deserializeFrom(ArrayList<DataType> list, int index)
    {
        // Reads X and then Y, the order serializeTo writes; each value must be a byte[] or the
        // cast throws. The returned index points past both values.
        mEncryptionPublicKeyEllipticCurveX =  (byte[])list.get(index++).getValue();
        mEncryptionPublicKeyEllipticCurveY =  (byte[])list.get(index++).getValue();
        return index;
    }
}
