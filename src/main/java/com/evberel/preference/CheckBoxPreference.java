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
 * Custom {@link Preference} class for a check box preference.
 * <p>
 * This class uses a customized widget layout.
 */
public class CheckBoxPreference extends androidx.preference.CheckBoxPreference {
    //=====================================================================================
    // Private member variables
    //=====================================================================================
    private boolean mUsePreference;

    //=====================================================================================
    // Constructor
    //=====================================================================================

    //-------------------------------------------------------------------------------------
    /**
     * Constructor sets custom layout for the preference and allows the custom attribute
     * "useCheckBoxPref".
     *
     * @param context The context of the activity where the preference is used.
     * @param attrs   The set of attributes for the preference.
     */
    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The widget layout is set before the custom attributes are read, so it applies even when
        // reading them fails.
        setWidgetLayoutResource(R.layout.significant_custom_checkboxpref_layout);

        // A defStyleAttr of 0 means only attributes written directly in the XML are considered;
        // with none present, the default of true is used.
        handleCustomAttributes(context, attrs, 0);
    }

    //-------------------------------------------------------------------------------------
    /**
     * Constructor sets custom layout for the preference and allows the custom attribute
     * "useCheckBoxPref".
     *
     * @param context      The context of the activity where the preference is used.
     * @param attrs        The set of attributes for the preference.
     * @param defStyleAttr The default style attribute resource.
     */
    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // The three-argument form passes the caller's default style attribute through to both the
        // superclass and the custom attribute lookup.
        super(context, attrs, defStyleAttr);

        setWidgetLayoutResource(R.layout.significant_custom_checkboxpref_layout);

        // Values set directly in attrs take precedence over the defaults supplied by defStyleAttr.
        handleCustomAttributes(context, attrs, defStyleAttr);

    }

    //-------------------------------------------------------------------------------------
    /**
     * Constructor sets custom layout for the preference.
     *
     * @param context The context of the activity where the preference is used.
     */
    public CheckBoxPreference(Context context) {
        super(context);
        // This constructor has no AttributeSet, so handleCustomAttributes is skipped and
        // mUsePreference stays false rather than the XML default of true.
        setWidgetLayoutResource(R.layout.significant_custom_checkboxpref_layout);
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
                context.obtainStyledAttributes(attrs, R.styleable.Significant_CheckBoxPreference,
                                               defStyleAttr, 0);
        try {
            // When the attribute is absent, the preference counts as used, because the default is
            // true.
            mUsePreference = styledAttributes.getBoolean(
                    R.styleable.Significant_CheckBoxPreference_useCheckBoxPref, true);
        } catch (Exception e) {
            // A failure here leaves mUsePreference at its field default of false.
            e.printStackTrace();
        } finally {
            // The TypedArray must be recycled exactly once, whether reading succeeded or not, so
            // recycling sits in the finally block.
            styledAttributes.recycle();
        }
    }

    //=====================================================================================
    // Override methods
    //=====================================================================================
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // This runs after super so that it overrides the single-line and ellipsize settings the
        // library applies while binding; the row is rebound on recycling, so it has to run on
        // every bind.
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
        // ViewGroup is tested first, so containers are always descended into, and only leaf
        // TextViews are changed.
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                makeMultiline(viewGroup.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setSingleLine(false);
            // Passing null removes any ellipsis truncation, so long text wraps instead of ending
            // in "...".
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

}
