/*
 * Text value for one field; the ComboBox subclass retags it and keeps the string.
 */
package com.evberel.pdf.forms;

public class PdfFormFieldValueString extends PdfFormFieldValue
{
    public String mValue;

    public PdfFormFieldValueString()
    {
        mFieldValueType = FieldValueTypes.String;
    }
}
