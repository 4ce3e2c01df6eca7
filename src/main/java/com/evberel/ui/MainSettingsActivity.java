package com.evberel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NavUtils;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.d.e.HtcPaintingUtil;
import com.soldebex.pdf.annots.TextMarkup;
import com.evberel.enums.AppSecurityMode;
import com.evberel.extensions.ContextKt;
import com.evberel.handler.FileHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SettingsHelper;
import com.evberel.helper.listeners.CustomSettingsListener;
import com.evberel.licensing.ProductLicense;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.preference.CheckBoxPreference;
import com.evberel.preference.EditTextPreference;
import com.evberel.preference.ListPreference;
import com.evberel.preference.SwitchPreference;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.significantTransportProtocol.content.SignedInt64DataType;
import com.evberel.webservice.SSLConnectionManager;

import exceptions.ProductLicenseException;

import haibison.android.lockpattern.utils.AlpSettings;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Settings screen of the app. On multipane devices the settings overview is
 * shown in a sidebar.
 */
public class MainSettingsActivity extends SettingsViewWithActionBar implements Preference.OnPreferenceClickListener {
	/**
	 * Assigned by handleGeneralSettings whenever the licensing preference is present, so it refers
	 * to the preference of the most recently built general screen. It is static so the static
	 * handleCustomLicenseInformation can refresh its summary after the license information
	 * changes.
	 */
	private static com.evberel.preference.Preference mLicensePref;
	/**
	 * Within this class this is only cleared, in onCreate on multipane devices. When it is
	 * non-null on a tablet, the findPref helpers of the display and signature fragments search it
	 * instead of their own screen.
	 */
	static PreferenceFragmentCompat sMainPreferenceFragment;
	/**
	 * Set by handleSecuritySettings only when the set-password preference is in use. onResume and
	 * createPattern both do nothing while it is null, so a pattern can be created only after the
	 * security screen has been built once.
	 */
	private static PreferenceGroup mPreferenceSecurityGroupPatternHelper;
	/**
	 * Assigned in SignaturePreferenceFragment.setupPenSettings to that fragment's preference
	 * screen.
	 */
	static PreferenceGroup mPreferenceSignatureGroupPatternHelper;

	/**
	 * Optional hook. Every handle*Settings method passes its screen to the matching handleCustom*
	 * method once the built-in pruning is done. It is cleared in onDestroy, so it must be set
	 * again for each new settings session.
	 */
	protected static CustomSettingsListener sCustomSettingsListener;
	/**
	 * Toolbar title view, looked up in onCreate. Each fragment's onResume writes its category
	 * title into it and skips the write while it is still null.
	 */
	static TextView sSettingsToolbarTitle;
	/**
	 * Set in onStart. The signature-folder change listener uses it as the context for its error
	 * dialog, which can only appear while the activity is started.
	 */
	static Context mContext;

	/**
	 * Multipane flag from SettingsHelper. It decides which container the overview fragment goes
	 * into and where the findPref helpers look up preferences.
	 */
	static boolean mIsTablet;
	/**
	 * Reset in onCreate and set only when a new signature data folder is accepted. onDestroy reads
	 * it to decide whether the sample documents are copied to disk.
	 */
	static boolean mFolderForDocumentsChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handle*Settings methods cast AppContext.mCurrentActivity to
		// OnPreferenceClickListener for the licensing and password preferences. It must therefore
		// point at this activity before any fragment builds its screen, or the cast fails with a
		// ClassCastException.
		AppContext.mCurrentActivity = this;
		sSettingsToolbarTitle = findViewById(R.id.toolbar_title);

		// Queried once per creation. The same value goes into the fragment constructor and is used
		// later by the fragments' findPref helpers.
		mIsTablet = SettingsHelper.sharedInstance().onIsMultipane(this);

		// The field is static and outlives earlier instances of the activity, so a flag left over
		// from a previous session would trigger a copy on the next destroy.
		mFolderForDocumentsChanged = false;

		// On recreation the fragment manager restores the existing fragment. Adding a new one here
		// would stack a second overview on top of it.
		if (savedInstanceState == null) {
			if (mIsTablet) {
				// Clears any fragment reference left from an earlier session, so findPref falls
				// back to each fragment's own screen until a new one is set.
				sMainPreferenceFragment = null;
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.settings_sidebar,
								new MainSettingsFragment(mIsTablet))
						.commit();
			} else {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.settings_main,
								new MainSettingsFragment(mIsTablet))
						.commit();
			}
		}

		// Seeds the e-mail body preference with its default text before any fragment reads it.
		setInitialEmailBody();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers this activity as current again each time it becomes visible, so the casts in
		// the handle*Settings methods and the lookups through mCurrentActivity refer to it after
		// another screen has been shown on top.
		AppContext.mCurrentActivity = this;
		mContext = this;
	}

	@Override
	public void onDestroy() {
		// Clearing the static hook here keeps a listener from one session out of the next one.
		super.onDestroy();
		sCustomSettingsListener = null;

		// Returns early unless all three hold: the document folder was changed during this
		// session, the app is the client or the standalone build, and storage permission has been
		// granted. If any of them fails, nothing is copied.
		if (!mFolderForDocumentsChanged ||
			(!AppContext.isClientApp() && !AppContext.isStandaloneApp()) ||
			(!PermissionsHandler.sharedInstance().hasStoragePermission())) {

			return;
		}

		// Runs only after a valid new folder has been stored in FileHandler's static fields, so
		// the copy targets the newly chosen folder.
		FileHandler.copyAllSampleDocsFromRawToDisk();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is the action bar's up arrow. It navigates to the parent activity declared
		// for this one; every other item goes to the superclass.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Listener for all preferences to bind summary to value
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value1) -> {
		// Values arrive as Boolean or String objects, depending on the preference type, so
		// toString produces the text used for the summary.
		String stringValue = value1.toString();
		if (preference instanceof ListPreference)
		{
			int i;
			// For list preferences, look up the correct display value in
			// the preference's 'entries' list.
			ListPreference listPreference = (ListPreference) preference;
			// findIndexOfValue returns -1 when the value is not one of the entry values; the
			// summary is then set to null, which leaves the preference without a summary.
			i = listPreference.findIndexOfValue(stringValue);

			// Set the summary to reflect the new value.
			preference.setSummary(
					i >= 0
							? listPreference.getEntries()[i]
							: null);
		}
		else if (AppContext.mResources.
				getString(R.string.pref_key_custom_license_info).
				equals(preference.getKey()))
		{
			// Branch for the custom license information key, matched against the resource string
			// for that key.
			if (stringValue != null)
			{
				int len = stringValue.length();

				boolean somethingChanged = false;
				// Removes only trailing space characters; leading spaces and other whitespace
				// stay. For example, "ABC12  " has length 7, loses one space on each of two
				// passes, and ends as "ABC12" with len 5 and somethingChanged true.
				while (len > 0 && stringValue.endsWith(" ")) {
					stringValue = stringValue.substring(0, len - 1);

					--len;
					somethingChanged = true;
				}

				// The trimmed value is written to the store only when at least one space was
				// removed, so an unchanged value causes no extra write.
				if (somethingChanged) {
					AppContext.mPreferences.putString(
							AppContext.mResources.getString(R.string.pref_key_custom_license_info),
							stringValue);
				}

				preference.setSummary(stringValue);

				// Receives the trimmed text. handleCustomLicenseInformation compares it with its
				// cached copy and does nothing when the two match, so repeated binds with the same
				// value do not reload the license.
				handleCustomLicenseInformation(stringValue);


			}
		}
		else
		{
			// For all other preferences, set the summary to the value's
			// simple string representation.
			preference.setSummary(stringValue);
		}

		// Returning true tells the preference framework to accept and persist the new value.
		return true;
	};

	/**
	 * Adds an OnClickListener to the pattern preference when it has been bound and adjusts text accordingly.
	 */
	@Override
	public void onResume() {
		// Runs on every resume, so the password entry switches from "set" to "change" wording as
		// soon as a pattern exists, for example after returning from the pattern screen.
		super.onResume();

		if (mPreferenceSecurityGroupPatternHelper != null)
		{
			Preference password = mPreferenceSecurityGroupPatternHelper.
					findPreference(getString(R.string.pref_key_spectator_set_password));
			if (password != null)
			{
				// Replaces the activity-wide click listener that handleSecuritySettings attached
				// with a lambda that opens the pattern screen directly. Returning false leaves the
				// click unconsumed, so the framework's default handling still runs.
				password.setOnPreferenceClickListener(preference -> {
					createPattern();
					return false;
				});
				// isPatternSaved asks the lock pattern library for a stored pattern; any non-null
				// pattern counts as saved.
				if (isPatternSaved())
				{
					password.setTitle(getString(R.string.pref_title_spectator_change_password));
					password.setSummary(getString(R.string.pref_hint_spectator_change_password));
				}
				else
				{
					password.setTitle(getString(R.string.pref_title_spectator_set_password));
					password.setSummary(getString(R.string.pref_hint_spectator_set_password));
				}
			}
		}
	}

	/**
	 * Handles opening the License List and Pattern Set Dialogs
	 */
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Clicks are dispatched by comparing the preference key with the key resources. Both
		// branches return false, so the framework's own click handling continues after the dialog
		// or pattern screen is opened.
		if (preference.getKey().equals(AppContext.mResources.getString(R.string.pref_key_licensing)))
		{
			createPreferenceLicenseList();
		}
		else if (preference.getKey().equals(getString(R.string.pref_key_spectator_set_password)))
		{
			createPattern();
		}
		return false;
	}

	/**
	 * Shows the license entries stored by LicenseHandler as a read-only list. Nothing is shown
	 * when the license preferences are missing or empty.
	 */
	private void createPreferenceLicenseList() {
		SharedPreferences sharedPreferences = LicenseHandler.getLicensePreference();
		if (sharedPreferences != null) {
			Map<String, ?> prefs = sharedPreferences.getAll();
			if (prefs != null && prefs.size() > 0) {
				Set<String> keySet = prefs.keySet();
				int index = 0;
				// The array is sized to the number of keys and filled in the iteration order of
				// getAll's key set, which SharedPreferences does not sort. Each item is the key
				// and its value on two lines; a key "pro" with value "active" becomes
				// "pro\nactive".
				CharSequence[] licNames = new CharSequence[keySet.size()];
				for (String curKey : keySet) {
					licNames[index++] = curKey + "\n" + prefs.get(curKey);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(

						MainSettingsActivity.this);
				builder.setTitle(AppContext.mResources.
						getString(R.string.license_license));
				// The list is informational. The click listener is empty, and a list dialog built
				// with setItems closes itself when an item is tapped.
				builder.setItems(licNames,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
							}

						});

				AlertDialog alertDialog = builder.create();

				alertDialog.show();
			}
		}
	}


	/**
	 * Prunes and wires the general category. For each known key, a null result means the XML does
	 * not define that preference, so it is skipped. A preference whose isPreferenceUsed is false,
	 * or that does not apply to this build or license, is removed from the group; the rest get
	 * summaries and listeners. The custom hook runs last, on the already pruned group.
	 */
	static void handleGeneralSettings(PreferenceGroup varPreferenceSubscreen) 
	{
		EditTextPreference signatureFolderPref = 
				(EditTextPreference)varPreferenceSubscreen.findPreference(
						AppContext.mResources.getString(R.string.pref_key_sigdata_folder));
		if (signatureFolderPref != null)
		{
			if (signatureFolderPref.isPreferenceUsed() == false) 
			{
				varPreferenceSubscreen.removePreference(signatureFolderPref);
			}
			else
			{
				// The typed value is a path relative to external storage. It is accepted only if
				// its canonical form still lies under the storage root. In that case the relative
				// part goes into FileHandler's static folder and path fields and the change flag
				// is set; otherwise an error dialog is shown.
				signatureFolderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						String newPath = (String)newValue;
						
						// Storage root with a trailing separator, such as "/storage/emulated/0/".
						// The same string is used to build the candidate path and to check the
						// result.
						String sdCardRoot = Environment.getExternalStorageDirectory().
								toString()+
								File.separator;
						File setDir = new File(sdCardRoot+newPath);
						String setDirPath = null;
						try {
							// getCanonicalPath resolves ".." segments and symbolic links. If it
							// throws, setDirPath stays null and the input goes to the error
							// branch.
							setDirPath = setDir.getCanonicalPath();
						} catch (IOException e) {
						}
						// Example with root "/storage/emulated/0/": "Docs/../Sig" becomes
						// "/storage/emulated/0/Sig", contains the root and is accepted as "Sig".
						// "../x" becomes "/storage/emulated/x" and is rejected. An empty entry
						// resolves to the root without its trailing separator and is rejected as
						// well.
						if (setDirPath != null && setDirPath.contains(sdCardRoot)) 
						{
							// Removes the root prefix so the folder is stored relative to storage.
							// The full path is rebuilt below as root plus folder.
							setDirPath = setDirPath.substring(sdCardRoot.length());

							FileHandler.sPublicsigdatafolder=setDirPath;
							FileHandler.sPublicsigdatapath=
									sdCardRoot +
									setDirPath;

							preference.setSummary(FileHandler.sPublicsigdatafolder);
							signatureFolderPref.setText(FileHandler.sPublicsigdatafolder);

							// Read in onDestroy, which copies the sample documents into the new
							// folder.
							mFolderForDocumentsChanged = true;
						}
						else
						{
							AlertDialog.Builder alert = new AlertDialog.Builder(
									mContext);
							alert.setTitle(AppContext.mResources.getString(R.string.error_generic)).
									setMessage(AppContext.mResources.getString(R.string.error_invalid_start_parameters_please_reenter)).
									setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Reopens the folder editor. Then, if an earlier
											// folder has been accepted, it puts that folder back
											// as the preference text.
											signatureFolderPref.performClick();

											if (FileHandler.sPublicsigdatafolder != null && !FileHandler.sPublicsigdatafolder.isEmpty()) {
												signatureFolderPref.setText(FileHandler.sPublicsigdatafolder);
											}
										}
									}).show();
						}
						
						return true;
					}
				});
				
				
				// The summary gets its initial value from the stored path, with "" when none is
				// stored. The change listener above updates it only on later edits.
				signatureFolderPref.setSummary(
						AppContext.mPreferences.
						getString(signatureFolderPref.getKey(),
								""));
			}
		}
		
		CheckBoxPreference useSigDataFolderPref =
				(CheckBoxPreference) varPreferenceSubscreen.findPreference(
						AppContext.mResources.getString(R.string.pref_key_use_sigdata_folder));
		if (useSigDataFolderPref != null &&
				!useSigDataFolderPref.isPreferenceUsed()) {

			varPreferenceSubscreen.removePreference(useSigDataFolderPref);
		}

		EditTextPreference serverUrlPref = (EditTextPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources.getString(R.string.pref_key_server_url));
		if (serverUrlPref != null) {
			if (serverUrlPref.isPreferenceUsed() == false) {
				varPreferenceSubscreen.removePreference(serverUrlPref);
			} else {
				bindPreferenceSummaryToValue(serverUrlPref);
			}
		}

		// Bulk loading counts as allowed only when the resource default is true and this is the
		// client app; the if/else below reduces to that conjunction. The bulk-loading server field
		// and the "don't ask again" checkbox both follow this value.
		boolean bulkLoadingAllowed = AppContext.mResources.
				getBoolean(R.bool.pref_default_use_bulkloading_icon);

		if (bulkLoadingAllowed && AppContext.isClientApp()) {
			bulkLoadingAllowed = true;
		}
		else
		{
			bulkLoadingAllowed = false;
		}

		EditTextPreference bulkloadingServerPref =
				(EditTextPreference) varPreferenceSubscreen
						.findPreference(AppContext.mResources
								.getString(R.string.pref_key_bulkloading_server));
		if (bulkloadingServerPref != null) {
			if (bulkLoadingAllowed == false
					|| !bulkloadingServerPref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(bulkloadingServerPref);
			} else {
				bindPreferenceSummaryToValue(bulkloadingServerPref);
			}
		}

		CheckBoxPreference useBulkloadingTestenvPref = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_use_testenvironment));
		if (useBulkloadingTestenvPref != null) {
			if (!useBulkloadingTestenvPref.isPreferenceUsed()) {
				varPreferenceSubscreen
						.removePreference(useBulkloadingTestenvPref);
			} else {
				useBulkloadingTestenvPref
						.setOnPreferenceChangeListener((preference, newValue) -> {
							String prefURLValue;
							String bulkLoadingURLValue;
							if ((Boolean) newValue) {
								prefURLValue = AppContext.mResources
										.getString(R.string.pref_default_server4_url_testenvironment);
								bulkLoadingURLValue = AppContext.mResources
										.getString(R.string.pref_default_bulkloading_server_testenvironment);
							} else {
								prefURLValue = AppContext.mResources
										.getString(R.string.pref_default_server4_url);
								bulkLoadingURLValue = AppContext.mResources
										.getString(R.string.pref_default_bulkloading_server);
							}
							// Both URLs are written straight to the data store, so they change
							// even when the URL fields were removed from this screen.
							AppContext.mPreferences
									.putString(
											AppContext.mResources
													.getString(R.string.pref_key_server_url),
											prefURLValue);
							AppContext.mPreferences
									.putString(
											AppContext.mResources
													.getString(R.string.pref_key_bulkloading_server),
											bulkLoadingURLValue);

							// update 'value' of Server URL
							if (null != serverUrlPref) {
								// Calling the shared listener directly only refreshes the summary
								// of the field; the value was already written above.
								sBindPreferenceSummaryToValueListener
										.onPreferenceChange(serverUrlPref,
												prefURLValue);
							}

							// update 'value' of Bulkload Server URL
							if (null != bulkloadingServerPref) {
								sBindPreferenceSummaryToValueListener
										.onPreferenceChange(
												bulkloadingServerPref,
												bulkLoadingURLValue);
							}

							return true;
						});
			}
		}
		

		EditTextPreference serverUsernamePref = (EditTextPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_server_username));
		if (serverUsernamePref != null) {
			if (serverUsernamePref.isPreferenceUsed() == false) {
				varPreferenceSubscreen.removePreference(serverUsernamePref);
			} else {
				bindPreferenceSummaryToValue(serverUsernamePref);
			}
		}

		// For a password field, bindPreferenceSummaryToValue attaches the listener but skips
		// setting the initial summary.
		EditTextPreference serverPasswordPref = (EditTextPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_server_password));
		if (serverPasswordPref != null) {
			if (serverPasswordPref.isPreferenceUsed() == false) {
				varPreferenceSubscreen.removePreference(serverPasswordPref);
			} else {
				bindPreferenceSummaryToValue(serverPasswordPref);
			}
		}

		// Binding this preference calls the shared listener at once with the stored value. That
		// trims the value and passes it to handleCustomLicenseInformation, which reloads the
		// license only if the value differs from the cached copy.
		EditTextPreference customLicenseInfo = (EditTextPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_custom_license_info));
		if (customLicenseInfo != null) {
			if (customLicenseInfo.isPreferenceUsed() == false) {
				varPreferenceSubscreen.removePreference(customLicenseInfo);
			} else {
				bindPreferenceSummaryToValue(customLicenseInfo);
			}
		}

		// Removed in the standalone app or when unused. The single | evaluates both operands, so
		// isPreferenceUsed is called in either case.
		CheckBoxPreference serverUseNTLMAuthenticationPref = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_use_ntlm_authentication));
		if (serverUseNTLMAuthenticationPref != null) {
			if (AppContext.isStandaloneApp()
					| !serverUseNTLMAuthenticationPref.isPreferenceUsed()) {
				varPreferenceSubscreen
						.removePreference(serverUseNTLMAuthenticationPref);
			}
		}


		CheckBoxPreference serverSaveAllCredentialsPref = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_server_save_all_credentials));
		if (serverSaveAllCredentialsPref != null) {
			if (AppContext.isStandaloneApp()
					| !serverSaveAllCredentialsPref.isPreferenceUsed()) {
				varPreferenceSubscreen
						.removePreference(serverSaveAllCredentialsPref);
			}
		}

		// Uses the bulkLoadingAllowed value computed above, so this checkbox shows up only
		// together with the bulk-loading server field.
		CheckBoxPreference bulkloadingNotAskOnStartPref = 
				(CheckBoxPreference)varPreferenceSubscreen.findPreference(
						AppContext.mResources.getString(R.string.pref_key_bulkloading_dialog_dont_show_again));
		if (bulkloadingNotAskOnStartPref != null)
		{
			if (!bulkLoadingAllowed 
					|| !bulkloadingNotAskOnStartPref.isPreferenceUsed()) 
			{
				varPreferenceSubscreen.removePreference(bulkloadingNotAskOnStartPref);
			}
		}

		// This list and the two after it show the label of the selected entry as their summary
		// once bound.
		ListPreference savePref = (ListPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_save_file_mode));       
		if(savePref != null) {
			if(!savePref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(savePref);
			}
			else {
				bindPreferenceSummaryToValue(savePref);
			}
		}

		ListPreference sendPref = (ListPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_send_file_mode));  
		if(sendPref != null) {
			if(!sendPref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(sendPref);
			}
			else {
				bindPreferenceSummaryToValue(sendPref);
			}
		}

		ListPreference viewInPref = (ListPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_viewin_file_mode));
		if(viewInPref != null) {
			if(!viewInPref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(viewInPref);
			}
			else {
				bindPreferenceSummaryToValue(viewInPref);
			}
		}
		
		// One license check governs both e-mail fields, so the subject and the body are removed or
		// kept together.
		boolean allowEmailSubjectAndBodyChanges =
				LicenseCombinationHandler.sharedInstance().allowEmailSubjectAndBodyChanges();
		EditTextPreference emailSubjectPref = (EditTextPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_email_subject));
		if(emailSubjectPref != null) {
			if(!allowEmailSubjectAndBodyChanges || !emailSubjectPref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(emailSubjectPref);
			}
			else {
				bindPreferenceSummaryToValue(emailSubjectPref);
			}
		}
		
		EditTextPreference emailBodyPref = (EditTextPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_email_body));
		if(emailBodyPref != null) {
			if(!allowEmailSubjectAndBodyChanges || !emailBodyPref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(emailBodyPref);
			}
			else {
				bindPreferenceSummaryToValue(emailBodyPref);
			}
		}

		// Kept in a static field so handleCustomLicenseInformation can refresh this summary later.
		// Clicks go to onPreferenceClick of the current activity, which opens the license list.
		mLicensePref = (com.evberel.preference.Preference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_licensing));
		if(mLicensePref != null) {
			if(!mLicensePref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(mLicensePref);
			}
			else {
				mLicensePref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) AppContext.mCurrentActivity);
				// The summary shows the e-mail and device id string from DeviceUuidFactory.
				// handleCustomLicenseInformation sets the same summary again after a license
				// change.
				mLicensePref.setSummary(DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext));
			}
		}

		SwitchPreference useAutoSyncPref = (SwitchPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_autosync));
		if(useAutoSyncPref != null) {
			// The auto-sync switch exists only in the client app. The interval field below is
			// removed in the standalone app, and bound to its summary otherwise.
			if(!AppContext.isClientApp() || !useAutoSyncPref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(useAutoSyncPref);
			}
		}
		EditTextPreference useAutoSyncIntervalPref = (EditTextPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_autosync_intervall));
		if(useAutoSyncIntervalPref != null) {
			if(AppContext.isStandaloneApp() || !useAutoSyncIntervalPref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(useAutoSyncIntervalPref);
			}
			else {
				bindPreferenceSummaryToValue(useAutoSyncIntervalPref);
			}
		}

		CheckBoxPreference debugLogPref =
				(CheckBoxPreference) varPreferenceSubscreen.findPreference(
						AppContext.mResources.getString(R.string.pref_key_enable_debug_log));
		if (debugLogPref != null) {
			// The debug log checkbox is never removed here. Its listener copies the new state into
			// SIGNificantLog.sEnableDebugLog so logging changes at once, and returns true so the
			// value is also persisted.
			debugLogPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object enabled) {
					SIGNificantLog.sEnableDebugLog = (Boolean)enabled;
					return true;
				}
			});
		}

		if (sCustomSettingsListener != null)
		{
			sCustomSettingsListener.handleCustomGeneralSettings(varPreferenceSubscreen);
		}
	}
	
	/**
	 * Prunes the display category with the same remove-or-bind pattern. Several options are
	 * client-only because they are removed in the standalone app. The custom hook runs before the
	 * last two options are handled, so those two are pruned after the hook.
	 */
	static void handleDisplaySettings(PreferenceGroup varPreferenceSubscreen) 
	{
		CheckBoxPreference prefShowInfoGuide = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_showinfoguide));
		if (prefShowInfoGuide != null)
		{
			if (AppContext.isStandaloneApp()
					| !prefShowInfoGuide.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(prefShowInfoGuide);
			}
		}

		CheckBoxPreference prefPreserveActiveDocument = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_preserve_active_document));
		if (prefPreserveActiveDocument != null)
		{
			if (!prefPreserveActiveDocument.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(prefPreserveActiveDocument);
			}
		}

		CheckBoxPreference prefShowSyncButton = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_show_sync_button));
		if (prefShowSyncButton != null)
		{
			if (AppContext.isStandaloneApp()
					| !prefShowSyncButton.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(prefShowSyncButton);
			}
		}

		CheckBoxPreference prefActionbarFinishAndRejectButtons = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_actionbar_finish_reject_buttons));
		if (prefActionbarFinishAndRejectButtons != null)
		{
			if (AppContext.isStandaloneApp()
					| !prefActionbarFinishAndRejectButtons.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(prefActionbarFinishAndRejectButtons);
			}
		}

		// Graphics resolution list, bound so its summary shows the selected entry label.
		ListPreference pref = (ListPreference) varPreferenceSubscreen.findPreference(
				AppContext.mResources.getString(R.string.pref_key_gfx_resolution));
		if(pref != null) {
			if(!pref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(pref);
			}
			else {
				bindPreferenceSummaryToValue(pref);
			}
		}

		CheckBoxPreference prefUseFolderForAttachment = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_combine_folder));
		if (prefUseFolderForAttachment != null)
		{
			if (!prefUseFolderForAttachment.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(prefUseFolderForAttachment);
			}
		}

		ListPreference workstepComparatorType = (ListPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_workstep_comparator_type_selection));
		if (workstepComparatorType != null) {
			if(!workstepComparatorType.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(workstepComparatorType);
			}
			else {
				// The entry arrays are replaced before bindPreferenceSummaryToValue, so the
				// summary lookup searches the replaced values. The entries and values arrays must
				// stay the same length and in the same order, because ListPreference pairs them by
				// index.
				if (AppContext.isClientApp()) {
					workstepComparatorType.setEntries(R.array.workstep_comparator_names_standalone);
					workstepComparatorType.setEntryValues(R.array.pref_default_workstep_comparator_types_entry_keys_standalone);
				}
				else if (AppContext.isClientApp()) {
					workstepComparatorType.setEntries(R.array.workstep_comparator_names);
					workstepComparatorType.setEntryValues(R.array.pref_default_workstep_comparator_types_entry_keys);
				}
				bindPreferenceSummaryToValue(workstepComparatorType);
			}
		}

		CheckBoxPreference useFolderCategoryPref = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources.getString(R.string.pref_key_enable_folder_category));
		if (useFolderCategoryPref != null && !useFolderCategoryPref.isPreferenceUsed())
		{
			varPreferenceSubscreen.removePreference(useFolderCategoryPref);
		}

		CheckBoxPreference simpleColorPickerPref = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_use_simple_color_picker));
		if (simpleColorPickerPref != null) {
			if (!simpleColorPickerPref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(simpleColorPickerPref);
			}
		}

		// Any preferences the hook adds or changes are still subject to the two checks that
		// follow.
		if (sCustomSettingsListener != null)
		{
			sCustomSettingsListener.handleCustomDisplaySettings(varPreferenceSubscreen);
		}

		CheckBoxPreference publicAdHocPicAsTaskPref =
				(CheckBoxPreference)varPreferenceSubscreen.findPreference(
						AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask));
		if (publicAdHocPicAsTaskPref != null)
		{
			// The ad hoc picture-as-task option is shown only in the standalone app.
			if (!AppContext.isStandaloneApp() || !publicAdHocPicAsTaskPref.isPreferenceUsed())
			{
				varPreferenceSubscreen.removePreference(publicAdHocPicAsTaskPref);
			}
		}

		CheckBoxPreference prefUseVertScrolling = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_document_viewer_use_vertical_scrolling));
		if (prefUseVertScrolling != null
				&& !prefUseVertScrolling.isPreferenceUsed()) {
			varPreferenceSubscreen.removePreference(prefUseVertScrolling);
		}
	}
	
	/**
	 * Prunes the attachment category: the photo size and the maximum attachment size lists, then
	 * the custom hook.
	 */
	static void handleAttachmentSettings(PreferenceGroup varPreferenceSubscreen) 
	{
		ListPreference pref = (ListPreference) varPreferenceSubscreen.findPreference(
				AppContext.mResources.getString(R.string.pref_key_fotoSize));
		if(pref != null) {
			if(!pref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(pref);
			}
			else {
				bindPreferenceSummaryToValue(pref);
			}
		}

		ListPreference maxAttachmentSizePref =
				(ListPreference) varPreferenceSubscreen.findPreference(
						AppContext.mResources.getString(R.string.pref_key_max_attachment_size));
		if(maxAttachmentSizePref != null) {
			if(!maxAttachmentSizePref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(maxAttachmentSizePref);
			}
			else {
				bindPreferenceSummaryToValue(maxAttachmentSizePref);
			}
		}

		if (sCustomSettingsListener != null)
		{
			sCustomSettingsListener.handleCustomAttachmentSettings(varPreferenceSubscreen);
		}
	}
	
	static void handleSignatureSettings(PreferenceGroup varPreferenceSubscreen) 
	{
		// These two bindings run without a used check, and bindPreferenceSummaryToValue ignores a
		// null preference. setupPenSettingsInternal can still remove both preferences later on
		// small screens.
		bindPreferenceSummaryToValue(varPreferenceSubscreen.findPreference(AppContext.mResources
				.getString(R.string.pref_key_rightlefthanded)));
		bindPreferenceSummaryToValue(varPreferenceSubscreen.findPreference(AppContext.mResources
				.getString(R.string.pref_key_sigfieldSize)));
		
		CheckBoxPreference prefDemoLicense = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_DemoLicense));
		if (prefDemoLicense != null)
		{
			if (!prefDemoLicense.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(prefDemoLicense);
			}
		}
		
		ListPreference pref = (ListPreference) varPreferenceSubscreen.findPreference(
				AppContext.mResources.getString(R.string.pref_key_leftrightlanguage));
		if(pref != null) {
			if(!pref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(pref);
			}
			else {
				bindPreferenceSummaryToValue(pref);
			}
		}

		// The location checkbox is removed only when unused. The ask-for-location option below
		// also depends on the device's location setting.
		CheckBoxPreference prefUseLocation = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_use_location));
		if (prefUseLocation != null)
		{
			if (!prefUseLocation.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(prefUseLocation);
			}
		}

		CheckBoxPreference prefAsk4Location = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_ask_4_location));
		if (prefAsk4Location != null &&
				(!prefAsk4Location.isPreferenceUsed() || !LocationHandler.isLocationEnabled()))
		{//no use to show the option if location is disabled on device
			varPreferenceSubscreen.removePreference(prefAsk4Location);
		}

		CheckBoxPreference prefShowLocationAndDateInSig = (CheckBoxPreference) varPreferenceSubscreen
				.findPreference(AppContext.mResources
						.getString(R.string.pref_key_show_date_location_signature));
		if (prefShowLocationAndDateInSig != null &&
				!prefShowLocationAndDateInSig.isPreferenceUsed()) {

			varPreferenceSubscreen.removePreference(prefShowLocationAndDateInSig);
		}


		pref = (ListPreference) varPreferenceSubscreen.findPreference(
				AppContext.mResources.getString(R.string.pref_key_sigthickness));
		if(pref != null) {
			if(!pref.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(pref);
			}
			else {
				bindPreferenceSummaryToValue(pref);
			}
		}

		// A resource switch that, when false, hides the signature colour list in every build,
		// whatever its used flag.
		boolean allowChangeSigColor =
				AppContext.mResources.getBoolean(R.bool.pref_default_allow_change_sig_color);

		pref = (ListPreference) varPreferenceSubscreen.findPreference(
				AppContext.mResources.getString(R.string.pref_key_sigcolor));
		if(pref != null) {
			if(!pref.isPreferenceUsed() || !allowChangeSigColor) {
				varPreferenceSubscreen.removePreference(pref);
			}
			else {
				bindPreferenceSummaryToValue(pref);
			}
		}

		CheckBoxPreference enterSignatureOnDocTaskClickedPref =
				(CheckBoxPreference) varPreferenceSubscreen.findPreference(
						AppContext.mResources.getString(R.string.pref_key_enter_signature_on_task_clicked));
		if (enterSignatureOnDocTaskClickedPref != null &&
				!enterSignatureOnDocTaskClickedPref.isPreferenceUsed())
		{
			varPreferenceSubscreen.removePreference(enterSignatureOnDocTaskClickedPref);
		}
		

		CheckBoxPreference publicAdHocSignAsTaskPref =
				(CheckBoxPreference)varPreferenceSubscreen.findPreference(
						AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask));
		if (publicAdHocSignAsTaskPref != null)
		{
			// The ad hoc sign-as-task option is shown only in the standalone app; the
			// immediate-sign switch below only in the client app.
			if (!AppContext.isStandaloneApp() || !publicAdHocSignAsTaskPref.isPreferenceUsed())
			{
				varPreferenceSubscreen.removePreference(publicAdHocSignAsTaskPref);
			}
		}

		SwitchPreference useImmediateSignConnectionPref =
				(SwitchPreference) varPreferenceSubscreen.findPreference(
						AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection));
		if (useImmediateSignConnectionPref != null)
		{
			if (!AppContext.isClientApp() || !useImmediateSignConnectionPref.isPreferenceUsed())
			{
				varPreferenceSubscreen.removePreference(useImmediateSignConnectionPref);
			}
		}

		SwitchPreference prefUseModificationSigstate =
				(SwitchPreference) varPreferenceSubscreen.findPreference(
						AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature));
		// The option to allow modifications after signing is kept only in the standalone app.
		if (prefUseModificationSigstate != null &&
				(!AppContext.isStandaloneApp() || !prefUseModificationSigstate.isPreferenceUsed())) {
			varPreferenceSubscreen.removePreference(prefUseModificationSigstate);
		}




		if (sCustomSettingsListener != null)
		{
			sCustomSettingsListener.handleCustomSignatureSettings(varPreferenceSubscreen);
		}
	}

	/**
	 * Decides how the pen-related preferences behave. On a pen device where finger signing is
	 * allowed, the pen-mode preference stays, and palm protection and automatic pen detection are
	 * enabled only while pen mode is off. Otherwise pen mode is reported as deleted and the other
	 * two are enabled. Only the second path goes on to remove the handedness and field-size
	 * preferences on small screens.
	 */
	static void setupPenSettingsInternal(boolean hasPenDevicePrecondition,
										 PreferenceGroup preferences,
										 Preference usePenModePreference,
										 final Preference finalUsePalmProtectPref,
										 final Preference finalUseAutoPenDetectPref,
										 Preference rightLeftHandedPreference,
										 Preference signatureFieldSizePreference)
	{
		Resources resources = AppContext.mResources;
		
		boolean allowedToUseFinger = 
				AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign);
		
		// Both conditions are needed to keep the choice between pen and finger. If the device has
		// no pen, or the finger-allowed resource is false, the else branch runs.
		if(hasPenDevicePrecondition && allowedToUseFinger)
		{
			// Reads the stored pen mode with the resource default as the fallback. With pen mode
			// true, palm protection and auto pen detection start out disabled.
			final boolean usePenMode =
					AppContext.mPreferences.getBoolean(
                    resources.getString(R.string.pref_key_usepenmode),
                    resources.getBoolean(R.bool.pref_default_usepenmode));
			
			if(finalUsePalmProtectPref != null)
			{
				// set usePalmProtect pref according to the usePenMode pref
				finalUsePalmProtectPref.setEnabled(!usePenMode);
				// Clearing the XML dependency leaves the enabled state to this method and the
				// listener below alone, so the framework does not override it when pen mode
				// changes.
				finalUsePalmProtectPref.setDependency(null);
			}
			
			// set useAutoPenDetect pref according to the usePenMode pref
			if(finalUseAutoPenDetectPref != null)
			{
				finalUseAutoPenDetectPref.setEnabled(!usePenMode);
				finalUseAutoPenDetectPref.setDependency(null);
			}

			// register listener for changes of the usePenMode pref
			usePenModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				// Keeps the two options in step with the toggle: switching pen mode from true to
				// false enables both of them. Returning true persists the new pen mode.
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean usePenMode = (Boolean) newValue;
					// set usePalmProtect pref according to the usePenMode pref
					finalUsePalmProtectPref.setEnabled(!usePenMode);
					finalUseAutoPenDetectPref.setEnabled(!usePenMode);
					
					return true;
				}
			});
			// Returns early, so on these devices the handedness and signature-field-size
			// preferences are never removed, whatever the screen size.
			return;
		}
		else
		{
			// remove the usePenMode Preference from the preferences list
			if(usePenModePreference != null)
			{
				// The pen-mode preference is disabled and removed only when
				// PenDeviceDetector.isAskPenAsDefaultSet() is true; otherwise it stays on the
				// screen.
				if (PenDeviceDetector.isAskPenAsDefaultSet())
				{
					usePenModePreference.setEnabled(false);
					preferences.removePreference(usePenModePreference);
				}

				// Called whenever the pen-mode preference exists on this path, whether or not it
				// was removed above.
				PenDeviceDetector.penDeleted();

				if(finalUsePalmProtectPref != null)
				{
					finalUsePalmProtectPref.setEnabled(true);
					finalUsePalmProtectPref.setDependency(null);
				}

				if(finalUseAutoPenDetectPref != null)
				{
					finalUseAutoPenDetectPref.setEnabled(true);
					finalUseAutoPenDetectPref.setDependency(null);
				}
			}
		}

		// The comparison uses <=, so a screen whose diagonal equals MIN_STYLUSMODE_SCREENDIAGONAL
		// counts as small and loses both preferences.
		if (Calculate.CalcScreenDiagonal(resources) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
			if (rightLeftHandedPreference != null) {
				rightLeftHandedPreference.setEnabled(false);
				preferences.removePreference(rightLeftHandedPreference);
			}
			if (signatureFieldSizePreference != null) {
				signatureFieldSizePreference.setEnabled(false);
				preferences.removePreference(signatureFieldSizePreference);
			}
		}

		SIGNificantLog.d("MainSettingsActivity setupPenSettings, pen preferences removed!");
	}
	
	/**
	 * Prunes the security category: the spectator-mode options, the pattern password entry, the
	 * client certificate reset and the app security mode list. The custom hook runs before the
	 * security mode list is handled.
	 */
	static void handleSecuritySettings(PreferenceGroup preferenceScreen)
	{
		com.evberel.preference.SwitchPreference prefSpectatorMode =
				(com.evberel.preference.SwitchPreference)preferenceScreen.
														findPreference(
																AppContext.mResources.
																getString(R.string.pref_key_spectator_mode));
		if (prefSpectatorMode != null) {
			if (!prefSpectatorMode.isPreferenceUsed()) {
				preferenceScreen.removePreference(prefSpectatorMode);

			}
		}

		com.evberel.preference.ListPreference prefSpectatorModeTime =
				(com.evberel.preference.ListPreference)preferenceScreen.
									findPreference(
											AppContext.mResources.
													getString(R.string.pref_key_spectator_mode_time));
		if (prefSpectatorModeTime != null) {
			if (!prefSpectatorModeTime.isPreferenceUsed()) {
				preferenceScreen.removePreference(prefSpectatorModeTime);
			}
			else {
				MainSettingsActivity.bindPreferenceSummaryToValue(prefSpectatorModeTime);
			}
		}

		com.evberel.preference.CheckBoxPreference prefSpectatorModePwdBeforeLock =
				(com.evberel.preference.CheckBoxPreference) preferenceScreen
										.findPreference(AppContext.mResources.
												getString(R.string.pref_key_spectator_password_before_lock));
		
		if (prefSpectatorModePwdBeforeLock != null) {
			if (!prefSpectatorModePwdBeforeLock.isPreferenceUsed()) {
				preferenceScreen.
						removePreference(prefSpectatorModePwdBeforeLock);
			}
		}



		com.evberel.preference.CheckBoxPreference prefSpectatorModeStealth =
				(com.evberel.preference.CheckBoxPreference)preferenceScreen.
							findPreference(AppContext.mResources.
									getString(R.string.pref_key_stealth_mode));
		if (prefSpectatorModeStealth != null) {
			if (!prefSpectatorModeStealth.isPreferenceUsed()) {
				preferenceScreen.removePreference(prefSpectatorModeStealth);
			}
		}

        com.evberel.preference.CheckBoxPreference prefSpectatorModeAttachments =
				(com.evberel.preference.CheckBoxPreference)preferenceScreen.
									findPreference(AppContext.mResources.
											getString(R.string.pref_key_spectator_mode_attachments));
		if (prefSpectatorModeAttachments != null) {
			if (!prefSpectatorModeAttachments.isPreferenceUsed()) {
				preferenceScreen.removePreference(prefSpectatorModeAttachments);
			}
		}

		com.evberel.preference.Preference prefSpectatorPassword = (com.evberel.preference.Preference) preferenceScreen.
				findPreference(AppContext.mResources.
						getString(R.string.pref_key_spectator_set_password));
		if (null != prefSpectatorPassword) {
			if (prefSpectatorPassword.isPreferenceUsed()) {
                // The group is stored only when the password entry is used. That is what lets
                // onResume and createPattern find the entry and the stealth-mode checkbox later.
                MainSettingsActivity.mPreferenceSecurityGroupPatternHelper = preferenceScreen;
                // Clicks reach onPreferenceClick, which starts pattern creation. onResume later
                // replaces this with a lambda that does the same.
                prefSpectatorPassword.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) AppContext.mCurrentActivity);
				// The title and summary read "change" when a pattern already exists and "set"
				// otherwise; onResume repeats this check.
				if(isPatternSaved()) {
					prefSpectatorPassword.setTitle(AppContext.mResources.
							getString(R.string.pref_title_spectator_change_password));
					prefSpectatorPassword.setSummary(AppContext.mResources.
							getString(R.string.pref_hint_spectator_change_password));
				}
				else
				{
					prefSpectatorPassword.setTitle(AppContext.mResources.
							getString(R.string.pref_title_spectator_set_password));
					prefSpectatorPassword.setSummary(AppContext.mResources.
							getString(R.string.pref_hint_spectator_set_password));
				}
			} else {
				preferenceScreen.removePreference(prefSpectatorPassword);
			}
		}

		com.evberel.preference.Preference prefResetClientCertificate = (com.evberel.preference.Preference) preferenceScreen.
				findPreference(AppContext.mResources.
						getString(R.string.pref_key_reset_client_certificate));
		if (null != prefResetClientCertificate)
		{
			if (AppContext.isClientApp() &&
					AppContext.mResources.getBoolean(R.bool.pref_default_use_client_certificate_from_keychain_for_ssl_connections))
			{
				// Offered only in the client app when the resource enables client certificates
				// from the keychain. The click resets the stored client certificate and returns
				// true, so the click counts as handled.
				prefResetClientCertificate.setOnPreferenceClickListener(preference -> {
					boolean clientCertificateReset = false;
					SSLConnectionManager.resetClientCertificate();
					clientCertificateReset = true;
					return clientCertificateReset;
				});
			}
			else
			{
				preferenceScreen.removePreference(prefResetClientCertificate);
			}
		}

		if (sCustomSettingsListener != null)
		{
			sCustomSettingsListener.handleCustomSecuritySettings(preferenceScreen);
		}



		ListPreference appSecurityModePref = (ListPreference)preferenceScreen.
				findPreference(AppContext.mResources.getString(R.string.pref_key_app_security_mode));

		if (appSecurityModePref != null)
		{
			// Entry values become the numeric values of three AppSecurityMode constants, as
			// strings, in the order None, SecuringThumbnail, SecuringScreenshot. The XML entries
			// must list their labels in the same order. The values are set before the used check,
			// so even a preference that is then removed has them.
			appSecurityModePref.setEntryValues(new String[] {
					String.valueOf(AppSecurityMode.None.getValue()),
					String.valueOf(AppSecurityMode.SecuringThumbnail.getValue()),
					String.valueOf(AppSecurityMode.SecuringScreenshot.getValue())}
			);

			if (appSecurityModePref.isPreferenceUsed())
			{
				// The option is kept only when the host application class is
				// SIGNificantApplication; under any other Application class it is removed.
				String appClassname = AppContext.mContext.getApplicationInfo().className;
				if (SIGNificantApplication.class.getName().equals(appClassname))
				{
					MainSettingsActivity.bindPreferenceSummaryToValue(appSecurityModePref);
				}
				else
				{
					preferenceScreen.removePreference(appSecurityModePref);
				}
			}
			else
			{
				preferenceScreen.removePreference(appSecurityModePref);
			}
		}
	}

	/**
	 * Prunes the envelope category. Ad hoc envelope creation is client-only, and the three
	 * document reference and navigation options are removed in the standalone app. The custom hook
	 * runs last.
	 */
	static void handleEnvelopeSettings(PreferenceGroup varPreferenceSubscreen) 
	{
		SwitchPreference adHocEnvelopeCreationPref =
				(SwitchPreference) varPreferenceSubscreen.findPreference(
						AppContext.mResources.getString(
								R.string.pref_key_allow_adhoc_envelope_creation));
		if (adHocEnvelopeCreationPref != null)
		{
			if (!AppContext.isClientApp() ||
					!adHocEnvelopeCreationPref.isPreferenceUsed()) {

				varPreferenceSubscreen.removePreference(adHocEnvelopeCreationPref);
			}
		}

		CheckBoxPreference useCurrentDocumentReference = 
				(CheckBoxPreference) varPreferenceSubscreen.
				findPreference(AppContext.mResources.
						getString(R.string.pref_key_use_currentDocRef_for_appendAttach));
		if (useCurrentDocumentReference != null)
		{
			if (AppContext.isStandaloneApp() | !useCurrentDocumentReference.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(useCurrentDocumentReference);
			}
		}

		CheckBoxPreference viewCurrentDocumentReferenceIn = 
				(CheckBoxPreference) varPreferenceSubscreen.
				findPreference(AppContext.mResources.
						getString(R.string.pref_key_view_currentDocRef_in));
		if (viewCurrentDocumentReferenceIn != null)
		{
			if (AppContext.isStandaloneApp() | !viewCurrentDocumentReferenceIn.isPreferenceUsed()) {
				varPreferenceSubscreen.removePreference(viewCurrentDocumentReferenceIn);
			}
		}

		CheckBoxPreference showEnvelopeBackNext = 
				(CheckBoxPreference) varPreferenceSubscreen.
				findPreference(AppContext.mResources.
						getString(R.string.pref_key_show_envelope_back_next));
		if (showEnvelopeBackNext != null)
		{
			if (AppContext.isStandaloneApp() | !showEnvelopeBackNext.isPreferenceUsed()) 
			{
				varPreferenceSubscreen.removePreference(showEnvelopeBackNext);
			}
		}
		
		if (sCustomSettingsListener != null)
		{
			sCustomSettingsListener.handleCustomEnvelopeSettings(varPreferenceSubscreen);
		}
	}

    private void setInitialEmailBody() {
        // The default text is the email_text resource formatted with the app name.
        String emailBodyText = AppContext.mResources.getString(R.string.email_text, AppContext.getAppName());
        String emailBodyPref = AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_email_body), "");
        // The default is written only when the stored body is empty, so text the user entered is
        // never replaced. The key is resolved through mCurrentActivity, which onCreate set to this
        // activity just before.
        if (emailBodyPref.equals("")) {
            AppContext.mPreferences.putString(AppContext.mCurrentActivity.getString(R.string.pref_key_email_body), emailBodyText);
        }
    }

    /**
     * Caches changed custom license information and, in the standalone app,
     * reloads the product license to update the licensed state.
     */
    private static void handleCustomLicenseInformation(String license) {
        // The cache lives in encrypted shared preferences named "CachedPreferences". If that store
        // or the license is null, nothing happens.
        SharedPreferences sharedPreferences = ContextKt.getEncryptedSharedPreferences(AppContext.mContext, "CachedPreferences");
        if (license != null && sharedPreferences != null) {
            // Acts only when the new text differs from the cached copy, with "" when no copy
            // exists. The new text is then stored with apply, which writes in the background.
            if (!sharedPreferences.getString("custom_license_information", "").equals(license)) {
                sharedPreferences.edit().putString("custom_license_information", license).apply();

                // Only the standalone app reloads and checks the product license file here.
                if(AppContext.isStandaloneApp())
                {
                    Object[] decoded = new Object[1];
                    // decryptString writes the file name of the license into decoded[0]; 17239 is
                    // passed on as its offset argument.
                    decryptString("\u3b27\u7875\ubd86\uf12b\u3679\u6b8b\uaf24", 17239, decoded);
                    // The license file is expected in the app's private files directory under the
                    // decoded name.
                    String filepathForLicenseFile = AppContext.mContext.getFilesDir().getAbsolutePath() + File.separator + ((String) decoded[0]).intern();
                    ProductLicense pl = ProductLicense.loadFromFile(filepathForLicenseFile);
                    boolean licensedState = false;
                    if (pl != null)
                    {
                        try {
                            // A valid license is registered with LicenseHandler, and only that
                            // case sets licensedState to true. An invalid license or a
                            // ProductLicenseException leaves it false.
                            if (pl.checkValid()) {
                                LicenseHandler.setProductLicense(pl);
                                licensedState = true;
                                SIGNificantLog.d("ProductLicense IS VALID!");
                            }
                            else
                            {
                                SIGNificantLog.w("Significant", "ProductLicense is not valid!");
                            }
                        } catch (ProductLicenseException e) {
                            e.printStackTrace();
                            SIGNificantLog.w("Significant", "ProductLicense is not valid!");
                        }
                    }
                    else
                    {
                        SIGNificantLog.w("Significant", "found no ProductLicense file!");
                    }

                    // Called on every standalone path, so a missing or invalid file sets the
                    // licensed state to false and replaces any earlier value.
                    LicenseHandler.setLicensedState(licensedState);
                }

                // Refreshes the licensing summary only when that preference is in use, so the
                // e-mail and device id string reflects the new license.
                if(mLicensePref != null && mLicensePref.isPreferenceUsed()) {
                    mLicensePref.setSummary(DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext));
                }
            }
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SIGNificantLog.d("Significant: onRequestPermissionsResult");
		// Results go to PermissionsHandler after the superclass, so its state is updated whenever
		// this activity receives the callback.
		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Attaches the shared summary listener, then calls it once with the stored value so the
	 * summary is correct at once. A null preference is ignored. A password field gets the listener
	 * but no initial summary. The stored value is read as a string with "" as the default.
	 */
	protected static void bindPreferenceSummaryToValue(Preference preference) {
		String value;

		if (null != preference) {
			preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

			if (preference instanceof EditTextPreference && ((EditTextPreference) preference).isPasswordField()) {
				return;
			}

			// Trigger the listener immediately with the preference's
			// current value.
			value = AppContext.mPreferences.getString(preference.getKey(), "");
			sBindPreferenceSummaryToValueListener.onPreferenceChange(
					preference,
					value);
		}
	}


	/**
	 * Does nothing until handleSecuritySettings has stored the security group. The lock pattern
	 * settings must be written before startActivity so the pattern screen reads them: auto-save is
	 * turned on, and stealth mode follows the stealth checkbox, which counts as off when missing
	 * or unchecked.
	 */
	private void createPattern() 
	{
		if (mPreferenceSecurityGroupPatternHelper != null)
		{
			AlpSettings.Security.setAutoSavePattern(AppContext.mContext, true);
	
			CheckBoxPreference preference =
					(CheckBoxPreference) mPreferenceSecurityGroupPatternHelper
							.findPreference(getString(
									R.string.pref_key_stealth_mode));
			AlpSettings.Display.setStealthMode(AppContext.mContext,
											   preference != null && preference.isChecked());
	
			Intent intent =
					new Intent(SIGNificantLockpatternActivity.ACTION_CREATE_PATTERN,
							   null, 
							   AppContext.mContext, 
							   SIGNificantLockpatternActivity.class);
			// The pattern screen is started with the create action; onResume then updates the
			// password entry when this activity comes back.
			startActivity(intent);
		}
	}
	
	private static boolean isPatternSaved() {
		// A pattern counts as saved when the library returns any non-null value for the stored
		// pattern.
		return AlpSettings.Security.getPattern(AppContext.mContext) != null;
	}

	/**
	 * Overview fragment shown in the sidebar or in the main container. The public no-argument
	 * constructor lets the framework recreate it after a configuration change; the activity uses
	 * the isTablet constructor.
	 */
	public static class MainSettingsFragment extends TabletSettingsOverviewFragment
	{
		public MainSettingsFragment()
		{
		}

		protected MainSettingsFragment(boolean isTablet)
		{
			super(isTablet);
		}

		@Override
		public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
		{
			// Setting the data store before the XML is loaded makes every preference read and
			// write AppContext.mPreferences instead of the default SharedPreferences. Each
			// category fragment below does the same first.
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

			// The client app and the standalone app load different overview layouts.
			if(AppContext.isClientApp())
			{
				// Load the preferences from an XML resource
				setPreferencesFromResource(R.xml.pref_main_settings, rootKey);
			}
			else
			{
				setPreferencesFromResource(R.xml.pref_main_settings_standalone, rootKey);
			}
		}

		@Override
		public void onResume()
		{
			super.onResume();
			// The title view is null until the activity's onCreate has looked it up, so the write
			// is skipped in that case.
			if (sSettingsToolbarTitle != null)
			{
				sSettingsToolbarTitle.setText(R.string.title_activity_main_settings);
			}
		}
	}

	/**
	 * This fragment shows general preferences only.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragmentCompat
	{

		@Override
		public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

			// The XML has to be loaded before handleGeneralSettings runs, because that method
			// prunes and wires the screen it receives.
			addPreferencesFromResource(R.xml.pref_main_general);

			handleGeneralSettings(getPreferenceScreen());

		}

		@Override
		public void onResume()
		{
			super.onResume();
			if (sSettingsToolbarTitle != null)
			{
				sSettingsToolbarTitle.setText(R.string.pref_title_mainPrefs);
			}
		}
	}

	/**
	 * This fragment shows display preferences only.
	 */
	public static class DisplayPreferenceFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

			addPreferencesFromResource(R.xml.pref_main_display);

			// Runs the shared pruning first. The finish/reject handling that follows is only for
			// the client app.
			handleDisplaySettings(getPreferenceScreen());

			if (AppContext.isClientApp())
			{
				handleActionBarFinishReject();
			}
		}

		@Override
		public void onResume()
		{
			super.onResume();
			if (sSettingsToolbarTitle != null)
			{
				sSettingsToolbarTitle.setText(R.string.pref_title_displayPrefs);
			}
		}

		/**
		 * Shows the finish/reject option only when the resource offers it and finishing or
		 * rejecting is allowed; otherwise it is removed from the display group. The title and
		 * summary are resource formats filled with a prefix built from the allowed actions. Both
		 * allowed gives "<finish>-/<reject>-", only finish gives "<finish>-", and only reject
		 * gives "<reject>-".
		 */
		private void handleActionBarFinishReject()
		{
			boolean actionBarFinishRejectOptionAvailable =
					getResources().
							getBoolean(R.bool.pref_default_user_option_actionbar_finish_reject);
			boolean allowFinishDocument =
					getResources().
							getBoolean(R.bool.pref_default_actionbar_finish);
			boolean allowRejectDocument =
					getResources().
							getBoolean(R.bool.pref_default_actionbar_reject);

			CheckBoxPreference actionBarFinishAndRejectButtons = (CheckBoxPreference)
					findPref(getString(R.string.pref_key_actionbar_finish_reject_buttons));

			if (actionBarFinishAndRejectButtons != null)
			{
				boolean enableNativePref = false;
				if (actionBarFinishRejectOptionAvailable &&
					(allowFinishDocument || allowRejectDocument))
				{
					enableNativePref = true;
				}

				actionBarFinishAndRejectButtons.setEnabled(enableNativePref);

				if (enableNativePref)
				{
					StringBuilder prefixText = new StringBuilder();
					if (allowFinishDocument)
					{
						prefixText.append(getString(R.string.opt_finish_title));
						prefixText.append("-");
						if (allowRejectDocument)
						{
							prefixText.append("/");
						}
					}
					if (allowRejectDocument)
					{
						prefixText.append(getString(R.string.opt_reject_title));
						prefixText.append("-");
					}

					actionBarFinishAndRejectButtons.setTitle(
							String.format(
									getString(R.string.pref_title_actionbar_finish_reject_buttons),
									prefixText.toString()));

					actionBarFinishAndRejectButtons.setSummary(
							String.format(
									getString(R.string.pref_hint_actionbar_finish_reject_buttons),
									prefixText.toString()));
				}
				else
				{
					// The option is removed through the display group found by its key. If that
					// group cannot be found, the option stays, disabled.
					PreferenceGroup displayPrefGroup = (PreferenceGroup)
							findPref(getResources().getString(R.string.pref_key_displayPrefs));
					if (displayPrefGroup != null)
					{
						displayPrefGroup.removePreference(actionBarFinishAndRejectButtons);
					}
				}
			}
		}

		/**
		 * On a tablet with a main fragment recorded, preferences are looked up there; otherwise in
		 * this fragment's own screen.
		 */
		private Preference findPref(String key)
		{
			if (mIsTablet && null != sMainPreferenceFragment)
			{
				return sMainPreferenceFragment.findPreference(key);
			}
			else
			{
				return findPreference(key);
			}
		}
	}

	/**
	 * This fragment shows signature preferences only.
	 */
	public static class SignaturePreferenceFragment extends PreferenceFragmentCompat
	{

		@Override
		public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
		{
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

			addPreferencesFromResource(R.xml.pref_main_signature);

			handleSignatureSettings(getPreferenceScreen());

			// Must follow handleSignatureSettings, so the pen logic works on the already pruned
			// screen and can remove the handedness and field-size preferences bound there.
			setupPenSettings();
		}

		@Override
		public void onResume()
		{
			super.onResume();
			if (sSettingsToolbarTitle != null)
			{
				sSettingsToolbarTitle.setText(R.string.pref_title_signaturePrefs);
			}
		}

		private void setupPenSettings()
		{

			// The group found by the signature category key is the one setupPenSettingsInternal
			// removes preferences from. Each lookup may return null when the XML lacks that key.
			PreferenceGroup preferenceGroup = (PreferenceGroup)
					findPref(getResources().getString(R.string.pref_key_signaturePrefs));

			Preference usePenMode = findPref(getResources().
							getString(R.string.pref_key_usepenmode));
			Preference useAutoPenDetection = findPref(getResources().
					getString(R.string.pref_key_useautopendetection));
			Preference usePalmProtect = findPref(getResources().
					getString(R.string.pref_key_usepalmprotection));
			Preference rightLeftHandedPreference = findPref(getResources().
							getString(R.string.pref_key_rightlefthanded));
			Preference signatureFieldSizePreference = findPref(getResources().
					getString(R.string.pref_key_sigfieldSize));
			
			mPreferenceSignatureGroupPatternHelper = getPreferenceScreen();
			
			// Whether the device has a pen, as reported by PenDeviceDetector, decides which path
			// setupPenSettingsInternal takes.
			setupPenSettingsInternal(PenDeviceDetector.isDeviceWithPen(),
									 preferenceGroup,
									 usePenMode,
									 usePalmProtect,
									 useAutoPenDetection,
									 rightLeftHandedPreference,
									 signatureFieldSizePreference);
		}

		/**
		 * Same lookup rule as in DisplayPreferenceFragment.findPref.
		 */
		private Preference findPref(String key)
		{
			if (mIsTablet && null != sMainPreferenceFragment)
			{
				return sMainPreferenceFragment.findPreference(key);
			}
			else
			{
				return findPreference(key);
			}
		}
	}

	/**
	 * This fragment shows attachment preferences only.
	 */
	public static class AttachmentPreferenceFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
		{
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

			addPreferencesFromResource(R.xml.pref_main_attachment);

			// The XML has to be loaded before the attachment pruning runs on the screen.
			handleAttachmentSettings(getPreferenceScreen());
		}

		@Override
		public void onResume()
		{
			super.onResume();
			if (sSettingsToolbarTitle != null)
			{
				sSettingsToolbarTitle.setText(R.string.pref_title_attachmentPrefs);
			}
		}
	}

	/**
	 * This fragment shows security preferences only.
	 */
	public static class SecurityPreferenceFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
		{
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

			addPreferencesFromResource(R.xml.pref_main_security);

			// Builds the security screen, which also stores the group that pattern creation needs.
			handleSecuritySettings(getPreferenceScreen());
		}

		@Override
		public void onResume()
		{
			super.onResume();
			if (sSettingsToolbarTitle != null)
			{
				sSettingsToolbarTitle.setText(R.string.pref_title_securityPrefs);
			}
		}
	}

	/**
	 * This fragment shows envelope preferences only.
	 */
	public static class EnvelopePreferenceFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
		{
			getPreferenceManager().setPreferenceDataStore(AppContext.mPreferences);

			addPreferencesFromResource(R.xml.pref_main_envelopes);

			// The envelope pruning runs on the screen just loaded from XML.
			handleEnvelopeSettings(getPreferenceScreen());
		}

		@Override
		public void onResume()
		{
			super.onResume();
			if (sSettingsToolbarTitle != null)
			{
				sSettingsToolbarTitle.setText(R.string.pref_title_envelopePrefs);
			}
		}
	}

    /**
     * State for decryptString. The key is assigned by the static initializer below before any
     * call. The two state counters are static, so they carry their values from one call to the
     * next.
     */
    private static long cipherKey;
    private static int cipherStateA = 1;
    private static int cipherStateB;

    static {
        initCipherKey();
    }

    // Decodes an encoded string constant and stores the result in output[0].
    private static void decryptString(String encryptedString, int offset, Object[] output) {
        char[] encryptedChars = null;
        if (encryptedString != null) {
            encryptedChars = encryptedString.toCharArray();
        }

        // The helper object is passed to transformChar and TextMarkup.u. cursorX holds the offset
        // argument and cursorY serves as the index in both loops.
        HtcPaintingUtil textMeasure = new HtcPaintingUtil();
        textMeasure.cursorX = offset;

        int length = encryptedChars.length;
        long[] enc = new long[length];

        textMeasure.cursorY = 0;
        while (textMeasure.cursorY < encryptedChars.length) {
            // Starting from cipherStateA = 1, the first char sees state 28. That is even, so the
            // XOR branch runs, cipherStateB becomes 28 and cipherStateA becomes (28 + 45) % 128 =
            // 73.
            int state = cipherStateA + 27;
            cipherStateB = state % 128;
            if (state % 2 != 0) {
                enc[textMeasure.cursorY] = SignedInt64DataType.transformChar(encryptedChars[textMeasure.cursorY], textMeasure, textMeasure) + (cipherKey + 2386924397767834345L);
            } else {
                int index = textMeasure.cursorY;
                long value = SignedInt64DataType.transformChar(encryptedChars[textMeasure.cursorY], textMeasure, textMeasure);
                enc[index] = cipherKey ^ 0x21200f17e2aa3ae9L ^ value;
            }
            TextMarkup.u(textMeasure, textMeasure);
            cipherStateA = (cipherStateB + 45) % 128;
        }

        char[] decrypted = new char[length];

        textMeasure.cursorY = 0;
        while (textMeasure.cursorY < encryptedChars.length) {
            // The cast to char keeps only the low 16 bits of each long.
            decrypted[textMeasure.cursorY] = ((char) enc[textMeasure.cursorY]);
            TextMarkup.u(textMeasure, textMeasure);
        }

        output[0] = new String(decrypted);
    }

    /**
     * Called from the static initializer, so cipherKey is set when the class is loaded.
     */
    static void initCipherKey() {
        cipherKey = -2270561150690000478L;
    }

}
