/*
 * Runs the LDSSO terms-of-use flow under Robolectric against a LegalInfoHost that each test
 * starts, with its base URI passed through the system property ldsso.baseUri. setUp registers a
 * broadcast receiver whose callbacks append to checks and fetched. check() starts the service that
 * the library asked for and polls those lists. startNext asserts the class of the activity the
 * library started last, then builds it, so each test runs its steps in order: a check, the screens
 * it opens, then another check.
 */
package com.ixtatia.ldsso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixtatia.digitalsignature.android.ldsso.LdssoUtils;
import com.ixtatia.ldsso.data.LegalInfoPackageList;
import com.ixtatia.ldsso.gui.InformationAboutActivity;
import com.ixtatia.ldsso.gui.LegalInfoActivity;
import com.ixtatia.ldsso.gui.TermsOfUseActivity;
import com.ixtatia.ldsso.service.LDSSOService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ldssohost.LegalInfoHost;

/**
 * The terms-of-use check as the splash screen runs it, against the stand-in legal-information host:
 * the first start falls back to the bundled pages and asks for acceptance; after acceptance the
 * check passes and the host's newer revision is fetched; that revision asks again and its pages
 * are what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class LDSSOTest
{
	private static final String APP_ID = "2128";

	private LegalInfoHost host;
	private Activity app;
	/**
	 * One entry per completed update check, in arrival order; check() reads the entry at the size
	 * the list had before it started, so an earlier result never answers a later call.
	 */
	private final List<Boolean> checks = new ArrayList<>();
	private final List<LegalInfoPackageList> fetched = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		host = new LegalInfoHost(0, 6);
		host.start();
		System.setProperty("ldsso.baseUri", host.getBaseUri());
		// A bare Activity is the caller context that the LDSSO calls are given.
		app = Robolectric.buildActivity(Activity.class).setup().get();
		new LDSSONotificationReceiver(LocalBroadcastManager.getInstance(app))
		{
			@Override
			public void onUpdateCheckCompleted(boolean acceptanceRequired)
			{
				checks.add(acceptanceRequired);
			}

			@Override
			public void onLegalInfoPackageListFetched(LegalInfoPackageList legalInfoPackageList)
			{
				fetched.add(legalInfoPackageList);
			}
		}.registerNotificationReceiver();
	}

	@After
	public void tearDown()
	{
		host.stop();
		// Cleared so that this test's host address does not carry over to the next test in the
		// same JVM.
		System.clearProperty("ldsso.baseUri");
	}

	@Test
	public void acceptedTermsPassTheCheckAndTheFetchedRevisionIsShown() throws Exception
	{
		assertTrue(check());
		TermsOfUseActivity terms = showTermsOfUse();
		assertTrue(html(terms).contains("Bundled with the app (en)"));
		terms.findViewById(R.id.buttonAcceptTou).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());

		assertFalse(check());
		// The package list arrives through its own callback, separately from the check's result,
		// so it is awaited on its own.
		waitFor(() -> !fetched.isEmpty());
		assertEquals(6, fetched.get(0).getLegalStatus().getRevision());

		assertTrue(check());
		LDSSO.showDataProtectionNotice(app, APP_ID, "de");
		LegalInfoActivity notice = startNext(LegalInfoActivity.class);
		assertTrue(html(notice).contains("<h1>Data protection notice</h1><p>Delivered by the legal-information host (de)"));
	}

	@Test
	public void deniedTermsStayUnaccepted() throws Exception
	{
		assertTrue(check());
		TermsOfUseActivity terms = showTermsOfUse();
		terms.findViewById(R.id.buttonDenyTou).performClick();
		Dialog warning = ShadowDialog.getLatestDialog();
		((AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the pending main-thread work before the screen's finishing state and result
		// code are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(terms.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
		assertTrue(check());
	}

	@Test
	public void aLinkOnInformationAboutOpensTheKindItNames() throws Exception
	{
		// The result is ignored: the call only makes sure LDSSO.init and one check have run before
		// the screen is opened.
		check();
		LDSSO.showInformationAbout(app, APP_ID, "en", "");
		InformationAboutActivity about = startNext(InformationAboutActivity.class);
		assertEquals(about.getString(R.string.ldssoTitle), about.getSupportActionBar().getTitle().toString());
		WebView webView = about.findViewById(R.id.webViewLegalInfo);
		// Calls the WebView client as a tap on the link would, with an asset URL whose last
		// segment names the page the test expects to open.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/LEGAL_NOTICE");
		assertTrue(html(startNext(LegalInfoActivity.class)).contains("<h1>Legal notice</h1>"));
	}

	/** Starts the check as SplashScreenActivity.onResume does and returns whether acceptance is required. */
	private boolean check() throws InterruptedException
	{
		int count = checks.size();
		LDSSO.init(app, APP_ID, LdssoUtils.Companion.generateLegalInfoPathPackageList(), 5);
		// Robolectric records startService instead of running the service, so the recorded intent
		// is taken and the service is created and started here with flags 0 and start id 1.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(LDSSOService.class, service).create().startCommand(0, 1);
		waitFor(() -> checks.size() > count);
		return checks.get(count);
	}

	private TermsOfUseActivity showTermsOfUse()
	{
		LDSSO.showTermsOfUse(app, 2, APP_ID, "en", "Terms of use", "Please accept", "OK", "Accept", "Decline");
		return startNext(TermsOfUseActivity.class);
	}

	private static <T extends Activity> T startNext(Class<T> type)
	{
		// Each call takes the next recorded start off the queue, so the calls must come in the
		// order the library started the screens.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String html(Activity screen)
	{
		WebView webView = screen.findViewById(R.id.webViewLegalInfo);
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 3000 times, idling the main looper so that callbacks delivered there can
		// run, then sleeping 10 ms. That is roughly 30 seconds before the final assertion fails
		// the test.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
