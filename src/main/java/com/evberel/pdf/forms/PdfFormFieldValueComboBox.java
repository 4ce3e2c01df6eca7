/*
 * String value tagged ComboBox, which the filler writes like a plain string.
 */
package com.evberel.pdf.forms;

public class PdfFormFieldValueComboBox extends PdfFormFieldValueString
{

    public PdfFormFieldValueComboBox()
    {
        mFieldValueType = FieldValueTypes.ComboBox;
    }
}
