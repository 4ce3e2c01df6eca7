/*
 * The host's stand-in for Google Play services' fused location provider (play-services-location), which a device
 * has and the host (Robolectric) lacks; registered for the start and every test in robolectric.properties.
 */
package com.ixtatia.digitalsignature.android.start;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The fused client hands its callers the fixes of the host's LocationManager, as Play services would: the last
 * location is the newest fix that a provider holds, and updates come from every enabled provider (at the request's
 * interval and displacement), on the caller's looper.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices
{
	/** The host's listener of each callback that asked for updates. */
	private static final Map<LocationCallback, LocationListener> sListeners = new HashMap<>();

	/**
	 * Robolectric calls this between tests, so a callback from one test keeps no listener into the
	 * next.
	 */
	@Resetter
	public static void reset()
	{
		sListeners.clear();
	}

	@Implementation
	protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
	{
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A dynamic proxy serves the interface; calls are told apart by name and argument count,
		// e.g. requestLocationUpdates with three arguments becomes "requestLocationUpdates3".
		// Every other call throws UnsupportedOperationException.
		return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
				new Class<?>[] {FusedLocationProviderClient.class}, (client, method, args) -> {
					switch (method.getName() + (args == null ? 0 : args.length))
					{
						case "getLastLocation0":
							return Tasks.forResult(lastLocation(manager));
						case "requestLocationUpdates3":
							// Only the form with a callback and a looper is served; other
							// three-argument forms fall through to the exception.
							if (args[1] instanceof LocationCallback)
							{
								LocationRequest request = (LocationRequest) args[0];
								LocationCallback callback = (LocationCallback) args[1];
								// Each location from the manager reaches the callback as a result
								// that holds that one location.
								LocationListener listener = location -> callback
										.onLocationResult(LocationResult.create(Collections.singletonList(location)));
								// Asking again with the same callback replaces its entry, so a
								// later removal takes off only the newest listener.
								sListeners.put(callback, listener);
								// Only providers enabled at the time of the request get the
								// listener; one enabled later delivers nothing to it.
								for (String provider : manager.getProviders(true))
									manager.requestLocationUpdates(provider, request.getInterval(),
											request.getSmallestDisplacement(), listener, (Looper) args[2]);
								return Tasks.forResult(null);
							}
							break;
						case "removeLocationUpdates1":
							if (args[0] instanceof LocationCallback)
							{
								LocationListener listener = sListeners.remove(args[0]);
								if (listener != null)
									manager.removeUpdates(listener);
								return Tasks.forResult(null);
							}
							break;
						// The proxy's Object methods reach this handler too; without these cases
						// equals, hashCode and toString would throw.
						case "equals1":
							return client == args[0];
						case "hashCode0":
							return System.identityHashCode(client);
						case "toString0":
							return "the host's fused location client";
					}
					throw new UnsupportedOperationException("The host's fused location client does not serve " + method);
				});
	}

	/** The newest fix that the host's providers hold, or null. */
	private static Location lastLocation(LocationManager manager)
	{
		Location last = null;
		for (String provider : manager.getProviders(true))
		{
			Location location = manager.getLastKnownLocation(provider);
			// The newest by time wins, and on equal times the first provider's is kept; null when
			// no enabled provider holds a location.
			if (location != null && (last == null || location.getTime() > last.getTime()))
				last = location;
		}
		return last;
	}
}
