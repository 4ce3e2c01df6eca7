package com.evberel.pdf.exceptions;

/**
 * Thrown if a typewriter annotation is created where no font is defined.
 */
public class TypewriterAnnotationMissingFontException extends Exception {
	
	private static final long serialVersionUID = 1645192124626334404L;
	
	
}
