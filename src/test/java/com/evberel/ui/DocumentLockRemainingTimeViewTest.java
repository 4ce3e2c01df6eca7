/*
 * Feeds DocumentLockRemainingTimeView milliseconds through setRemainingTime and reads back its
 * text. Under an hour it shows mm:ss, from an hour on h:mm:ss; a partly left second rounds up, and
 * zero or negative time shows 00:00.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The countdown of a locked document, as LockPatternHandler feeds it once a second with the time
 * left until the lock ends.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentLockRemainingTimeViewTest
{
	private final DocumentLockRemainingTimeView mView = new DocumentLockRemainingTimeView(RuntimeEnvironment.getApplication(), null);

	private String shown(long remainingMillis)
	{
		mView.setRemainingTime(remainingMillis);
		return mView.getText().toString();
	}

	@Test
	public void showsMinutesAndSecondsAndHoursFromOneHourOn()
	{
		assertEquals("30:00", shown(30 * 60 * 1000L));
		assertEquals("59:59", shown(59 * 60 * 1000L + 59 * 1000L));
		assertEquals("1:00:05", shown(60 * 60 * 1000L + 5 * 1000L));
	}

	@Test
	public void asTimeRunsOutAStartedSecondCountsAndPastTheEndItStaysAtZero()
	{
		// 1001 ms is one second and a started one, so two seconds show; 1 ms shows one.
		assertEquals("00:02", shown(1001));
		assertEquals("00:01", shown(1));
		assertEquals("00:00", shown(0));
		assertEquals("00:00", shown(-1500));
	}
}
