/*
 * Stores one stroke point in document space, once in pixels and once in points, and maps it back
 * out. The constructors take a screen position, map it through the given matrix into document
 * pixels, and convert those to points with the given resolution, so all four values are fixed at
 * creation. Getters return fresh PointF objects, optionally flipping y against a page height. The
 * screen getters apply a matrix to the pixel position. Parcel and Java serialization both write
 * the four floats in one fixed order.
 */
package com.evberel.signature;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.Calculate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FreehandAnnotationStrokePoint implements Parcelable, Serializable {
    private static final long serialVersionUID = -6222580526279558519L;

    /**
     * Both unit pairs describe the same location, and no method in this class changes them after
     * construction.
     */
    private float mDocPosXPixel;
    private float mDocPosYPixel;
    private float mDocPosXPoints;
    private float mDocPosYPoints;

    /**
     * Example: with a matrix that scales by 2, screen (10, 20) maps to document pixels (20, 40),
     * which are then converted to points using fResolution.
     */
    public FreehandAnnotationStrokePoint(float fScreenX, float fScreenY, Matrix documentMatrix,
            float fResolution) {
        final float[] pointOnDoc = new float[2];
        documentMatrix.mapPoints(pointOnDoc, new float[] { fScreenX, fScreenY });
        mDocPosXPixel = pointOnDoc[0];
        mDocPosYPixel = pointOnDoc[1];
        mDocPosXPoints = Calculate.Pixel2Points(mDocPosXPixel, fResolution);
        mDocPosYPoints = Calculate.Pixel2Points(mDocPosYPixel, fResolution);
    }

    public FreehandAnnotationStrokePoint(Point fromScreenPos, Matrix documentMatrix,
            float fResolution) {
        this(fromScreenPos.x, fromScreenPos.y, documentMatrix, fResolution);
    }

    public FreehandAnnotationStrokePoint(PointF fromScreenPos, Matrix documentMatrix,
            float fResolution) {
        this(fromScreenPos.x, fromScreenPos.y, documentMatrix, fResolution);
    }

    public PointF getDocPosPixel() {
        return new PointF(mDocPosXPixel, mDocPosYPixel);
    }

    /**
     * Flips y against the page height, so height 800 and y 100 give 700. The abs keeps the result
     * non-negative when y exceeds the height, so y 900 gives 100.
     */
    public PointF getDocPosPixel(final float fDocumentHeight) {
        return new PointF(mDocPosXPixel, Math.abs(fDocumentHeight - mDocPosYPixel));
    }

    public PointF getDocPosPoints() {
        return new PointF(mDocPosXPoints, mDocPosYPoints);
    }

    public PointF getDocPosPoints(final float fDocumentHeight) {
        return new PointF(mDocPosXPoints, Math.abs(fDocumentHeight - mDocPosYPoints));
    }

    /**
     * Applies documentMatrix forward to the stored pixel position, so the caller passes a
     * document-to-screen matrix here. A null matrix gives (0,0).
     */
    public PointF getScreenPosPixel(final Matrix documentMatrix) {
        if (documentMatrix != null) {
            final float[] pointOnScreen = new float[2];
            pointOnScreen[0] = mDocPosXPixel;
            pointOnScreen[1] = mDocPosYPixel;
            documentMatrix.mapPoints(pointOnScreen);
            return new PointF(pointOnScreen[0], pointOnScreen[1]);
        }
        return new PointF();
    }

    /**
     * Flips y before mapping, so with height 800 a stored y of 100 enters the matrix as 700.
     */
    public PointF getScreenPosPixel(final Matrix documentMatrix, final float fDocumentHeight) {
        if (documentMatrix != null) {
            final float[] pointOnScreen = new float[2];
            pointOnScreen[0] = mDocPosXPixel;
            pointOnScreen[1] = Math.abs(fDocumentHeight - mDocPosYPixel);
            documentMatrix.mapPoints(pointOnScreen);
            return new PointF(pointOnScreen[0], pointOnScreen[1]);
        }
        return new PointF();
    }

    /**
     * Writes only the four floats, with no default data. readObject and both Parcel methods use
     * the same order: X pixel, Y pixel, X points, Y points.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeFloat(mDocPosXPixel);
        oos.writeFloat(mDocPosYPixel);
        oos.writeFloat(mDocPosXPoints);
        oos.writeFloat(mDocPosYPoints);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        mDocPosXPixel = ois.readFloat();
        mDocPosYPixel = ois.readFloat();
        mDocPosXPoints = ois.readFloat();
        mDocPosYPoints = ois.readFloat();
    }

    public static final Parcelable.Creator<FreehandAnnotationStrokePoint> CREATOR = new Parcelable.Creator<FreehandAnnotationStrokePoint>() {
        public FreehandAnnotationStrokePoint createFromParcel(Parcel parcel) {
            return new FreehandAnnotationStrokePoint(parcel);
        }

        public FreehandAnnotationStrokePoint[] newArray(int size) {
            return new FreehandAnnotationStrokePoint[size];
        }
    };

    public FreehandAnnotationStrokePoint(Parcel parcel) {
        mDocPosXPixel = parcel.readFloat();
        mDocPosYPixel = parcel.readFloat();
        mDocPosXPoints = parcel.readFloat();
        mDocPosYPoints = parcel.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mDocPosXPixel);
        dest.writeFloat(mDocPosYPixel);
        dest.writeFloat(mDocPosXPoints);
        dest.writeFloat(mDocPosYPoints);
    }
}
