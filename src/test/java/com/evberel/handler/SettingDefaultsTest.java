package com.evberel.handler;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evberel.helper.AppContext;
import com.evberel.helper.WorkstepDocumentComparator;
import com.evberel.ui.SIGNificantApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application that the manifest names starts, and a setting nobody has chosen yet is read from
 * its resource default through the code that reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingDefaultsTest
{
	@Test
	public void workstepOrderComesFromTheSettingDefaultAfterTheApplicationStarts()
	{
		// Robolectric creates the manifest's Application; its onCreate runs AppContext.init.
		assertTrue(RuntimeEnvironment.getApplication() instanceof SIGNificantApplication);
		assertNotNull(AppContext.mPreferences);

		// The default (newest first) must name a comparator type; an unknown value would fall back to
		// sorting by name.
		assertSame(WorkstepDocumentComparator.CREATIONDATE_DESCENDING, WorkstepDocumentHandler.getDefinedWorkstepComparator());
	}
}
