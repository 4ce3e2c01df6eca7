/*
 * Lists the sync state of worksteps from SyncStateManager as a navigation drawer tab. Tapping an
 * unsynced entry selects its workstep document in the drawer. newInstance fixes the mode to
 * M_MODE_SYNC and stores it in the arguments. The base class reads the mode back, installs the
 * adapter and calls update, which rebuilds mItems, pushes them through listChanged and refreshes
 * the top bar. Each top bar setting comes from the SDK listener for the sync-state mode when one
 * exists. Otherwise defaults apply, including an end button that starts syncing all workstep
 * documents whenever the sync-state list is non-empty.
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
import com.evberel.enums.SyncState;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.NavigationDrawerSyncStateAdapter;
import com.evberel.workstepcontroller.SyncStateManager;

import java.util.ArrayList;

public class SyncStateTabFragment extends NavigationDrawerTabFragment {
	private NavigationDrawerTopBar mNavTopBar;

	/**
	 * use this method instead of the default constructor to create a new
	 * instance
	 */
	public static SyncStateTabFragment newInstance() {
		SyncStateTabFragment frag = new SyncStateTabFragment();
		frag.setCurMode(M_MODE_SYNC);
		frag.initializeArrayList();

		// The mode is put into the arguments because retainData in the base class reads it from
		// there during onCreate.
		Bundle args = new Bundle();
		args.putByte(BUNDLE_TAG_MODE, frag.getCurMode());
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View tab_content = inflater.inflate(
				R.layout.navigation_drawer_tab_fragment_layout, container,
				false);

		mNavTopBar = (NavigationDrawerTopBar) tab_content
				.findViewById(R.id.navigation_drawer_tab_fragment_topbar);
		
		if (mNavTopBar != null) {
			// May be null; each override below then falls back to a resource value or a built-in
			// default.
			final NavigationDrawerTopBarSetupListener navigationDrawerTopBarSetupListener = SdkManager
					.sharedInstance()
					.getNavigationDrawerTopBarSetupListenerForMode(
							NavigationDrawerModes.SyncStateList);
			mNavTopBar
					.setSetupListener(new NavigationDrawerTopBarSetupListener() {

						@Override
						public boolean shouldTitleBarBeUsed() {
							if (navigationDrawerTopBarSetupListener != null) {
								return navigationDrawerTopBarSetupListener
										.shouldTitleBarBeUsed();
							}
							return AppContext.mResources
									.getBoolean(R.bool.pref_default_syncstate_fragment_show_nav_title);
						}

						@Override
						public String getTitleText() {
							if (navigationDrawerTopBarSetupListener != null) {
								return navigationDrawerTopBarSetupListener
										.getTitleText();
							}
							return AppContext.mResources
									.getString(R.string.dialog_workstep_syncstate_list_title);
						}

						@Override
						public boolean shouldTitleBarDividerBeUsed() {
							if (navigationDrawerTopBarSetupListener != null) {
								return navigationDrawerTopBarSetupListener
										.shouldTitleBarDividerBeUsed();
							}
							return true;
						}

						@Override
						public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener() {
							NavigationDrawerTopBarButtonSetupListener navigationDrawerTopBarButtonSetupListener = null;
							if (navigationDrawerTopBarSetupListener != null) {
								navigationDrawerTopBarButtonSetupListener = navigationDrawerTopBarSetupListener
										.getStartTitleButtonSetupListener();
							}
							// When neither the SDK listener nor its start button listener is
							// available, a hidden, inert stub is returned, so the top bar always
							// receives a listener.
							if (navigationDrawerTopBarButtonSetupListener == null) {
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
							if (navigationDrawerTopBarSetupListener != null) {
								navigationDrawerTopBarButtonSetupListener = navigationDrawerTopBarSetupListener
										.getEndTitleButtonSetupListener();
							}
							// The default end button differs from the start one: it can trigger a
							// sync.
							if (navigationDrawerTopBarButtonSetupListener == null) {
								navigationDrawerTopBarButtonSetupListener = new NavigationDrawerTopBarButtonSetupListener() {
									@Override
									public boolean shouldTitleButtonBeUsed() {
										// Visibility is recomputed on each query, for example when
										// update calls mNavTopBar.update. The button therefore
										// appears once the sync list has entries and hides when it
										// is null or empty.
										ArrayList<WorkstepSyncState> syncList = SyncStateManager
												.sharedInstance()
												.getWorkstepSyncStateListe();
										if (syncList == null
												|| syncList.isEmpty()) {
											return false;
										}
										return true;
									}

									@Override
									public int getTitleButtonImageResource() {
										return R.drawable.btn_sync;
									}

									@Override
									public void executeTitleButtonClick() {
										SIGNificantLog.d("Navigation Drawer -> starting sync-all.");
										// Starts a sync of every workstep document through the SDK
										// manager; the result is not checked here.
										SdkManager
												.sharedInstance()
												.syncAllWorkstepDocuments(true,
														true);
									}
								};
							}
							return navigationDrawerTopBarButtonSetupListener;
						}
					});
		}

		return tab_content;
	}

	private void initializeSyncStateList() {
		// The list is rebuilt from scratch so each update reflects the manager's current states
		// without duplicates.
		initializeArrayList();
		try {
			ArrayList<WorkstepSyncState> stateListe = SyncStateManager
					.sharedInstance().getWorkstepSyncStateListe();

			// A null state list yields one blank item. An empty list adds nothing here, and
			// listChanged then adds the blank item.
			if (stateListe == null) {
				mItems.add(new NavigationDrawerItem());
			} else {
				if (!stateListe.isEmpty()) {
					for (WorkstepSyncState wss : stateListe) {
						mItems.add(new NavigationDrawerItem(wss));
					}
				}
			}
		} catch (Exception e) {
			// Any failure while reading the states is printed and reduced to one blank row, so the
			// tab still shows something.
			e.printStackTrace();
			mItems.add(new NavigationDrawerItem());
		}
	}

	public void update() {
		// update may run before the adapter exists, so it is created on demand.
		if (getListAdapter() == null) {
			setListAdapter();
		}
		initializeSyncStateList();
		listChanged();
		
		if(mNavTopBar != null) {
			mNavTopBar.update();
		}
	}

	@Override
	public Drawable getDrawable() {
		if (AppContext.mResources == null) {
			return null;
		} else {
			return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_sync);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// find out which item was clicked
		NavigationDrawerItem item = (NavigationDrawerItem) this.getListView()
				.getItemAtPosition(position);
		// The state is null-checked next, so rows without a sync state are ignored on click.
		WorkstepSyncState state = item.getSyncState();

		// Only unsynced worksteps open their document; rows in any other state do nothing when
		// tapped.
		if ((state != null) && (state.getSyncState() == SyncState.unsynced)) {
			NavigationDrawerHandler.sharedInstance()
					.selectWorkstepDocumentFromNavigationDrawer(
							state.getWorkstepDocument());
			SIGNificantLog.d(item.toString());
		}
	}

	@Override
	public void setListAdapter() {
		// The adapter receives the shared sync-state listener together with the current mItems;
		// update later repoints the adapter to the rebuilt list through listChanged.
		setListAdapter(new NavigationDrawerSyncStateAdapter(mItems,
				getWorkstepSyncStateListener()));
	}

	private WorkstepSyncStateListListener getWorkstepSyncStateListener() {
		// Returns the static listener held by DocumentImage; it is not created or checked for null
		// here.
		return DocumentImage.sWorkstepListenerHandler;
	}
}
