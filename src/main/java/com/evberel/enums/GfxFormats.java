package com.evberel.enums;

/**
 * Graphics formats of page images. The name is the file extension.
 */
public enum GfxFormats
{
	/**
	 * Lower case because SignHandler appends the name after a dot: png gives .png.
	 */
	png,
	jpg
}
