/*
 * Stand-in for a type of the HTC pen painting SDK that the in-tree com.htc painting classes name (no pen
 * device is present, so nothing is rebuilt: the type only lets those classes compile).
 */
package com.htc.painting.tool.pen;

import android.content.Context;

import com.htc.painting.engine.render.IRenderEngine;

public abstract class Pen
{
	public Pen(Context context, Integer penType, ReadOnlyPenProps props)
	{
	}

	public abstract IRenderEngine getRenderEngine();
}
