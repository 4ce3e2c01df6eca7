package com.evberel.pdf.signature;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Rect;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.NotSupportedException;
import com.evberel.utilities.conversion.MetricConversion;

/**
 * Helper class to create the PdfSignatureField.
 */
public class SignaturePreparation {
    /**
     * Construct a rectangle that defines the location of the signature field.
     * @param page A unique page inside the document.
     * @param signatureLocation The signature location data.
     * @return If signatureLocation is <code>null</code> an empty rectangle, otherwise a rectangle
     * with a position and size on the given page.
     * @throws PDFNetException
     * @throws NotSupportedException
     * @throws ArgumentOutOfRangeException
     */
    public static Rect GetSignatureRect(Page page, SignatureLocation signatureLocation)
            throws PDFNetException, NotSupportedException, ArgumentOutOfRangeException {
        if (signatureLocation == null) {
            return new Rect(0, 0, 0, 0);
        }

        Rect signatureField;
        double pageWidth = page.getPageWidth();
        double pageHeight = page.getPageHeight();

        double signatureWidth = MetricConversion.ToPdfUnits(signatureLocation.mSignatureSize.mWidth,
                signatureLocation.mMetricUnits);
        double signatureHeight = MetricConversion.ToPdfUnits(
                signatureLocation.mSignatureSize.mHeight, signatureLocation.mMetricUnits);
        double xPosition = MetricConversion.ToPdfUnits(signatureLocation.mSignaturePosition.mX,
                signatureLocation.mMetricUnits);
        double yPosition = MetricConversion.ToPdfUnits(signatureLocation.mSignaturePosition.mY,
                signatureLocation.mMetricUnits);

        switch (signatureLocation.mReferenceCorner) {
            case LowerLeft:
                signatureField = new Rect(xPosition, yPosition, xPosition + signatureWidth,
                        yPosition + signatureHeight);
                break;
            case LowerRight:
                xPosition = pageWidth - xPosition;
                signatureField = new Rect(xPosition - signatureWidth, yPosition, xPosition,
                        yPosition + signatureHeight);
                break;
            case UpperLeft:
                yPosition = pageHeight - yPosition;
                signatureField = new Rect(xPosition, yPosition - signatureHeight,
                        xPosition + signatureWidth, yPosition);
                break;
            case UpperRight:
                xPosition = pageWidth - xPosition;
                yPosition = pageHeight - yPosition;
                signatureField = new Rect(xPosition - signatureWidth, yPosition - signatureHeight,
                        xPosition, yPosition);
                break;
            default:
                throw new ArgumentOutOfRangeException();
        }

        signatureField.normalize();

        return PdfNetUtils.GetRotationRect(page, signatureField);
    }
}
