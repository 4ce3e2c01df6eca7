package com.evberel.signonphone;

/**
 * Method types of the signOnPhone dispatcher, each with a numeric value.
 *
 */
public enum SOPMethodType implements ISOPType {
    MethodAuthenticate(0),
    MethodDisconnect(1),
    MethodGetTask(2),
    MethodSetResult(3),
    MethodCancel(4),
    MethodResult(5);

    private int mValue;

    SOPMethodType(int value) {
        mValue = value;
    }

    @Override
    public final int getValue() {
        return mValue;
    }

    /**
     * Returns the enum type according to the given value.
     *
     * @param value - the value which should be transformed to a SOPMethodType
     * @return returns the enum type of the given value. If the given value does not exist, null is returned
     */
    public static SOPMethodType fromValue(int value) {
        for (SOPMethodType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }

        return null;
    }
}
