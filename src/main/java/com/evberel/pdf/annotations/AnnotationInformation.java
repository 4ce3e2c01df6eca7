package com.evberel.pdf.annotations;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Rect;

public abstract class AnnotationInformation {

	/**
	 * Page number of the position of the annotation
	 */
	protected int mPageNumber = -1;

	/**
	 * Position of the annotation
	 */
	protected Rect mPosition;

	public AnnotationInformation(int pageNumber, Rect position) {
		mPageNumber = pageNumber;
		mPosition = position;
	}

	public AnnotationInformation() {
	}
	
	/**
	 * @return the mPageNumber
	 */
	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 * @param pageNumber
	 *            the mPageNumber to set
	 */
	public void setPageNumber(int pageNumber) {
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
	public void setPosition(double x1, double y1,
			double x2, double y2) {
		// If PDFNet rejects the coordinates, the exception is only printed and mPosition keeps its
		// previous value, which may still be null.
		try {
			mPosition = new Rect(x1, y1, x2, y2);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
	}
}
