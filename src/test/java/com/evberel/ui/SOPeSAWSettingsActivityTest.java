/*
 * Builds SOPeSAWSettingsActivity and checks that the overview fragment in settings_main lists
 * three preferences. A click on the third one replaces the overview with
 * GeneralPreferenceFragment, which holds the debug log checkbox at its resource default and the
 * issue report entry. The second test builds SOPeSAWActivity, feeds openWorkstepFromUri two
 * esignanywhere links, and reads back the URL its WebView last loaded through the shadow.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.evberel.preference.CheckBoxPreference;
import com.evberel.signature_sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The eSAW settings screen: the overview lists its pages, and a tap on the general page opens it
 * with the debug log switch at its default. The eSAW viewer: a workstep link opens its workstep page.
 */
@RunWith(RobolectricTestRunner.class)
public class SOPeSAWSettingsActivityTest
{
	@Test
	public void overviewOpensGeneralPageWithItsPreferences()
	{
		SOPeSAWSettingsActivity activity = Robolectric.buildActivity(SOPeSAWSettingsActivity.class).setup().get();
		Fragment overview = activity.getSupportFragmentManager().findFragmentById(R.id.settings_main);
		assertTrue(overview instanceof SOPeSAWSettingsActivity.SOPeSAWSettingsFragment);
		PreferenceFragmentCompat overviewFragment = (PreferenceFragmentCompat) overview;
		// The general page is the third entry, so this count and the index 2 below must change
		// together if the overview changes.
		assertEquals(3, overviewFragment.getPreferenceScreen().getPreferenceCount());

		Preference general = overviewFragment.getPreferenceScreen().getPreference(2);
		overviewFragment.onPreferenceTreeClick(general);
		// Idle the looper so the fragment transaction started by the click commits before
		// settings_main is looked up again.
		shadowOf(Looper.getMainLooper()).idle();

		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.settings_main);
		assertTrue(shown instanceof SOPeSAWSettingsActivity.GeneralPreferenceFragment);
		CheckBoxPreference debugLog = ((PreferenceFragmentCompat) shown).findPreference(activity.getString(R.string.pref_key_enable_debug_log));
		assertNotNull(debugLog);
		// The expected value comes from the boolean resource, not a literal, so the check follows
		// whatever default the resource holds.
		assertEquals(activity.getResources().getBoolean(R.bool.pref_default_enable_debug_log), debugLog.isChecked());
		assertNotNull(((PreferenceFragmentCompat) shown).findPreference(activity.getString(R.string.pref_key_signonphone_issue_report)));
	}

	@Test
	public void aWorkstepLinkOpensTheSignAnyWherePageOfItsPath()
	{
		SOPeSAWActivity activity = Robolectric.buildActivity(SOPeSAWActivity.class).setup().get();
		// the path names the page already
		activity.openWorkstepFromUri(Uri.parse("esignanywhere://open?protocol=https&server=host&path=/s/SignAnyWhere.aspx&workstepid=1"));
		assertEquals("https://host/s/SignAnyWhere.aspx?WorkstepId=1&nativeClientApp=1", shadowOf(activity.mWebview).getLastLoadedUrl());
		// the path is empty
		activity.openWorkstepFromUri(Uri.parse("esignanywhere://open?protocol=https&server=host&path=&workstepid=1"));
		// With an empty path, /SignAnyWhere.aspx is supplied right after the server, so the result
		// has no folder.
		assertEquals("https://host/SignAnyWhere.aspx?WorkstepId=1&nativeClientApp=1", shadowOf(activity.mWebview).getLastLoadedUrl());
	}
}
