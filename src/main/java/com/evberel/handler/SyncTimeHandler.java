/*
 * Runs a periodic sync of all workstep documents while the autosync preference is on. It uses one
 * static java.util.Timer that is replaced on each start and cancelled on stop or destroy. init and
 * updateSyncTimerService read the preference and choose between start and stop.
 */
package com.evberel.handler;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SyncTimeHandler {
    private static Timer mAlarmTimer_Sync;
	
	public static void init() {
		//do another alarm timer handling for preferences AutoSync timing
		updateSyncTimerService();
	}
	
	public static void updateSyncTimerService() {
		boolean isAutosyncEnabled = AppContext.mPreferences.getBoolean(
				AppContext.mResources.getString(R.string.pref_key_autosync),
				AppContext.mResources.getBoolean(R.bool.pref_default_autosync));
		
		if (isAutosyncEnabled)
			startSyncTimerService();
		else
			stopSyncTimerService();
	}
	
	public static void startSyncTimerService() {
		// Standalone apps schedule nothing here.
		if (AppContext.isStandaloneApp()) {
			return;
		}
		
		SIGNificantLog.d("SyncTimeHandler, startSyncTimerService");
		
		Calendar startTime = Calendar.getInstance();
		
		float intervallForEvent = 1;
		
		try {
			intervallForEvent = Float.valueOf(AppContext.mPreferences.getString(
					AppContext.mResources.getString(R.string.pref_key_autosync_intervall),
					AppContext.mResources.getString(R.string.pref_default_autosync_intervall_minutes)));
			// The interval preference is a string in minutes and is clamped to at least 1. An
			// unparsable value is replaced by the default, which is also written back to the
			// preferences.
			if (intervallForEvent < 1) {
				intervallForEvent = 1;
			}
		}
		catch (NumberFormatException exception) {
			//reset to default
			SIGNificantLog.w("Significant", "SyncTimeHandler, startSyncTimerService, read invalid value from autosync_intervall prefs! reseting to default value " + AppContext.mResources.getString(R.string.pref_default_autosync_intervall_minutes));
			intervallForEvent = Float.valueOf(AppContext.mResources.getString(R.string.pref_default_autosync_intervall_minutes));
						
			AppContext.mPreferences.putString(
					AppContext.mResources.getString(R.string.pref_key_autosync_intervall),
					AppContext.mResources.getString(R.string.pref_default_autosync_intervall_minutes));
		}
		
		// E.g. a stored "2.5" gives 150000 ms, used both as the first delay and as the period.
		float milliseconds = 60 * 1000 * intervallForEvent;

        // The old timer is cancelled first, so only one schedule is active. A cancelled Timer
        // cannot be reused, so a new instance is needed.
        stopSyncTimerService();
        mAlarmTimer_Sync = new Timer();
        mAlarmTimer_Sync.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on the timer's own thread, so the sync is handed to the current
				// activity's UI thread.
				AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
					public void run() {
						SIGNificantLog.d("received SYNC_TIMER_SERVICE_STATUS_FIRED intent! starting syncAllWorkstepDocuments!");
						
						SdkManager.sharedInstance().syncAllWorkstepDocuments(false, false);
					}
				});
			}
        	
        }, (long)milliseconds, (long)milliseconds);
	}
	

	public static void stopSyncTimerService() {
		if (mAlarmTimer_Sync != null) {
			mAlarmTimer_Sync.cancel();
			// purge drops the cancelled tasks from the timer's queue. The field keeps the
			// cancelled timer until the next start or onDestroy.
			mAlarmTimer_Sync.purge();
		}
	}
	
	public static void onDestroy() {
		stopSyncTimerService();
		
		mAlarmTimer_Sync = null;
	}
}
