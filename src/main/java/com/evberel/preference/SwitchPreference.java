package com.evberel.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.evberel.signature_sdk.R;

/**
 * Custom {@link Preference} class for a custom switch pref.
 * <p>
 * This custom {@link Preference} is customized by {@link #handleCustomAttributes(Context, AttributeSet, int)}
 * and a custom property is the use of the preference {@link #mUsePreference}.
 */
public class SwitchPreference extends androidx.preference.SwitchPreference {
    //=====================================================================================
    // Private member variables
    //=====================================================================================
    /**
     * Flag, if the preference is to be used.
     */
    private boolean mUsePreference;

    //=====================================================================================
    // Constructor
    //=====================================================================================

    //-------------------------------------------------------------------------------------
    /**
     * Constructor allows custom attribute like "useSwitchPref".
     *
     * @param context The context of the activity where the preference is used.
     * @param attrs   The set of attributes for the preference.
     */
    public SwitchPreference(Context context, AttributeSet attrs) {
        // Only attributes written directly in the XML are read, because defStyleAttr is 0.
        super(context, attrs);

        // If useSwitchPref is absent, it defaults to true.
        handleCustomAttributes(context, attrs, 0);
    }

    //-------------------------------------------------------------------------------------
    /**
     * Constructor allows custom attribute like "useSwitchPref".
     *
     * @param context      The context of the activity where the preference is used.
     * @param attrs        The set of attributes for the preference.
     * @param defStyleAttr The default style attribute resource.
     */
    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Values in attrs take precedence over defStyleAttr defaults.
        handleCustomAttributes(context, attrs, defStyleAttr);
    }

    //-------------------------------------------------------------------------------------
    /**
     * Constructor for the preference
     *
     * @param context The Context this is associated with.
     */
    public SwitchPreference(Context context) {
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
                context.obtainStyledAttributes(attrs, R.styleable.Significant_SwitchPreference,
                                               defStyleAttr, 0);
        try {
            // If the attribute is missing, the switch counts as used.
            mUsePreference = styledAttributes.getBoolean(
                    R.styleable.Significant_SwitchPreference_useSwitchPref, true);
        } catch (Exception e) {
            // On failure, mUsePreference keeps its default of false.
            e.printStackTrace();
        } finally {
            // Recycling in finally releases the TypedArray on every path.
            styledAttributes.recycle();
        }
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

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // This runs after super binding, so on every bind the library's single-line title and
        // summary are replaced with wrapping text.
        makeMultiline(holder.itemView);
    }
}
