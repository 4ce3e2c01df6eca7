package androidx.core.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

/**
 * A fragment that shows an ExpandableListView, as ListFragment does for a ListView. The subclass's
 * view must hold an ExpandableListView with the id android.R.id.list; clicks and long clicks on
 * its groups and children go to the on...ItemClick methods.
 */
public class ExpandableListFragment extends Fragment
{
	/**
	 * Kept when the view is destroyed, so ensureList can hand it to the list of a recreated view.
	 */
	private ExpandableListAdapter mAdapter;
	private ExpandableListView mList;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The list is looked up as soon as the view exists, so a layout without it fails here and
		// not at the first later call.
		ensureList();
	}

	@Override
	public void onDestroyView()
	{
		// The list belongs to the destroyed view. Clearing it makes getListView return null until
		// a new view is created, and lets ensureList bind the new list.
		mList = null;
		super.onDestroyView();
	}

	/**
	 * Binds mList once; later calls return at once. Throws IllegalStateException without a view,
	 * and RuntimeException when android.R.id.list is missing or is not an ExpandableListView.
	 */
	private void ensureList()
	{
		if (mList != null)
		{
			return;
		}
		View root = getView();
		if (root == null)
		{
			throw new IllegalStateException("Content view not yet created");
		}
		View list = root.findViewById(android.R.id.list);
		if (!(list instanceof ExpandableListView))
		{
			throw new RuntimeException("Content has no ExpandableListView whose id attribute is 'android.R.id.list'");
		}
		mList = (ExpandableListView) list;
		// Setting another listener of the same kind on the list replaces these, and the on...Item
		// methods are then no longer called.
		mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				return onGroupItemClick(parent, v, groupPosition, id);
			}
		});
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				return onChildItemClick(parent, v, groupPosition, childPosition, id);
			}
		});
		// ExpandableListView has no group or child long click listener, so the generic item long
		// click is unpacked here.
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The flat position counts visible group and child rows together. With group 0
				// expanded to two children and no header views, flat 2 is child 1 of group 0 and
				// flat 3 is group 1.
				long packed = mList.getExpandableListPosition(position);
				int group = ExpandableListView.getPackedPositionGroup(packed);
				switch (ExpandableListView.getPackedPositionType(packed))
				{
					case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
						return onGroupItemLongClick(mList, v, group, id);
					case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
						return onChildItemLongClick(mList, v, group, ExpandableListView.getPackedPositionChild(packed), id);
					// Header and footer rows unpack to the null type; false leaves them to the
					// list's default handling.
					default:
						return false;
				}
			}
		});
		if (mAdapter != null)
		{
			mList.setAdapter(mAdapter);
		}
	}

	/**
	 * @return the list, or null while the fragment has no view
	 */
	public ExpandableListView getListView()
	{
		// Covers a call after the view exists but before onViewCreated ran; without a view this
		// returns null instead of throwing.
		if (mList == null && getView() != null)
		{
			ensureList();
		}
		return mList;
	}

	public ExpandableListAdapter getListAdapter()
	{
		return mAdapter;
	}

	/**
	 * Sets the adapter; a list that is not there yet gets it when the view is created.
	 */
	public void setListAdapter(ExpandableListAdapter adapter)
	{
		// Stored before the lookup, so a list created later still gets the adapter in ensureList.
		mAdapter = adapter;
		ExpandableListView list = getListView();
		if (list != null)
		{
			list.setAdapter(adapter);
		}
	}

	public void setGroupIndicator(Drawable groupIndicator)
	{
		ExpandableListView list = getListView();
		if (list != null)
		{
			list.setGroupIndicator(groupIndicator);
		}
	}

	public void setIndicatorBounds(int left, int right)
	{
		ExpandableListView list = getListView();
		if (list != null)
		{
			list.setIndicatorBounds(left, right);
		}
	}

	/**
	 * @return true if the click was handled; false lets the list expand or collapse the group
	 */
	public boolean onGroupItemClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		return false;
	}

	public boolean onChildItemClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		return false;
	}

	/**
	 * @return true if the long click was handled; false lets the context menu show
	 */
	public boolean onGroupItemLongClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		return false;
	}

	public boolean onChildItemLongClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		return false;
	}
}
