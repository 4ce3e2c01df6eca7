package com.evberel.helper;

import android.content.Context;

import java.lang.reflect.Method;

public class HookDetector
{
    private static Class<?> sHookDetectorClass;
    /**
     * The value passed to the detector; any other return value means the app is hooked.
     */
    static final int OK = 0xfdc;

    /**
     * Detect via DexGuard's runtime HookDetector whether the application is hooked.
     *
     * @return If the app was "hooked" (e.g. by Xposed) or not.
     */
    public static boolean isApplicationHooked()
    {
        // Hook-Detection is not applied for SDK builds.
        if(AppContext.isSDKBuild())
            return false;

        try
        {
            if(sHookDetectorClass == null)
            {
                // Load the detector class lazily on first use.
                sHookDetectorClass = Class.forName(
                        "com.guardsquare.dexguard.runtime.detection.HookDetector"
                );
            }
            // The method is looked up on every call; only the class is cached.
            Method method = sHookDetectorClass.getDeclaredMethod(
                    "isApplicationHooked",
                    Context.class,
                    int.class
            );

            return (Integer) method.invoke(
                    null,
                    AppContext.mContext,
                    OK
            ) != OK;
        }
        catch(Exception e)
        {
            SIGNificantLog.w("HookDetection failed", e);
        }

        return false;
    }
}
