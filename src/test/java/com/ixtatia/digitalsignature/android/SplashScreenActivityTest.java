/*
 * Runs SplashScreenActivity under Robolectric against a LegalInfoHost started for each test, with
 * RootBeer's isRooted replaced by a static flag. One test walks from the terms screen through
 * acceptance to the start of MainActivity. The other sets the flag and expects the splash to close
 * with the root message. runCheck runs the service that the activity started and turns the main
 * looper until the screen shows its outcome.
 */
package com.ixtatia.digitalsignature.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixtatia.ldsso.gui.TermsOfUseActivity;
import com.ixtatia.ldsso.service.LDSSOService;
import com.scottyab.rootbeer.RootBeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import ldssohost.LegalInfoHost;

/**
 * The launcher against the stand-in legal-information host: it asks for the terms of use on the
 * first start, and opens MainActivity once they are accepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashScreenActivityTest.ShadowRootBeer.class)
public class SplashScreenActivityTest
{
	/** The device's root state: the JVM's host (which may have su) is not the device. */
	@Implements(RootBeer.class)
	public static class ShadowRootBeer
	{
		/**
		 * Static, so the shadow instance that Robolectric creates sees what the test sets;
		 * tearDown puts it back to false.
		 */
		static boolean rooted;

		@Implementation
		protected boolean isRooted()
		{
			return rooted;
		}
	}

	private LegalInfoHost host;

	@Before
	public void setUp() throws Exception
	{
		host = new LegalInfoHost(0, 6);
		host.start();
		// The host's address reaches the app through this property, which is set before any
		// activity is built.
		System.setProperty("ldsso.baseUri", host.getBaseUri());
	}

	@After
	public void tearDown()
	{
		ShadowRootBeer.rooted = false;
		host.stop();
		// Cleared so that later tests don't get this host's address.
		System.clearProperty("ldsso.baseUri");
	}

	@Test
	public void acceptedTermsOpenMainActivity() throws Exception
	{
		ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		SplashScreenActivity splash = controller.get();
		runCheck(() -> splash.findViewById(R.id.groupTouNotAcceptedYet).getVisibility() == View.VISIBLE);

		splash.findViewById(R.id.buttonShowTou).performClick();
		Intent terms = shadowOf(splash).getNextStartedActivity();
		assertEquals(TermsOfUseActivity.class.getName(), terms.getComponent().getClassName());
		Robolectric.buildActivity(TermsOfUseActivity.class, terms).setup().get()
				.findViewById(com.ixtatia.ldsso.R.id.buttonAcceptTou).performClick();

		// Pausing and resuming runs onResume again, which starts a new check that runCheck then
		// runs.
		controller.pause().resume();
		runCheck(splash::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rootedDeviceEndsTheApp()
	{
		ShadowRootBeer.rooted = true;
		// Only create is run, and the activity is already finishing, so the root check ends it
		// before it is resumed.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
		assertTrue(splash.isFinishing());
		assertEquals(splash.getString(R.string.root_detected), ShadowToast.getTextOfLatestToast());
	}

	/** Runs the service that onResume started, until the screen shows its outcome. */
	private static void runCheck(BooleanSupplier done) throws InterruptedException
	{
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// startCommand runs with flags 0 and start id 1, as for a first start.
		Robolectric.buildService(LDSSOService.class, service).create().startCommand(0, 1);
		// Up to 3000 rounds of 10 ms each, about 30 seconds of sleep, stopping as soon as done
		// holds.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
