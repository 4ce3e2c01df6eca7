package com.evberel.signonphone;

/**
 * This enum represents the possible values of an accessoryType.
 *
 *
 */
public enum SOPAccessoryType implements ISOPType {
    // possible enum values where the value is an integer representation of
    // the accessory type

    /**
     * This represents ID of an Accessory with DeviceInformationAccessoryData
     */
    DeviceInformationAccessoryData(0),

    /**
     * This represents ID of an Accessory with SignatureTaskAccessoryData
     */
    SignatureTaskAccessoryData(1),

    /**
     * This represents ID of an Accessory with ExchangeEncryptionPublicKeyAccessoryData
     */
    ExchangeEncryptionPublicKeyAccessoryData(2),

    /**
     * This represents ID of an Accessory with EncryptedSignaturePacketAccessoryData
     */
    EncryptedSignaturePacketAccessoryData(3),

    /**
     * This represents ID of an Accessory with ClickableAreaClickedAccessoryData
     */
    ClickableAreaClickedAccessoryData(4);

    /**
     * the item's int representation
     */
    private final int mValue;

    /**
     * This is a private constructor that accepts a parameter in order to set an
     * accessory type int representation.
     *
     * @param value the int representation that should be set
     */
    private SOPAccessoryType(int value) {
        // fromValue matches on these numbers, so each must be unique. With a duplicate, the later
        // constant could never be returned.
        mValue = value;
    }

    @Override
    public final int getValue() {
        return mValue;
    }

    /**
     * Linear scan over the few constants. An unknown value returns null, which callers must
     * handle.
     */
    public static SOPAccessoryType fromValue(int value) {
        for (SOPAccessoryType val : SOPAccessoryType.values()) {
            if (val.mValue == value) {
                return val;
            }
        }

        return null;
    }
}
