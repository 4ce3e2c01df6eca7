/*
 * Tracks the best location reported so far by the Android location service. Each new fix and the
 * stored one go to LocationHandler.getBetterLocation, which picks between them, and the winner's
 * latitude, longitude and accuracy are copied into nullable fields. Provider and status callbacks
 * do nothing, and resetLocation clears all state so the next fix is judged against no previous
 * one.
 */
package com.evberel.helper.listeners;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.evberel.handler.LocationHandler;

public class MyLocationListener implements LocationListener {
	private Double mLatitude = null;
	private Double mLongitude = null;
	/**
	 * All three coordinates stay null until the first non-null best location is chosen, so callers
	 * must handle null from the getters.
	 */
	private Double mAccuracy = null;
	private Location mLastKnownLocation = null;

	@Override
	public void onLocationChanged(Location loc) {
		this.setLocation(loc);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public Double getLatitude() {
		return mLatitude;
	}

	public Double getLongitude() {
		return mLongitude;
	}

	public Double getAccuracy() {
		return mAccuracy;
	}

	public void resetLocation() {
		mLastKnownLocation = null;
		mLatitude = null;
		mLongitude = null;
		mAccuracy = null;
	}

	/**
	 * Set a Location to betterLocation of current Location and new Location
	 * 
	 * @param loc
	 */
	public void setLocation(Location loc) {
		mLastKnownLocation = LocationHandler.getBetterLocation(loc,
				mLastKnownLocation);
		// When the chosen location is null, the stored coordinates are left untouched, so they can
		// outlive mLastKnownLocation.
		if (mLastKnownLocation != null) {
			mLatitude = mLastKnownLocation.getLatitude();
			mLongitude = mLastKnownLocation.getLongitude();
			// Location.getAccuracy returns a float, which is widened to double for the Double
			// field.
			mAccuracy = (double) mLastKnownLocation.getAccuracy();
		}
	}

	/**
	 * Get the currentLocation
	 * 
	 * @return Location
	 */
	public Location getLocation() {
		return mLastKnownLocation;
	}
}
