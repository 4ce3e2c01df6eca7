/*
 * Shows the attachments of the workstep currently open in the navigation drawer as a list tab, and
 * opens an attachment when its row is tapped. newInstance fixes the mode to M_MODE_ATTACHMENTS and
 * stores it in the arguments, so the base class reads it back in onCreate. The base class then
 * installs the adapter and calls update once the activity exists. update rebuilds mItems from
 * NavigationDrawer.getAktWorkstep(), pushes the list to the adapter through listChanged and
 * refreshes the top bar. Each top bar setting comes from the SDK listener for the attachment-list
 * mode when one is registered, and otherwise from resource defaults.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.NavigationDrawerAttachmentAdapter;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.WorkStepInformation;

public class AttachmentTabFragment extends NavigationDrawerTabFragment {
	private NavigationDrawerTopBar mNavTopBar;

	/**
	 * use this method instead of the default constructor to create a new
	 * instance
	 */
	public static AttachmentTabFragment newInstance() {

		AttachmentTabFragment frag = new AttachmentTabFragment();
		frag.setCurMode(M_MODE_ATTACHMENTS);
		// mItems is created here so it is non-null before onCreate runs; onCreate creates it again
		// anyway.
		frag.initializeArrayList();
		// The mode travels in the arguments because retainData in the base class reads it from
		// there in onCreate.
		Bundle args = new Bundle();
		args.putByte(BUNDLE_TAG_MODE, frag.getCurMode());
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View tab_content = inflater.inflate(R.layout.navigation_drawer_tab_fragment_layout, container, false);
		
		mNavTopBar = (NavigationDrawerTopBar) tab_content.findViewById(R.id.navigation_drawer_tab_fragment_topbar);
		
		if(mNavTopBar != null) {
			// This may be null when no SDK listener is set for this mode, so every method below
			// checks it and falls back to a default.
			final NavigationDrawerTopBarSetupListener navigationDrawerTopBarSetupListener = SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.AttachmentList);
			mNavTopBar.setSetupListener(new NavigationDrawerTopBarSetupListener() {
				
				@Override
				public boolean shouldTitleBarBeUsed() {
					if(navigationDrawerTopBarSetupListener != null) {
						return navigationDrawerTopBarSetupListener.shouldTitleBarBeUsed();
					}
					return AppContext.mResources.getBoolean(R.bool.pref_default_attachment_fragment_show_nav_title);
				}
				
				@Override
				public String getTitleText() {
					if(navigationDrawerTopBarSetupListener != null) {
						return navigationDrawerTopBarSetupListener.getTitleText();
					}
					return AppContext.mResources.getString(R.string.attachments_list);
				}
				
				@Override
				public boolean shouldTitleBarDividerBeUsed() {
					if(navigationDrawerTopBarSetupListener != null) {
						return navigationDrawerTopBarSetupListener.shouldTitleBarDividerBeUsed();
					}
					// Without an SDK listener, the divider is shown.
					return true;
				}
				
				@Override
				public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener() {
					NavigationDrawerTopBarButtonSetupListener navigationDrawerTopBarButtonSetupListener = null;
					if(navigationDrawerTopBarSetupListener != null) {
						navigationDrawerTopBarButtonSetupListener = navigationDrawerTopBarSetupListener.getStartTitleButtonSetupListener();
					}
					// Covers both a missing SDK listener and one that returns null. The stub hides
					// the button with image resource -1 and a no-op click, so the top bar never
					// receives a null button listener.
					if(navigationDrawerTopBarButtonSetupListener == null) {
						navigationDrawerTopBarButtonSetupListener = new NavigationDrawerTopBarButtonSetupListener() {
							@Override
							public boolean shouldTitleButtonBeUsed() {
								return false;
							}
							
							@Override
							public int getTitleButtonImageResource() {
								return -1;
							}
							
							@Override
							public void executeTitleButtonClick() {
								// do nothing
							}
						};
					}
					return navigationDrawerTopBarButtonSetupListener;
				}
				
				@Override
				public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener() {
					NavigationDrawerTopBarButtonSetupListener navigationDrawerTopBarButtonSetupListener = null;
					if(navigationDrawerTopBarSetupListener != null) {
						navigationDrawerTopBarButtonSetupListener = navigationDrawerTopBarSetupListener.getEndTitleButtonSetupListener();
					}
					// Same fallback as the start button: a hidden, inert stub when the SDK
					// provides nothing.
					if(navigationDrawerTopBarButtonSetupListener == null) {
						navigationDrawerTopBarButtonSetupListener = new NavigationDrawerTopBarButtonSetupListener() {
							@Override
							public boolean shouldTitleButtonBeUsed() {
								return false;
							}
							
							@Override
							public int getTitleButtonImageResource() {
								return -1;
							}
							
							@Override
							public void executeTitleButtonClick() {
								// do nothing
							}
						};
					}
					return navigationDrawerTopBarButtonSetupListener;
				}
			});
		}
				
		return tab_content;
	}

	/**
	 * fills the items list with Navigation Items for the attachments of the
	 * current Workstep Object
	 */
	private void initalizeAttachmentList() {
		// A fresh list is built on every update, so repeated calls do not duplicate rows.
		initializeArrayList();

		WorkstepDocument aktWorkstep = NavigationDrawer.getAktWorkstep();
		WorkStepInformation aktWorkstepInfo = null;
		if (aktWorkstep != null) {
			aktWorkstepInfo = aktWorkstep.getWorkstepInfo();
		}
		// Rows are added only when a workstep, its info and a non-empty attachment list all exist.
		// Otherwise mItems stays empty and listChanged inserts one blank item.
		if ((aktWorkstepInfo != null) && (aktWorkstepInfo.mAttachments != null)
				&& (!aktWorkstepInfo.mAttachments.isEmpty())) {
			for (Attachment a : aktWorkstep.mWorkstepInfo.mAttachments) {
				mItems.add(new NavigationDrawerItem(a, aktWorkstep));
			}
		}
	}

	public void update() {
		// update can run before onActivityCreated has installed the adapter, so the adapter is
		// created here if needed.
		if (getListAdapter() == null) {
			setListAdapter();
		}
		// The list must be rebuilt before listChanged hands it to the adapter; the reverse order
		// would show the previous list.
		initalizeAttachmentList();
		listChanged();
		
		if(mNavTopBar != null) {
			mNavTopBar.update();
		}
	}

	@Override
	public Drawable getDrawable() {
		// Returns null until AppContext resources are initialized.
		if (AppContext.mResources == null) {
			return null;
		} else {
			return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_attach);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		NavigationDrawerItem item = (NavigationDrawerItem) l
				.getItemAtPosition(position);

		// Rows of type -1 open nothing. The base class's addItem accepts type -1 in every mode.
		if ((item != null) && (item.getType() != -1)) {
			AttachAndAppendHandler.showAttachment(item.getAttachment());
		}
	}

	@Override
	public void setListAdapter() {
		// The adapter keeps this mItems instance. Because update replaces mItems with a new list,
		// listChanged must call setItemList to point the adapter at it.
		setListAdapter(new NavigationDrawerAttachmentAdapter(mItems));
	}

}
