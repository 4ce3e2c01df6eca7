/*
 * Reports the root detection mode configured in resources and checks whether the device looks
 * rooted, using the RootBeer library.
 */
package com.evberel.helper;

import com.scottyab.rootbeer.RootBeer;
import com.evberel.signature_sdk.R;

public class RootDetection {

    public enum Setting
    {
        OFF,
        SHOW_WARNING,
        PREVENT_USE
    }
    
    public static Setting getRootDetectionSetting()
    {
        int settingValue = AppContext.mResources.getInteger(R.integer.pref_default_root_detection);
        // The integer resource is used as an ordinal: 0 is OFF, 1 is SHOW_WARNING and 2 is
        // PREVENT_USE, and any other value throws ArrayIndexOutOfBoundsException.
        return Setting.values()[settingValue];
    }
    
    public static boolean isDeviceRooted(boolean shouldNotifyOnRootedDetected) {
        // An emulator counts as rooted only when the caller asks for notification.
        if(shouldNotifyOnRootedDetected && Emulator.DeviceIsEmulator()) {
            return true;
        }

        final RootBeer rootBeer = new RootBeer(AppContext.mContext);

        // The checks short-circuit, so the first positive one ends the scan and logs the warning.
        if (rootBeer.detectRootManagementApps() ||
                rootBeer.detectPotentiallyDangerousApps() ||
                rootBeer.checkForBinary("su") ||
                rootBeer.checkForRWPaths() ||
                rootBeer.detectTestKeys() ||
                rootBeer.checkSuExists() ||
                rootBeer.checkForRootNative() ||
                rootBeer.checkForMagiskBinary()) {
            SIGNificantLog.w("RootDetection - device is rooted");
            return true;
        }

        return false;
    }

}
