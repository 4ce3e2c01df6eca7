/*
 * Checked exception for a read-only form field; the field name passed in is not stored.
 */
package com.evberel.pdf.exceptions;

public class PdfFormsFillingFieldReadonlyException extends Exception {
	
	private static final long serialVersionUID = 227254484234481269L;
	
	public PdfFormsFillingFieldReadonlyException(String fieldName) {
    }
}
