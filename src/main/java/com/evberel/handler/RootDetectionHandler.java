package com.evberel.handler;

import com.evberel.helper.AppContext;
import com.evberel.helper.RootDetection;
import com.evberel.identifier.StaticIdentifier;

public class RootDetectionHandler {

    /**
     * Checks if the device is rooted and if the app should prevented from the usage.
     *
     * @return true if the device is rooted and the root detection blocks the app usage, false otherwise.
     */
    public static boolean isDeviceRootedAndShouldUsagePrevent() {
        return RootDetectionHandler.isDeviceRootedAndShouldUsagePrevent(true);
    }

    /**
     * Returns true only when detection is not OFF, the device is rooted and the setting is not
     * SHOW_WARNING. showWarning suppresses only the warning dialog; the blocking dialog is always
     * shown. A rooted device needs a non-null current activity here.
     */
    public static boolean isDeviceRootedAndShouldUsagePrevent(boolean showWarning) {
        RootDetection.Setting rootDetectionSetting = RootDetection.getRootDetectionSetting();

        //check if root detection is enabled
        if (rootDetectionSetting != RootDetection.Setting.OFF) {
            //check if root detection handling is at least a warning or to display an alert
            //and if device is rooted
            if (RootDetection.isDeviceRooted(true)) {
                if (rootDetectionSetting == RootDetection.Setting.SHOW_WARNING) {
                    if (showWarning) {
                        AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ROOT_DETECTED_WARNING);
                    }

                    return false;
                }
                else {
                    //in case of blocking the app usage show the blocking dialog and protect the app activity
                    AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ROOT_DETECTED_PREVENT_USE);
                    return true;
                }
            }
        }

        return false;
    }
}
