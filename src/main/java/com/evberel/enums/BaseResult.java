package com.evberel.enums;

/**
 * Base result of a web service answer. The name is the text of the server's baseResult element.
 */
public enum BaseResult
{
	/**
	 * Lower case to match the server's text; valueOf is case sensitive.
	 */
	ok,
	failed
}
