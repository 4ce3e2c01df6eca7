package com.evberel.pdf.exceptions;

/**
 * An operation requires an internet connection that is not available.
 */
public class NoInternetException extends Exception {
	
	private static final long serialVersionUID = -8687912250498589476L;
	
	public NoInternetException(String message) {
	}
	
	public NoInternetException(String message, Exception originalException) {
	}
}
