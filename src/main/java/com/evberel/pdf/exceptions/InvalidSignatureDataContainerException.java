/*
 * Checked exception for a bad signature data container; the constructor discards all three
 * arguments, including the cause.
 */
package com.evberel.pdf.exceptions;

public class InvalidSignatureDataContainerException extends Exception {
	
	private static final long serialVersionUID = -5034216540359409365L;

	public InvalidSignatureDataContainerException(String prerequisite, String message, Exception originalException) {
    }
}
