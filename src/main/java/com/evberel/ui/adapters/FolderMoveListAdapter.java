/*
 * Lists folder names as targets for a move, using ArrayAdapter's standard text rows. A folder
 * whose name matches an entry in the excluded list is disabled: isEnabled blocks the click and
 * getView marks the row view as disabled. A null excluded list leaves every folder enabled.
 */
package com.evberel.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evberel.helper.AppContext;

import java.util.ArrayList;

/**
 * Adapter for selecting the folder a file should be moved to.
 * Folders in the excluded list are shown disabled.
 */
public class FolderMoveListAdapter extends ArrayAdapter<String> {

	private ArrayList<String> mExcludedFolderList;

	public FolderMoveListAdapter(int textViewResourceId,
			ArrayList<String> folderList) {
		super(AppContext.mCurrentActivity, textViewResourceId, folderList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Marks the view with the same state isEnabled reports, so excluded rows show as disabled
		// as well as being unclickable.
		view.setEnabled(isEnabled(position));
		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		String folderName = getItem(position);
		if (mExcludedFolderList != null) {
			for (String f : mExcludedFolderList) {
				// Uses an exact, case-sensitive match; a null folder name never matches.
				if (f.equals(folderName)) {
					return false;
				}
			}
		}
		return true;
	}

	public ArrayList<String> getExcludedFolderList() {
		return mExcludedFolderList;
	}

	public void setExcludedFolderList(ArrayList<String> excludedFolderList) {
		// Kept by reference; rows already on screen keep their state until they are redrawn.
		mExcludedFolderList = excludedFolderList;
	}
}
