/*
 * Base for the navigation drawer list tabs. Each subclass holds a mode byte and a list of
 * NavigationDrawerItem rows shown by its own adapter. onCreate reads the mode from the fragment
 * arguments, and the mode selects the tab title. onActivityCreated installs the adapter and then
 * calls update, which subclasses implement to rebuild mItems and call listChanged. setItems and
 * listChanged keep the adapter pointed at the current list and add one blank item when it would
 * otherwise be empty; TemplateTabFragment is exempt in listChanged.
 */
package com.evberel.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerAdapter;

import java.util.ArrayList;

/**
 * Parent class for all NavigationDrawer TabFragments Object has a Title Tab,
 * an icon though it has an own list with fitting Items and an own adapter.
 * 
 */
public abstract class NavigationDrawerTabFragment extends ListFragment {
	/**
	 * M_HIGHEST_MODE equals the attachments mode, the last of modes 0 to 4.
	 */
	public static final byte M_HIGHEST_MODE = 4;
	public static final byte M_MODE_FILES = 0;
	public static final byte M_MODE_TEMPLATE = 1;
	public static final byte M_MODE_SYNC = 2;
	public static final byte M_MODE_TASKS = 3;
	public static final byte M_MODE_ATTACHMENTS = 4;

	static final String BUNDLE_TAG_MODE = "MODE";
	protected byte mCurMode;

	protected ArrayList<NavigationDrawerItem> mItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		retainData();
		initializeArrayList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter();
		update();
	}
	
	abstract public Drawable getDrawable();
	abstract public void setListAdapter();
	abstract public void update();

	public String getTitle() {
		if (AppContext.mResources == null) {
			return "..........";
		} else {
			// The mode is used as an index, so the array_tab_titles entries must follow the M_MODE
			// order. For example, mode 4 reads the fifth title.
			return AppContext.mResources.getStringArray((R.array.array_tab_titles))[mCurMode];
		}
	}

	/**
	 * Linear scan that returns the first item with an equal id, or null if none matches. An item
	 * with a null id would throw.
	 */
	public NavigationDrawerItem GetbyId(String Id) {
		for (NavigationDrawerItem item : mItems) {
			if (item.getId().equals(Id)) {
				return item;
			}
		}
		return null;
	}

	public void setItems(ArrayList<NavigationDrawerItem> items) {
		// A null or empty input still leaves one blank item, so the list is never empty.
		if ((items == null) || (items.isEmpty())) {
			initializeArrayList();
			mItems.add(new NavigationDrawerItem());
		} else {
			initializeArrayList();
			for (NavigationDrawerItem item : items) {
				addItem(item);
			}
			// Every item may be filtered out by addItem's mode check, so the blank item is added
			// in that case too.
			if (mItems.isEmpty()) {
				mItems.add(new NavigationDrawerItem());
			}
		}
		if (this.getListAdapter() != null) {
			((NavigationDrawerAdapter)this.getListAdapter()).setItemList(mItems);
		}
	}

	public ArrayList<NavigationDrawerItem> getItems() {
		return mItems;
	}

	public byte getCurMode() {
		return mCurMode;
	}

	public void setCurMode(byte CurMode) {
		mCurMode = CurMode;
	}

	public void addItem(NavigationDrawerItem item) {
		// An item is kept only if its type equals this tab's mode or is -1. For example, a tab in
		// mode 2 accepts types 2 and -1.
		if ((item.getType() == mCurMode) || (item.getType() == -1)) {
			mItems.add(item);
		}
	}

	protected void initializeArrayList() {
		// This replaces the list rather than clearing it, so an adapter keeps the old list until
		// setItemList is called.
		mItems = new ArrayList<NavigationDrawerItem>();
	}

	protected void listChanged() {
		if (getListAdapter() != null) {
			NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) getListAdapter();
			
			if (!(this instanceof TemplateTabFragment)
					&& mItems.isEmpty()) {
				mItems.add(new NavigationDrawerItem());
			}
			
			adapter.setItemList(mItems);
			adapter.notifyDataSetChanged();
			// getListView can throw before the content view exists; that exception is ignored so
			// an early refresh does not fail.
			try {
				getListView().invalidateViews();
			} catch (Exception e) {
			}
		}
	}

	protected void retainData() {
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments, mCurMode keeps the value from setCurMode, or 0 if it was never
			// set.
			mCurMode = args.getByte(BUNDLE_TAG_MODE);
		}
	}
}
