/*
 * Stand-in for a type of the HTC pen painting SDK that the in-tree com.htc painting classes name (no pen
 * device is present, so nothing is rebuilt: the type only lets those classes compile).
 */
package com.htc.painting.engine;

public interface IStrokeNotifyPaintingView extends IPaintingView
{
	void setOnStrokeListener(OnStrokeListener listener);

	void removeOnStrokeListener(OnStrokeListener listener);

	interface OnStrokeListener
	{
	}
}
