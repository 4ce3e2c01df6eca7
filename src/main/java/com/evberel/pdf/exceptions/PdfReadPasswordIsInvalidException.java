/*
 * Checked exception for an invalid read password; it has only the default constructor.
 */
package com.evberel.pdf.exceptions;

public class PdfReadPasswordIsInvalidException extends Exception {
	
	private static final long serialVersionUID = 3924956825667285614L;
}
