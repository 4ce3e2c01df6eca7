/*
 * Renders each sync-state row of the drawer on top of the row that NavigationDrawerAdapter.getView
 * builds, reading that row's holder from the view tag. For every item it sets the icon and
 * description weights, hides all optional widgets, then shows only those that match the item's
 * SyncState. It also hands the row's progress bar to the WorkstepSyncState and seeds the bar with
 * the stored values. Clicks on the delete, sync and reload icons go to the
 * WorkstepSyncStateListListener given to the constructor. Any exception while binding is ignored,
 * and the row is returned with whatever was set up before it.
 */
package com.evberel.ui.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.WorkstepSyncState;

import java.util.ArrayList;

public class NavigationDrawerSyncStateAdapter extends NavigationDrawerAdapter {
  /**
   * Receives the remove, sync and reload requests. The click handlers call it without a null
   * check, so a null listener only fails when an icon is tapped.
   */
  WorkstepSyncStateListListener mListener;

  public NavigationDrawerSyncStateAdapter(
      ArrayList<NavigationDrawerItem> items, WorkstepSyncStateListListener listener) {
    super(items);
    mListener = listener;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    // The base adapter inflates or reuses the row; the cast below relies on it having stored a
    // NavigationDrawerItemContainer as the tag.
    View view = super.getView(position, convertView, parent);

    NavigationDrawerAdapterContainer.NavigationDrawerItemContainer container =
        (NavigationDrawerAdapterContainer.NavigationDrawerItemContainer) view.getTag();

    try {
      NavigationDrawerItem item = mItems.get(position);
      // These are final so each click handler captures this row's values; a recycled view gets new
      // handlers on its next bind.
      final WorkstepSyncState curSyncState = item.getSyncState();
      final WorkstepDocument wsDoc = item.getWorkstep();
      LinearLayout.LayoutParams iconParams =
          (LinearLayout.LayoutParams) container.mIconLayout.getLayoutParams();
      LinearLayout.LayoutParams descrParams =
          (LinearLayout.LayoutParams) container.mDescriptionLayout
              .getLayoutParams();
      // Unsynced rows hide the icon and give weights 1.0 to the icon layout and 0.0 to the
      // description. Every other state, and items with no sync state, use a 0.7/0.3 split.
      if (curSyncState != null) {
        if (curSyncState.getSyncState() == SyncState.unsynced) {
          container.mIcon.setVisibility(View.GONE);
          iconParams.weight = 1.0f;
          descrParams.weight = 0.0f;
        } else {
          container.mIcon.setVisibility(View.VISIBLE);
          iconParams.weight = 0.7f;
          descrParams.weight = 0.3f;
        }
      } else {
        container.mIcon.setVisibility(View.VISIBLE);
        iconParams.weight = 0.7f;
        descrParams.weight = 0.3f;
      }
      // Reassigning the params requests a new layout, so changed weights take effect on recycled
      // rows too.
      container.mIconLayout.setLayoutParams(iconParams);
      container.mDescriptionLayout.setLayoutParams(descrParams);
      Drawable icon =
          ContextCompat.getDrawable(AppContext.mContext, item.getIcon());
      container.mIcon.setImageDrawable(icon);
      container.mIcon.setBackgroundColor(Color.TRANSPARENT);
      Drawable iconProgressSrc = ContextCompat.getDrawable(
          AppContext.mContext, R.drawable.ic_workstep_sync_list_download);
      container.mIconProgress.setImageDrawable(iconProgressSrc);

      // set listener for remove icon
      container.mDelete.setClickable(true);
      // The listeners are replaced on every bind, so a recycled row never reports the item it
      // showed before.
      container.mDelete.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          SIGNificantLog.d(
              "remove_icon.setOnClickListener " + String.valueOf(position));
          mListener.onRemoveWorkstepSelected(curSyncState);
        }
      });

      // set listener for sync icon
      container.mSync.setClickable(true);
      container.mSync.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          SIGNificantLog.d(
              "sync_icon.setOnClickListener " + String.valueOf(position));
          // Sync passes the workstep document rather than the sync state, and asks for the sync
          // state dialog as the post-sync action.
          mListener.onSyncWorkstepSelected(
              wsDoc, PostSyncAction.ShowWorkstepSyncStateDialog);
        }
      });

      // set listener for reload icon
      container.mIconProgress.setClickable(true);
      container.mIconProgress.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          SIGNificantLog.d(
              "reload_icon.setOnClickListener " + String.valueOf(position));
          mListener.onReloadWorkstepSelected(curSyncState, true);
        }
      });
      int iconProgressColor = ContextCompat.getColor(
          AppContext.mContext, R.color.nav_drawer_icon_color);
      container.mIconProgress.setColorFilter(iconProgressColor);

      // Everything optional is hidden first, so a recycled row keeps nothing from its previous
      // state; the branches below switch on only what the current state needs.
      container.mExtraContainer.setVisibility(View.VISIBLE);
      container.mOpenTasks.setVisibility(View.GONE);
      container.mCreationDate.setVisibility(View.GONE);
      container.mExpireDate.setVisibility(View.GONE);
      container.mProgressBar.setVisibility(View.GONE);
      container.mSync.setVisibility(View.GONE);
      container.mDelete.setVisibility(View.GONE);
      container.mIconProgress.setVisibility(View.GONE);
      // set item color and info from sync state
      if (curSyncState != null) {
        // Error rows show delete and reload, color the name as rejected and show the error text.
        // Sync is INVISIBLE rather than GONE, so it still takes up its space.
        if (curSyncState.getSyncState() == SyncState.error) {
          container.mDelete.setVisibility(View.VISIBLE);
          container.mSync.setVisibility(View.INVISIBLE);
          container.mIconProgress.setVisibility(View.VISIBLE);
          int color = ContextCompat.getColor(
              AppContext.mContext, R.color.workstep_state_color_rejected);
          container.mName.setTextColor(color);
          container.mExpireDate.setText(R.string.sync_state_list_info_error);
          container.mExpireDate.setVisibility(View.VISIBLE);
          container.mProgressBar.setVisibility(View.GONE);
        } else if (curSyncState.getSyncState() == SyncState.unsynced) {
          container.mSync.setVisibility(View.VISIBLE);
          container.mName.setTextColor(Color.BLACK);
          container.mExpireDate.setText(R.string.sync_state_list_info_unsynced);
          container.mExpireDate.setVisibility(View.VISIBLE);
          container.mProgressBar.setVisibility(View.GONE);
        } else if (curSyncState.getSyncState() == SyncState.downloading) {
          container.mName.setTextColor(Color.BLACK);
          container.mExpireDate.setText(
              R.string.sync_state_list_info_downloading);
          container.mExpireDate.setVisibility(View.GONE);
          container.mProgressBar.setVisibility(View.VISIBLE);
        } else if (curSyncState.getSyncState() == SyncState.syncing) {
          container.mName.setTextColor(Color.BLACK);
          container.mExpireDate.setText(R.string.sync_state_list_info_syncing);
          container.mExpireDate.setVisibility(View.GONE);
          container.mProgressBar.setVisibility(View.VISIBLE);
        } else if (curSyncState.getSyncState() == SyncState.loadingImages) {
          container.mName.setTextColor(Color.BLACK);
          container.mExpireDate.setText(
              R.string.sync_state_list_loadingImages);
          container.mExpireDate.setVisibility(View.VISIBLE);
          container.mProgressBar.setVisibility(View.VISIBLE);
        }
        // The sync state keeps this row's progress bar, which is set at once from the stored max
        // and progress so it is correct before any update arrives.
        curSyncState.setProgressBar(container.mProgressBar);
        container.mProgressBar.setMax(curSyncState.getProgressMax());
        container.mProgressBar.setProgress(curSyncState.getProgress());
      } else {
        // Items without a sync state only reset the name color; all optional widgets stay hidden.
        container.mName.setTextColor(Color.BLACK);
      }
    } catch (Exception e) {
    }

    // Reached even when binding threw, because the catch above ignores the exception.
    return view;
  }
}
