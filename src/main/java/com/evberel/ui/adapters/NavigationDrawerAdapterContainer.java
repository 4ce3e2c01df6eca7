/*
 * Holds view-holder classes whose public fields cache the child views of drawer rows. Adapters
 * look these views up once at inflation and then reuse them through the row's tag.
 * NavigationDrawerItemContainer is filled by NavigationDrawerAdapter's getView.
 */
package com.evberel.ui.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NavigationDrawerAdapterContainer {
	static class NavigationDrawerItemContainer {
		public ProgressBar mProgressBar;
		public LinearLayout mActionItemlayout;
		public ImageView mIcon;
		public ImageView mIconProgress;
		public ImageView mHasAttachment;
		public ImageView mSync;
		public ImageView mDelete;

		public TextView mName;
		public TextView mRequired;
		public TextView mOpenTasks;
		public TextView mCreationDate;
		public TextView mExpireDate;

		public RelativeLayout mTitleContainer;
		public RelativeLayout mDescriptionLayout;
		public RelativeLayout mExtraContainer;
		public RelativeLayout mIconLayout;

		public LinearLayout mDrawerItemContainer;
	}

	/**
	 * Follows the same pattern: plain references that stay null until an adapter assigns them.
	 */
	static class NavigationDrawerGroupItemContainer {
		public ImageView mCategoryLabel;
		public ImageView mDeleteAfter;
		public ImageView mExpiresSoon;

		public TextView mName;
		public TextView mNumberDocuments;
		public TextView mNumberUnreadDocuments;

		public LinearLayout mIndicators;
		public LinearLayout mDescription;
		public RelativeLayout mNameLayout;
		public RelativeLayout mGroupItemContainer;

	}
}
