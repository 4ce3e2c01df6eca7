package com.evberel.pdf.forms;

import android.graphics.PointF;

import com.evberel.utilities.types.SizeF;

/**
 * Base class for a PDF form
 */
public class PdfForm
{
    /**
     * The ID of the form
     */
    public String mId;

    /**
     * The field name as read from the PDF, which is also used as the default id when no other id
     * is set.
     */
    public String mName;

    /**
     * The position within the document
     */
    public PointF mPosition;

    /**
     * The size of the form
     */
    public SizeF mSize;

    /**
     * The page number
     */
    public int mPageNumber;

    /**
     * Copied from the PDF required and read-only field flags when the document is parsed.
     */
    public boolean mIsRequired;
    public boolean mIsReadonly;
}
