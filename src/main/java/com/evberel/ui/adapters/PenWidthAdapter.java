/*
 * Supplies spinner rows that preview pen widths: each row is a bar in the current pen color whose
 * height equals one value from an integer-array resource. The width list is loaded once in the
 * constructor. setColor and setPenWidth change the shared color and selected width, then call
 * notifyDataSetChanged so the spinner redraws its rows through the common getView body. In the
 * drop-down list the row whose width equals the selected width gets a highlight background; the
 * closed spinner never does.
 */
package com.evberel.ui.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

public class PenWidthAdapter extends ArrayAdapter<Integer> implements SpinnerAdapter
{
	public static class PenWidthContainer
	{
		public ImageView         mPenWidth;
		public RelativeLayout    mPenWidthContainer;
	}

	private int   mPenColor = Color.BLUE;
	private int[] mPenWidths;
	private int   mUsedPenWidth;

	public PenWidthAdapter(int pWidthID)
	{
		super(AppContext.mCurrentActivity, R.layout.freehand_annotation_color_width_spinner_item);

		try
		{
			mPenWidths = AppContext.mResources.getIntArray(pWidthID);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// If the resource cannot be read, an empty array is used, so getCount reports 0 and no
			// rows are built.
			mPenWidths = new int[0];
		}
	}

	/**
	 * Shared body for getView and getDropDownView; aIsDropDown only decides whether the selected
	 * width may be highlighted. A fresh row is inflated and its two views cached in a
	 * PenWidthContainer tag, so recycled rows skip the findViewById lookups.
	 */
	private View getView(int aPosition, View aConvertView, ViewGroup aParent, boolean aIsDropDown)
	{
		PenWidthContainer lContainer;
		View              lRoot;
		if (aConvertView == null)
		{
			lContainer = new PenWidthContainer();
			// get an appropriate layout inflater
			LayoutInflater lLayoutInflater = AppContext.getLayoutInflater(true);
			lRoot = lLayoutInflater.inflate(R.layout.freehand_annotation_color_width_spinner_item, null);

			lContainer.mPenWidth = (ImageView) lRoot.findViewById(R.id.pen_width_item);
			lContainer.mPenWidthContainer = (RelativeLayout) lRoot.findViewById(R.id.pen_width_container);
			lRoot.setTag(lContainer);
		}
		else
		{
			lContainer = (PenWidthContainer) aConvertView.getTag();
			lRoot = aConvertView;
		}
		try
		{

			lContainer.mPenWidth.setBackgroundColor(mPenColor);

			RelativeLayout.LayoutParams lPlWidth = (RelativeLayout.LayoutParams) lContainer.mPenWidth.getLayoutParams();
			int lWidth = mPenWidths[aPosition];

			// The width value becomes the bar's height in pixels, e.g. a value of 6 draws a strip
			// 6 pixels tall.
			lPlWidth.height = lWidth;

			lContainer.mPenWidth.setLayoutParams(lPlWidth);
			lContainer.mPenWidth.requestLayout();
			lContainer.mPenWidth.invalidate();

			// The raw width value is compared, so every position holding the selected width is
			// highlighted.
			if (aIsDropDown && lWidth == mUsedPenWidth)
			{
				lContainer.mPenWidthContainer.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.color_picker_highlight_color));
			}
			else
			{
				// Recycled rows must be reset to white, or a highlight from an earlier position
				// would stay on this one.
				lContainer.mPenWidthContainer.setBackgroundColor(Color.WHITE);
			}
		}
		catch (Exception lEx)
		{
			lEx.printStackTrace();
		}

		return lRoot;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getView(position, convertView, parent, false);
	}

	@Override
	public View getDropDownView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		return getView(aPosition, aConvertView, aParent, true);
	}

	@Override
	public int getCount()
	{
		if (mPenWidths == null)
		{
			return 0;
		}
		else
		{
			return mPenWidths.length;
		}
	}

	@Override
	public Integer getItem(int position)
	{
		return mPenWidths[position];
	}

	@Override
	public int getPosition(Integer item)
	{
		if (mPenWidths == null)
		{
			return -1;
		}
		for (int i = 0; i < mPenWidths.length; i++)
		{
			// Returns the first index holding the width; if none matches, ArrayAdapter's own
			// lookup is used, which does not see mPenWidths.
			if (mPenWidths[i] == item)
			{
				return i;
			}
		}
		return super.getPosition(item);
	}

	public void setColor(int aColor)
	{
		mPenColor = aColor;
		notifyDataSetChanged();
	}

	public void setPenWidth(int aPenWidth)
	{
		mUsedPenWidth = aPenWidth;
		notifyDataSetChanged();
	}
}
