package com.evberel.pdf.annotations;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.Ink;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.signature.FreehandAnnotationStroke;
import com.evberel.signature.WorkstepDocument;

import java.util.ArrayList;

/**
 * Holds its own mPosition, separate from any field in the base class; the page number is the
 * inherited mPageNumber.
 */
public class FreehandAnnotationConfiguration  extends AnnotationConfiguration {
	
	/**
	 * Position of the annotation (PDF coordinate)
	 */
	private Rect mPosition;

	/**
	 * color of the ink in the pdf
	 */
	private int mColor;

	/**
	 * strokes of the ink annotation
	 */
	private ArrayList<FreehandAnnotationStroke> mStrokes;

	/**
	 * Thickness of the lines
	 */
	private int mThickness;
	
	/**
	 * Constructor
	 * @param position
	 * @param color
	 * @param strokes
	 * @param thickness
	 * @param pageNumber
	 */
	public FreehandAnnotationConfiguration(RectF position, int color, ArrayList<FreehandAnnotationStroke> strokes, int thickness, int pageNumber) {
		setPosition(position);
		mColor = color;
		// A null stroke list is replaced by an empty one, so AddAnnotationToPdf can iterate
		// without a null check and then writes an ink annotation with no points.
		mStrokes = (strokes == null) ? new ArrayList<FreehandAnnotationStroke>() : strokes;
		mThickness = thickness;
		mPageNumber = pageNumber;
	}
	
	/**
	 * @return the mPosition
	 */
	public Rect getPosition() {
		return mPosition;
	}

	/**
	 * @param position
	 *            the mPosition to set
	 */
	public void setPosition(Rect position) {
		mPosition = position;
	}

	public void setPosition(RectF position) {
		// RectF bottom and top are passed as y1 and y2, so the Rect gets the screen's bottom as
		// its lower y.
		setPosition(position.left, position.bottom, position.right, position.top);
	}
	
	/**
	 * 
	 * @param x1
	 *            left x value on the screen
	 * @param y1
	 *            bottom y value on the screen
	 * @param x2
	 *            right x value on the screen
	 * @param y2
	 *            top y value on the screen
	 */
	public void setPosition(double x1, double y1, double x2, double y2) {
		try {
			// On a PDFNetException the old mPosition is kept; if none was ever set it stays null,
			// and AddAnnotationToPdf will then fail.
			mPosition = new Rect(x1, y1, x2, y2);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the color of the ink in the pdf
	 * 
	 * @param color
	 */
	public void setColor(int color) {
		mColor = color;
	}
	
	/**
	 * Returns the color of the ink in the pdf as an integer (representation of
	 * ARGB in android)
	 * 
	 * @return
	 */
	public int getColor() {
		return mColor;
	}

	/**
	 * Returns the color in the pdf as an object of type ColorPt. ARGB in android
	 * will be converted to RGBA as double values from 0 to 1.
	 * 
	 * @return
	 */
	public ColorPt getColorPt() {
		try {
			// Each 0..255 channel is divided by 255, e.g. alpha 128 becomes about 0.502; the alpha
			// goes into the fourth component, which is later read back as opacity.
			return new ColorPt((double) Color.red(mColor) / (double) 255, (double) Color.green(mColor) / (double) 255, (double) Color.blue(mColor) / (double) 255, (double) Color.alpha(mColor) / (double) 255);
		} catch (PDFNetException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sets the ink strokes of the annotation. Each stroke can hold an array of
	 * points.
	 * 
	 * @param strokes
	 */
	public void setStrokes(ArrayList<FreehandAnnotationStroke> strokes) {
		mStrokes = (strokes == null) ? new ArrayList<FreehandAnnotationStroke>() : strokes;
	}
	
	/**
	 * Returns the ink strokes.
	 * 
	 * @return
	 */
	public ArrayList<FreehandAnnotationStroke> getStrokes() {
		return mStrokes;
	}

	/**
	 * @param thickness the mThickness to set
	 */
	public void setThickness(int thickness) {
		mThickness = thickness;
	}

	/**
	 * @return the mThickness
	 */
	public int getThickness() {
		return mThickness;
	}

	@Override
	public void AddAnnotationToPdf(PDFDoc pdfDoc,
			WorkstepDocument workstepDocument)
			throws PDFNetException, PdfPageDoesNotExistException {


		// A null document is ignored silently rather than reported.
		if (pdfDoc == null) {
			return;
		}
		
		Page page = pdfDoc.getPage(mPageNumber);
		if (page == null) {
			throw new PdfPageDoesNotExistException(mPageNumber);
		}


		
		// Copying keeps normalize and the rotation mapping from altering the stored mPosition.
		Rect rect = new Rect(mPosition.getX1(), mPosition.getY1(), mPosition.getX2(), mPosition.getY2());
		rect.normalize();
		try {
			// If the rotation cannot be applied, the unrotated normalized rect is used.
			rect = PdfNetUtils.GetRotationRect(page, rect);
			
		} catch (ArgumentOutOfRangeException e1) {
			e1.printStackTrace();
		}

		Ink ink = Ink.create(pdfDoc, rect);
		
		for (int i = 0; i < mStrokes.size(); ++i) {
			FreehandAnnotationStroke stroke = mStrokes.get(i);
			for (int j = 0; j < stroke.size(); ++j) {
					
				// The page height is needed to flip screen y into PDF y, where the origin is at
				// the bottom.
				PointF strokePoint = stroke.get(j).getDocPosPoints((float) page.getPageHeight());
				try {
					// Stroke index i and point index j are kept as they are, so the ink path order
					// follows the list order; a point whose rotation fails is skipped and leaves a
					// gap in that path.
					ink.setPoint(i, j, PdfNetUtils.GetRotationPoint(page, new Point(strokePoint.x, strokePoint.y)));
				} catch (ArgumentOutOfRangeException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The color has 3 components, so only RGB is set here and alpha is applied separately as
		// opacity.
		ink.setColor(getColorPt(), 3);
		ink.setOpacity(getColorPt().get(3));
		// The dash values are half the thickness; with an int thickness of 1 they become 0.
		ink.setBorderStyle(new Annot.BorderStyle(0, mThickness, mThickness / 2, mThickness / 2));
		ink.setFlag(6, true);
		page.annotPushBack(ink);

	}
}
