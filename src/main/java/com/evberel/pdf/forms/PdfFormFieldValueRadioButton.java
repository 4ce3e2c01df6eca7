/*
 * Chosen radio button, named by the parser's id form of group name, separator and index.
 */
package com.evberel.pdf.forms;

public class PdfFormFieldValueRadioButton extends PdfFormFieldValue
{
    public String mSelectedRadioButtonId;

    public PdfFormFieldValueRadioButton()
    {
        mFieldValueType = FieldValueTypes.RadioButton;
    }
}
