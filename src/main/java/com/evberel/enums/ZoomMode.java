package com.evberel.enums;

/**
 * How a page is zoomed in the document view.
 */
public enum ZoomMode
{
	/**
	 * SignHandler.taskClicked shows a task's page with FullPage.
	 */
	FullPage,
	FullKeep,
	Fit2Width,
	Fit2Height
}
