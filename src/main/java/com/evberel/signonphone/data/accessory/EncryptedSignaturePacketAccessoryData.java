/*
 * Message carrying a signature packet encrypted by the accessory channel's encryption, together
 * with the packet's unencrypted byte length. The sending constructor turns the packet into bytes
 * and encrypts them at once. serializeTo writes the length and then the ciphertext, and
 * deserializeFrom reads them in that order.
 */
package com.evberel.signonphone.data.accessory;

import com.evberel.signature.Packet;
import com.evberel.significantTransportProtocol.content.ByteArrayDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SignedInt32DataType;
import com.evberel.signonphone.SOPAccessoryType;
import com.evberel.signonphone.local.SOPAccessoryCommunicationEncryption;

import java.util.ArrayList;

public class EncryptedSignaturePacketAccessoryData extends AbstractAccessoryData
{
    private int mOriginalSignaturePacketByteLength;
    private byte[] mEncryptedSignaturePacket;

    public EncryptedSignaturePacketAccessoryData(byte[] byteArray) throws Throwable
    {
        // if this throws an exception, it has to be caught and handled by caller.
        super(byteArray, 0, SOPAccessoryType.EncryptedSignaturePacketAccessoryData);
    }

    public EncryptedSignaturePacketAccessoryData(Packet signaturePacket,
                                                 SOPAccessoryCommunicationEncryption encryption)
    {
        super(SOPAccessoryType.EncryptedSignaturePacketAccessoryData);

        // Encrypt signature packet.
        if(signaturePacket!= null && encryption != null)
        {
            try
            {
                byte[] plainData = signaturePacket.toBytes();
                // The plain length is kept apart from the ciphertext and travels as the first
                // value.
                mOriginalSignaturePacketByteLength = plainData.length;
                mEncryptedSignaturePacket = encryption.encrypt(plainData);
            }
            catch(Throwable exception)
            {
                // encryption failed
                mOriginalSignaturePacketByteLength = 0;
                mEncryptedSignaturePacket = null;
            }
        }
    }
    @Override
    public void serializeTo(ArrayList<DataType> list)
    {
        list.add(new SignedInt32DataType (mOriginalSignaturePacketByteLength     ));
        // A null ciphertext is sent as a zero-length array, so a receiver gets an empty array
        // instead of null.
        list.add(new ByteArrayDataType (mEncryptedSignaturePacket    != null ? mEncryptedSignaturePacket : new byte[0]));
    }

    @Override
    public int deserializeFrom(ArrayList<DataType> list, int index)
    {
        // Expects an Integer and then a byte[] at these positions; other types throw
        // ClassCastException.
        mOriginalSignaturePacketByteLength = (Integer)list.get(index++).getValue();
        mEncryptedSignaturePacket    = (byte[])list.get(index++).getValue();
        return index;
    }
}
