package com.evberel.webservice;

/**
 * Exception signalling that some code ran out of memory.
 */
public class OutOfMemoryException extends Exception{

	private static final long serialVersionUID = 5351302750039820690L;

	/**
	 * This is a checked exception, distinct from java.lang.OutOfMemoryError, so callers must catch
	 * or declare it.
	 */
	public OutOfMemoryException(String string) {
		super(string);
	}

	public OutOfMemoryException(Throwable e) {
		super(e);
	}

	public OutOfMemoryException(String string, Throwable e) {
		super(string, e);
	}
}
