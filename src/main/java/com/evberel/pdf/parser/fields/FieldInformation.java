/*
 * One found pattern: page, box, full matched text, and a flag FieldParser sets when the hit's
 * corner matches a signature field, plus parameters inherited from SigFieldInformation.
 */
package com.evberel.pdf.parser.fields;

import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.RectangleD;

public class FieldInformation extends SigFieldInformation
{
    /**
     * Leaves mSigFieldAlreadyExists false.
     */
    public FieldInformation(int pageNumber, RectangleD box, String foundPattern)
    {
        mPageNumber = pageNumber;
        mBoundingBox = box;
        mPatternFound = foundPattern;
    }

    public FieldInformation(int pageNumber, RectangleD box, String foundPattern, boolean fieldAlreadyexists)
    {
        mPageNumber = pageNumber;
        mBoundingBox = box;
        mPatternFound = foundPattern;
        mSigFieldAlreadyExists = fieldAlreadyexists;
    }

    /**
     * Builds a new point from the box's mX and mY on each call.
     */
    public PointD lowerLeft()
    {
        return new PointD(mBoundingBox.mX, mBoundingBox.mY);
    }

    public int mPageNumber;
    public RectangleD mBoundingBox;
    public int mDocRefNumber = 1; // default to 1
    public String mPatternFound;
    public boolean mSigFieldAlreadyExists;
}
