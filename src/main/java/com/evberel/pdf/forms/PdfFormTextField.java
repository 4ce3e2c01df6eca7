package com.evberel.pdf.forms;

/**
 * Text field with flags read from field flags 7, 8 and 9.
 */
public class PdfFormTextField extends PdfForm
{
    /**
     * The text inside the text field
     */
    public String mValue;
    /**
     * The default value from the PDF field.
     */
    public String mDefaultValue;

    /**
     * the max length of the text box
     */
    public int mMaxLength;

    /**
     * Shall there be possibility of multiline entry
     */
    public boolean mIsMultiline;

    /**
     * Is it a passwordbox
     */
    public boolean mIsPassword;

    /**
     * Is it a file select field
     */
    public boolean mIsFileSelect;
}
