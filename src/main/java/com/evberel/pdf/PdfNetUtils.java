/*
 * Maps rectangles, points and transform matrices between a page's unrotated coordinates and its
 * rotated coordinates, using the page rotation code, which runs from 0 to 3 quarter turns.
 * GetRotationRect and GetRotationPoint rotate first and then add the crop box origin, while
 * GetUnrotatedRect applies the inverse rotation and then subtracts that origin. Rotation codes
 * other than 0 to 3 throw ArgumentOutOfRangeException, except in updateRotationMatrix, which
 * returns null. A native library is loaded when the class is first used.
 */
package com.evberel.pdf;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.Rect;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;

public class PdfNetUtils {

    static {
        // Runs once, when the class is first initialized, so the native method r is linked before
        // any call to it.
        System.loadLibrary("bd1ee");
    }

    public static Rect GetRotationRect(Page page, Rect inputRect) throws PDFNetException, ArgumentOutOfRangeException {
        Rect resultRect;

        double pageWidth = page.getPageWidth();
        double pageHeight = page.getPageHeight();

        switch (page.getRotation()) {
            case 0:
                // With no rotation the caller's own Rect is returned and the crop box shift below
                // changes it in place; the other cases shift a new Rect.
                resultRect = inputRect;
                break;
            case 1: //rotate(90)
                // Example with page height 800: the rect (100, 200, 300, 250) becomes (550, 100,
                // 600, 300) before the crop box shift.
                resultRect = new Rect(pageHeight - inputRect.getY2(), inputRect.getX1(), pageHeight - inputRect.getY1(), inputRect.getX2());
                break;
            case 2: //rotate(180)
                // Example with width 600 and height 800: (100, 200, 300, 250) becomes (300, 550,
                // 500, 600).
                resultRect = new Rect(pageWidth - inputRect.getX2(), pageHeight - inputRect.getY2(), pageWidth - inputRect.getX1(), pageHeight - inputRect.getY1());
                break;
            case 3: //rotate(270)
                // Example with page width 600: (100, 200, 300, 250) becomes (200, 300, 250, 500).
                resultRect = new Rect(inputRect.getY1(), pageWidth - inputRect.getX2(), inputRect.getY2(), pageWidth - inputRect.getX1());
                break;

            default:
                throw new ArgumentOutOfRangeException();
        }

        SetPositionAccordingToCropBox(page, resultRect);

        return resultRect;
    }

    public static void SetPositionAccordingToCropBox(Page page, Rect inputRect) throws PDFNetException {
        Rect cropBox = page.getCropBox();

        // Adds the crop box lower-left origin to both corners, e.g. crop origin (10, 20) moves
        // (100, 200, 300, 250) to (110, 220, 310, 270); the rect is changed in place.
        inputRect.setX1(inputRect.getX1() + cropBox.getX1());
        inputRect.setX2(inputRect.getX2() + cropBox.getX1());
        inputRect.setY1(inputRect.getY1() + cropBox.getY1());
        inputRect.setY2(inputRect.getY2() + cropBox.getY1());
    }

    public static void ResetPositionAccordingToCropBox(Page page, Rect inputRect) throws PDFNetException {
        Rect cropBox = page.getCropBox();

        // Subtracts the crop box origin in place, undoing SetPositionAccordingToCropBox for the
        // same page.
        inputRect.setX1(inputRect.getX1() - cropBox.getX1());
        inputRect.setX2(inputRect.getX2() - cropBox.getX1());
        inputRect.setY1(inputRect.getY1() - cropBox.getY1());
        inputRect.setY2(inputRect.getY2() - cropBox.getY1());
    }

    public static Rect GetUnrotatedRect(Page page, Rect inputRect) throws PDFNetException, ArgumentOutOfRangeException {
        Rect resultRect;

        double pageWidth = page.getPageWidth();
        double pageHeight = page.getPageHeight();

        switch (page.getRotation()) {
            case 0:
                resultRect = inputRect;
                break;

            case 1: // ROTATE 90:
                // Each case inverts the matching case of GetRotationRect; with height 800, (550,
                // 100, 600, 300) comes back as (100, 200, 300, 250) before the crop box shift.
                resultRect = new Rect(inputRect.getY1(), pageHeight - inputRect.getX2(), inputRect.getY2(), pageHeight - inputRect.getX1());
                break;

            case 2: // ROTATE 180:
                resultRect = new Rect(pageWidth - inputRect.getX2(), pageHeight - inputRect.getY2(), pageWidth - inputRect.getX1(), pageHeight - inputRect.getY1());
                break;

            case 3: // ROTATE 270:
                resultRect = new Rect(pageWidth - inputRect.getY2(), inputRect.getX1(), pageWidth - inputRect.getY1(), inputRect.getX2());
                break;

            default:
                throw new ArgumentOutOfRangeException();
        }

        ResetPositionAccordingToCropBox(page, resultRect);

        return resultRect;
    }

    public static void SetPositionAccordingToCropBox(Page page, Point inputPoint) throws PDFNetException {
        Rect cropBox = page.getCropBox();

        // Changes the caller's point in place.
        inputPoint.x += cropBox.getX1();
        inputPoint.y += cropBox.getY1();
    }

    public static Point GetRotationPoint(Page page, Point inputPoint) throws PDFNetException, ArgumentOutOfRangeException {
        Point resultPoint;

        double pageWidth = page.getPageWidth();
        double pageHeight = page.getPageHeight();

        switch (page.getRotation()) {
            case 0:
                // As with rectangles, the caller's point is returned and shifted in place when
                // there is no rotation.
                resultPoint = inputPoint;
                break;

            case 1: // ROTATE 90:
                // Example with page height 800: the point (100, 200) becomes (600, 100).
                resultPoint = new Point(pageHeight - inputPoint.y, inputPoint.x);
                break;

            case 2: // ROTATE 180:
                resultPoint = new Point(pageWidth - inputPoint.x, pageHeight - inputPoint.y);
                break;

            case 3: // ROTATE 270:
                resultPoint = new Point(inputPoint.y, pageWidth - inputPoint.x);
                break;

            default:
                throw new ArgumentOutOfRangeException();
        }

        SetPositionAccordingToCropBox(page, resultPoint);

        return resultPoint;
    }

    public static Matrix2D updateRotationMatrix(Page page, Matrix2D inputMatrix) throws PDFNetException {
        Matrix2D resultMatrix;

        switch (page.getRotation()) {
            case 0:
                resultMatrix = inputMatrix;
                break;
            case 1: //rotate(90)
                // Right-multiplies by a rotation of minus one, two or three quarter turns in
                // radians, approximately -π/2, -π and -3π/2.
                resultMatrix = inputMatrix.multiply(Matrix2D.rotationMatrix(-1.57079632675));
                break;
            case 2: //rotate(180)
                resultMatrix = inputMatrix.multiply(Matrix2D.rotationMatrix(-3.1415926535));
                break;
            case 3: //rotate(270)
                resultMatrix = inputMatrix.multiply(Matrix2D.rotationMatrix(-4.71238898025));
                break;

            default:
                // Unlike the other methods, an unknown rotation code yields null rather than an
                // exception, so callers must check the result.
                resultMatrix = null;
        }

        return resultMatrix;
    }

    /**
     * Implemented in the native library loaded by the static block.
     */
    public native static void r(Object rect, Object matrix);

    // Decoder helpers (see the README, hidden strings): they only move the loop counter of a decoder on.

    public static void advanceIndex(com.decoder.support.DecodeIndex target, com.decoder.support.DecodeIndex source) {
        // Each overload writes the source counter plus one into the target and leaves the source
        // unchanged; a source at 4 sets the target to 5.
        target.position = source.position + 1;
    }

    public static void advanceIndex(com.decoding.support.DecodeCursor target, com.decoding.support.DecodeCursor source) {
        target.index = source.index + 1;
    }

    public static void advanceCounter(com.decoding.internal.IndexCounter target, com.decoding.internal.IndexCounter source) {
        target.savedB = source.savedB + 1;
    }

    public static void advance(com.stringdecoder.support.IndexHolder target, com.stringdecoder.support.IndexHolder source) {
        target.index = source.index + 1;
    }
}
