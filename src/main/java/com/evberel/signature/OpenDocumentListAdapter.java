/*
 * Feeds a small, fixed menu list whose rows are only resource strings, each shown beside the same
 * expander icon. The showTemplatesEntry flag sets the row count (three or two) and which text each
 * position gets, so getCount and getView must stay in step. Rows are recycled through a ViewHolder
 * stored in each view's tag.
 */
package com.evberel.signature;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;

public class OpenDocumentListAdapter extends BaseAdapter {
    private boolean mShowTemplatesEntry;
    private LayoutInflater mInflater;

    private Bitmap mExpanderIcon;

    public OpenDocumentListAdapter(DocumentImage context, boolean showTemplatesEntry) {
        mInflater = LayoutInflater.from(context);
        mShowTemplatesEntry = showTemplatesEntry;

        loadIcons();
    }

    /**
     * The icon is decoded once per adapter, and every row shares that one bitmap instead of
     * decoding it per view.
     */
    private void loadIcons() {
        mExpanderIcon = BitmapFactory.decodeResource(
                AppContext.mResources, R.drawable.expander_ic_minimized);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A recycled view already holds its looked-up children in its tag, so findViewById runs
        // only when a row is first inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.open_document_entry, null);

            holder = new ViewHolder();
            holder.expand_icon = (ImageView) convertView.findViewById(R.id.expander_icon);
            holder.expand_icon.setImageBitmap(mExpanderIcon);
            holder.open_name = (TextView) convertView.findViewById(R.id.open_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position is set on every bind, not only at inflation, because a recycled view may
        // now show a different row.
        holder.expand_icon.setTag(Integer.valueOf(position));

        // With templates, positions map to 0 open file, 1 create from template, 2 import help.
        // Without templates, they map to 0 open file, 1 import help. Any higher position also
        // shows import help.
        if(mShowTemplatesEntry){
            if(position == 0) {
                holder.open_name.setText(AppContext.mResources.getString(R.string.dialog_openlist_open_file));
            }
            else if(position == 1){
                holder.open_name.setText(AppContext.mResources.getString(R.string.dialog_openlist_create_from_template));
            }
            else {
                holder.open_name.setText(AppContext.mResources.getString(R.string.dialog_openlist_import_help));
            }
        }
        else{
            if(position == 0){
                holder.open_name.setText(AppContext.mResources.getString(R.string.dialog_openlist_open_file));
            }
            else {
                holder.open_name.setText(AppContext.mResources.getString(R.string.dialog_openlist_import_help));
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // These counts must match the position branches in getView.
        return mShowTemplatesEntry ? 3 : 2;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no data object, so the item and its id are both just the position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        ImageView expand_icon;
        TextView open_name;
    }

    /**
     * Changes what getCount and getView report from now on; views already shown are not rebound
     * here.
     */
    public void setShowTemplatesEntry(boolean showTemplatesEntry){
        mShowTemplatesEntry = showTemplatesEntry;
    }
}
