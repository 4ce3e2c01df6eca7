/*
 * Tagged field value for filling; the type tag decides how the filler casts and writes it.
 */
package com.evberel.pdf.forms;

public class PdfFormFieldValue
{
    public FieldValueTypes mFieldValueType;
    public String mKey;

    public enum FieldValueTypes
    {
        String,
        Bool,
        RadioButton,
        ListBox,
        ComboBox
    }
}
