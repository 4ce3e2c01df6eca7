/*
 * Applies the window FLAG_SECURE to each activity according to the stored app security mode.
 * onCreate initialises AppContext, reads the preference key, attaches a preference listener and
 * only then registers this object for activity lifecycle events. Each created activity registers a
 * callback under that key, which the listener calls on every change, and onActivityDestroyed
 * removes it again. On resume the flag is set only in screenshot mode, while on pause it is set in
 * both thumbnail and screenshot modes, so thumbnail mode secures the window only between pause and
 * resume.
 */
package com.evberel.ui

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle
import android.view.WindowManager
import com.evberel.enums.AppSecurityMode
import com.evberel.helper.AppContext
import com.evberel.helper.SIGNificantLog
import com.evberel.signature_sdk.R

class SIGNificantApplication : Application(), Application.ActivityLifecycleCallbacks
{
    // Routes each preference change to the callbacks registered for that preference key.
    inner class ActivityAffectingPreferenceChangeListener : SharedPreferences.OnSharedPreferenceChangeListener
    {
        // Preference key to a map of activity hash code to callback.
        private val mRegisteredListeners : HashMap<String, HashMap<Int, ((Any?)-> Unit)>> = HashMap()

        //---------------------------------------------------------------------------------------------------------------------------------------------------------
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?)
        {
            // Keys without registrations, including a null key, match no entry, so nothing is
            // called.
            mRegisteredListeners[key]?.forEach {
                // Get the preference map, retrieve the key value from there and pass it to the listener.
                try {
                    // The value is re-read from AppContext.mPreferences rather than the passed
                    // instance; if the key is gone, first throws, and a null preference object
                    // yields null, which the callback ignores.
                    it.value.invoke(AppContext.mPreferences.getPreferences()?.all?.entries?.first { pref -> pref.key == key }?.value)
                } catch(e: Exception) {
                    // The try sits inside the loop, so a failing callback, such as one hitting an
                    // unparsable value, is logged and the remaining callbacks still run.
                    SIGNificantLog.e("SIGNificantApplication - onSharedPreferenceChangedListener failed", e)
                }
            }
        }

        //---------------------------------------------------------------------------------------------------------------------------------------------------------
        fun registerActivityForPreferenceChanges(key: String, activity: Activity, callback: (Any?)->Unit)
        {
            // Creates the inner map lazily on the first registration for a key.
            var preferenceArr : HashMap<Int, ((Any?) -> Unit)>? = mRegisteredListeners[key]
            if(null == preferenceArr) {
                preferenceArr = HashMap()
                mRegisteredListeners[key] = preferenceArr
            }

            // Keyed by hash code, so registering the same activity again replaces its callback
            // instead of adding a second one.
            preferenceArr[activity.hashCode()] = callback
        }

        //---------------------------------------------------------------------------------------------------------------------------------------------------------
        fun unregisterActivityForPreferenceChanges(key: String, activity: Activity)
        {
            // Does nothing if the key or activity was never registered.
            mRegisteredListeners[key]?.remove(activity.hashCode())
        }
    }

    // This one will be in charge to handle preference changes. Simple routing: each activity or
    // fragment may define a callback for getting notified.
    private val mPreferenceChangeListener = ActivityAffectingPreferenceChangeListener()
    // Assigned in onCreate before lifecycle callbacks are registered; reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var mAppSecurityModePrefKey : String

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onCreate()
    {
        super.onCreate()
        // Must precede the use of AppContext.mPreferences below and in every lifecycle callback.
        AppContext.init(applicationContext)

        mAppSecurityModePrefKey = applicationContext.getString(R.string.pref_key_app_security_mode)

        // Always attach FLAG_SECURE based on preferences.
        AppContext.mPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener)
        // Registered last so that every callback sees the key already set.
        registerActivityLifecycleCallbacks(this)
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    // ActivityLifeCycleCallbacks - attach or detach listeners
    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    // Register a listener that updates the secure flag of the activity when the app security mode preference changes.
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The lambda captures the activity, so it stays reachable until onActivityDestroyed
        // removes the entry.
        mPreferenceChangeListener.registerActivityForPreferenceChanges(mAppSecurityModePrefKey, activity, {
            // On change, update the secure flag of this activity.
            it ?: return@registerActivityForPreferenceChanges
            // Non-string values are ignored; the mode is parsed from its string form, e.g. "2"
            // gives SecuringScreenshot and adds the flag, while "0" or "1" clear it.
            if(it is String) {
                // An unknown number such as "5" makes fromInt throw, which the listener catches
                // and logs.
                when (AppSecurityMode.fromInt(Integer.parseInt(it, 10))) {
                    AppSecurityMode.SecuringScreenshot -> activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    else -> activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        })
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onActivityStarted(activity: Activity)
    {
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onActivityResumed(activity: Activity)
    {
        // Detach the flag that hides screenshots and thumbnails right now.
        // We should however check if the app should still hide those.
        val appSecMode = AppSecurityMode.fromInt(
            AppContext.mPreferences.getString(mAppSecurityModePrefKey, AppSecurityMode.SecuringThumbnail.value.toString())!!.toInt()
        )

        // A missing preference falls back to "1", so by default the flag is cleared here and
        // screenshots work while the activity is in front.
        when(appSecMode) {
            AppSecurityMode.SecuringScreenshot -> activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else -> activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onActivityPaused(activity: Activity)
    {
        // Attach the flag that hides screenshots and thumbnails while paused,
        // unless the app security mode is None.
        val appSecMode = AppSecurityMode.fromInt(
            AppContext.mPreferences.getString(mAppSecurityModePrefKey, AppSecurityMode.SecuringThumbnail.value.toString())!!.toInt()
        )

        // Example: with mode "1" the flag is added here and cleared again in onActivityResumed;
        // with "0" it stays cleared throughout.
        when(appSecMode) {
            AppSecurityMode.SecuringScreenshot -> activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            AppSecurityMode.SecuringThumbnail -> activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else -> activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onActivityStopped(activity: Activity)
    {
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle)
    {
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    override fun onActivityDestroyed(activity: Activity) {
        // Drops this activity's callback so later preference changes no longer reach its window.
        mPreferenceChangeListener.unregisterActivityForPreferenceChanges(mAppSecurityModePrefKey, activity)
    }
}
