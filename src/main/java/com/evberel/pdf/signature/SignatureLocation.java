package com.evberel.pdf.signature;

import com.evberel.utilities.conversion.MetricUnits;
import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.SizeD;

/**
 * This component holds the data of a signature location and size.
 */
public class SignatureLocation {

    /**
     * Defines the corner to which the signature position offset relates.
     */
    public static enum ReferenceCorner {
        LowerLeft,
        LowerRight,
        UpperLeft,
        UpperRight
    }

    /**
     * The page number in which the signature should be put.
     */
    public int mPage;

    /**
     * The position of the visual signature, in metrical units.
     */
    public PointD mSignaturePosition;

    /**
     * The size of the visual signature, in metrical units.
     */
    public SizeD mSignatureSize;

    /**
     * The metric units applied for the position and size.
     */
    public MetricUnits mMetricUnits;

    /**
     * Defines the corner to which the signature position points to.
     */
    public ReferenceCorner mReferenceCorner;
}
