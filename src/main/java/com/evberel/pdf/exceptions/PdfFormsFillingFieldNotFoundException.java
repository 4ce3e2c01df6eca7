/*
 * Checked exception for a form field that was not found; the field name passed in is not stored.
 */
package com.evberel.pdf.exceptions;

public class PdfFormsFillingFieldNotFoundException extends Exception {

	private static final long serialVersionUID = 7636783829178879225L;

	public PdfFormsFillingFieldNotFoundException(String fieldName) {
    }
}
