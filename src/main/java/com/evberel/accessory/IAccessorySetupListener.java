/*
 * Receives accessory attach, detach and permission events; attachedAtRuntime is true only for
 * attach broadcasts.
 */
package com.evberel.accessory;

import android.hardware.usb.UsbAccessory;

public interface IAccessorySetupListener {

    void onAccessoryAttached(UsbAccessory accessory, boolean attachedAtRuntime);
    void onAccessoryDetached(UsbAccessory accessory);
    void onAccessoryPermissionGranted(UsbAccessory accessory, boolean granted);

}
