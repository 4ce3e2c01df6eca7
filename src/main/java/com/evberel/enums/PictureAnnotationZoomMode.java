package com.evberel.enums;

/**
 * The different zoom modes of the annotation picture
 */
public enum PictureAnnotationZoomMode
{
	/**
	 * Fullpage zoom mode shows
	 * the picture with the dimension
	 * set before
	 */
	FullPage,
	/**
	 * Fit2Width zoom mode zooms to optimal size
	 * depending on the width of the field given
	 */
	Fit2Width,
	/**
	 * Fit2Height zoom mode zooms to optimal size
	 * depending on the height of the field given
	 */
	Fit2Height;
}
