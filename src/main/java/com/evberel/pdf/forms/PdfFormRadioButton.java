package com.evberel.pdf.forms;

/**
 * A single radio button widget, and there is one object per widget of the group.
 */
public class PdfFormRadioButton extends PdfForm
{
    /**
     * Is the radio button checked
     */
    public boolean mIsChecked;

    /**
     * has select in unison group splitting enabled
     */
    public boolean mIsSelectInUnison;

    /**
     * the exported value
     */
    public String mValue;

    /**
     * the name of the radio button group
     */
    public String mGroupName;
}
