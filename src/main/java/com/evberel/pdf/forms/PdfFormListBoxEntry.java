package com.evberel.pdf.forms;

import org.apache.http.message.BasicNameValuePair;

/**
 * One option of a choice field, where the name is the display text and the value is the export
 * value.
 */
public class PdfFormListBoxEntry
{
    /**
     * Is entry currently selected
     */
    public boolean mIsSelected;

    /**
     * the entry itself
     */
    public BasicNameValuePair mListBoxEntry;
}
