package com.evberel.helper;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

/**
 * Helpers around the app's own services.
 */
public class ServiceTools
{
	/**
	 * @return true if a service of the given class of this app is running now
	 */
	public static boolean isServiceRunning(Context context, Class<? extends Service> serviceClass)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Without an activity manager this reports not running, so callers start the service.
		if (manager == null)
		{
			return false;
		}
		// Since API 26 the list holds only the caller's own services, which is all this asks for.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			// Full class names are compared, so a service with the same simple name in another
			// package does not match.
			if (serviceClass.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}
}
