package com.evberel.pdf.forms;

/**
 * Check box parsed from a widget annotation of a check box field.
 */
public class PdfFormCheckBox extends PdfForm
{
    /**
     * is the box checked
     */
    public boolean mIsChecked;

    /**
     * the exported value
     */
    public String mValue;
}
