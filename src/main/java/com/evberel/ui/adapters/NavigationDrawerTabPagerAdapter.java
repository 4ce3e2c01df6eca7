/*
 * Supplies the drawer's ViewPager2 tabs. Workstep documents are always at position 0; client apps
 * add an optional template tab and then a sync-state tab. The constructor sizes a fixed array,
 * then fills each slot with a fragment the FragmentManager already holds (found by class through
 * FragmentHelper) or with a new one from createFragment. createFragment returns the stored entry
 * when there is one, so ViewPager2 shows the same instances that updateItem later refreshes.
 */
package com.evberel.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.ui.fragments.SyncStateTabFragment;
import com.evberel.ui.fragments.TemplateTabFragment;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

import java.util.List;

public class NavigationDrawerTabPagerAdapter extends FragmentStateAdapter {
  /**
   * Read once per adapter. It decides both the tab count and whether position 1 holds templates or
   * sync state.
   */
  private boolean mUseTemplateFragment =
      AppContext.mResources.getBoolean(R.bool.pref_default_enable_template_usage);
  private Fragment[] mTabFragments;

  public NavigationDrawerTabPagerAdapter(
      FragmentManager fragmentManager, Lifecycle lifecycle) {
    super(fragmentManager, lifecycle);
    // Tab count: 3 for a client app with templates, 2 for a client app without them, 1 otherwise.
    mTabFragments = new Fragment[AppContext.isClientApp()
        ? (mUseTemplateFragment ? 3 : 2)
        : 1];
    List<Fragment> fragmentList =
        FragmentHelper.getFragmentList(fragmentManager);

    // put the fragments already held by the fragment manager into our
    // array instead of creating new ones
    Fragment fragment = FragmentHelper.getFragment(
        fragmentList, WorkstepDocumentTabFragment.class);
    if (fragment != null) {
      mTabFragments[0] = fragment;
    } else {
      // The slot is still null here, so getItem returns null and createFragment builds a new
      // instance.
      mTabFragments[0] = createFragment(0);
    }

    if (AppContext.isClientApp()) {
      // put the fragments already held by the fragment manager into our
      // array instead of creating new ones
      if (mUseTemplateFragment) {
        fragment =
            FragmentHelper.getFragment(fragmentList, TemplateTabFragment.class);
        if (fragment != null) {
          mTabFragments[1] = fragment;
        } else {
          mTabFragments[1] = createFragment(1);
        }
      }

      // put the fragments already held by the fragment manager into our
      // array instead of creating new ones
      int tabPosition = mUseTemplateFragment ? 2 : 1;
      // The sync-state tab goes at 2 when the template tab takes 1; otherwise it goes at 1.
      fragment =
          FragmentHelper.getFragment(fragmentList, SyncStateTabFragment.class);
      if (fragment != null) {
        mTabFragments[tabPosition] = fragment;
      } else {
        mTabFragments[tabPosition] = createFragment(tabPosition);
      }
    }
  }

  public void updateItem(int position) {
    if (mTabFragments != null && position >= 0
        && position < getItemCount()) {
      Fragment tabFragment = mTabFragments[position];
      if (tabFragment != null) {
        // Position 0 is cast to WorkstepDocumentTabFragment and every other slot to
        // NavigationDrawerTabFragment, so the template and sync-state fragments must be of that
        // type or the cast throws.
        if (position == 0) {
          WorkstepDocumentTabFragment fragment =
              (WorkstepDocumentTabFragment) tabFragment;
          fragment.update();
        } else {
          NavigationDrawerTabFragment fragment =
              (NavigationDrawerTabFragment) tabFragment;
          fragment.update();
        }
      }
    }
  }

  public Fragment getItem(int position) {
    Fragment fragment = null;
    // Returns null for an out-of-range position or an empty slot instead of throwing.
    if (mTabFragments != null && position >= 0 && position < getItemCount()) {
      fragment = mTabFragments[position];
    }
    return fragment;
  }

  @Override
  public Fragment createFragment(int position) {
    // Reuses the stored instance, so the fragment ViewPager2 shows is the same one that updateItem
    // refreshes.
    Fragment fragment = getItem(position);
    if (fragment == null) {
      if (position == 0) {
        // first tab must be workstep document tab
        fragment = WorkstepDocumentTabFragment.newInstance();
      } else if (AppContext.isClientApp()) {
        boolean showTemplateTab = (mUseTemplateFragment && position == 1);
        // remaining tabs are either templates or the sync state tab
        fragment = showTemplateTab ? TemplateTabFragment.newInstance()
                                   : SyncStateTabFragment.newInstance();
      } else {
        // Only non-client apps get here, and only for a position other than 0; with a single tab
        // that position is out of range.
        throw new RuntimeException(
            "Wrong position passed on for creating tab fragment ...");
      }
    }
    return fragment;
  }

  @Override
  public int getItemCount()
    {
        if(mTabFragments != null) {
            return mTabFragments.length;
        }
        return 0;
  }
}
