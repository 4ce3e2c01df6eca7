/*
 * Turns USB accessory broadcasts into calls on one IAccessorySetupListener. onReceive reads the
 * action and the optional accessory extra and logs both. It sends attach actions, the system one
 * or the custom workaround action, to onAccessoryAttached with attachedAtRuntime true, detach to
 * onAccessoryDetached, and the permission action to onAccessoryPermissionGranted.
 */
package com.evberel.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.evberel.helper.SIGNificantLog;

public class AccessoryBroadcastReceiver extends BroadcastReceiver {

    /**
     * Used as the action of the PendingIntent passed when permission is requested, so the system's
     * answer comes back through this receiver.
     */
    public static final String ACTION_USB_ACCESSORY_PERMISSION = "android.hardware.usb.action.USB_ACCESSORY_PERMISSION";
    public static final String ACTION_USB_ACCESSORY_ATTACHED_WORKAROUND = "android.hardware.usb.action.USB_ACCESSORY_ATTACHED_WORKAROUND";

    private final IAccessorySetupListener mAccessorySetupListener;

    public AccessoryBroadcastReceiver(IAccessorySetupListener accessorySetupListener) {
        mAccessorySetupListener = accessorySetupListener;
    }

    /**
     * Without an intent the action stays null, so only the log line runs. The accessory passed on
     * is null whenever the extra is missing, and actions outside the three cases are ignored.
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String bundle_action = null;
        if (intent != null) {
            bundle_action = intent.getAction();
        }
        UsbAccessory accessory = null;
        if (intent != null && intent.hasExtra(UsbManager.EXTRA_ACCESSORY)) {
            accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        }
        SIGNificantLog.i(getClass().getName(), "Accessory - received broadcast action: " + bundle_action +
                          " | accessory: " + accessory);
        if (bundle_action != null) {
            switch (bundle_action) {
                case UsbManager.ACTION_USB_ACCESSORY_ATTACHED:
                case ACTION_USB_ACCESSORY_ATTACHED_WORKAROUND:
                    if (mAccessorySetupListener != null) {
                        mAccessorySetupListener.onAccessoryAttached(accessory, true);
                    }
                    break;
                case UsbManager.ACTION_USB_ACCESSORY_DETACHED:
                    if (mAccessorySetupListener != null) {
                        mAccessorySetupListener.onAccessoryDetached(accessory);
                    }
                    break;
                case ACTION_USB_ACCESSORY_PERMISSION:
                    if (mAccessorySetupListener != null){
                        // Granted only if the extra exists and is true, so a missing extra counts
                        // as denied.
                        boolean permissionGranted = intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED) &&
                                intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        SIGNificantLog.i(getClass().getName(), "Accessory - received broadcast action: "
                                + bundle_action + " | permission granted: " + permissionGranted);
                        mAccessorySetupListener.onAccessoryPermissionGranted(accessory, permissionGranted);
                    }
                    break;
            }
        }
    }
}
