/*
 * Decides, by SDK level and on SDK 31 also by device manufacturer, which runtime permissions
 * Bluetooth device discovery needs. It reports the first missing one and asks for the ones not yet
 * asked. All checks and requests go through the PermissionsHandler singleton. This class is itself
 * a lazily created singleton that onDestroy discards. isAnyPermissionMissing feeds
 * isBluetoothPermissionGiven, which onRequestPermissionsResult uses to decide whether the desktop
 * activity reloads its Bluetooth devices. requestBluetoothPermissionsIfNecessary picks the request
 * path per SDK level and from SDK 31 on hands over to requestBluetoothPermissions, which sends a
 * single batch.
 */
package com.evberel.permissions;

import android.content.Context;
import android.os.Build;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.SOPDesktopActivity;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPermissionHelper
{
    /**
     * Null until the first sharedInstance call, and null again after onDestroy.
     */
    private static BluetoothPermissionHelper sBluetoothPermissionHelper;
    
    public static BluetoothPermissionHelper sharedInstance() {
        if (BluetoothPermissionHelper.sBluetoothPermissionHelper == null) {
            BluetoothPermissionHelper.sBluetoothPermissionHelper = new BluetoothPermissionHelper();
        }
        return BluetoothPermissionHelper.sBluetoothPermissionHelper;
    }
    
    /**
     * The next sharedInstance call then builds a new object, while callers that kept the old
     * reference go on using it.
     */
    public static void onDestroy() {
        BluetoothPermissionHelper.sBluetoothPermissionHelper = null;
    }

    /**
     * True only when isAnyPermissionMissing returns null for the current SDK level.
     */
    public boolean isBluetoothPermissionGiven(final Context context) {
        return isAnyPermissionMissing(context) == null;
    }

    private BluetoothPermissionHelper() {
    }
    
    /**
     * Returns the category of the first permission not granted, or null when all are granted.
     * Below 29 only coarse location counts, on 29 and 30 only fine location, and from 31 on scan
     * and connect. On SDK 31 with the manufacturer match, the legacy BLUETOOTH and BLUETOOTH_ADMIN
     * pair is checked first, so a device missing both groups reports bluetooth. Example: SDK 30
     * without fine location gives location.
     */
    public MissingPermission isAnyPermissionMissing(final Context context) {
        if (Build.VERSION.SDK_INT < 29) {
            if (!PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(context, "android.permission.ACCESS_COARSE_LOCATION")) {
                return MissingPermission.location;
            }
        }
        else if (Build.VERSION.SDK_INT == 29 || Build.VERSION.SDK_INT == 30) {
            if (!PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(context, "android.permission.ACCESS_FINE_LOCATION")) {
                return MissingPermission.location;
            }
        }
        else if (Build.MANUFACTURER.equals("Xiaomi") && Build.VERSION.SDK_INT == 31) {
            if (!PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(context, "android.permission.BLUETOOTH") || !PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(context, "android.permission.BLUETOOTH_ADMIN")) {
                return MissingPermission.bluetooth;
            }
            if (!PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(context, "android.permission.BLUETOOTH_SCAN") || !PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(context, "android.permission.BLUETOOTH_CONNECT")) {
                return MissingPermission.nearbyDevices;
            }
        }
        else if (!PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(context, "android.permission.BLUETOOTH_SCAN") || !PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(context, "android.permission.BLUETOOTH_CONNECT")) {
            return MissingPermission.nearbyDevices;
        }
        return null;
    }
    
    /**
     * Up to SDK 30 it asks for one location permission without checking its state here. From 31 on
     * it stops with a log entry when a needed permission is absent from the manifest. It calls
     * requestBluetoothPermissions only while scan or connect is NOT_ASKED.
     */
    public void requestBluetoothPermissionsIfNecessary(final Context context, final boolean literallyFlag) {
        // The bound matches the below-29 test in isAnyPermissionMissing, so the permission asked
        // here is the one checked there.
        if (Build.VERSION.SDK_INT <= 28) {
            PermissionsHandler.sharedInstance().requestCoarseLocationPermission(context);
        }
        else if (Build.VERSION.SDK_INT == 29 || Build.VERSION.SDK_INT == 30) {
            PermissionsHandler.sharedInstance().requestFineLocationPermission(context);
        }
        else if (Build.MANUFACTURER.equals("Xiaomi") && Build.VERSION.SDK_INT == 31) {
            // This branch also demands fine location in the manifest and passes true below, so
            // fine location joins the batch whenever it is still NOT_ASKED.
            if (!PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.ACCESS_FINE_LOCATION")) {
                SIGNificantLog.e("Xiaomi - Permission access fine location is missing. Therefore no bluetooth devices can be found.", null);
                return;
            }
            if (!PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.BLUETOOTH_SCAN")) {
                SIGNificantLog.e("Xiaomi - BLUETOOTH_SCAN permission is missing.", null);
                return;
            }
            if (!PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.BLUETOOTH_CONNECT")) {
                SIGNificantLog.e("Xiaomi - BLUETOOTH_CONNECT permission is missing.", null);
                return;
            }
            if (PermissionsHandler.sharedInstance().getPermissionState("android.permission.BLUETOOTH_SCAN") == PermissionState.NOT_ASKED || PermissionsHandler.sharedInstance().getPermissionState("android.permission.BLUETOOTH_CONNECT") == PermissionState.NOT_ASKED) {
                this.requestBluetoothPermissions(true);
                return;
            }
        }
        else {
            if (!PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.BLUETOOTH_SCAN")) {
                SIGNificantLog.e("BLUETOOTH_SCAN permission is missing.", null);
                return;
            }
            if (!PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.BLUETOOTH_CONNECT")) {
                SIGNificantLog.e("BLUETOOTH_CONNECT permission is missing.", null);
                return;
            }
            if (PermissionsHandler.sharedInstance().getPermissionState("android.permission.BLUETOOTH_SCAN") == PermissionState.NOT_ASKED || PermissionsHandler.sharedInstance().getPermissionState("android.permission.BLUETOOTH_CONNECT") == PermissionState.NOT_ASKED) {
                this.requestBluetoothPermissions(literallyFlag);
            }
        }
    }
    
    /**
     * Does nothing below SDK 31. Collects scan, connect and, only when literallyFlag is true, fine
     * location, each only while NOT_ASKED, and asks for them in one call. Example: scan NOT_ASKED,
     * connect GRANTED, flag false gives a one-element batch.
     */
    public void requestBluetoothPermissions(final boolean literallyFlag) {
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }
        if (!PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.BLUETOOTH_CONNECT")) {
            SIGNificantLog.e("Permission bluetooth connect is missing. Therefore no connected bluetooth devices can be found.", null);
            return;
        }
        if (!PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.BLUETOOTH_SCAN")) {
            SIGNificantLog.e("Permission bluetooth scan is missing. Therefore no bluetooth devices can be found.", null);
            return;
        }
        final List<UsedPermission> permissionsToBeRequested = new ArrayList<UsedPermission>();
        if (PermissionsHandler.sharedInstance().getPermissionState("android.permission.BLUETOOTH_SCAN") == PermissionState.NOT_ASKED) {
            permissionsToBeRequested.add(PermissionsHandler.sharedInstance().getPermissionForName("android.permission.BLUETOOTH_SCAN"));
        }
        if (PermissionsHandler.sharedInstance().getPermissionState("android.permission.BLUETOOTH_CONNECT") == PermissionState.NOT_ASKED) {
            permissionsToBeRequested.add(PermissionsHandler.sharedInstance().getPermissionForName("android.permission.BLUETOOTH_CONNECT"));
        }
        if (literallyFlag && PermissionsHandler.sharedInstance().getPermissionState("android.permission.ACCESS_FINE_LOCATION") == PermissionState.NOT_ASKED) {
            permissionsToBeRequested.add(PermissionsHandler.sharedInstance().getPermissionForName("android.permission.ACCESS_FINE_LOCATION"));
        }
        // An empty batch skips the request but still runs the denial logging below.
        if (permissionsToBeRequested.size() > 0) {
            try {
                PermissionsHandler.sharedInstance().requestPermissions(AppContext.mContext, permissionsToBeRequested);
            }
            catch (final Exception ex) {
                SIGNificantLog.e("The flag \"pref_default_activate_bluetooth_connect_and_scan_permission\" in defaults.xml must be true, to ask for the permission.", null);
                return;
            }
        }
        // The else-if chain logs at most one denial, in the order scan, connect, fine location,
        // and changes no state.
        if (PermissionsHandler.sharedInstance().getPermissionState("android.permission.BLUETOOTH_SCAN") == PermissionState.DENIED_ALWAYS) {
            SIGNificantLog.d("Permission bluetooth connect is denied by the user. Therefore the device can't find new bluetooth devices.");
        }
        else if (PermissionsHandler.sharedInstance().getPermissionState("android.permission.BLUETOOTH_CONNECT") == PermissionState.DENIED_ALWAYS) {
            SIGNificantLog.d("Permission bluetooth connect is denied by the user. Therefore the device can't communicate with already-paired bluetooth devices.");
        }
        else if (literallyFlag && PermissionsHandler.sharedInstance().getPermissionState("android.permission.ACCESS_FINE_LOCATION") == PermissionState.DENIED_ALWAYS) {
            SIGNificantLog.d("Permission access fine location is denied by the user.");
        }
    }
    
    /**
     * Devices are reloaded only when the current activity is the desktop activity and
     * isBluetoothPermissionGiven holds; otherwise nothing happens.
     */
    public void onRequestPermissionsResult() {
        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity && 
            this.isBluetoothPermissionGiven(AppContext.mContext)) {
            ((SOPDesktopActivity)AppContext.mCurrentActivity).loadBluetoothDevices();
        }
    }
    
    /**
     * Returned by isAnyPermissionMissing: location below SDK 31, bluetooth only for the legacy
     * pair on the manufacturer-specific SDK 31 branch, nearbyDevices for scan or connect.
     */
    public enum MissingPermission
    {
        location , 
        bluetooth , 
        nearbyDevices;
    }
}
