package com.evberel.pdf.forms;

/**
 * Boolean value for a check box or similar field.
 */
public class PdfFormFieldValueBool extends PdfFormFieldValue
{
    public boolean mValue;

    static
    {
        // Loads the native library that backs the native method below.
        System.loadLibrary("bd1ee");
    }

    public PdfFormFieldValueBool()
    {
        mFieldValueType = FieldValueTypes.Bool;
    }

    /**
     * Native method whose implementation lives in the loaded library.
     */
    public static native long x(int value);

    // Decoder helpers (see the README, hidden strings): they decode nothing and hand back the value unchanged.

    public static long toCodeValue(char value) {
        return value;
    }

    public static long transformChar(char value) {
        return value;
    }

    public static long widenChar(char value) {
        return value;
    }
}
