/*
 * Stand-in for the JNI bitmap-operations library (com.jni.bitmap_operations.JniBitmapHolder), which keeps a
 * bitmap's pixels in native memory and crops, scales and rotates them there. Here the holder keeps a
 * private mutable copy of the bitmap and does the same operations in plain Java on android.graphics.
 */
package com.jni.bitmap_operations;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class JniBitmapHolder
{
	public enum ScaleMethod
	{
		NearestNeighbour, BilinearInterpolation
	}

	private Bitmap mStored;

	public JniBitmapHolder()
	{
	}

	public JniBitmapHolder(Bitmap bitmap)
	{
		storeBitmap(bitmap);
	}

	/** Keeps a copy of the bitmap (a bitmap stored before is freed); the caller may recycle its own. */
	public void storeBitmap(Bitmap bitmap)
	{
		freeBitmap();
		if (bitmap != null && !bitmap.isRecycled())
			mStored = bitmap.copy(config(bitmap), true);
	}

	/** The stored bitmap, handed over to the caller (null if none); the holder is empty afterwards. */
	public Bitmap getBitmapAndFree()
	{
		Bitmap bitmap = mStored;
		mStored = null;
		return bitmap;
	}

	public void freeBitmap()
	{
		if (mStored != null)
			mStored.recycle();
		mStored = null;
	}

	public void rotateBitmapCw90()
	{
		transform(90);
	}

	public void rotateBitmapCcw90()
	{
		transform(270);
	}

	public void rotateBitmap180()
	{
		transform(180);
	}

	/** Keeps the part from (left, top) inclusive to (right, bottom) exclusive. */
	public void cropBitmap(int left, int top, int right, int bottom)
	{
		if (mStored == null)
			return;
		replace(Bitmap.createBitmap(mStored, left, top, right - left, bottom - top));
	}

	public void scaleBitmap(int newWidth, int newHeight, ScaleMethod scaleMethod)
	{
		if (mStored == null)
			return;
		replace(Bitmap.createScaledBitmap(mStored, newWidth, newHeight,
				scaleMethod == ScaleMethod.BilinearInterpolation));
	}

	private void transform(int degrees)
	{
		if (mStored == null)
			return;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		replace(Bitmap.createBitmap(mStored, 0, 0, mStored.getWidth(), mStored.getHeight(), matrix, false));
	}

	private void replace(Bitmap result)
	{
		if (result == mStored)
			return;
		if (!result.isMutable())
		{
			Bitmap mutable = result.copy(config(result), true);
			result.recycle();
			result = mutable;
		}
		mStored.recycle();
		mStored = result;
	}

	private static Bitmap.Config config(Bitmap bitmap)
	{
		return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
	}
}
