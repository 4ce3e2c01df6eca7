package com.d.e;

/**
 * Loads the native library and exposes its lookup function.
 */
public class longToByteArray {

    static {
        // Runs once, when the class is first initialised. If loading fails, the class cannot be
        // used.
        System.loadLibrary("bd1ee");
    }

    /**
     * Two int fields.
     */
    public int pieceE, pieceD;

    /**
     * Implemented in the native library loaded above.
     */
    public static native char p(int typeA, int offset);
}
