package com.evberel.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.evberel.helper.GeneralUtils;
import com.evberel.preference.EditTextPreference;
import com.evberel.preference.ListPreference;
import com.evberel.signature_sdk.R;

import java.util.List;

/**
 * Base activity for the settings screens: it inflates the shared layout and adds a tinted toolbar
 * in place of the action bar.
 */
public abstract class SettingsViewWithActionBar extends AppCompatActivity {
    //region Constants
    public static final String BUNDLE_PRIMARY_COLOR = "BUNDLE_PRIMARY_COLOR";
    public static final String BUNDLE_SECONDARY_COLOR = "BUNDLE_SECONDARY_COLOR";
    private static final boolean ALWAYS_SIMPLE_PREFS = false;
    //endregion

    //region Members
    private int mPrimaryColorResId;
    private int mSecondaryColorResId;
    //endregion

    //region Public methods
    public SettingsViewWithActionBar() {
    }

    /**
     * Sets the colors that should be used by the settings screen by the resource ids
     *
     * @param primaryColor   resource id of the primary color
     * @param secondaryColor resource id of the secondary color
     */
    protected void setPrimaryAndSecondaryColor(int primaryColor, int secondaryColor) {
        // A value of 0 for the primary color means none was set, and the toolbar then uses the
        // header bar colors or the intent extras.
        mPrimaryColorResId = primaryColor;
        mSecondaryColorResId = secondaryColor;
    }
    //endregion

    //region Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must provide settings_root, settings_main and settings_sidebar for the
        // activity and its fragments.
        setContentView(R.layout.settings_screen);

        final LinearLayout root = findViewById(R.id.settings_root);

        setUpActionBar(root);

        /*
         * Removing preference dialog fragments that could still be in the UI after the
         * activity was recreated, so that no duplicate instances are shown.
         */
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        // Dialog fragments can be left over from before recreation; they are removed only when
        // more than the regular fragments are present.
        if (fragmentList.size() > 2) {
            for (int i = 0; i < fragmentList.size(); ++i) {
                Fragment f = fragmentList.get(i);
                if ((f instanceof EditTextPreference.EditTextPreferenceDialogFragment) || (f instanceof ListPreference.ListPreferenceDialogFragment)) {
                    // State loss is allowed because this can run after state has been restored,
                    // when a normal commit could throw.
                    getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
                }
            }
        }
    }
    //endregion

    //region Private methods
    private void setUpActionBar(LinearLayout root) {

        // This takes the toolbar XML from res/layout/settings_toolbar.xml
        // and adds it to the root view.
        final Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        int primaryColor = getResources().getColor(R.color.headerbar_bg);
        int secondaryColor = getResources().getColor(R.color.headerbar_fg);
        if (mPrimaryColorResId != 0) {
            primaryColor = getResources().getColor(mPrimaryColorResId);
            secondaryColor = getResources().getColor(mSecondaryColorResId);
        }

        // Colors passed in the intent override both the defaults and the resource colors, and the
        // resource colors are used as fallbacks for missing keys.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //set toolbar primary and secondary color depending on the values passed when starting/opening the activity
            if (mPrimaryColorResId == 0) {
                primaryColor = extras.getInt(BUNDLE_PRIMARY_COLOR, getResources().getColor(R.color.headerbar_bg));
                secondaryColor = extras.getInt(BUNDLE_SECONDARY_COLOR, getResources().getColor(R.color.headerbar_fg));
            } else {
                primaryColor = extras.getInt(BUNDLE_PRIMARY_COLOR, getResources().getColor(mPrimaryColorResId));
                secondaryColor = extras.getInt(BUNDLE_SECONDARY_COLOR, getResources().getColor(mSecondaryColorResId));
            }
            // The navigation bar is darkened only when extras are present, for example a factor of
            // 0.8 turns a channel value of 200 into 160.
            getWindow().setNavigationBarColor(GeneralUtils.darkerColor(primaryColor, 0.8f));
        }
        bar.setBackgroundColor(primaryColor);
        bar.setTitleTextColor(secondaryColor);
        TextView tv_settings_toolbar_title = bar.findViewById(R.id.toolbar_title);
        tv_settings_toolbar_title.setTextColor(secondaryColor);
        
        // Index 0 puts the toolbar above the content inside the root layout.
        root.addView(bar, 0);
        bar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });

        Drawable drawable = bar.getNavigationIcon();
        if (drawable != null) {
            drawable.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_ATOP);
        }

        // Updating color for checkbox custom drawable
        Drawable background = getResources().getDrawable(R.drawable.significant_custom_checkboxpref_on);
        if (background != null) {
            background.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        }

        Drawable button = getResources().getDrawable(R.drawable.significant_custom_checkboxpref_off);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        }

        // The custom toolbar replaces the action bar, so the framework bar is hidden.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
    //endregion

    //region Multi-pane helpers
    public boolean onIsMultiPane() {
        // Always true on xlarge screens, since simple preferences are switched off.
        return isXLargeTablet(this) && !isSimplePreferences();
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Screen size classes are ordered values, so xlarge and anything larger counts.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether simple preferences should be used instead of the
     * multi-pane layout.
     */
    private static boolean isSimplePreferences() {
        return ALWAYS_SIMPLE_PREFS;
    }
    //endregion

}
