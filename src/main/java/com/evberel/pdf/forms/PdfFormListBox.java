package com.evberel.pdf.forms;

import java.util.ArrayList;

/**
 * List box, i.e. a choice field with flag 14 not set.
 */
public class PdfFormListBox extends PdfForm
{
    /**
     * is multiselect allowed
     */
    public boolean mIsMultiselect;

    /**
     * The list of the items in the list box
     */
    public ArrayList<PdfFormListBoxEntry> mItems;
}
