/*
 * Stores page and crop box sizes in points together with the page rotation in degrees. It derives
 * unrotated sizes by swapping width and height for odd quarter turns, and pixel sizes for a given
 * resolution.
 */
package com.evberel.pdf;

import com.evberel.utilities.types.SizeD;

public class PdfPageInformation {

    public SizeD mCropBoxSizeInPoints;
    public SizeD mPageSizeInPoints;

    public int mPageRotationInDegrees;

    public static final float POINTS_PER_DPI = 72.0F;

    public SizeD GetCropBoxSizeInPointsWithoutRotation() {
        return RotateSize(mCropBoxSizeInPoints, mPageRotationInDegrees);
    }

    public SizeD GetPageSizeInPointsWithoutRotation() {
        return RotateSize(mPageSizeInPoints, mPageRotationInDegrees);
    }

    private static SizeD RotateSize(SizeD sizeToRotate, int rotationInDegrees) {
        // Uses integer division, so 90 and 270 swap while 0 and 180 do not; -90 gives a remainder
        // of -1 and does not swap. When nothing is swapped, the same SizeD object is returned.
        if (((rotationInDegrees / 90) % 2) == 1) {
            return new SizeD(sizeToRotate.mHeight, sizeToRotate.mWidth);
        }

        return sizeToRotate;
    }

    public SizeD imageSizeWithDpi(float resolutionInDpi) {
        // Example: 612 x 792 points at 150 dpi gives 1275 x 1650.
        return new SizeD((mPageSizeInPoints.mWidth / POINTS_PER_DPI) * resolutionInDpi,
                (mPageSizeInPoints.mHeight / POINTS_PER_DPI) * resolutionInDpi);
    }
}
