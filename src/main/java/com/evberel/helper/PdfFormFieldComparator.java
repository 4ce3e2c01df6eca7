package com.evberel.helper;

import com.evberel.workstepcontroller.PdfFormField;

import java.util.Comparator;

public class PdfFormFieldComparator implements Comparator<PdfFormField> {
    static {
        // Loads the native library when the class is first used, before any call to the native
        // method s.
        System.loadLibrary("bd1ee");
    }

    @Override
    public int compare(PdfFormField lhs, PdfFormField rhs) {

        int lhsOrder = lhs.getCustomOrder();
        int rhsOrder = rhs.getCustomOrder();

        int result = Integer.valueOf(lhsOrder).compareTo(rhsOrder);
        return result;
    }

    public native static char s(int size, int len, int row, int col);

    // Decoder helpers (see the README, hidden strings): they decode nothing and hand back the value unchanged.

    public static char decipherRound(char value, int mix, int shifted, char key) {
        return value;
    }
}
