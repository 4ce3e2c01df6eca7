/*
 * Stand-in for a type of the HTC pen painting SDK that the in-tree com.htc painting classes name (no pen
 * device is present, so nothing is rebuilt: the type only lets those classes compile).
 */
package com.htc.painting.engine;

import com.htc.painting.tool.pen.Pen;

public interface IPaintingView
{
	void setPen(Pen pen, StrokeProperties properties);

	void setStrokeProperties(StrokeProperties properties);

	StrokeProperties getStrokeProperties();

	void undo();

	void redo();

	boolean canUndo();

	boolean canRedo();

	void clearAll();

	void setDisplayAlpha(int alpha);

	void enablePainting(boolean enable);

	boolean isPaintingEnable();

	void setOnPaintingViewListener(OnPaintingViewListener listener);

	void removeOnPaintingViewListener(OnPaintingViewListener listener);

	interface OnPaintingViewListener
	{
	}
}
