package com.evberel.enums;

/**
 * Touch state of the document view.
 */
public enum TouchImageViewState
{
	/**
	 * NONE is the state with no touch in progress.
	 */
	NONE,
	DRAG,
	ZOOM,
	CLICK
}
