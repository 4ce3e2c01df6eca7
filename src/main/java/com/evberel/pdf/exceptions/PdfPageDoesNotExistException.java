package com.evberel.pdf.exceptions;

/**
 * Thrown if a desired page number is not inside the page range of the PDF document.
 * 
 */
public class PdfPageDoesNotExistException extends Exception {
	
	private static final long serialVersionUID = 2178665114185559810L;
	
	public PdfPageDoesNotExistException(int desiredPageNumber) {
	}
}
