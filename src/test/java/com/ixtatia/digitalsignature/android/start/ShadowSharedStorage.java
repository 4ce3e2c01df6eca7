/*
 * The host (Robolectric) has the device's shared storage for the start and every test: Robolectric has none until
 * a run adds a folder, and Environment.isExternalStorageManager (the all-files check) reads the first one.
 * Registered for the start and every test in robolectric.properties.
 */
package com.ixtatia.digitalsignature.android.start;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The user's shared storage folders: those that the run added, or else the device's own, "storage". */
@Implements(className = "android.os.Environment$UserEnvironment")
public class ShadowSharedStorage extends ShadowEnvironment.ShadowUserEnvironment
{
	@Override
	@Implementation
	protected File[] getExternalDirs()
	{
		File[] dirs = super.getExternalDirs();
		// When the run added no folder, "storage" is added once; later calls find it in
		// Robolectric's list and return that same folder.
		return dirs.length > 0 ? dirs : new File[] {ShadowEnvironment.addExternalDir("storage")};
	}
}
