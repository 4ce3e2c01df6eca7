/*
 * Plain data holder for a signature field, with its name, page number, two corner points, property
 * names and a reference number. size derives width and height from the corners, whichever corner
 * holds the larger coordinate.
 */
package com.evberel.pdf;

import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.SizeD;

public class SignatureField {
    public String[] mPropertyNames;
    public String mName;
    public int mPositionPage;
    public PointD mPositionUpperRight;
    public PointD mPositionLowerLeft;
    public int mDocRefNumber;

    /**
     * Both corner points must be set; e.g. upper right (50, 10) and lower left (200, 80) give
     * width 150 and height 70.
     */
    public SizeD size() {
        return new SizeD(sizeWidth(),
                sizeHeight());
    }

    private double sizeWidth() {
        return Math.max(mPositionUpperRight.mX, mPositionLowerLeft.mX) -
                Math.min(mPositionUpperRight.mX, mPositionLowerLeft.mX);
    }

    private double sizeHeight() {
        return Math.max(mPositionUpperRight.mY, mPositionLowerLeft.mY) -
                Math.min(mPositionUpperRight.mY, mPositionLowerLeft.mY);
    }

    public void setProperty(String propertyName, String propertyValue) {
        // stub!
    }

    public String getProperty(String propertyName, boolean flag) {
        return null;
    }

    public boolean hasProperty(String propertyName) {
        // stub!
        return false;
    }

    public static boolean isDefaultProperty(String propertyName) {
        // stub!
        return false;
    }
}
