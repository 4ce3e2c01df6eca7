package com.evberel.pdf.exceptions;

/**
 * Thrown if a typewriter annotation is created where the name of the font object is invalid.
 */
public class TypewriterAnnotationInvalidFontNameException extends Exception {
	
	private static final long serialVersionUID = 8035750273080043243L;
	
	
}
