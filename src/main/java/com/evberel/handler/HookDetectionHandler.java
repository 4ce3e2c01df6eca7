package com.evberel.handler;

import com.evberel.helper.AppContext;
import com.evberel.helper.HookDetector;
import com.evberel.identifier.StaticIdentifier;

public class HookDetectionHandler {


    /**
     * The check is skipped in SDK builds. Otherwise it runs on a new background thread, and the
     * dialog is posted back to the UI thread.
     */
    public static void isApplicationHooked(){
        // run hooking detection
        if(AppContext.isSDKBuild()) return;

        // run hooking detection in background
        Thread thread = new Thread(() -> {
            // check if hooking is present
            if(HookDetector.isApplicationHooked()){
                // show hooking dialog (dialog id 125)
                AppContext.mCurrentActivity.runOnUiThread(() -> AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_HOOKING_DETECTED));
            }
        });
        thread.start();
    }
}
