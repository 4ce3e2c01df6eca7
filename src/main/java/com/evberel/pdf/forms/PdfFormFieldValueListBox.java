/*
 * Selected item strings for a list box; the filler writes none, one or an array.
 */
package com.evberel.pdf.forms;

import java.util.ArrayList;

public class PdfFormFieldValueListBox extends PdfFormFieldValue
{
    public ArrayList<String> mSelectedItems;

    public PdfFormFieldValueListBox()
    {
        mFieldValueType = FieldValueTypes.ListBox;
    }
}
