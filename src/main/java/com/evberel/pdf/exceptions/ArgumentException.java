/*
 * Checked exception for invalid arguments; neither constructor stores the message or argument name
 * it receives.
 */
package com.evberel.pdf.exceptions;

/**
 * An argument was invalid.
 */
public class ArgumentException extends Exception {
	
	private static final long serialVersionUID = 7256194385457719992L;
	
	public ArgumentException(String message) {
    }
	
	public ArgumentException(String message, String argumentName) {
    }
}
