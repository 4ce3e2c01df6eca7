/*
 * Looks up fragments in two steps: one method reads the manager's current fragment list, returning
 * null for a null manager or on any exception. The other returns the first fragment whose class
 * equals the given class exactly, so subclasses do not match.
 */
package com.evberel.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class FragmentHelper {
    public static List<Fragment> getFragmentList(FragmentManager fm) {
        try {
            if (fm != null) return fm.getFragments();
        } catch (Exception ex) {
        }
        return null;
    }

    public static Fragment getFragment(List<Fragment> fragment_list, Class specific_fragment_class) {
        if (fragment_list != null && fragment_list.size() > 0) {
            for (Fragment fragment : fragment_list) {
                if (fragment.getClass().equals(specific_fragment_class)) return fragment;
            }
        }
        return null;
    }
}
