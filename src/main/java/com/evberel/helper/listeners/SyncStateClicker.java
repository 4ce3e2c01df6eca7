/*
 * Holds a click listener that switches the shared navigation drawer to the sync-state list mode.
 * It then hides the thumbnail list view when one exists.
 */
package com.evberel.helper.listeners;

import android.view.View;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.ThumbnailHandler;

public class SyncStateClicker {

	/**
	 * Public field, so a view can register this listener directly as its OnClickListener.
	 */
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NavigationDrawerHandler.sharedInstance()
					.setCurrentNavigationDrawerMode(
							NavigationDrawerModes.SyncStateList);
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
				// hide the thumbnails
				ThumbnailHandler.sharedInstance().mThumbnailListView
						.setVisibility(View.GONE);
			}
		}
	};
}
