/*
 * Renders navigation drawer rows from its own item list rather than the ArrayAdapter's storage,
 * which is why getItem and getCount are overridden. Each row is inflated from nav_drawer_item
 * once, and its child views are cached in a NavigationDrawerItemContainer tag. This base binds
 * only the name, the required flag and the sync and delete icon tints, and leaves other views to
 * subclasses that read mItems directly. A null list at construction is replaced by a one-item
 * default list.
 */
package com.evberel.ui.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerAdapterContainer.NavigationDrawerItemContainer;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {
    protected boolean mSyncButtonEnabled;
    /**
     * Backing list shared with subclasses, which index it directly by row position.
     */
    protected ArrayList<NavigationDrawerItem> mItems;

    public NavigationDrawerAdapter(ArrayList<NavigationDrawerItem> items) {
        // Only the layout is passed to the super constructor, so the ArrayAdapter's own list stays
        // empty and all data comes from mItems.
        super(AppContext.mCurrentActivity, R.layout.nav_drawer_item);
        if (items != null) setItemList(items);
        else {
            ArrayList<NavigationDrawerItem> def_items = new ArrayList<NavigationDrawerItem>();
            def_items.add(new NavigationDrawerItem());
            setItemList(def_items);
        }
    }

    /**
     * Stores the list by reference and does not call notifyDataSetChanged, so callers that change
     * it must refresh the view themselves.
     */
    public void setItemList(ArrayList<NavigationDrawerItem> items) {
        mItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationDrawerItemContainer ndic;
        if (convertView == null) {
            convertView = AppContext.getLayoutInflater(true).inflate(R.layout.nav_drawer_item, null);
            ndic = new NavigationDrawerItemContainer();
            ndic.mDrawerItemContainer = (LinearLayout) convertView.findViewById(R.id.nav_drawer_item_container);
            ndic.mIcon = (ImageView) convertView.findViewById(R.id.nav_drawer_item_icon);
            ndic.mIconProgress = (ImageView) convertView.findViewById(R.id.nav_drawer_item_progress);
            ndic.mSync = (ImageView) convertView.findViewById(R.id.nav_drawer_item_sync);
            ndic.mDelete = (ImageView) convertView.findViewById(R.id.nav_drawer_item_delete);

            ndic.mHasAttachment = (ImageView) convertView.findViewById(R.id.nav_drawer_has_attachments);

            ndic.mName = (TextView) convertView.findViewById(R.id.nav_drawer_item_name);
            ndic.mRequired = (TextView) convertView.findViewById(R.id.nav_drawer_item_reqired_flag);

            ndic.mOpenTasks = (TextView) convertView.findViewById(R.id.nav_drawer_item_opentasks);
            ndic.mCreationDate = (TextView) convertView.findViewById(R.id.nav_drawer_item_creationdate);
            ndic.mExpireDate = (TextView) convertView.findViewById(R.id.nav_drawer_item_expiredate);

            ndic.mTitleContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_titlecontainer);
            ndic.mExtraContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_extracontainer);
            ndic.mIconLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_icon_layout);

            ndic.mDescriptionLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_description_layout);

            ndic.mActionItemlayout = (LinearLayout) convertView.findViewById(R.id.nav_drawer_item_action_icon_layout);
            ndic.mProgressBar = (ProgressBar) convertView.findViewById(R.id.nav_drawer_syncstate_progress);
            // The progress drawable is tinted once at inflation, so recycled rows keep that tint.
            if (ndic.mProgressBar != null && ndic.mProgressBar.getProgressDrawable() != null) {
                Drawable progressdrawable = ndic.mProgressBar.getProgressDrawable();
                progressdrawable.setColorFilter(ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_horizontal), PorterDuff.Mode.SRC_IN);
            }
            convertView.setTag(ndic);
        } else ndic = (NavigationDrawerItemContainer) convertView.getTag();

        // Any failure while binding is swallowed, such as a position outside mItems, and the row
        // is returned with whatever content it last held.
        try {
            NavigationDrawerItem item = mItems.get(position);

            int icon_color = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color);

            ndic.mSync.setColorFilter(icon_color);
            ndic.mDelete.setColorFilter(icon_color);

            ndic.mName.setText(item.getName());

            // The required marker is set on every bind so a recycled row does not keep the
            // previous item's state, and bringToFront keeps it above its siblings.
            if (!item.isRequired()) ndic.mRequired.setVisibility(View.GONE);
            else {
                ndic.mRequired.setVisibility(View.VISIBLE);
                ndic.mRequired.bringToFront();
            }

        } catch (Exception ex) {
        }
        return convertView;
    }

    @Override
    public NavigationDrawerItem getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position < 0 || position >= mItems.size()) return null;
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        // Returns -1 only when mItems is null, which the constructor prevents unless setItemList
        // is later given null.
        return mItems != null ? mItems.size() : -1;
    }
}
