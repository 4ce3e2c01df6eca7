/*
 * Spinner adapter that lists colors from two resource arrays, one of color values and one of
 * names, showing a swatch and a name for each. Rows in both the closed spinner and its drop-down
 * come from the same private getView. The row whose color matches mUsedColor in RGB gets a
 * highlight background, and setColor changes that color and redraws.
 */
package com.evberel.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

public class ColorListAdapter extends ArrayAdapter<String> implements
		SpinnerAdapter {

	/**
	 * The color whose row is highlighted; only its RGB part takes part in the highlight check.
	 */
	public int mUsedColor = Color.BLUE;
	public String[] mColorNames;
	public int[] mColors;
	private int mTextColor;
	
	public static class ColorSpinnerContainer {
		public LinearLayout mColorLayout;
		public ImageView mColorItem;
		public TextView mColorName;
	}

	/**
	 * Uses black as the text color.
	 */
	public ColorListAdapter(Context context, int colorResourceId, int nameResourceId) {
		this(context, colorResourceId, nameResourceId, Color.BLACK);
	}
	
	public ColorListAdapter(Context context, int colorResourceId, int nameResourceId, int textColor) {
		super(context, R.layout.color_spinner_item_container);
		setDropDownViewResource(R.layout.color_spinner_item_container);
		// If either resource array fails to load, both become empty so getCount returns 0.
		try {
			mTextColor = textColor;
			mColors = AppContext.mResources.getIntArray(colorResourceId);
			mColorNames = AppContext.mResources.getStringArray(nameResourceId);
			
		} catch (Exception e) {
			e.printStackTrace();
			mColors = new int[0];
			mColorNames = new String[0];
		}
	}

	private View getView(final int position, View convertView,
			ViewGroup parent, boolean isDropdown) {
		ColorSpinnerContainer categoryContainer;
		if (convertView == null) {
			LayoutInflater inflater = AppContext.getLayoutInflater(true);
			convertView = inflater.inflate(R.layout.color_spinner_item_container, null);
			categoryContainer = new ColorSpinnerContainer();
			categoryContainer.mColorItem = (ImageView) convertView.findViewById(R.id.color_spinner_color_view);
			categoryContainer.mColorName = (TextView) convertView.findViewById(R.id.color_spinner_color_name);
			categoryContainer.mColorLayout = (LinearLayout) convertView.findViewById(R.id.color_spinner_container);
			convertView.setTag(categoryContainer);
		} else {
			categoryContainer = (ColorSpinnerContainer) convertView.getTag();
		}
		try {
			int color = mColors[position];
			categoryContainer.mColorItem.setBackgroundColor(color);
			categoryContainer.mColorName.setText(mColorNames[position]);
			categoryContainer.mColorName.setTextColor(mTextColor);
			// Forces alpha to 255 on both sides so only RGB is compared; 0x80FF0000 and 0xFFFF0000
			// both count as the used color.
			if ((Color.argb(255, Color.red(color), Color.green(color), Color.blue(color))) == (Color
					.argb(255, Color.red(mUsedColor), Color.green(mUsedColor),
							Color.blue(mUsedColor)))) {
				categoryContainer.mColorLayout.setBackgroundColor(ContextCompat
						.getColor(AppContext.mContext,
								R.color.color_picker_highlight_color));
			} else {
				// White is set explicitly so a recycled row that was highlighted is reset.
				categoryContainer.mColorLayout.setBackgroundColor(Color.WHITE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, false);
	}

	@Override
	public View getDropDownView(final int position, View convertView,
			ViewGroup parent) {
		return getView(position, convertView, parent, true);
	}

	@Override
	public int getCount() {
		// Uses the shorter array so every row has both a color and a name; 5 colors and 4 names
		// give 4 rows.
		return (mColors != null && mColorNames != null) ? Math.min(mColors.length,
				mColorNames.length) : 0;
	}

	public void setColor(int colorCode) {
		mUsedColor = colorCode;
		// Redraws the rows so the highlight moves to the new color.
		notifyDataSetChanged();
	}

	/**
	 * Returns the position of the currently used color
	 */
	public int getCurrentItemPosition() {
		// Compares full ARGB values, unlike the highlight check, and returns -1 when no entry
		// equals mUsedColor exactly.
		int retVal = -1;
		if (mColors != null) {
			for (int i = 0; i < mColors.length; i++) {
				if (mColors[i] == mUsedColor) {
					retVal = i;
					break;
				}
			}
		}
		return retVal;
	}
}
