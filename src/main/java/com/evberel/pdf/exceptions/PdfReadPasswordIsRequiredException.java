package com.evberel.pdf.exceptions;

/**
 * Thrown if reading a PDF file requires a password.
 * 
 */
public class PdfReadPasswordIsRequiredException extends Exception {
	
	private static final long serialVersionUID = 9071150743903518082L;
	
}
