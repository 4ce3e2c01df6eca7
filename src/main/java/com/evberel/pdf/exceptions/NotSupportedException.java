package com.evberel.pdf.exceptions;

/**
 * An operation is not supported.
 */
public class NotSupportedException extends Exception {
	
	private static final long serialVersionUID = 2777339013690508060L;
}
