/*
 * Opens AboutActivity, waits for its library list to fill, then checks that a header item comes
 * first and which library names follow it.
 */
package com.evberel.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.evberel.helper.AppContext;
import com.evberel.ui.about.copiedClasses.HeaderItem;
import com.evberel.ui.about.copiedClasses.LibraryItem;
import com.mikepenz.fastadapter.FastAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The about screen lists the app's header, then the libraries that the app type includes, from the
 * library data the app ships.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest
{
	@Test
	public void theAboutScreenListsTheIncludedLibraries() throws Exception
	{
		AppContext.mResources = RuntimeEnvironment.getApplication().getResources();
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The current activity is set only after setup, so it points at the about screen.
		AppContext.mCurrentActivity = activity;
		RecyclerView list = null;
		// The list fills in the background, so the loop sleeps 100 ms and runs the main looper's
		// pending work up to 50 times, about five seconds, until the card list exists and holds a
		// header plus at least one library; after 50 tries the test goes on either way.
		for (int i = 0; i < 50 && (list == null || list.getAdapter().getItemCount() < 2); i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			list = activity.findViewById(com.mikepenz.aboutlibraries.R.id.cardListView);
		}
		FastAdapter<?> adapter = (FastAdapter<?>) list.getAdapter();
		assertTrue(adapter.getItem(0) instanceof HeaderItem);
		List<String> names = new ArrayList<>();
		// Every item from index 1 on is cast to LibraryItem, so a non-library item after the
		// header fails the test.
		for (int i = 1; i < adapter.getItemCount(); i++)
		{
			names.add(((LibraryItem) adapter.getItem(i)).getLibrary().getName());
		}
		assertTrue(names.contains("Guava"));
		assertTrue(names.contains("Apache HttpClient"));
		// PDFBox must be absent from the listed libraries for this app type.
		assertTrue(!names.contains("Apache PDFBox"));
	}
}
