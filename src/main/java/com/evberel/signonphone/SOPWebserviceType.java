package com.evberel.signonphone;

/**
 * Web service types of the signOnPhone service. The value is the ordinal.
 *
 */
public enum SOPWebserviceType implements ISOPType {
    GetVersion,
    GetTokenLength,
    GetSignTask,
    SetSignTask,
    CancelTask;

    @Override
    public final int getValue() {
        // Values follow declaration order, so reordering or inserting constants changes the
        // numbers.
        return ordinal();
    }
}
