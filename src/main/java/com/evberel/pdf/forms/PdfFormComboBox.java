package com.evberel.pdf.forms;

import java.util.ArrayList;

/**
 * Combo box, i.e. a choice field with flag 14 set.
 */
public class PdfFormComboBox extends PdfForm
{
    /**
     * is the combo box editable
     */
    public boolean mIsEditable;

    /**
     * The list of the items in the combo box
     */
    public ArrayList<PdfFormListBoxEntry> mItems;

    /**
     * Current value of the field as a string, which can also be text that is not in the item list.
     */
    public String mValue;
}
