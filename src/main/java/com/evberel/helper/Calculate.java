package com.evberel.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import com.evberel.enums.PositionReferenceCorner;

import java.util.ArrayList;

/**
 * Helper calculations for screen, page and geometry values.
 */
public final class Calculate {
    /**
     * Berechnet die Bildschirmdiagonale.
     *
     * @param resources Resources mit den DisplayMetrics des Geraets
     * @return float: Bildschirmdiagonale in Zoll
     */
    public static float CalcScreenDiagonal(Resources resources) {
        // Pixels divided by dpi give inches, and × 2.54 gives cm. The result is divided by 2.54
        // again, so the outcome is the plain diagonal in inches, e.g. 1080/400 and 1920/400 give
        // 2.7 and 4.8 in, so about 5.51 in.
        float xCentimeter = ((float) resources.getDisplayMetrics().widthPixels
            / resources.getDisplayMetrics().xdpi * 2.54f);
        float yCentimeter = ((float) resources.getDisplayMetrics().heightPixels
            / resources.getDisplayMetrics().ydpi * 2.54f);
        double diagonaleCentimeter =
            Math
                .sqrt((float) (Math.pow(xCentimeter, 2) + Math.pow(yCentimeter, 2)));
        float diagonaleZoll = (float) (diagonaleCentimeter / 2.54f);

        SIGNificantLog.d("Calculate, CalcScreenDiagonal, bildschirmdiagonale: " + diagonaleZoll
            + ", width: " + resources.getDisplayMetrics().widthPixels + ", height: "
            + resources.getDisplayMetrics().heightPixels + ", xdpi: " + resources.getDisplayMetrics().xdpi
            + ", ydpi: " + resources.getDisplayMetrics().ydpi);

        return diagonaleZoll;
    }

    /**
     * getMaxPossibleDPI
     *
     * @param pageWidthAfterFormSetting : float
     * @param pageHeightAfterFormSetting: float
     * @param surfaceHeightPixel        : int
     * @param surfaceWidthPixel         : int
     * @param renderingDPI      : float
     * @return Maximal darstellbares DPI oder Fallback zurueck auf renderingDPI.
     */
    public static float getMaxPossibleDPI(float pageWidthAfterFormSetting,
                                          float pageHeightAfterFormSetting, int surfaceHeightPixel,
                                          int surfaceWidthPixel, float renderingDPI) {
        // Compares the longer sides, which the DPI below is fitted by, so the DPI is lowered just
        // when the longer page side is longer than the longer surface side. Otherwise
        // renderingDPI comes back unchanged.
        if (Math.max(pageWidthAfterFormSetting, pageHeightAfterFormSetting)
            > Math.max(surfaceHeightPixel, surfaceWidthPixel)) {
            // Surface sizes are treated as points and turned into pixels at renderingDPI, e.g.
            // 1000 at 144 dpi gives 2000 px.
            surfaceHeightPixel = Math.round(Calculate.Points2Pixel(surfaceHeightPixel, renderingDPI));
            surfaceWidthPixel = Math.round(Calculate.Points2Pixel(surfaceWidthPixel, renderingDPI));

            int maxBitmapResolution = Math.max(surfaceHeightPixel, surfaceWidthPixel);
            float pageResolution = Math.max(pageWidthAfterFormSetting,
                pageHeightAfterFormSetting);

            // DPI that fits the longer page side into the longer surface side, e.g. 2000 px / 1000
            // pt × 72 = 144, then rounded to a whole number.
            renderingDPI = Calculate.getDPIFromPointsAndPixels(pageResolution, maxBitmapResolution);
            renderingDPI = Math.round(renderingDPI);

            SIGNificantLog.d("Calculate, getMaxPossibleDPI, DPI for page (" + pageWidthAfterFormSetting
                + " x " + pageHeightAfterFormSetting + ") has been downscaled to: " + renderingDPI);
        }
        return renderingDPI;
    }

    /**
     * @param pageSequence Liste mit Seitennummern
     * @param actPage      (unbenutzt)
     * @param chunkSize    (unbenutzt)
     * @return Anzahl der Seiten in pageSequence
     */
    public static int findCachePages(ArrayList<Integer> pageSequence, int actPage,
                                     int chunkSize) {
        // Returns just the list size; actPage and chunkSize have no effect. A null list throws.
        return pageSequence.size();
    }

    public static float distance(float firstPointX, float firstPointY, float lastPointX,
                                 float lastPointY) {
        return (float) Math.sqrt(
            (firstPointX - lastPointX) * (firstPointX - lastPointX)
                + (firstPointY - lastPointY) * (firstPointY - lastPointY));
    }

    public static float distance(PointF p1, PointF p2) {
        return Calculate.distance(p1.x, p1.y, p2.x, p2.y);
    }

    // dot product of the triangle vectors AB and BC
    public static float dotProduct(PointF a, PointF b, PointF c) {
        // Uses AB·BC rather than AB·AC. A positive value means the point lies beyond B along the
        // line direction.
        PointF tempAB = new PointF();
        PointF tempBC = new PointF();

        tempAB.x = b.x - a.x;
        tempAB.y = b.y - a.y;
        tempBC.x = c.x - b.x;
        tempBC.y = c.y - b.y;

        return tempAB.x * tempBC.x + tempAB.y * tempBC.y;
    }

    // cross product of the triangle vectors AB and AC
    public static float crossProduct(PointF a, PointF b, PointF c) {
        PointF tempAB = new PointF();
        PointF tempAC = new PointF();

        tempAB.x = b.x - a.x;
        tempAB.y = b.y - a.y;
        tempAC.x = c.x - a.x;
        tempAC.y = c.y - a.y;

        return tempAB.x * tempAC.y - tempAB.y * tempAC.x;
    }

    /**
     *
     * @param p1
     *            - First point of the line.
     * @param p2
     *            - Second point of the line.
     * @param mouse
     *            - The point whose distance to the line is computed.
     * @param withBounds
     *            - If the point is outside the bounds of the line, use the closest
     *            endpoint.
     *            If the point is exactly where the line extended would be, result
     *            will be 0.
     * @return The distance of the point to the line.
     */
    public static float LineToPointDistance2D(PointF p1, PointF p2, PointF mouse,
                                              boolean withBounds) {
        float cross = Calculate.crossProduct(p1, p2, mouse);
        // Signed area divided by the base gives the perpendicular distance. If p1 equals p2 this
        // divides by zero, giving NaN or infinity.
        float distance =  cross / Calculate.distance(p1, p2);

        if (withBounds) {
            // Compute the dot product AV dot BV
            float dot = dotProduct(p1, p2, mouse);

            // A positive dot(p1,p2,mouse) means the point is past p2, so the distance to p2 is
            // used. A positive dot(p2,p1,mouse) means it is before p1.
            if (dot > 0) // out of bounds, use p2 as smallest
                return Calculate.distance(p2, mouse);
            else if (dotProduct(p2, p1, mouse) > 0) // out of bounds, use p1 as smallest
                return Calculate.distance(p1, mouse);
        }

        return Math.abs(distance);
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the Android baseline, e.g. 10 dp at 480 dpi gives 30 px. The result is cut,
        // not rounded.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Calculate the anchor point for the dragged object.
     * This method will calculate the point depending on the references.
     *
     * @param marginReferenceDistanceX  - The margin from X to set to the object, this margin refers to the reference point which is set in the degreeAngleReferencePoint.
     * @param marginReferenceDistanceY  - The margin from Y to set to the object, this margin refers to the reference point which is set in the degreeAngleReferencePoint.
     * @param bboxWidth                 - The bounding box width for the object to set.
     * @param bboxHeight                - The bounding box height for the object to set.
     * @param pageResolutionWidth       - The resolution width of the page.
     * @param pageResolutionHeight      - The resolution height of the page.
     * @param degreeAngleReferencePoint - The corner to which the degreeAngle of the object will refer.
     * @param marginReferencePoint      - The corner to which the margins refer.
     * @return The anchor point for the object.
     */
    public static PointF getUpdatedPositionForReferenceCorners(double marginReferenceDistanceX, double marginReferenceDistanceY,
                                                               double bboxWidth, double bboxHeight,
                                                               double pageResolutionWidth, double pageResolutionHeight,
                                                               PositionReferenceCorner degreeAngleReferencePoint, PositionReferenceCorner marginReferencePoint) {

        // When a margin is set, the objects must be placed inside the bounding box of the page.
        switch (marginReferencePoint) {
            case Upper_Left:
                return getPositionUpperLeft(marginReferenceDistanceX, marginReferenceDistanceY,
                        bboxWidth, bboxHeight, pageResolutionWidth, pageResolutionHeight,
                        degreeAngleReferencePoint);
            case Lower_Left:
                return getPositionLowerLeft(marginReferenceDistanceX, marginReferenceDistanceY,
                        bboxWidth, bboxHeight, pageResolutionWidth, pageResolutionHeight,
                        degreeAngleReferencePoint);
            case Upper_Right:
                return getPositionUpperRight(marginReferenceDistanceX, marginReferenceDistanceY,
                        bboxWidth, bboxHeight, pageResolutionWidth, pageResolutionHeight,
                        degreeAngleReferencePoint);
            case Lower_Right:
                return getPositionLowerRight(marginReferenceDistanceX, marginReferenceDistanceY,
                        bboxWidth, bboxHeight, pageResolutionWidth, pageResolutionHeight,
                        degreeAngleReferencePoint);

            default:
                break;
        }
        return null;
    }

    /**
     * Margins are measured from the lower right corner. The point is then expressed relative to
     * the angle reference corner, e.g. from upper left: x = pageW − bboxW − marginX.
     */
    private static PointF getPositionLowerRight(double marginXRefVal, double marginYRefVal,
                                                double bboxWidth, double bboxHeight,
                                                double pageResolutionWidth, double pageResolutionHeight,
                                                PositionReferenceCorner degreeAngleReferencePoint) {
        PointF point = new PointF();

        // An unmatched angle corner leaves the point at (0,0). The same applies in the other three
        // helpers.
        switch (degreeAngleReferencePoint) {
            case Upper_Left:
                point.set((float) (pageResolutionWidth - bboxWidth - marginXRefVal),
                        (float) (pageResolutionHeight - bboxHeight - marginYRefVal));
                break;
            case Lower_Left:
                point.set((float) (pageResolutionWidth - bboxWidth - marginXRefVal),
                        (float) (marginYRefVal));
                break;
            case Upper_Right:
                point.set((float) (marginXRefVal),
                        (float) (pageResolutionHeight - bboxHeight - marginYRefVal));
                break;
            case Lower_Right:
                point.set((float) (marginXRefVal),
                        (float) (marginYRefVal));
                break;
            default:
                break;
        }

        return point;
    }

    /**
     * Margins are measured from the upper right corner, so y keeps the margin when the angle
     * reference corner is also on top.
     */
    private static PointF getPositionUpperRight(double marginXRefVal, double marginYRefVal,
                                                double bboxWidth, double bboxHeight,
                                                double pageResolutionWidth, double pageResolutionHeight,
                                                PositionReferenceCorner degreeAngleReferencePoint) {
        PointF point = new PointF();

        switch (degreeAngleReferencePoint) {
            case Upper_Left:
                point.set((float) (pageResolutionWidth - bboxWidth - marginXRefVal),
                        (float) (marginYRefVal));
                break;
            case Lower_Left:
                point.set((float) (pageResolutionWidth - bboxWidth - marginXRefVal),
                        (float) (pageResolutionHeight - bboxHeight - marginYRefVal));
                break;
            case Upper_Right:
                point.set((float) (marginXRefVal),
                        (float) (marginYRefVal));
                break;
            case Lower_Right:
                point.set((float) (marginXRefVal),
                        (float) (pageResolutionHeight - bboxHeight - marginYRefVal));
                break;
            default:
                break;
        }

        return point;
    }

    /**
     * Margins are measured from the lower left corner, so x keeps the margin when the angle
     * reference corner is also on the left.
     */
    private static PointF getPositionLowerLeft(double marginXRefVal, double marginYRefVal,
                                               double bboxWidth, double bboxHeight,
                                               double pageResolutionWidth, double pageResolutionHeight,
                                               PositionReferenceCorner degreeAngleReferencePoint) {
        PointF point = new PointF();

        switch (degreeAngleReferencePoint) {
            case Upper_Left:
                point.set((float) (marginXRefVal),
                        (float) (pageResolutionHeight - bboxHeight - marginYRefVal));
                break;
            case Lower_Left:
                point.set((float) (marginXRefVal),
                        (float) (marginYRefVal));
                break;
            case Upper_Right:
                point.set((float) (pageResolutionWidth - bboxWidth - marginXRefVal),
                        (float) (pageResolutionHeight - bboxHeight - marginYRefVal));
                break;
            case Lower_Right:
                point.set((float) (pageResolutionWidth - bboxWidth - marginXRefVal),
                        (float) (marginYRefVal));
                break;
            default:
                break;
        }

        return point;
    }

    /**
     * Margins are measured from the upper left corner. The coordinates are mirrored along each
     * axis where the angle reference corner is on the opposite side.
     */
    private static PointF getPositionUpperLeft(double marginXRefVal, double marginYRefVal,
                                               double bboxWidth, double bboxHeight,
                                               double pageResolutionWidth, double pageResolutionHeight,
                                               PositionReferenceCorner degreeAngleReferencePoint) {
        PointF point = new PointF();

        switch (degreeAngleReferencePoint) {
            case Upper_Left:
                point.set((float) (marginXRefVal),
                        (float) (marginYRefVal));
                break;
            case Lower_Left:
                point.set((float) (marginXRefVal),
                        (float) (pageResolutionHeight - bboxHeight - marginYRefVal));
                break;
            case Upper_Right:
                point.set((float) (pageResolutionWidth - bboxWidth - marginXRefVal),
                        (float) (marginYRefVal));
                break;
            case Lower_Right:
                point.set((float) (pageResolutionWidth - bboxWidth - marginXRefVal),
                        (float) (pageResolutionHeight - bboxHeight - marginYRefVal));
                break;
            default:
                break;
        }

        return point;
    }

    /**
     * Uses the smaller ratio so the output fits inside the aim box, e.g. 800×600 into 400×200
     * gives min(0.5, 0.333) = 0.333. A zero output size gives infinity.
     */
    public static float CalcScale(int aimWidth, int aimHeight, int outputWidth, int outputHeight) {
        float xScale = ((float) aimWidth) / ((float) outputWidth);
        float yScale = ((float) aimHeight) / ((float) outputHeight);
        float scale;

        if (yScale >= xScale) {
            scale = xScale;
        } else {
            scale = yScale;
        }

        return scale;
    }

    /**
     * Points are 1/72 inch, e.g. 150 px at 300 dpi gives 36 pt.
     */
    public static float Pixel2Points(float pValue, float outputDPI) {
        return pValue / outputDPI * 72f;
    }

    public static float Points2Pixel(float pValue, float outputDPI) {
        return pValue / 72f * outputDPI;
    }

    /**
     * Gives the DPI at which pValue points span surfaceDensity pixels, e.g. 2000 px over 1000 pt
     * gives 144.
     */
    public static float getDPIFromPointsAndPixels(float pValue, int surfaceDensity) {
        return surfaceDensity / pValue * 72f;
    }

    public static float getPixel2PointsFactor(float outputDPI) {
        return 72f / outputDPI;
    }
}
