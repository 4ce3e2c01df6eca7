/*
 * Spinner adapter over a FolderCategoryList that shows each category with a color swatch and
 * either its label or a checkbox. In filter mode, the drop-down checkboxes are bound to
 * mCategoryFilter, which holds one flag per category at the matching position. Each toggle updates
 * that array and passes the whole array to the selection listener. getView does the common
 * binding, and getDropDownView builds on it to add the filter state, checkbox clickability and
 * background.
 */
package com.evberel.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.MultiSelectionSpinnerListener;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature_sdk.R;

/**
 * Adapter class for the category list
 */
public class CategoryListAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

	private FolderCategoryList mCategoryList;
	/**
	 * Sized from the category list in the constructor; the flag at index i belongs to the row at
	 * position i.
	 */
	boolean[] mCategoryFilter;
	private boolean mUseFilter;
	/**
	 * Receives the whole filter array after every checkbox change.
	 */
	MultiSelectionSpinnerListener mMultiSelectionListener;
	/**
	 * Row view holder, stored as the row's tag so recycled rows skip the findViewById lookups.
	 */
	public static class CategoryContainer {
		public ImageView mCategoryColor;
		public TextView mCategoryName;
		public CheckBox mCategoryFilter;
	}

	/**
	 * Row whose checkbox getView makes non-clickable and getDropDownView makes clickable again; it
	 * defaults to position 6.
	 */
	public int mDisplayedSearchLabelIndex = 6;

	public CategoryListAdapter(FolderCategoryList categoryList) {
		this(categoryList, false);
	}

	public CategoryListAdapter(FolderCategoryList categoryList, boolean useFilter) {
		// No items are passed to ArrayAdapter; the rows come from mCategoryList through getCount
		// and getView.
		super(AppContext.mCurrentActivity, R.layout.category_list_item);
		mCategoryList = categoryList;
		// The category list must not be null here because getSize is called on it directly.
		mCategoryFilter = new boolean[mCategoryList.getSize()];
		mUseFilter = useFilter;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CategoryContainer categoryContainer;
		if (convertView == null) {
			LayoutInflater inflater = AppContext.getLayoutInflater(true);
			convertView = inflater.inflate(R.layout.category_list_item, null);
			categoryContainer = new CategoryContainer();
			categoryContainer.mCategoryColor = (ImageView) convertView.findViewById(R.id.category_list_color);
			categoryContainer.mCategoryName = (TextView) convertView.findViewById(R.id.category_list_title);
			categoryContainer.mCategoryFilter = (CheckBox) convertView.findViewById(R.id.category_list_check);
			convertView.setTag(categoryContainer);
		} else {
			categoryContainer = (CategoryContainer) convertView.getTag();
		}
		// Errors such as an out-of-range position are only printed, and the row is returned partly
		// bound.
		try {
			final FolderCategory category = mCategoryList.get(position);
			categoryContainer.mCategoryName.setText(category.getLabel());
			if (mUseFilter) {
				// In filter mode the label text is set but hidden, and only the checkbox shows.
				categoryContainer.mCategoryName.setVisibility(View.GONE);
				categoryContainer.mCategoryFilter.setVisibility(View.VISIBLE);
				if (position == mDisplayedSearchLabelIndex) {
					categoryContainer.mCategoryFilter.setClickable(false);
				}
			} else {
				categoryContainer.mCategoryName.setVisibility(View.VISIBLE);
				categoryContainer.mCategoryFilter.setVisibility(View.GONE);
			}
			int categoryColor = category.getColor();
			// A color of 0 means the category has no color; INVISIBLE hides the swatch but keeps
			// its space so labels stay aligned.
			if (categoryColor != 0) {
				categoryContainer.mCategoryColor.setVisibility(View.VISIBLE);
				categoryContainer.mCategoryColor.setColorFilter(categoryColor);
			}
			else {
				categoryContainer.mCategoryColor.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		View convertedView = getView(position, convertView, parent);
		CategoryContainer categoryContainer = (CategoryContainer) convertedView.getTag();
		if (position == mDisplayedSearchLabelIndex) {
			categoryContainer.mCategoryFilter.setClickable(true);
		}
		// -1 is opaque white as an ARGB int; in filter mode it is replaced by the search view
		// color.
		int color = -1;
		if (mUseFilter) {
			color = ContextCompat.getColor(AppContext.mContext, R.color.search_view_bgcolor);
			// Removes the old listener before restoring the stored state; otherwise setChecked on
			// a recycled row would fire the previous position's listener and overwrite that
			// position's flag.
			categoryContainer.mCategoryFilter.setOnCheckedChangeListener(null);
			categoryContainer.mCategoryFilter.setChecked(mCategoryFilter[position]);

			categoryContainer.mCategoryFilter
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// The final position captured at bind time selects which flag this
							// checkbox writes.
							mCategoryFilter[position] = isChecked;
							SIGNificantLog.d(position + " -> " + isChecked);
							if (mMultiSelectionListener != null) {
                                mMultiSelectionListener.onSelectionChanged(mCategoryFilter);
                            }
						}
					});
		}
		convertedView.setBackgroundColor(color);
		return convertedView;
	}

	@Override
	public int getCount() {
		return (mCategoryList == null) ? 0 : mCategoryList.getSize();
	}

	/**
	 * Used to preset the category filter
	 * @param categoryFilterArray the array with the initial selection
	 */
	public void setCategoryFilterArray(boolean[] categoryFilterArray) {
		// The new array is taken only if it has the same length as the current one; otherwise the
		// call does nothing. The array is kept by reference, so later toggles write into the
		// caller's array.
		if (mCategoryFilter != null
				&& categoryFilterArray != null
				&& mCategoryFilter.length == categoryFilterArray.length) {
			mCategoryFilter = categoryFilterArray;
		}

	}

	/**
	 * Returns the filter array
	 */
	public boolean[] getCategoryFilterArray() {
		// Returns the live array that the checkboxes write into, not a copy.
		return mCategoryFilter;
	}

	public void setMultiSelectionSpinnerListener(
			MultiSelectionSpinnerListener multiSelectionSpinnerListener) {
		mMultiSelectionListener = multiSelectionSpinnerListener;
	}
}
