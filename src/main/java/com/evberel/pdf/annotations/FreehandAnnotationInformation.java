/*
 * Adds no state to AnnotationInformation; one constructor forwards page number and position, the
 * other keeps page -1 and no position.
 */
package com.evberel.pdf.annotations;

import com.soldebex.pdf.Rect;

public class FreehandAnnotationInformation extends AnnotationInformation {

	/**
	 * Constructor
	 * @param pageNumber
	 * @param position
	 */
	public FreehandAnnotationInformation(int pageNumber, Rect position) {
		super(pageNumber, position);
	}

	/**
	 * Parameterless constructor
	 */
	public FreehandAnnotationInformation() {
	}
}
