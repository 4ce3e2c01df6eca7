package com.evberel.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.evberel.enums.AppSecurityMode;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SettingsHelper;
import com.evberel.preference.CheckBoxPreference;
import com.evberel.preference.EditTextPreference;
import com.evberel.signature_sdk.R;

/**
 * Settings screen for the enroll flow; on multipane devices the overview goes into the sidebar, on
 * handsets into the main container.
 */
public class EnrollSettingsActivity extends SettingsViewWithActionBar {

    /**
     * Static, so every instance and the back handling share the layout decision made in the most
     * recent onCreate.
     */
    private static boolean mIsTablet;
    /**
     * Static so the nested fragments can set the toolbar title; it is null until an activity has
     * run onCreate.
     */
    static TextView sSettingsToolbarTitle;

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        // Colors are set before super.onCreate so the base class can use them while building its
        // views.
        setPrimaryAndSecondaryColor(R.color.enroll_default_primary_color, R.color.enroll_default_secondary_color);
        super.onCreate(inSavedInstanceState);

        // Save current activity
        AppContext.mCurrentActivity = this;

        // set the title
        sSettingsToolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        // setup my settings view
        mIsTablet = SettingsHelper.sharedInstance().onIsMultipane(this);

        // only do this on first start
        if (inSavedInstanceState == null) {
            // show main-settings on tablet devices
            if (mIsTablet) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.settings_sidebar,
                                new EnrollSettingsFragment(mIsTablet))
                        .commit();
            }
            // on handsets show main-settings
            else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.settings_main,
                                new EnrollSettingsFragment(mIsTablet))
                        .commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Save current activity
        AppContext.mCurrentActivity = this;
    }

    @Override
    public void onBackPressed() {
        // On a tablet the back press first pops the back stack as usual, then the activity is
        // closed as well, so the user leaves settings in one step.
        super.onBackPressed();

        // if tablet close activity
        if (mIsTablet) {
            finish();
        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value is never null on the calls made in this file, because the immediate call
            // passes a string with "" as the fallback.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // The value not found in the entry values gives -1, which clears the summary
                // instead of throwing an index error.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be stored; this listener only updates the text and
            // never rejects a change.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method, except for password fields.
     * The exact display format is dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    static void bindPreferenceSummaryToValue(Preference preference) {
        // A null preference is ignored, so keys missing from the loaded XML are skipped without
        // error.
        if (preference != null) {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            // Trigger the listener immediately with the preference's
            // current value, unless it is a password field.
            if (preference instanceof EditTextPreference && ((EditTextPreference) preference).isPasswordField()) {

            } else {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(
                        preference,
                        AppContext.mPreferences.getString(preference.getKey(), ""));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inMenuItem) {
        int id = inMenuItem.getItemId();
        // The toolbar up arrow follows the same path as the hardware back button, including the
        // tablet finish.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(inMenuItem);
    }

    /**
     * This fragment shows native preferences only.
     */
    public static class EnrollSettingsFragment extends
            TabletSettingsOverviewFragment {

        /**
         * Passes the layout mode to the base overview fragment.
         */
        protected EnrollSettingsFragment(boolean isTablet) {
            super(isTablet);
        }

        /**
         * No-argument constructor needed so the fragment manager can recreate the fragment after a
         * configuration change.
         */
        public EnrollSettingsFragment() {
            super();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The data store is set before the XML is loaded so the preferences read and write
            // through AppContext.mPreferences.
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            setPreferencesFromResource(R.xml.pref_enroll_settings_main,
                    rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();

            // set the title
            if (sSettingsToolbarTitle != null) {
                // Each fragment sets the shared toolbar title on resume, so the visible title
                // follows the fragment that was shown last.
                sSettingsToolbarTitle
                        .setText(R.string.title_activity_main_settings);
            }
        }
    }

    /**
     * This fragment shows native preferences only.
     */
    public static class SignaturePreferenceFragment extends
            PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            addPreferencesFromResource(R.xml.pref_enroll_verify_signature);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences to
            // their values. When their values change, their summaries are
            // updated automatically.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_numberOfRequiredSignatures)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_leftrightlanguage)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_sigcolor)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_sigthickness)));

            // disable/remove ui elements depending on pen hardware
            setupPenSettings();

            // Interactive logging
            CheckBoxPreference cb = (CheckBoxPreference) findPreference(AppContext.mResources.getString(R.string.pref_key_enable_debug_log));
            // The listener takes effect at once for the current process, next to the value written
            // to storage.
            if (cb != null) {
                cb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The cast assumes the check box always reports a Boolean value.
                        SIGNificantLog.sEnableDebugLog = (Boolean) newValue;
                        return true;
                    }
                });
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // set the title
            if (sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle
                        .setText(R.string.pref_title_signaturePrefs);
            }
        }

        /**
         * Used only on devices without a pen; on pen devices the screen stays as defined in the
         * XML.
         */
        private void setupPenSettings() {
            // On devices without pen remove available options.
            PreferenceGroup pen_pref_category = (PreferenceGroup) findPreference(getResources().getString(R.string.pref_key_signaturePrefs));

            if (!PenDeviceDetector.isDeviceWithPen()) {
                Preference pref_use_pen_mode = findPreference(this.getString(R.string.pref_key_usepenmode));
                if (pref_use_pen_mode != null) {
                    // Disabled as well as removed, so it stays inert if pen_pref_category is
                    // missing and the removal does not happen.
                    pref_use_pen_mode.setEnabled(false);

                    if (pen_pref_category != null) {
                        pen_pref_category.removePreference(pref_use_pen_mode);
                    }

                    Preference pref_use_palm_protection =  findPreference(this.getString(R.string.pref_key_usepalmprotection));
                    if (pref_use_palm_protection != null) {
                        pref_use_palm_protection.setEnabled(true);
                        // The dependency is cleared and the entry enabled, because these options
                        // would otherwise stay greyed out by the removed pen mode entry.
                        pref_use_palm_protection.setDependency(null);
                    }

                    Preference pref_use_auto_pen_detection =  findPreference(this.getString(R.string.pref_key_useautopendetection));
                    if (pref_use_auto_pen_detection != null) {
                        pref_use_auto_pen_detection.setEnabled(true);
                        pref_use_auto_pen_detection.setDependency(null);
                    }
                }

                // Right-Left-Handed, Signature Size
                if (Calculate.CalcScreenDiagonal(getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
                    Preference pref_rightlefthanded = findPreference(this.getString(R.string.pref_key_rightlefthanded));
                    if (pref_rightlefthanded != null) {
                        pref_rightlefthanded.setEnabled(false);

                        if (pen_pref_category != null) {
                            pen_pref_category.removePreference(pref_rightlefthanded);
                        }
                    }

                    Preference pref_signature_size = findPreference(this.getString(R.string.pref_key_sigfieldSize));
                    if (pref_signature_size != null) {
                        pref_signature_size.setEnabled(false);

                        if (pen_pref_category != null) {
                            pen_pref_category.removePreference(pref_signature_size);
                        }
                    }
                }

                SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "MainSettingsActivity setupPenSettings, pen preferences removed!");
            }
        }
    }

    /**
     * This fragment shows general preferences only.
     */
    public static class GeneralPreferenceFragment extends
            PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            addPreferencesFromResource(R.xml.pref_enroll_verify_general);

            PreferenceGroup group = (PreferenceGroup) this.getPreferenceScreen();

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences to
            // their values. When their values change, their summaries are
            // updated automatically.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_bioserver_url)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_bioserver_username)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_bioserver_password)));

            // Set the entries for app_security_mode specific setting
            com.evberel.preference.ListPreference list_preference = (com.evberel.preference.ListPreference) group.findPreference(AppContext.mResources.getString(R.string.pref_key_app_security_mode));
            if (list_preference != null) {
                // Set entries from AppSecurityMode enum
                String[] possible_entries = new String[]{
                        String.valueOf(AppSecurityMode.None.getValue()),
                        String.valueOf(AppSecurityMode.SecuringThumbnail.getValue()),
                        String.valueOf(AppSecurityMode.SecuringScreenshot.getValue())
                };
                // Entry values come from the enum values in the order None, SecuringThumbnail,
                // SecuringScreenshot; they must line up with the display entries from the XML.
                list_preference.setEntryValues(possible_entries);

                if (list_preference.isPreferenceUsed()) {
                    // Application security options only apply if the application class is SIGNificantApplication
                    if (!SIGNificantApplication.class.getName().equals(AppContext.mContext.getApplicationInfo().className)) {
                        // other application class -> hide app_security_mode
                        group.removePreference(list_preference);
                    } else
                    {
                        bindPreferenceSummaryToValue(list_preference);
                    }
                } else {
                    // only present app_security_mode when its used in this app
                    group.removePreference(list_preference);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // set the title
            if (sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.pref_title_mainPrefs);
            }
        }
    }
}
