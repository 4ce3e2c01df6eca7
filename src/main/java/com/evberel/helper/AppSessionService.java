package com.evberel.helper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evberel.handler.AppLockHandler;

/**
 * Runs beside the app's screens, which start it when they open (once: they check
 * ServiceTools.isServiceRunning first). AppLockHandler keeps the managed app session in memory: it
 * starts when the user authenticates and times out after R.integer.pref_default_appsession_timeout
 * milliseconds. While this service runs, the app's process, and with it the session and its
 * timeout check, stays alive when the user switches to another app. When the user removes the
 * app's task, the session ends with it: it counts as timed out, so the next start asks for the
 * credentials again.
 */
public class AppSessionService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		// Started only; a bind gets no interface.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		SIGNificantLog.d("AppSessionService started");
		// The session lives in memory only, so a service restarted after the process died has
		// nothing to keep.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		SIGNificantLog.d("AppSessionService, task removed: ending the app session");
		// Pull the ending time back to now at the latest, never forward, so the session counts as
		// timed out; an ending already in the past stays as it is.
		AppLockHandler.sAppSessionTimeEnding = Math.min(AppLockHandler.sAppSessionTimeEnding, System.currentTimeMillis());
		AppLockHandler.onDestroy();
		stopSelf();
	}
}
