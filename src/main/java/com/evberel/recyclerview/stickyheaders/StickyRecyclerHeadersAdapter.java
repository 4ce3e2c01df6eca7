package com.evberel.recyclerview.stickyheaders;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose items fall into sections; StickyRecyclerHeadersDecoration draws the header of
 * each section over the list.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder>
{
	/**
	 * @return the id of the section the item at position belongs to; items with the same id share
	 * one header, and a negative id means the item has no header
	 */
	long getHeaderId(int position);

	/**
	 * Called once per header id; the decoration caches the returned view until invalidateHeaders.
	 */
	VH onCreateHeaderViewHolder(ViewGroup parent);

	/**
	 * Bound only when the id is not cached yet, so call invalidateHeaders after section data
	 * change.
	 */
	void onBindHeaderViewHolder(VH holder, int position);

	int getItemCount();

	/**
	 * @return true if the list makes room for each header before the first item of its section;
	 * false if headers are drawn over the items
	 */
	boolean shouldHeadersUseUpSpace();
}
