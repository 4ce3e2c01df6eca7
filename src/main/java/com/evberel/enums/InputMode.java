package com.evberel.enums;

/**
 * The possible modes of the app
 */
public enum InputMode
{
	/**
	 * FormField mode used for filling in form fields
	 * in the document
	 */
	FormField,
	/**
	 * TextAnnotation mode used for adding typewriter
	 * annotations to the document
	 */
	TextAnnotation,
	/**
	 * FreehandAnnotation mode used for drawing on
	 * the document
	 */
	FreehandAnnotation,
	/**
	 * PictureAnnotation mode used for adding
	 * pictures to the document
	 */
	PictureAnnotation,
	/**
	 * DocumentLock mode used to show all form fields in locked mode
	 */
	DocumentLock,
	/**
	 * None if no mode is set
	 */
	None
}
