/*
 * Checked exception for unexpected application errors; both constructors ignore their arguments,
 * leaving message and cause null.
 */
package com.evberel.pdf.exceptions;

/**
 * An unexpected application exception.
 */
public class ApplicationException extends Exception {
	
	private static final long serialVersionUID = 4532269613165802714L;

	public ApplicationException(String message) {
    }

	public ApplicationException(String message, Exception originalException) {
	}
}
