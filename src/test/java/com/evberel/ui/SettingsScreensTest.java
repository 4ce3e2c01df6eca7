package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.evberel.helper.AppMembers;
import com.evberel.preference.EditTextPreference;
import com.evberel.signature_sdk.R;
import com.ixtatia.digitalsignature.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The settings screens open with the preferences that their code looks up: on a tablet the main
 * settings list their pages in the sidebar and open the general page, whose server address, once
 * entered, shows as its summary and is kept: the document screen, created again, works with it; the
 * sign-on-phone and enrolment pages hold the entries their code binds.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
	/**
	 * The xlarge-land qualifier picks the tablet layout with its settings sidebar.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletSidebarOpensGeneralPageWhoseServerAddressTheDocumentScreenTakes()
	{
		Application app = RuntimeEnvironment.getApplication();
		// installed as on a device: signed (a placeholder certificate)
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {0})};
		// spinners report a selection as on a device: once it changes, not on every setSelection
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Created with nothing stored, MainActivity's web service starts from the default server
		// address followed by "/WorkstepController.".
		Robolectric.buildActivity(MainActivity.class).setup();
		String workstepController = "/WorkstepController.";
		assertEquals(app.getString(R.string.pref_default_server4_url) + workstepController, AppMembers.sWebService.getURLpre());
		MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
		// Lets posted work run, so the sidebar and the first page are in place.
		shadowOf(Looper.getMainLooper()).idle();

		// The page list is the sidebar's first child, and it holds six pages.
		ListView pages = (ListView) ((ViewGroup) activity.findViewById(R.id.settings_sidebar)).getChildAt(0);
		assertEquals(6, pages.getAdapter().getCount());
		// On a tablet the general page opens without a tap.
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.settings_main);
		assertTrue(shown instanceof MainSettingsActivity.GeneralPreferenceFragment);
		EditTextPreference serverUrl = ((PreferenceFragmentCompat) shown).findPreference(activity.getString(R.string.pref_key_server_url));
		String testServer = activity.getString(R.string.pref_default_server4_url_testenvironment);
		// as the address dialog's OK does: the change listener agrees, then the preference keeps the text
		assertTrue(serverUrl.callChangeListener(testServer));
		serverUrl.setText(testServer);
		// The summary shows the address just kept.
		assertEquals(testServer, String.valueOf(serverUrl.getSummary()));

		// the document screen, created again, works with the kept address
		Robolectric.buildActivity(MainActivity.class).setup();
		// Created again, MainActivity takes the kept address.
		assertEquals(testServer + workstepController, AppMembers.sWebService.getURLpre());
	}

	@Test
	public void signOnPhoneAndEnrolmentPagesHoldTheirPreferences()
	{
		PreferenceFragmentCompat security = open(SOPSettingsActivity.class, new SOPSettingsActivity.SecurityPreferenceFragment());
		assertNotNull(security.findPreference(security.getString(R.string.pref_key_signonphone_server_username)));
		assertNotNull(security.findPreference(security.getString(R.string.pref_key_app_security_mode)));

		PreferenceFragmentCompat providers = open(SOPSettingsActivity.class, new SOPSettingsActivity.ServiceProviderPreferenceFragment());
		assertNotNull(providers.findPreference(providers.getString(R.string.pref_key_signonphone_custom_url)));

		PreferenceFragmentCompat enrolment = open(EnrollSettingsActivity.class, new EnrollSettingsActivity.SignaturePreferenceFragment());
		assertNotNull(enrolment.findPreference(enrolment.getString(R.string.pref_key_numberOfRequiredSignatures)));
	}

	/**
	 * Puts the given page in the screen's main area. commitNow runs the transaction at once, so
	 * the page's preferences exist before findPreference.
	 */
	private static PreferenceFragmentCompat open(Class<? extends FragmentActivity> screen, PreferenceFragmentCompat page)
	{
		FragmentActivity activity = Robolectric.buildActivity(screen).setup().get();
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.settings_main, page).commitNow();
		return page;
	}
}
