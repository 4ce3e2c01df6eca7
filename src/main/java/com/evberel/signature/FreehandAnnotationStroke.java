/*
 * Holds one freehand stroke as an ordered list of points and turns it into drawing paths, bounding
 * boxes, parcels, serialized streams and an XML element. Each point keeps its position in document
 * pixels and in document points. The stroke adds the page height in each unit, which the caller
 * sets before flipped output is needed. Flipped methods pass that height to the point so y becomes
 * |height - y|, turning a top-down page position into a bottom-up one. Path builders join the
 * points in list order with straight segments. The screen variants instead map the unflipped pixel
 * position through a caller's matrix.
 */
package com.evberel.signature;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.jdom2.Attribute;

public class FreehandAnnotationStroke extends ArrayList<FreehandAnnotationStrokePoint> implements
        Parcelable {
    private static final long serialVersionUID = 7841798380092473329L;

    /**
     * Page heights used to flip y, one per unit. They stay 0 until set, and with a height of 0 a
     * flipped y is just |y|, so 120 stays 120.
     */
    private float mDocumentHeightPixel = 0;
    private float mDocumentHeightPoints = 0;

    protected static final String XmlNameStrokes = "strokes";
    protected static final String XmlNameStrokePoint = "point";
    protected static final String XmlAttributeNameStrokePointX = "x";
    protected static final String XmlAttributeNameStrokePointY = "y";

    public FreehandAnnotationStroke() {
        super();
    }

    public FreehandAnnotationStroke(ArrayList<FreehandAnnotationStrokePoint> pointlist) {
        super(pointlist);
    }

    public void setReferenceDocHeightPixel(float fDocumentHeight) {
        mDocumentHeightPixel = fDocumentHeight;
    }

    public void setReferenceDocHeightPoints(float fDocumentHeight) {
        mDocumentHeightPoints = fDocumentHeight;
    }

    /**
     * Bounds of the flipped pixel positions. Top holds the largest y and bottom the smallest, so
     * top >= bottom for a non-empty stroke. Example: with height 800, points at y 100 and 300 flip
     * to 700 and 500, giving top 700 and bottom 500. An empty stroke returns the starting inverted
     * rectangle unchanged.
     */
    public RectF getDocBoundsPixel() {
        // start with an inverted rectangle that every point widens
        RectF boundingBox = new RectF(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MAX_VALUE);
        for (int i = 0; i < size(); ++i) {
            PointF xyMin = get(i).getDocPosPixel(mDocumentHeightPixel);
            boundingBox.left = Math.min(boundingBox.left, xyMin.x);
            boundingBox.top = Math.max(boundingBox.top, xyMin.y);
            boundingBox.right = Math.max(boundingBox.right, xyMin.x);
            boundingBox.bottom = Math.min(boundingBox.bottom, xyMin.y);
        }
        return boundingBox;
    }

    /**
     * Same bounds as getDocBoundsPixel, but in points and flipped with the points height, so the
     * empty-stroke result and the top >= bottom rule match it.
     */
    public RectF getDocBoundsPoints() {
        // start with an inverted rectangle that every point widens
        RectF boundingBox = new RectF(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MAX_VALUE);
        for (int i = 0; i < size(); ++i) {
            PointF xyMin = get(i).getDocPosPoints(mDocumentHeightPoints);
            boundingBox.left = Math.min(boundingBox.left, xyMin.x);
            boundingBox.top = Math.max(boundingBox.top, xyMin.y);
            boundingBox.right = Math.max(boundingBox.right, xyMin.x);
            boundingBox.bottom = Math.min(boundingBox.bottom, xyMin.y);
        }
        return boundingBox;
    }

    /**
     * Builds a new open polyline: moveTo the first point, then lineTo each later one in list
     * order, and an empty stroke yields an empty Path. bFlipY chooses between the height-flipped
     * and the raw pixel position.
     */
    public Path toDocPathPixel(boolean bFlipY) {
        Path path = new Path();
        if (!this.isEmpty()) {
            PointF pointOnPage;
            if (bFlipY)
                pointOnPage = get(0).getDocPosPixel(mDocumentHeightPixel);
            else
                pointOnPage = get(0).getDocPosPixel();
            path.moveTo(pointOnPage.x, pointOnPage.y);
            for (int i = 1; i < size(); ++i) {
                if (bFlipY)
                    pointOnPage = get(i).getDocPosPixel(mDocumentHeightPixel);
                else
                    pointOnPage = get(i).getDocPosPixel();
                path.lineTo(pointOnPage.x, pointOnPage.y);
            }
        }
        return path;
    }

    /**
     * Appends this stroke as one more contour of the caller's path instead of making a new one, so
     * many strokes can share a single Path. The path must be non-null whenever the stroke has
     * points.
     */
    public void addDocPathPixel(Path path, boolean bFlipY) {
        if (!this.isEmpty()) {
            PointF pointOnPage;
            if (bFlipY)
                pointOnPage = get(0).getDocPosPixel(mDocumentHeightPixel);
            else
                pointOnPage = get(0).getDocPosPixel();
            path.moveTo(pointOnPage.x, pointOnPage.y);
            for (int i = 1; i < size(); ++i) {
                if (bFlipY)
                    pointOnPage = get(i).getDocPosPixel(mDocumentHeightPixel);
                else
                    pointOnPage = get(i).getDocPosPixel();
                path.lineTo(pointOnPage.x, pointOnPage.y);
            }
        }
    }

    public Path toDocPathPoints(boolean bFlipY) {
        Path path = new Path();
        if (!this.isEmpty()) {
            PointF pointOnPage;
            if (bFlipY)
                pointOnPage = get(0).getDocPosPoints(mDocumentHeightPoints);
            else
                pointOnPage = get(0).getDocPosPoints();
            path.moveTo(pointOnPage.x, pointOnPage.y);
            for (int i = 1; i < size(); ++i) {
                if (bFlipY)
                    pointOnPage = get(i).getDocPosPoints(mDocumentHeightPoints);
                else
                    pointOnPage = get(i).getDocPosPoints();
                path.lineTo(pointOnPage.x, pointOnPage.y);
            }
        }
        return path;
    }

    /**
     * A null path or an empty stroke leaves everything unchanged. Otherwise one contour in points
     * is appended after whatever the path already holds.
     */
    public void addDocPathPoints(Path path, boolean bFlipY) {
        if (path == null || this.isEmpty())
            return;

        PointF pointOnPage;
        if (bFlipY)
            pointOnPage = get(0).getDocPosPoints(mDocumentHeightPoints);
        else
            pointOnPage = get(0).getDocPosPoints();
        path.moveTo(pointOnPage.x, pointOnPage.y);
        for (int i = 1; i < size(); ++i) {
            if (bFlipY)
                pointOnPage = get(i).getDocPosPoints(mDocumentHeightPoints);
            else
                pointOnPage = get(i).getDocPosPoints();
            path.lineTo(pointOnPage.x, pointOnPage.y);
        }
    }

    /**
     * Maps each unflipped pixel position through matrix. With a null matrix every point becomes
     * (0,0), so the path collapses onto the origin.
     */
    public Path toScreenPathPixel(Matrix matrix) {
        Path path = new Path();
        if (!this.isEmpty()) {
            PointF pointOnPage = get(0).getScreenPosPixel(matrix);
            path.moveTo(pointOnPage.x, pointOnPage.y);
            for (int i = 1; i < size(); ++i) {
                pointOnPage = get(i).getScreenPosPixel(matrix);
                path.lineTo(pointOnPage.x, pointOnPage.y);
            }
        }
        return path;
    }

    /**
     * Appending form of toScreenPathPixel, which returns at once for a null path or an empty
     * stroke.
     */
    public void addScreenPathPixel(Path path, Matrix matrix) {
        if (path == null || this.isEmpty())
            return;

        PointF pointOnPage = get(0).getScreenPosPixel(matrix);
        path.moveTo(pointOnPage.x, pointOnPage.y);
        for (int i = 1; i < size(); ++i) {
            pointOnPage = get(i).getScreenPosPixel(matrix);
            path.lineTo(pointOnPage.x, pointOnPage.y);
        }
    }

    public static final Parcelable.Creator<FreehandAnnotationStroke> CREATOR = new Parcelable.Creator<FreehandAnnotationStroke>() {
        public FreehandAnnotationStroke createFromParcel(Parcel parcel) {
            return new FreehandAnnotationStroke(parcel);
        }

        public FreehandAnnotationStroke[] newArray(int size) {
            return new FreehandAnnotationStroke[size];
        }
    };

    /**
     * Reads the point list first and then the two heights, the same order writeToParcel writes
     * them. Changing one order without the other shifts every value read.
     */
    public FreehandAnnotationStroke(Parcel parcel) {
        ArrayList<FreehandAnnotationStrokePoint> list = new ArrayList<FreehandAnnotationStrokePoint>();
        parcel.readTypedList(list, FreehandAnnotationStrokePoint.CREATOR);
        addAll(list);
        mDocumentHeightPixel = parcel.readFloat();
        mDocumentHeightPoints = parcel.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this);
        dest.writeFloat(mDocumentHeightPixel);
        dest.writeFloat(mDocumentHeightPoints);
    }

    /**
     * The two heights are written after the default data, and readObject must read them back from
     * that same place, in the same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeFloat(mDocumentHeightPixel);
        oos.writeFloat(mDocumentHeightPoints);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        mDocumentHeightPixel = ois.readFloat();
        mDocumentHeightPoints = ois.readFloat();
    }

    /**
     * Builds a strokes element with one point child per stroke point, in list order. Each child
     * has x and y attributes taken from the flipped points position as decimal text, so height 800
     * and y 100 give y="700.0". An empty stroke gives a strokes element with no children.
     */
    public org.jdom2.Element toJDomElement() {
        PointF pointOnPage;
        org.jdom2.Element strokes = new org.jdom2.Element(XmlNameStrokes);

        for (int i = 0; i < size(); ++i) {
            pointOnPage = get(i).getDocPosPoints(this.mDocumentHeightPoints);
            org.jdom2.Element pointElement = new org.jdom2.Element(XmlNameStrokePoint);
            ArrayList<Attribute> pointAttributes = new ArrayList<Attribute>();
            pointAttributes.add(new Attribute(XmlAttributeNameStrokePointX, String
                    .valueOf(pointOnPage.x)));
            pointAttributes.add(new Attribute(XmlAttributeNameStrokePointY, String
                    .valueOf(pointOnPage.y)));
            pointElement.setAttributes(pointAttributes);
            strokes.addContent(pointElement);
        }

        return strokes;
    }
}
