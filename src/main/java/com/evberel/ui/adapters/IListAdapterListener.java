/*
 * Callback through which list rows report a remove or deactivate request, passing the adapter and
 * the row position.
 */
package com.evberel.ui.adapters;

import android.widget.Adapter;
import android.widget.ListAdapter;

public interface IListAdapterListener {
	public void onRemoveSelected(ListAdapter adapter, int position);

	public void onDeactivateSelected(Adapter adapter, int position);
}
