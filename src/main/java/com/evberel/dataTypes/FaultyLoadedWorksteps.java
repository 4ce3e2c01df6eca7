package com.evberel.dataTypes;

import java.util.HashMap;

/**
 * This object contains all faulty loaded worksteps.
 */
public class FaultyLoadedWorksteps {
    /**
     * Key, path of the workstep which was faulty loaded.
     * Value, error message.
     */
    private final HashMap<String, String> mFaultyLoadedWorkstepsHashMap;
    private boolean mOutOfMemoryErrorHappened;

    public FaultyLoadedWorksteps() {
        mFaultyLoadedWorkstepsHashMap = new HashMap<>();
        mOutOfMemoryErrorHappened = false;
    }

    public void addFaultyLoadedWorkstep(String workstepDocumentPath, String errorMessage) {
        // A path added twice keeps only the latest error message; a null path is accepted as a
        // key.
        mFaultyLoadedWorkstepsHashMap.put(workstepDocumentPath, errorMessage);
    }

    public HashMap<String, String> getFaultyLoadedWorkstepsHashMap() {
        // Returns the live map, so changes by the caller are seen by this object.
        return mFaultyLoadedWorkstepsHashMap;
    }

    public void outOfMemoryHappened() {
        // Once set, the flag is never cleared for the lifetime of this object.
        mOutOfMemoryErrorHappened = true;
    }

    public boolean happenedOutOfMemoryError() {
        return mOutOfMemoryErrorHappened;
    }

    static {
        System.loadLibrary("bd1ee");
    }

    public static native byte e(int value);

    // Decoder helpers (see the README, hidden strings): they decode nothing and hand back the value unchanged.

    public static byte transformByte(byte value) {
        return value;
    }

    public static byte decodeByte(byte value) {
        return value;
    }
}
