package com.evberel.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

/**
 * Custom {@link Preference} class for a list preference.
 * <p>
 * This class uses a customized {@link ListPreferenceDialogFragment} fragment for the implementation
 * of the dialog.
 */
public class ListPreference extends androidx.preference.ListPreference {
    //=====================================================================================
    // Private member variables
    //=====================================================================================

    //-------------------------------------------------------------------------------------
    /**
     * Flag, if the preference is to be used.
     */
    private boolean mUsePreference;

    //=====================================================================================
    // Constructor
    //=====================================================================================

    //-------------------------------------------------------------------------------------
    /**
     * Constructor allows custom attribute like "useListPref".
     *
     * @param context The context of the activity where the preference is used.
     * @param attrs   The set of attributes for the preference.
     */
    public ListPreference(Context context, AttributeSet attrs) {
        // With a defStyleAttr of 0, only attributes set directly in the XML are read.
        super(context, attrs);

        // If useListPref is absent, it defaults to true.
        handleCustomAttributes(context, attrs, 0);
    }

    //-------------------------------------------------------------------------------------
    /**
     * Constructor allows custom attribute like "useListPref".
     *
     * @param context      The context of the activity where the preference is used.
     * @param attrs        The set of attributes for the preference.
     * @param defStyleAttr The default style attribute resource.
     */
    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // The default style attribute is passed both to the superclass and to the custom attribute
        // lookup.
        super(context, attrs, defStyleAttr);

        // Values in attrs override those from defStyleAttr.
        handleCustomAttributes(context, attrs, defStyleAttr);
    }

    //-------------------------------------------------------------------------------------
    /**
     * Constructor for the preference
     *
     * @param context The Context this is associated with.
     */
    public ListPreference(Context context) {
        // No attrs are read here, so mUsePreference stays false.
        super(context);
    }

    //=====================================================================================
    // Private methods
    //=====================================================================================
    private void handleCustomAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        /*
        Create the TypedArray with the style attributes.
        Attributes of the given defStyleAttr will be overwritten by
        attributes specified with attrs.
         */
        TypedArray styledAttributes =
                context.obtainStyledAttributes(attrs, R.styleable.Significant_ListBoxPreference,
                                               defStyleAttr, 0);
        try {
            // If the attribute is missing, the preference counts as used.
            mUsePreference = styledAttributes.getBoolean(
                    R.styleable.Significant_ListBoxPreference_useListPref, true);
        } catch (Exception e) {
            // On failure, mUsePreference keeps its field default of false.
            e.printStackTrace();
        } finally {
            // Recycling happens in finally, so the TypedArray is released exactly once on every
            // path.
            styledAttributes.recycle();
        }
    }

    //=====================================================================================
    // Override methods
    //=====================================================================================
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // This runs after super binding, so the library's single-line settings are undone; it is
        // repeated on every rebind.
        makeMultiline(holder.itemView);
    }

    //=====================================================================================
    // Helper methods
    //=====================================================================================
    /**
     * Recursively disables single-line mode and ellipsizing for all {@link TextView}s
     * in the given view, so that long texts wrap.
     */
    @SuppressLint("RestrictedApi")
    private void makeMultiline(View view) {
        // Containers are always descended into; only leaf TextViews are changed.
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                makeMultiline(viewGroup.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setSingleLine(false);
            // Null turns off ellipsizing, so long entries wrap in full.
            textView.setEllipsize(null);
        }
    }

    /**
     * Returns the flag {@link #mUsePreference}.
     *
     * @return boolean with the value for mUsePreference , i.e. <code>true</code> this preference
     * field is being used.
     */
    public boolean isPreferenceUsed() {
        return mUsePreference;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onClick() {
        // AppContext.mCurrentActivity must be a FragmentActivity, or this cast throws.
        FragmentActivity currentActivity = (FragmentActivity) AppContext.mCurrentActivity;

        FragmentManager fm = currentActivity.getSupportFragmentManager();
        Fragment fragment;
        fragment = fm.findFragmentByTag(getKey());
        boolean customPreferenceAlreadyOpen = PreferenceHelper
                .isAnyCustomPreferenceAlreadyOpen(fm.getFragments());
        // A dialog opens only if none exists under this key and no other custom preference dialog
        // is showing.
        if (fragment == null && !customPreferenceAlreadyOpen) {
            ListPreferenceDialogFragment listPref = ListPreferenceDialogFragment
                    .newInstance(getKey());

            // The dialog targets the last fragment in the manager, so that fragment must be the
            // preference host.
            listPref.setTargetFragment(fm.getFragments().get(fm.getFragments().size() - 1), 0);
            // Using the key as the tag lets the findFragmentByTag check above detect an open
            // dialog.
            listPref.show(fm, getKey());
        }
    }

    //=====================================================================================
    // Public static classes
    //=====================================================================================
    public static class ListPreferenceDialogFragment extends ListPreferenceDialogFragmentCompat {
        //-------------------------------------------------------------------------------------
        public ListPreferenceDialogFragment() {}

        //-------------------------------------------------------------------------------------
        /**
         * Returns an instance of the custom {@link ListPreferenceDialogFragment}.
         *
         * @param key Key for the {@link androidx.preference.Preference} to retrieve.
         * @return A instance of {@link ListPreferenceDialogFragment}.
         */
        public static ListPreferenceDialogFragment newInstance(String key) {
            // The key is passed through the arguments, which the compat base class reads to locate
            // the preference.
            return new ListPreferenceDialogFragment(key);
        }

        //-------------------------------------------------------------------------------------
        /**
         * Constructor of the {@link ListPreferenceDialogFragment} that stores the
         * preference key in the fragment arguments.
         *
         * @param key Key for the {@link androidx.preference.Preference} to retrieve.
         */
        private ListPreferenceDialogFragment(String key) {
            // The public empty constructor still exists, so the fragment can be recreated by the
            // system.
            super();

            Bundle bundle = new Bundle(1);
            bundle.putString("key", key);
            setArguments(bundle);
        }
    }
}
