package com.evberel.pdf.parser.internal;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Field;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.FreeText;
import com.evberel.utilities.types.RectangleD;

/**
 * Collection of static helper methods.
 */
public class Utils {
    /**
     * Transform the given rectangle to correctly reflect the the given matrix.
     * @param matrix coordinate transformation matrix
     * @param rect rectangle that gets merge with the transformation matrix.
     */
    public static void TransformPosition(Matrix2D matrix, Rect rect) {
        try {
            double x1 = rect.getX1(), x2 = rect.getX2(), y1 = rect.getY1(), y2 = rect.getY2();
            Point p1 = matrix.multPoint(x1, y1);
            Point p2 = matrix.multPoint(x2, y2);
            rect.setX1(p1.x);
            rect.setY1(p1.y);
            rect.setX2(p2.x);
            rect.setY2(p2.y);
            rect.normalize();
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Transform the given rectangle to correctly reflect the the given matrix.
     * @param position rectangle that gets merged with the transformation matrix.
     * @param matrix coordinate transformation matrix
     * @return A rectangle with the original position
     */
    public static RectangleD InversePosition(Matrix2D matrix, RectangleD position) {
        try {
            Matrix2D inverse = matrix.inverse();
            Rect input = ToRect(position);
            TransformPosition(inverse, input);
            return ToRectangle(input);
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts a native SoldeBex rectangle to a SIGNificant rectangle.
     * @param rect SoldeBex rectangle
     * @return SIGNificant rectangle
     */
    public static RectangleD ToRectangle(Rect rect) {
        try {
            return new RectangleD(rect.getX1(), rect.getY1(),
                    rect.getX2() - rect.getX1(), rect.getY2() - rect.getY1());
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts a SIGNificant rectangle to a native SoldeBex rectangle.
     * @param pos SIGNificant rectangle
     * @return SoldeBex rectangle
     */
    public static Rect ToRect(RectangleD pos) {
        try {
            return new Rect(pos.mX, pos.mY, pos.mX + pos.mWidth, pos.mY + pos.mHeight);
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the text content of an annotation independent of the annotation type
     * @param annotation The annotation whose text is returned
     * @param annotType The annotation type
     * @return If valid the annotation content, otherwise an empty string.
     */
    public static String GetAnnotText(Annot annotation, int annotType) {
        try {
            if (annotType == Annot.e_Widget) {
                Field field = new Field(annotation.getSDFObj());
                if (field.getType() == Field.e_text) {
                    return field.getValueAsString();
                }
            }
            else {
                FreeText ft = new FreeText(annotation);
                return ft.getContents();
            }
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
        return "";
    }
}
