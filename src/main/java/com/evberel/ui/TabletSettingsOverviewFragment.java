/*
 * On tablets, turns the preference screen's top-level entries into a sidebar list. onStart reads
 * each entry's title and fragment class name and swaps the sidebar container's contents for a
 * ListView. A click creates the named fragment by reflection, puts it into settings_main, and
 * highlights the clicked row. The first row is clicked automatically once the list has been
 * posted. When the tablet flag is false, this behaves like a plain PreferenceFragmentCompat.
 */
package com.evberel.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

public abstract class TabletSettingsOverviewFragment extends PreferenceFragmentCompat {

    /**
     * Set only by the boolean constructor; the no-arg constructor leaves it false, which skips all
     * sidebar work.
     */
    private boolean mIsTablet;

    protected TabletSettingsOverviewFragment() {
    }

    protected TabletSettingsOverviewFragment(boolean isTablet) {
        mIsTablet = isTablet;
    }

    /**
     * On tablets, shows the preference screen entries as a list in the sidebar
     * and opens the fragment of the clicked entry in the main area.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mIsTablet) {
            PreferenceScreen screen = getPreferenceScreen();
            // The two arrays run parallel to the list positions; every top-level preference needs
            // a title, or toString() fails.
            int screenItemCount = screen.getPreferenceCount();
            final String[] itemTitles = new String[screenItemCount];
            final String[] itemClassNames = new String[screenItemCount];

            for (int i = 0; i < screenItemCount; i++) {
                itemTitles[i] = screen.getPreference(i).getTitle().toString();
                itemClassNames[i] = screen.getPreference(i).getFragment();
            }

            ListView listView = new ListView(getContext());

            /* Using android.R.layout.simple_list_item_1 because it's primarily text-based. */
            listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, itemTitles));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    try {
                        // The class needs a public no-arg constructor. When loading or
                        // instantiating fails, the error is logged and the main area keeps its
                        // current fragment.
                        Class<?> clazz = Class.forName(itemClassNames[position]);
                        fragmentManager.beginTransaction().replace(R.id.settings_main, (Fragment) clazz.newInstance()).commit();
                        listViewUpdateColor(position, listView);
                    } catch (ClassNotFoundException e) {
                        SIGNificantLog.e("Settings - load class failed (ClassNotFoundException)", e.getMessage(), e);
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        SIGNificantLog.e("Settings - load class failed (IllegalAccessException)", e.getMessage(), e);
                        e.printStackTrace();
                    } catch (java.lang.InstantiationException e) {
                        SIGNificantLog.e("Settings - load class failed (InstantiationException)", e.getMessage(), e);
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        SIGNificantLog.e("Settings - load class failed (IllegalStateException)", e.getMessage(), e);
                        e.printStackTrace();
                    }
                }
            });
            // Removing all views drops this fragment's own preference list as well, and keeps
            // repeated onStart calls from stacking lists.
            ViewGroup parent = getActivity().findViewById(R.id.settings_sidebar);
            parent.removeAllViews();
            parent.addView(listView, 0);
            /* Select the first item */
            parent.post(() -> listView.performItemClick(listView, 0, listView.getItemIdAtPosition(0)));
        }
    }

    /**
     * Update item background and item text color
     * @param position clicked item of the listview
     * @param listView the listview holding the items
     */
    private void listViewUpdateColor(int position, ListView listView) {
        // Only rows that currently exist as child views are recolored, and a child index equals
        // the adapter position only while the first row is the first visible child.
        int childCount = listView.getChildCount();
        for (int i = 0 ; i < childCount; i++) {
            View v = listView.getChildAt(i);
            if (i == position) {
                TextView htv = v.findViewById(android.R.id.text1);
                htv.setTextColor(Color.WHITE);
                v.setBackgroundResource(R.color.preference_tablet_highlight_background_color);
            } else {
                TextView htv = v.findViewById(android.R.id.text1);
                htv.setTextColor(Color.BLACK);
                v.setBackgroundResource(com.google.zxing.client.android.R.color.transparent);
            }
        }
    }
}
