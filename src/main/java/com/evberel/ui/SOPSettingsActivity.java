/*
 * Runs the settings screen and its preference pages, all reading and writing through the shared
 * preference store held in AppContext. onCreate places the overview fragment into the sidebar or
 * the main container, depending on whether the layout is multipane. Each page fragment inflates
 * its XML, binds value summaries through one shared change listener, and sets the toolbar title in
 * onResume through a static text view. Static flags coordinate across instances: the reset dialog
 * sets sResetUI so resumed activities finish, and sDoubleClickCheck blocks repeated issue reports
 * until the activity resumes again. The service provider page binds to AccessoryService between
 * onStart and onStop, and starts or stops that service when its accessory switch changes.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.evberel.accessory.AccessoryService;
import com.evberel.accessory.AccessoryServiceConnection;
import com.evberel.accessory.IAccessorySetupListener;
import com.evberel.enums.AppSecurityMode;
import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.NotificationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SettingsHelper;
import com.evberel.preference.CheckBoxPreference;
import com.evberel.preference.EditTextPreference;
import com.evberel.preference.ListPreference;
import com.evberel.preference.SwitchPreference;
import com.evberel.signature_sdk.R;

/**
 * Static fields here are shared by every instance of the activity and by the nested fragments,
 * which reach them directly rather than through an activity reference.
 */
public class SOPSettingsActivity extends SettingsViewWithActionBar {

    /**
     * The toolbar title, that we might wanna change from our preference fragments
     */
    static TextView sSettingsToolbarTitle;
    /**
     * Set to true by the reset confirmation dialog; while it is true, onResume finishes the
     * activity immediately, so any settings activity coming back to the foreground closes as well.
     */
    public static boolean sResetUI;

    /**
     * Filled in by onCreate from the multipane check. It decides which container receives the
     * overview fragment and whether back navigation also finishes the activity.
     */
    private static boolean mIsTablet;
    /**
     * Set when an issue report is sent and cleared in onResume, so several taps before the
     * activity resumes again send only one report.
     */
    static boolean sDoubleClickCheck = false;
    /**
     * A preference value change listener that updates the preference's summary to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
        // The summary is built from the value's string form; bindPreferenceSummaryToValue passes
        // the stored string, or "" if nothing is stored.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 when the value is not among the entry values. For
            // example, entry values {"0","1","2"} with value "1" give index 1, and the summary
            // becomes the second entry. An unknown value clears the summary to null.
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true accepts the change, so the preference goes on to store the new value.
        return true;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setPrimaryAndSecondaryColor(R.color.sop_default_button_bg, R.color.sop_default_button_fg);

        super.onCreate(savedInstanceState);

        // The reset dialog in the service provider page uses this reference both as the dialog
        // context and as the activity it finishes.
        AppContext.mCurrentActivity = this;

        // Stored statically so the fragments can retitle the toolbar in their onResume; they check
        // it for null first.
        sSettingsToolbarTitle = findViewById(R.id.toolbar_title);

        mIsTablet = SettingsHelper.sharedInstance().onIsMultipane(this);

        // Load the settings fragment.
        // The 'savedInstanceState' bundle tracks whether the activity is initializing for the first time.
        if (savedInstanceState == null) {
            // Fragments are added only on a fresh start. After recreation the FragmentManager
            // restores the existing ones, and adding another would stack a duplicate.
            final FragmentManager fragmentManager = getSupportFragmentManager();

            // Multipane layouts put the overview into the sidebar container. Single-pane layouts
            // put it into the main container. The fragment also receives the flag so the base
            // fragment can adapt.
            if (mIsTablet)
            {
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.settings_sidebar, new SOPSettingsFragment(mIsTablet)).commit();
            }
            else
            {
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.settings_main, new SOPSettingsFragment(mIsTablet)).commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the issue-report button each time the activity returns to the foreground.
        sDoubleClickCheck = false;
        // Finishes without showing anything once a reset was confirmed.
        if(sResetUI)
        {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The default handling pops a fragment off the back stack or finishes. On a tablet the
        // activity is finished anyway, so one back press closes the whole settings screen.
        super.onBackPressed();
        // We don't need this view anymore on tablet layout, backpressed finishes activity and animates main preferences out of view
        if (mIsTablet) {
            finish();
        }
    }

    /**
     * Resets all available preferences to their default values
     */
    public static void resetToDefaultSettings() {
        // The mapping version has no resource default; the literal "-1" is written to mark it as
        // not set.
        String mapVersionNotSet = "-1";
        // Writes every key in one call. Boolean and string pairs take their values from resources,
        // so the defaults stay in one place with the preference XML.
        AppContext.mPreferences.putMany(
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_use_ntlm_authentication), AppContext.mResources.getBoolean(R.bool.pref_default_use_ntlm_authentication)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_signonphone_server_username), AppContext.mResources.getString(R.string.pref_default_signonphone_server_username)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_signonphone_server_password), AppContext.mResources.getString(R.string.pref_default_signonphone_server_password)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_signonphone_mapping_version), mapVersionNotSet),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url), AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_custom_url)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url), AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name), AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_signonphone_ask_for_service_provider_at_start), AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_ask_for_service_provider_at_start)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_enable_debug_log), AppContext.mResources.getBoolean(R.bool.pref_default_enable_debug_log)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_usepenmode), AppContext.mResources.getBoolean(R.bool.pref_default_usepenmode)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_usepalmprotection), AppContext.mResources.getBoolean(R.bool.pref_default_usepalmprotection)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_useautopendetection), AppContext.mResources.getBoolean(R.bool.pref_default_useautopendetection)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_sigcolor),AppContext.mResources.getString(R.string.pref_default_sigcolor)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_sigthickness), AppContext.mResources.getString(R.string.pref_default_sigthickness)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_rightlefthanded), AppContext.mResources.getString(R.string.pref_default_rightlefthanded)),
                new Pair<>(AppContext.mResources.getString(R.string.pref_key_leftrightlanguage), AppContext.mResources.getString(R.string.pref_default_leftrightlanguage))
        );
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the preference's value is changed, its summary
     * (line of text below the preference title) is updated to reflect the value. The summary is also immediately
     * updated upon calling this method, unless the preference is a password field. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        if (preference != null) {
            // The listener is attached even to password fields, so later changes still pass
            // through it.
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            // The immediate summary fill runs for everything except EditTextPreferences flagged as
            // password fields, so a stored password is not shown when the page opens.
            if (!(preference instanceof EditTextPreference) || !((EditTextPreference) preference).isPasswordField()) {
                // Trigger the listener immediately with the preference's current value.
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, AppContext.mPreferences.getString(preference.getKey(), ""));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up/Home button is routed through onBackPressed, so it also finishes the activity on
        // tablets.
        int id = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This fragment shows the main preference overview.
     */
    public static class SOPSettingsFragment extends TabletSettingsOverviewFragment {

        /**
         * No-argument constructor used by the fragment framework when it recreates the fragment
         * from saved state.
         */
        public SOPSettingsFragment() {
        }

        /**
         * Passes the multipane flag to the base overview fragment; onCreate of the activity calls
         * this one.
         */
        protected SOPSettingsFragment(boolean isTablet) {
            super(isTablet);
        }

        @Override
        public void onCreatePreferences(@SuppressLint("unused") Bundle bundle, String s) {
            // Setting the data store before inflating makes every inflated preference read and
            // write AppContext.mPreferences instead of the default shared preferences.
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

            // set 'general' preferences
            setPreferencesFromResource(R.xml.pref_signonphone_settings_main, s);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The toolbar title view may not exist, so the update is skipped when it is null.
            if (sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.title_activity_main_settings);
            }
        }
    }

    /**
     * This fragment shows the security preferences.
     */
    public static class SecurityPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(@SuppressLint("unused") Bundle bundle, String s) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

            // Add security preferences.
            addPreferencesFromResource(R.xml.pref_signonphone_security);

            // Bind the summaries of EditText/List preferences to their associated values.
            PreferenceGroup pref = getPreferenceScreen();

            // findPreference returns null if the key is missing from the XML;
            // bindPreferenceSummaryToValue ignores null.
            Preference pref1 = findPreference(getString(R.string.pref_key_signonphone_server_username));
            bindPreferenceSummaryToValue(pref1);
            pref1 = findPreference(getString(R.string.pref_key_signonphone_server_password));
            bindPreferenceSummaryToValue(pref1);

            // Looked up on the screen group so the same group can remove the preference below.
            ListPreference listPref = (ListPreference) pref.findPreference(AppContext.mResources.getString(R.string.pref_key_app_security_mode));
            if (listPref != null) {
                // Entry values are the numeric AppSecurityMode values in the order None,
                // thumbnail, screenshot. Their order must match the entries array from the XML,
                // because the summary listener shows the entry at the same index as the matching
                // value.
                listPref.setEntryValues(new String[]{String.valueOf(AppSecurityMode.None.getValue()), String.valueOf(AppSecurityMode.SecuringThumbnail.getValue()), String.valueOf(AppSecurityMode.SecuringScreenshot.getValue())});

                // The mode list stays only if it is in use and the running Application class is
                // SIGNificantApplication. In every other case it is removed from the screen.
                if (listPref.isPreferenceUsed()) {
                    if (!SIGNificantApplication.class.getName().equals(AppContext.mContext.getApplicationInfo().className)) {
                        pref.removePreference(listPref);
                    } else {
                        bindPreferenceSummaryToValue(listPref);
                    }
                } else {
                    pref.removePreference(listPref);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            if (sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.signonphone_pref_title_security);
            }
        }
    }

    /**
     * This fragment shows the signature preferences.
     */
    public static class SignaturePreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(@SuppressLint("unused") Bundle bundle, String s) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

            // Add signature preferences.
            addPreferencesFromResource(R.xml.pref_signonphone_signature);

            // Bind the summaries of EditText/List preferences to their associated values.
            Preference settingsPref = findPreference(getString(R.string.pref_key_leftrightlanguage));
            // Summaries for the language, colour and thickness preferences follow their stored
            // values.
            bindPreferenceSummaryToValue(settingsPref);
            settingsPref = findPreference(getString(R.string.pref_key_sigcolor));
            bindPreferenceSummaryToValue(settingsPref);
            settingsPref = findPreference(getString(R.string.pref_key_sigthickness));
            bindPreferenceSummaryToValue(settingsPref);

            // Runs after inflation because it looks up and removes preferences that the XML just
            // added.
            setupPenSettings();
        }

        /**
         * Hides unnecessary settings depending on whether the device has a builtin active pen
         */
        private void setupPenSettings() {
            // Removes pen settings from the preference screen
            // if there is no pen support or signing with a finger is not allowed
            PreferenceGroup pref = (PreferenceGroup) findPreference(getResources().getString(R.string.pref_key_signaturePrefs));

            // The pen section is adjusted when the device has no pen or when signing with a finger
            // is not allowed by the boolean resource; otherwise nothing on the page changes.
            if (!PenDeviceDetector.isDeviceWithPen() || !AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
                Preference settingsPref = findPreference(getString(R.string.pref_key_usepenmode));
                if (settingsPref != null) {
                    // The use-pen-mode switch is disabled and removed only when asking for the pen
                    // by default is set. The pen flag is reset either way.
                    if (PenDeviceDetector.isAskPenAsDefaultSet()) {
                        settingsPref.setEnabled(false);
                        if (pref != null) {
                            pref.removePreference(settingsPref);
                        }
                    }
                    // reset the pen flag
                    PenDeviceDetector.penDeleted();

                    // Palm protection is enabled and its dependency cleared, so its enabled state
                    // no longer follows another preference's value.
                    settingsPref = findPreference(getString(R.string.pref_key_usepalmprotection));
                    if (settingsPref != null) {
                        settingsPref.setEnabled(true);
                        settingsPref.setDependency(null);
                    }
                    // Auto pen detection is detached from its dependency in the same way, so it
                    // stays usable after the pen-mode switch may have been removed.
                    settingsPref = findPreference(getString(R.string.pref_key_useautopendetection));
                    if (settingsPref != null) {
                        settingsPref.setEnabled(true);
                        settingsPref.setDependency(null);
                    }
                }
                // On screens whose computed diagonal is at or below MIN_STYLUSMODE_SCREENDIAGONAL,
                // the handedness and signature-field-size preferences are also disabled and
                // removed. This applies only inside the outer pen condition.
                if(Calculate.CalcScreenDiagonal(getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
                    settingsPref = findPreference(getString(R.string.pref_key_rightlefthanded));
                    if (settingsPref != null) {
                        settingsPref.setEnabled(false);
                        if (pref != null) {
                            pref.removePreference(settingsPref);
                        }
                    }
                    settingsPref = findPreference(getString(R.string.pref_key_sigfieldSize));
                    if (settingsPref != null) {
                        settingsPref.setEnabled(false);
                        if (pref != null) {
                            pref.removePreference(settingsPref);
                        }
                    }
                }
                // Logged whenever the outer condition held, even if no preference was found to
                // remove.
                SIGNificantLog.d("SignOnPhoneOnline", "MainSettingsActivity setupPenSettings, pen preferences removed!");
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            if (sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.pref_title_signaturePrefs);
            }
        }
    }

    /**
     * This preference fragment holds all preferences concerning service providers (e.g, mapping settings & defaults).
     */
    public static class ServiceProviderPreferenceFragment extends PreferenceFragmentCompat implements IAccessorySetupListener {

        /**
         * Non-null exactly while this fragment holds a binding: bindAccessoryService creates it
         * and unbindAccessoryService clears it. The null check is what prevents binding twice.
         */
        private AccessoryServiceConnection mAccessoryServiceConnection;
        /**
         * Kept as a field so the accessory attach and detach callbacks can toggle its enabled
         * state.
         */
        private SwitchPreference mEnableAccessorySigningPref;

        @Override
        public void onCreatePreferences(@SuppressLint("unused") Bundle bundle, String s) {
            getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

            // Add preferences
            addPreferencesFromResource(R.xml.pref_signonphone_customers);

            // Bind preference summaries & register listener
            Preference tmpPref = findPreference(getString(R.string.pref_key_signonphone_custom_url));
            bindPreferenceSummaryToValue(tmpPref);
            tmpPref = findPreference(getString(R.string.pref_key_signonphone_custom_name));
            bindPreferenceSummaryToValue(tmpPref);

            tmpPref = findPreference(getString(R.string.pref_key_signonphone_reset));
            if (tmpPref != null) {
                tmpPref.setOnPreferenceClickListener((preference) -> {
                    // The dialog is built on the activity stored in AppContext by onCreate, not on
                    // this fragment's own context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);
                    builder.setTitle(AppContext.mResources.getString(R.string.signonphone_dialog_title_information));
                    builder.setMessage(AppContext.mResources.getString(R.string.signonphone_dialog_text_doyoureallywantoreset));
                    // Cancel passes no listener, so the dialog only closes.
                    builder.setNegativeButton(R.string.cancelText, null);
                    builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The flag is raised before finishing, so any settings activity that
                            // resumes afterwards also closes through its onResume check.
                            sResetUI = true;
                            AppContext.mCurrentActivity.finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                });
            }

            // The field is typed as SwitchPreference, so the generic findPreference result is used
            // without a cast.
            mEnableAccessorySigningPref = findPreference(getString(R.string.pref_key_enable_accessorysigning));
            if (mEnableAccessorySigningPref != null) {
                // check whether USB accessories are supported at API level
                if (!AccessoryService.supportsUSBAccessory(AppContext.mContext)) {
                    // The switch is removed when the platform check reports that USB accessories
                    // are unsupported.
                    getPreferenceScreen().removePreference(mEnableAccessorySigningPref);
                } else {
                    // if there's already a USB accessory connected, we disable the pref since we can't enable it right away anyway
                    mEnableAccessorySigningPref.setEnabled(!AccessoryService.isAccessoryAttached(AppContext.mContext));

                    // start accessory service broadcast receiver, if the setting is modified
                    mEnableAccessorySigningPref.setOnPreferenceChangeListener((preference, newValue) -> {
                        // The new switch value arrives as an Object and is unboxed as a Boolean.
                        boolean enableAccessorySigning = (Boolean) newValue;

                        if (enableAccessorySigning) {
                            // start the service (as foreground service on Android O and higher) and bind to it
                            Intent accessoryServiceIntent = new Intent(getContext(), AccessoryService.class);
                            // On Android O and later the service is started as a foreground
                            // service, but only if the notification channel is usable. Otherwise
                            // no start call is made, and the binding below with BIND_AUTO_CREATE
                            // may still create it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (NotificationHandler.sharedInstance().isNotificationChannelRunnable()) {
                                    AppContext.mContext.startForegroundService(accessoryServiceIntent);
                                }
                            } else {
                                AppContext.mContext.startService(accessoryServiceIntent);
                            }

                            // Binding goes through bindAccessoryService, which skips work if
                            // already bound or if accessory signing is not enabled according to
                            // AccessoryService.
                            bindAccessoryService();
                        } else {
                            // unbind and stop service
                            unbindAccessoryService();

                            Intent accessoryServiceIntent = new Intent(AppContext.mContext, AccessoryService.class);
                            AppContext.mContext.stopService(accessoryServiceIntent);
                        }

                        // Returning true lets the switch store the new value.
                        return true;
                    });
                }
            }

            CheckBoxPreference tmpPref2 = findPreference(getString(R.string.pref_key_enable_debug_log));
            if(tmpPref2 != null) {
                tmpPref2.setOnPreferenceChangeListener((pref, newValue) -> {
                    // The logger's static flag is updated at once, so debug logging follows the
                    // checkbox without a restart.
                    SIGNificantLog.sEnableDebugLog = (Boolean) newValue;
                    return true;
                });
            }

            tmpPref = findPreference(getString(R.string.pref_key_signonphone_issue_report));
            if (tmpPref != null) {
                tmpPref.setOnPreferenceClickListener((preference) -> {
                    // Only the first tap sends a report. Later taps do nothing until the
                    // activity's onResume clears the flag.
                    if (!sDoubleClickCheck) {
                        sDoubleClickCheck = true;
                        IssueReportHandler.sendIssueReportIntent(null);
                    }
                    return true;
                });
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Paired with the unbind in onStop, so the connection exists only while the fragment
            // is started.
            bindAccessoryService();
        }

        @Override
        public void onResume() {
            super.onResume();

            if (sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.signonphone_pref_title_service_provider);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            unbindAccessoryService();
        }

        /**
         * Binds this fragment to AccessoryService and registers it for accessory setup callbacks.
         * It does nothing when no application context exists, when accessories are unsupported or
         * disabled, or when a connection is already held.
         */
        private void bindAccessoryService() {
            // the application context may not be available
            if (AppContext.mContext != null) {
                // if the USB accessories are not supported or implicitly (the user has to actively enable this) not activated, nothing to do here
                if (!AccessoryService.supportsUSBAccessoryAndIsItEnabled(AppContext.mContext)) {
                    return;
                }

                // don't bind twice
                if (mAccessoryServiceConnection == null) {
                    // The listener is registered on the new connection before binding, so no setup
                    // callback is missed.
                    mAccessoryServiceConnection = new AccessoryServiceConnection();
                    mAccessoryServiceConnection.addAccessorySetupListener(this);
                } else {
                    return;
                }

                // bind accessory service
                Intent accessoryServiceIntent = new Intent(getContext(), AccessoryService.class);
                // BIND_AUTO_CREATE creates the service if it is not running yet.
                AppContext.mContext.bindService(accessoryServiceIntent, mAccessoryServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        /**
         * Undoes bindAccessoryService: unbinds, removes this fragment as listener and drops the
         * connection, so a later onStart can bind again. Repeated calls are no-ops while the
         * connection is null.
         */
        private void unbindAccessoryService() {
            if (AppContext.mContext != null && mAccessoryServiceConnection != null) {
                AppContext.mContext.unbindService(mAccessoryServiceConnection);
                mAccessoryServiceConnection.removeAccessorySetupListener(this);
                mAccessoryServiceConnection = null;
            }
        }

        /**
         * Permission results need no change on this page.
         */
        @Override
        public void onAccessoryPermissionGranted(UsbAccessory usbAccessory, boolean accessoryErrorState) {
        }

        @Override
        public void onAccessoryAttached(UsbAccessory usbAccessory, boolean isEnableAccessorySignSet) {
            // disable preference while an accessory is attached
            if (mEnableAccessorySigningPref != null) {
                // While an accessory is attached the switch cannot be changed, matching the
                // initial enabled state set in onCreatePreferences.
                mEnableAccessorySigningPref.setEnabled(false);
            }
        }

        @Override
        public void onAccessoryDetached(UsbAccessory usbAccessory) {
            // enable preference again once the accessory is gone
            if (mEnableAccessorySigningPref != null) {
                // Re-enables the switch so accessory signing can be toggled again.
                mEnableAccessorySigningPref.setEnabled(true);
            }
        }
    }
}
