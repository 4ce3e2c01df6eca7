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
 * Custom {@link Preference} class.
 * <p>
 * This custom {@link Preference} supports the custom attribute "useCheckBoxPref" and
 * shows its texts on multiple lines.
 */
public class Preference extends androidx.preference.Preference {
    //=====================================================================================
    // Private member variables
    //=====================================================================================
    private boolean mUsePreference;

    //=====================================================================================
    // Constructor
    //=====================================================================================

    //-------------------------------------------------------------------------------------
    /**
     * Constructor allows the custom attribute "useCheckBoxPref".
     *
     * @param context The context of the activity where the preference is used.
     * @param attrs   The set of attributes for the preference.
     */
    public Preference(Context context, AttributeSet attrs) {
        // This class reads the CheckBoxPreference styleable, so it uses the useCheckBoxPref
        // attribute.
        super(context, attrs);

        // A defStyleAttr of 0 limits the lookup to attributes written in the XML.
        handleCustomAttributes(context, attrs, 0);
    }

    //-------------------------------------------------------------------------------------
    /**
     * Constructor allows the custom attribute "useCheckBoxPref".
     *
     * @param context      The context of the activity where the preference is used.
     * @param attrs        The set of attributes for the preference.
     * @param defStyleAttr The default style attribute resource.
     */
    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        // The caller's default style attribute is also used for the custom attribute lookup.
        super(context, attrs, defStyleAttr);

        // Explicit attrs override values from defStyleAttr.
        handleCustomAttributes(context, attrs, defStyleAttr);
    }

    //-------------------------------------------------------------------------------------
    /**
     * Constructor for the preference
     *
     * @param context The Context this is associated with.
     */
    public Preference(Context context) {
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
                context.obtainStyledAttributes(attrs, R.styleable.Significant_CheckBoxPreference,
                                               defStyleAttr, 0);
        try {
            // If the attribute is absent, the value defaults to true.
            mUsePreference = styledAttributes.getBoolean(
                    R.styleable.Significant_CheckBoxPreference_useCheckBoxPref, true);
        } catch (Exception e) {
            // On failure, mUsePreference remains false.
            e.printStackTrace();
        } finally {
            // Recycling in finally means the TypedArray is released on every path.
            styledAttributes.recycle();
        }
    }

    //=====================================================================================
    // Override methods
    //=====================================================================================
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // This runs after super, so the library's text settings are replaced on every bind.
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
    protected void makeMultiline(View view) {
        // This is protected so that subclasses can reuse it on their own views.
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                makeMultiline(viewGroup.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setSingleLine(false);
            // Null disables ellipsizing, so the text wraps instead of being cut off.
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
