/*
 * Checked exception for page rendering failures; the text passed in is not stored.
 */
package com.evberel.pdf.exceptions;

public class PdfRenderPageException extends Exception {
	
	private static final long serialVersionUID = 1235611402931662987L;
	
	public PdfRenderPageException(String pageAndException) {
	}
}
