/*
 * The host (Robolectric) stands for a device that is not rooted: RootBeer's checks would otherwise look at this machine,
 * which has its own su. Registered for the start and every test in robolectric.properties.
 */
package com.ixtatia.digitalsignature.android.start;

import com.scottyab.rootbeer.RootBeer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** RootBeer's answers on a device that is not rooted: the whole check (the splash) and each single check (RootDetection). */
@Implements(RootBeer.class)
public class ShadowRootBeer
{
	/**
	 * Each check answers false, so both the whole check and every single check report no root,
	 * whatever machine runs them.
	 */
	@Implementation
	protected boolean isRooted()
	{
		return false;
	}

	@Implementation
	protected boolean detectRootManagementApps()
	{
		return false;
	}

	@Implementation
	protected boolean detectPotentiallyDangerousApps()
	{
		return false;
	}

	/**
	 * Answers false for every binary name asked for, su included.
	 */
	@Implementation
	protected boolean checkForBinary(String filename)
	{
		return false;
	}

	@Implementation
	protected boolean checkForRWPaths()
	{
		return false;
	}

	@Implementation
	protected boolean detectTestKeys()
	{
		return false;
	}

	@Implementation
	protected boolean checkSuExists()
	{
		return false;
	}

	@Implementation
	protected boolean checkForRootNative()
	{
		return false;
	}

	@Implementation
	protected boolean checkForMagiskBinary()
	{
		return false;
	}
}
