/*
 * Drives an ExpandableListFragment subclass inside a Robolectric FragmentActivity. The adapter is
 * handed over before the fragment is added, and commitNow builds the view at once. The test then
 * clicks flat list positions directly on the list view. The subclass builds a bare
 * ExpandableListView in code and records the last child click in a field, so the assertions read
 * the fragment's own state rather than anything drawn on screen.
 */
package androidx.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The list fragment under the drawer's workstep list: an adapter set before the view exists
 * reaches the list, a tap on a group opens it, and a tap on a child reaches onChildItemClick with
 * its group and child position.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandableListFragmentTest
{
	public static class FolderListFragment extends ExpandableListFragment
	{
		/**
		 * Group and child position of the last child click; null until a child is clicked, so
		 * reading it before then throws.
		 */
		int[] mClickedChild;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			ExpandableListView list = new ExpandableListView(inflater.getContext());
			// With no layout file, the view is built in code and carries android.R.id.list as its
			// id.
			list.setId(android.R.id.list);
			return list;
		}

		@Override
		public boolean onChildItemClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
		{
			mClickedChild = new int[] { groupPosition, childPosition };
			return true;
		}
	}

	@Test
	public void tapsOnTheListReachTheFragment()
	{
		List<Map<String, String>> groups = Arrays.asList(Collections.singletonMap("name", "Inbox"), Collections.singletonMap("name", "Contracts"));
		List<List<Map<String, String>>> children = Arrays.asList(
				Arrays.asList(Collections.singletonMap("name", "a")),
				Arrays.asList(Collections.singletonMap("name", "b"), Collections.singletonMap("name", "c")));
		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(RuntimeEnvironment.getApplication(),
				groups, android.R.layout.simple_expandable_list_item_1, new String[] { "name" }, new int[] { android.R.id.text1 },
				children, android.R.layout.simple_list_item_1, new String[] { "name" }, new int[] { android.R.id.text1 });

		FolderListFragment fragment = new FolderListFragment();
		// Set while the fragment has no view yet; the assertSame below checks that the adapter
		// still reaches the list once the view is created.
		fragment.setListAdapter(adapter);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow runs the transaction synchronously, so the fragment's view exists when
		// getListView is called next.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		ExpandableListView list = fragment.getListView();
		assertSame(adapter, list.getExpandableListAdapter());

		// flat positions: 0 Inbox, 1 Contracts; after opening Contracts: 2 b, 3 c
		list.performItemClick(null, 1, 0);
		// Clicking a group's flat position expands it, which inserts its two children right after
		// it.
		assertTrue(list.isGroupExpanded(1));
		// Position 3 maps back to group 1, child index 1 (c), which the two assertions below
		// expect; this holds only while Inbox stays collapsed.
		list.performItemClick(null, 3, 0);
		assertEquals(1, fragment.mClickedChild[0]);
		assertEquals(1, fragment.mClickedChild[1]);
	}
}
