package com.evberel.pdf.exceptions;

/**
 * An argument was out of range.
 */
public class ArgumentOutOfRangeException extends Exception {
	
	private static final long serialVersionUID = -4931751688199895688L;
	
	public ArgumentOutOfRangeException() {
    }
	
	public ArgumentOutOfRangeException(String message) {
    }
}
