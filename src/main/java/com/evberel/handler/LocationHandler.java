package com.evberel.handler;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.MyLocationListener;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;

/**
 * Wraps fused location updates for the app. It also holds the rule for preferring one location fix
 * over another, and the permission flow for location and storage.
 */
public class LocationHandler {

    /**
     * 1000 * 60 * 2 = 120000 ms, the age gap beyond which the newer fix wins regardless of
     * accuracy.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private static final int MIN_TIME_INTERVAL_BETWEEN_UPDATES_IN_MILLI_SECONDS = 30000; // 30 sec
    private static final int MIN_DISTANCE_UPDATE_IN_METER = 10; // in meters

    public static MyLocationListener sLocationListener;

    private static FusedLocationProviderClient sFusedLocationClient;
    private static LocationRequest sLocationRequest;
    private static LocationCallback sLocationCallback;

    private static boolean mRequestingLocationUpdates;
    /**
     * mAlreadyRequesting blocks duplicate registrations while updates run.
     * mRequestingLocationUpdates stays true after a stop, so onResume knows to restart.
     */
    private static boolean mAlreadyRequesting;

    static {
        sLocationListener = new MyLocationListener();
    }

    /**
     * Start receiving location updates. These updates are passed to {@link #sLocationListener}.
     */
    public static void startLocationUpdates() {
        boolean isLocationEnabled = AppContext.mPreferences.getBoolean(
                AppContext.mResources.getString(com.evberel.signature_sdk.R.string.pref_key_use_location),
                AppContext.mResources.getBoolean(com.evberel.signature_sdk.R.bool.pref_default_location_use));

        // Updates start only if none are active, the preference allows location, and some location
        // permission is granted. Otherwise the call is a no-op.
        if (!mAlreadyRequesting && isLocationEnabled
                && PermissionsHandler.sharedInstance().isAnyLocationPermissionAlreadyGranted()) {
            mAlreadyRequesting = true;
            mRequestingLocationUpdates = true;

            sFusedLocationClient = LocationServices.getFusedLocationProviderClient(AppContext.mContext);
            // The callback is created once and reused, so stopLocationUpdates removes the same
            // instance that was registered.
            if(sLocationCallback == null) {
                sLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }
                        for (Location location : locationResult.getLocations()) {
                            sLocationListener.setLocation(location);
                        }
                    }
                };
            }

            sLocationRequest = new LocationRequest();
            sLocationRequest.setSmallestDisplacement(MIN_DISTANCE_UPDATE_IN_METER);
            sLocationRequest.setInterval(MIN_TIME_INTERVAL_BETWEEN_UPDATES_IN_MILLI_SECONDS);

            // Updates are delivered on the main looper, so the listener is called on the UI
            // thread.
            sFusedLocationClient.requestLocationUpdates(sLocationRequest,
                    sLocationCallback,
                    AppContext.mContext.getMainLooper());

            // Seeds the listener with the cached fix, so a location is available before the first
            // update arrives. A null result is ignored.
            sFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            sLocationListener.setLocation(location);
                        }
                    });
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param l1  The new Location that you want to evaluate
     * @param l2  The current Location fix, to which you want to compare the new one
     */
    public static Location getBetterLocation(final Location l1, final Location l2) {
        // Whichever argument is non-null is returned. If both are null, the result is null.
        if (l2 == null) {
            // A new location is always better than no location
            return l1;
        }
        if (l1 == null) {
            // A new location is always better than no location
            return l2;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = l1.getTime() - l2.getTime();
        // Example: l1 at 200000 ms and l2 at 50000 ms gives a delta of 150000, which is above
        // 120000, so l1 wins without checking accuracy.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return l1;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return l2;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (l1.getAccuracy() - l2.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Example: accuracies 250 and 30 give a delta of 220, which is more than 200, so a newer
        // fix from the same provider is still rejected.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(l1.getProvider(),
                l2.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return l1;
        } else if (isNewer && !isLessAccurate) {
            return l1;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return l1;
        }
        // Ties in time and accuracy keep the current fix l2.
        return l2;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public static void handleLocationPermission(boolean handleLocationPermission) {
        handleLocationAndStoragePermissions(false, handleLocationPermission);
    }

    /**
     * Fine location is requested when enabled in resources. Otherwise coarse is requested. Storage
     * is requested together with location or on its own, but only if isStoragePermissionNeeded is
     * set.
     */
    public static void handleLocationAndStoragePermissions(boolean isStoragePermissionNeeded, boolean handleLocationPermission) {
        // Activate access to gps if the feature is activated
        if (AppContext.mResources.getBoolean(com.evberel.signature_sdk.R.bool.pref_default_activate_access_fine_location_permission)
                || AppContext.mResources.getBoolean(com.evberel.signature_sdk.R.bool.pref_default_activate_access_coarse_location_permission)) {
            boolean isLocationEnabled =
                    AppContext.mPreferences.getBoolean(AppContext.mResources.getString(com.evberel.signature_sdk.R.string.pref_key_use_location),
                    AppContext.mResources.getBoolean(com.evberel.signature_sdk.R.bool.pref_default_location_use));

            boolean isAnyLocationPermissionAlreadyGranted = PermissionsHandler.sharedInstance().isAnyLocationPermissionAlreadyGranted();
            boolean isFineLocationAlreadyGranted = PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            // if we need the location permission, always ask for LOCATION and SD card permission at the same time
            // if we don't need the location permission, ask for SD card permission in case we need it in the next step (activated GPS)
            if (isLocationEnabled
                    && !isAnyLocationPermissionAlreadyGranted) {
                if(AppContext.mResources.getBoolean(com.evberel.signature_sdk.R.bool.pref_default_activate_access_fine_location_permission)) {
                    // When fine location is requested, the storage request is passed along with
                    // it, so storage is not requested separately on this path.
                    if (!PermissionsHandler.sharedInstance().requestFineLocationPermission(AppContext.mContext, isStoragePermissionNeeded)) {
                        // user needs to grant the location permission. Do not continue!
                        if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PermissionState.DENIED_ALWAYS) {
                            SIGNificantLog.d("handleGPSandStoragePermissions: ACCESS_FINE_LOCATION always denied");
                        }
                        // Returning here skips the enable-GPS dialog until the permission is
                        // granted.
                        return;
                    }
                }else{
                    if (!PermissionsHandler.sharedInstance().requestCoarseLocationPermission(AppContext.mContext)) {
                        // user needs to grant the location permission. Do not continue!
                        if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PermissionState.DENIED_ALWAYS) {
                            SIGNificantLog.d("handleGPSandStoragePermissions: ACCESS_COARSE_LOCATION always denied");
                        }
                        // we still need the storage permission if it was requested.
                        if (isStoragePermissionNeeded) {
                            // On the coarse path, storage has to be requested separately because
                            // the coarse request does not carry it.
                            PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext);
                        }
                        return;
                    }
                }
            } else {
                // only ask for the storage permission in case its needed
                if (isStoragePermissionNeeded) {
                    PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext);
                }
            }

                // Reached only when a location permission is already granted, location is disabled
                // in preferences, or the permission request returned true.
                boolean ask4Location =
                        AppContext.mPreferences.getBoolean(AppContext.mResources.getString(com.evberel.signature_sdk.R.string.pref_key_ask_4_location),
                                AppContext.mResources.getBoolean(com.evberel.signature_sdk.R.bool.pref_default_ask_4_location));

                // If enabled, ask the user to turn on location services
                if (!isLocationEnabled()
                        && ask4Location
                        && handleLocationPermission) {
                    AppContext.mCurrentActivity.showDialog(com.evberel.signature_sdk.R.id.GENERIC_DIALOG_ENABLE_GPS);
                }
            } else {
                // location feature is not active, only ask for the storage permission in case its needed
                if (isStoragePermissionNeeded) {
                    PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext);
                }
            }
    }

    public static boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) AppContext.mContext.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    public static void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        AppContext.mCurrentActivity.startActivity(settingsIntent);
    }

    public static void onPause() {
        stopLocationUpdates();
    }


    public static void onResume() {
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    public static void onStop() {
        stopLocationUpdates();
    }

    /**
     * Replaces the listener with a new one after resetting the old one, so no stale fix survives
     * into the next session.
     */
    public static void onDestroy() {
        if (sLocationListener != null) {
            sLocationListener.resetLocation();
        }

        sLocationListener = new MyLocationListener();
        stopLocationUpdates();
    }

    /**
     * Stop the updates for location service.
     */
    private static void stopLocationUpdates() {
        // If updates were never started, the client is null and only the request flag is cleared.
        if (sFusedLocationClient != null) {
            sFusedLocationClient.removeLocationUpdates(sLocationCallback);
        }
        mAlreadyRequesting = false;
    }
}
