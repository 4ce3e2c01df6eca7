/*
 * Presents the items of a ComboBox as single-choice rows in a ListAdapter, reading the item list
 * live from the held ComboBox on every count, item and view request. Each row uses the platform's
 * select_dialog_singlechoice layout, with the item's screen value as its text and its on-screen
 * selection as its check state. Observers are ignored, so swapping the ComboBox through
 * setComboBox does not notify the list by itself.
 */
package com.evberel.ui.adapters;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBoxItem;

public class FormFillingComboBoxListAdapter implements ListAdapter {
	private ComboBox mCombobox;

	public FormFillingComboBoxListAdapter(ComboBox combobox) {
		mCombobox = combobox;
	}

	public void setComboBox(ComboBox combobox) {
		mCombobox = combobox;
	}

	public ComboBox getComboBox() {
		return mCombobox;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getCount() {
		return mCombobox.getItems().size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end returns null, and getView then leaves that row's text and
		// check state as they were.
		if (position >= mCombobox.getItems().size()) return null;
		return mCombobox.getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift when items move, which is why hasStableIds returns
		// false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null || convertView.getId() != android.R.layout.select_dialog_singlechoice) {
			LayoutInflater vi;
			vi = LayoutInflater.from(AppContext.mCurrentActivity);
			convertView = vi.inflate(android.R.layout.select_dialog_singlechoice, null);
			convertView.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, android.R.color.background_light));
		}

		CheckedTextView ctv = (CheckedTextView) convertView.findViewById(android.R.id.text1);
		ListBoxItem item = (ListBoxItem) getItem(position);
		if (item != null) {
			ctv.setText(item.getScreenValue());
			ctv.setChecked(item.isSelectedOnScreen());
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return android.R.layout.select_dialog_singlechoice;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		// Reports non-empty even when the ComboBox has no items, while getCount returns 0 in that
		// case.
		return false;
	}
}
