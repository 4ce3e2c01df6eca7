/*
 * Checked exception for missing arguments, also thrown for empty values; its constructors keep
 * neither the name nor the message.
 */
package com.evberel.pdf.exceptions;

/**
 * An argument was null.
 */
public class ArgumentNullException extends Exception {
	
	private static final long serialVersionUID = 3235055854107496721L;
	
	public ArgumentNullException(String argumentName, String message) {
    }
	
	public ArgumentNullException(String argumentName) {
    }
}
