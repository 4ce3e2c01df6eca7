/*
 * Supplies the two tabs of the workstep view pager to a FragmentStateAdapter, with the task tab at
 * 0 and the attachment tab at 1. The constructor fills a fixed two-slot array, reusing any
 * fragment of the exact class the FragmentManager already holds. createFragment then returns the
 * cached slot and builds a new instance only when that slot is empty. updateItem lets callers
 * refresh one tab in place.
 */
package com.evberel.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evberel.ui.fragments.AttachmentTabFragment;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.ui.fragments.TaskTabFragment;

import java.util.List;

/**
 * Used for tabs in SPECIFIC WORKSTEP view
 */
public class NavigationDrawerSpecificWorkstepTabPagerAdapter extends FragmentStateAdapter {
    private NavigationDrawerTabFragment[] mTabFragments;

    public NavigationDrawerSpecificWorkstepTabPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
        super(fm, lifecycle);

        // Create NDTF - fragments
        mTabFragments = new NavigationDrawerTabFragment[2];
        List<Fragment> fragments = FragmentHelper.getFragmentList(fm);
        Fragment existing_fragment = FragmentHelper.getFragment(fragments, TaskTabFragment.class);
        if (existing_fragment != null) mTabFragments[0] = (NavigationDrawerTabFragment) existing_fragment;
        else mTabFragments[0] = createFragment(0);
        existing_fragment = FragmentHelper.getFragment(fragments,AttachmentTabFragment.class);
        if (existing_fragment != null) mTabFragments[1] = (NavigationDrawerTabFragment) existing_fragment;
        else mTabFragments[1] = createFragment(1);
    }

    public void updateItem(int position) {
        if (mTabFragments == null || position < 0 || position >= getItemCount()) return;
        NavigationDrawerTabFragment ndtf = mTabFragments[position];
        if (ndtf != null) ndtf.update();
    }

    public NavigationDrawerTabFragment getItem(int position) {
        if (mTabFragments == null || position < 0 || position >= getItemCount()) return null;
        return mTabFragments[position];
    }

    @Override
    public NavigationDrawerTabFragment createFragment(int position) {
        NavigationDrawerTabFragment fragment;
        fragment = getItem(position);
        if (fragment == null) {
            switch (position) {
                case 0:
                    fragment = TaskTabFragment.newInstance();
                    break;
                case 1:
                    fragment = AttachmentTabFragment.newInstance();
                    break;
                default:
                    // Positions other than 0 and 1 get null from getItem and end here.
                    throw new RuntimeException("Wrong position passed on for creating tab fragment ...");
            }
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        return mTabFragments != null ? mTabFragments.length : 0;
    }
}
