package com.evberel.changelog;

import static org.junit.Assert.assertTrue;

import com.evberel.helper.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The change log dialog's text comes from the raw resource: each release's version, then its
 * changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeLogTest
{
	@Test
	public void theLogListsEachReleaseWithItsChanges()
	{
		AppContext.mContext = RuntimeEnvironment.getApplication();

		String log = new ChangeLog().getLog();

		assertTrue(log, log.startsWith("<b>2.13.3</b><br/>&#8226; "));
	}
}
