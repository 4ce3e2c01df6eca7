/*
 * Hosts the settings screens and their section fragments. onCreate asks SettingsHelper whether to
 * use multipane mode. It then places the overview fragment in the sidebar container on tablets, or
 * in the main container otherwise. The activity and its nested fragments share static state: the
 * toolbar title view, which each fragment's onResume retitles; a click guard for the issue report,
 * cleared in the activity's onResume; and extra report text taken from the launch intent. Every
 * fragment sets AppContext.mPreferences as its data store before inflating its XML.
 * bindPreferenceSummaryToValue keeps a preference's summary in step with its value.
 */
package com.evberel.ui;

import android.Manifest;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.evberel.enums.AppSecurityMode;
import com.evberel.handler.IssueReportHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SettingsHelper;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.preference.CheckBoxPreference;
import com.evberel.preference.EditTextPreference;
import com.evberel.signature_sdk.R;

public class SOPeSAWSettingsActivity extends SettingsViewWithActionBar {

    /**
     * Used as the log tag when pen preferences are removed in setupPenSettings.
     */
    public static final String DEBUG_TAG = "SOPeSAWSettingsActivity";

    /**
     * Looked up in onCreate and read by each nested fragment's onResume, which null-checks it
     * before setting the section title.
     */
    static TextView sSettingsToolbarTitle;
    private static boolean mIsTablet;
    /**
     * Set on the first issue-report click and cleared only in the activity's onResume, so further
     * clicks are ignored until the activity comes back to the foreground.
     */
    static boolean sDoubleClickCheck;
    /**
     * Static so the nested fragment's click listener can read it; it is only logged, never sent as
     * an argument.
     */
    static String sAdditionalReportContent;
    public static final String BUNDLE_ADDITIONAL_REPORT_CONTENT = "BUNDLE_ADDITIONAL_REPORT_CONTENT";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, because the base class builds and colors the toolbar
        // from these resource ids inside its onCreate.
        setPrimaryAndSecondaryColor(R.color.esaw_default_toolbar_bg, R.color.esaw_default_toolbar_fg);
        super.onCreate(savedInstanceState);
        // Set again in onStart so the reference points back here whenever this activity returns to
        // view.
        AppContext.mCurrentActivity = this;
        sSettingsToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        
        // If the intent has no extras, getExtras() returns null, the exception is swallowed, and
        // the field keeps any value stored earlier; a missing key instead stores null.
        try {
            sAdditionalReportContent = getIntent().getExtras().getString(BUNDLE_ADDITIONAL_REPORT_CONTENT);
        } catch (Exception e) {
            //do nothing here
        }

        mIsTablet = SettingsHelper.sharedInstance().onIsMultipane(this);

        // After recreation the fragment manager restores the existing fragment itself, so adding
        // it again here would create a second instance.
        if (savedInstanceState == null) {
            // In the sidebar, TabletSettingsOverviewFragment swaps its preference list for a
            // clickable ListView that opens sections in settings_main; on phones the overview
            // fills settings_main directly.
            if (mIsTablet) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.settings_sidebar, new SOPeSAWSettingsFragment(mIsTablet))
                        .commit();
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.settings_main, new SOPeSAWSettingsFragment(mIsTablet))
                        .commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppContext.mCurrentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //prevent double click on report issue
        sDoubleClickCheck = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // On tablets the activity is finished after the default handling, so one back press closes
        // the whole two-pane screen.
        if (mIsTablet) this.finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home/up arrow is routed through the same back handling.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A preference keySet change listener that updates the keySet's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
        // The value must be non-null; bindPreferenceSummaryToValue passes "" when nothing is
        // stored.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // Returns -1 when the value is not among the entry values. For example, with entries
            // {"Red","Blue"} and values {"1","2"}, a value of "2" gives index 1 and the summary
            // "Blue", while "3" clears the summary to null.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);
        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true accepts the change, so the new value is stored.
        return true;
    };

    /**
     * This fragment shows the main settings overview.
     */
    public static class SOPeSAWSettingsFragment extends TabletSettingsOverviewFragment {

        /**
         * The system uses this constructor when it recreates the fragment; the base class's tablet
         * flag then stays false.
         */
        public SOPeSAWSettingsFragment() {
        }

        protected SOPeSAWSettingsFragment(boolean isTablet) {
            super(isTablet);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // With a data store set, the preferences inflated next read and write through
            // AppContext.mPreferences instead of SharedPreferences, so it has to come before
            // inflation.
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            setPreferencesFromResource(R.xml.pref_esaw_settings_main, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
            if(sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.title_activity_main_settings);
            }
        }

    }

    /**
     * This fragment shows signature preferences only.
     */
    public static class SignaturePreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            addPreferencesFromResource(R.xml.pref_signonphone_signature);

            // A key missing from the XML gives null here, and bindPreferenceSummaryToValue ignores
            // that.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_leftrightlanguage)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_sigcolor)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_sigthickness)));

            setupPenSettings();
        }

        /**
         * Acts only on devices without a pen. The pen-mode entry is removed; palm protection and
         * auto pen detection are re-enabled and their dependency is cleared so it cannot keep them
         * disabled. That second step runs only when the pen-mode entry exists.
         */
        private void setupPenSettings() {
            PreferenceGroup pgroup = findPreference(getResources().getString(R.string.pref_key_signaturePrefs));
            if (!PenDeviceDetector.isDeviceWithPen()) {
                Preference pref = findPreference(getString(R.string.pref_key_usepenmode));
                if (pref != null) {
                    pref.setEnabled(false);
                    if (pgroup != null) {
                        pgroup.removePreference(pref);
                    }
                    pref = findPreference(getString(R.string.pref_key_usepalmprotection));
                    if (pref != null) {
                        pref.setEnabled(true);
                        pref.setDependency(null);
                    }
                    pref = findPreference(getString(R.string.pref_key_useautopendetection));
                    if (pref != null) {
                        pref.setEnabled(true);
                        pref.setDependency(null);
                    }
                }
                // Reached only on pen-less devices: on screens whose diagonal is at or below
                // FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL, the handedness and
                // signature-field-size entries are removed as well.
                if(Calculate.CalcScreenDiagonal(getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
                    pref = findPreference(getString(R.string.pref_key_rightlefthanded));
                    if (pref != null) {
                        pref.setEnabled(false);
                        if (pgroup != null) {
                            pgroup.removePreference(pref);
                        }
                    }
                    pref = findPreference(getString(R.string.pref_key_sigfieldSize));
                    if (pref != null) {
                        pref.setEnabled(false);
                        if (pgroup != null) {
                            pgroup.removePreference(pref);
                        }
                    }
                }
                SIGNificantLog.d(DEBUG_TAG, "SOPeSAWSettingsActivity setupPenSettings, pen preferences removed!");
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (sSettingsToolbarTitle != null)
                sSettingsToolbarTitle.setText(R.string.pref_title_signaturePrefs);
        }
    }

    /**
     * This fragment shows security preferences only.
     */
    public static class SecurityPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            addPreferencesFromResource(R.xml.pref_signonphone_security);

            PreferenceGroup pref_group = getPreferenceScreen();
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_server_username)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_server_password)));

            com.evberel.preference.ListPreference app_security_modes_lp = (com.evberel.preference.ListPreference) pref_group.findPreference(AppContext.mResources.getString(R.string.pref_key_app_security_mode));

            if (app_security_modes_lp != null) {
                // The values are built at runtime from the AppSecurityMode integers; position i
                // pairs with the i-th entry label from the XML, so the label order there must be
                // None, thumbnail, screenshot.
                String[] entryValues_intStrings = new String[3];
                entryValues_intStrings[0] = String.valueOf(AppSecurityMode.None.getValue());
                entryValues_intStrings[1] = String.valueOf(AppSecurityMode.SecuringThumbnail.getValue());
                entryValues_intStrings[2] = String.valueOf(AppSecurityMode.SecuringScreenshot.getValue());
                app_security_modes_lp.setEntryValues(entryValues_intStrings);
                // The list stays only if it is marked as used and the running Application class is
                // SIGNificantApplication; in every other case it is removed from the screen.
                if (app_security_modes_lp.isPreferenceUsed()) {
                    if (!SIGNificantApplication.class.getName().equals(AppContext.mContext.getApplicationInfo().className)) {
                        pref_group.removePreference(app_security_modes_lp);
                    } else {
                        SOPeSAWSettingsActivity.bindPreferenceSummaryToValue(app_security_modes_lp);
                    }
                } else {
                    pref_group.removePreference(app_security_modes_lp);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (sSettingsToolbarTitle != null)
                sSettingsToolbarTitle.setText(R.string.signonphone_pref_title_security);
        }
    }

    /**
     * This fragment shows general preferences only.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);
            addPreferencesFromResource(R.xml.pref_esaw_general);

            CheckBoxPreference enable_debug_log = findPreference(getString(R.string.pref_key_enable_debug_log));
            if (enable_debug_log != null) {
                // The new checkbox value takes effect in logging at once rather than only at the
                // next start.
                enable_debug_log.setOnPreferenceChangeListener((preference, newValue) -> {
                    SIGNificantLog.sEnableDebugLog = (Boolean) newValue;
                    return true;
                });
            }

            Preference report_issue = findPreference(getString(R.string.pref_key_signonphone_issue_report));
            if (report_issue != null) {
                report_issue.setOnPreferenceClickListener(preference -> {
                    if (!sDoubleClickCheck) {
                        sDoubleClickCheck = true;
                        if (sAdditionalReportContent != null)
                            SIGNificantLog.i("Significant", "Currently opened workstep URL: " + sAdditionalReportContent);
                        // Passes no extra content; the workstep URL, if any, reaches the report
                        // only through the log line above.
                        IssueReportHandler.sendIssueReportIntent(null);
                    }
                    // Returns true even when the click was ignored by the guard.
                    return true; //on success
                });
            }

            CheckBoxPreference enable_qr_code_scanner = findPreference(getString(R.string.pref_esaw_key_enable_qrcode_scanner));
            if (enable_qr_code_scanner != null) {
                enable_qr_code_scanner.setOnPreferenceChangeListener((preference, o) -> {
                    // Writes the value explicitly under the same key; returning true also lets the
                    // preference persist it through the data store.
                    AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_esaw_key_enable_qrcode_scanner), (Boolean) o);
                    return true;
                });
            }
            // Without the camera permission declared, the QR scanner option is hidden from the
            // screen.
            if (!PermissionsHandler.sharedInstance().isPermissionInManifest(Manifest.permission.CAMERA)) {
                getPreferenceScreen().removePreference(enable_qr_code_scanner);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (sSettingsToolbarTitle != null)
                sSettingsToolbarTitle.setText(R.string.pref_title_mainPrefs);
        }
    }

    /**
     * A null preference is ignored. Password EditTextPreferences get the listener but skip the
     * initial call, so the stored password is not shown when the screen opens. The initial value
     * is read with getString and defaults to "", so a list preference with nothing stored starts
     * with a null summary.
     */
    static void bindPreferenceSummaryToValue(Preference preference) {
        if (preference == null)
            return;

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        if ((preference instanceof EditTextPreference) && (((EditTextPreference) preference).isPasswordField()))
            return;

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, AppContext.mPreferences.getString(preference.getKey(), ""));
    }
}
