/*
 * Derives three identifiers and keeps them in static fields for the whole process: a UUID from the
 * Android ID or a random one, a device-only UUID from the telephony device ID or a copy of the
 * first UUID, and the first account name shaped like an email address. All the work happens in the
 * constructor. It first moves the stored keys from default preferences into the encrypted
 * "CachedPreferences" store. It then fills each static field once under the class lock and saves
 * newly made UUIDs. The static getters read those fields, and some construct a factory on demand
 * while the strings are still null. Custom license information is appended to the returned IDs
 * when a resource flag enables it.
 */
package com.evberel.productusage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.evberel.extensions.ContextKt;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.UpdateLicenseActiveStateConfiguration;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceUuidFactory
{
	/**
	 * Keys used both in the default preferences, from which they are migrated, and in the
	 * "CachedPreferences" store.
	 */
	public static final String PREFS_DEVICE_ID = "device_id";
	public static final String PREFS_DEVICE_ID_ONLY = "device_id_only";
	public static final String PREFS_CUSTOM_LICENSE_INFORMATION = "custom_license_information";

	/**
	 * Shared by every instance and filled at most once per process by the constructor; the static
	 * getters only read them, so they are null until the first construction.
	 */
	private static UUID sUuid = null;
	private static UUID sDeviceIdOnly = null;
	private static String sUuidString = null;
	private static String sDeviceIdOnlyString = null;
	/**
	 * Null means the account lookup has not run yet; "" means it ran and found no matching
	 * account.
	 */
	private static String sUserMail = null;

	/**
	 * Each key is copied and then removed, and commit writes synchronously, so the constructor's
	 * read right after this sees the migrated values. If either store is null, nothing moves and
	 * the values stay in default preferences.
	 */
	private void ensureSharedPrefsMigration(Context context)
	{
		SharedPreferences normalSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences encryptedSharedPrefs = ContextKt.getEncryptedSharedPreferences(context, "CachedPreferences");
		if (normalSharedPrefs != null && encryptedSharedPrefs != null)
		{
			if (normalSharedPrefs.contains(PREFS_DEVICE_ID))
			{
				encryptedSharedPrefs.edit().putString(PREFS_DEVICE_ID, normalSharedPrefs.getString(PREFS_DEVICE_ID, null)).commit();
				normalSharedPrefs.edit().remove(PREFS_DEVICE_ID).commit();
			}

			if (normalSharedPrefs.contains(PREFS_DEVICE_ID_ONLY))
			{
				encryptedSharedPrefs.edit().putString(PREFS_DEVICE_ID_ONLY, normalSharedPrefs.getString(PREFS_DEVICE_ID_ONLY, null)).commit();
				normalSharedPrefs.edit().remove(PREFS_DEVICE_ID_ONLY).commit();
			}

			if (normalSharedPrefs.contains(PREFS_CUSTOM_LICENSE_INFORMATION))
			{
				encryptedSharedPrefs.edit().putString(PREFS_CUSTOM_LICENSE_INFORMATION, normalSharedPrefs.getString(PREFS_CUSTOM_LICENSE_INFORMATION, null)).commit();
				normalSharedPrefs.edit().remove(PREFS_CUSTOM_LICENSE_INFORMATION).commit();
			}
		}
	}

	public DeviceUuidFactory(Context context)
	{
		ensureSharedPrefsMigration(context);
		// Opened through AppContext.mContext rather than the given context; if the encrypted store
		// is unavailable, a plain private file with the same name is used instead.
		SharedPreferences prefs = ContextKt.getEncryptedSharedPreferences(AppContext.mContext, "CachedPreferences");

		if (prefs == null) // fallback to normal shared prefs
		{
			prefs = context.getSharedPreferences("CachedPreferences", Context.MODE_PRIVATE);
		}

		// Read before taking the lock, but used only when the matching static field is still null.
		String uuid = prefs.getString(PREFS_DEVICE_ID, null);
		String deviceIdOnly = prefs.getString(PREFS_DEVICE_ID_ONLY, null);

		// Double-checked: the outer test skips the lock once the field is set, and the inner test
		// stops a second waiting thread from overwriting the first thread's value.
		if (sUuid == null)
		{
			synchronized (DeviceUuidFactory.class)
			{
				if (sUuid == null)
				{
					if (uuid != null)
					{
						// UUID.fromString throws IllegalArgumentException if the stored text is
						// not a valid UUID.
						sUuid = UUID.fromString(uuid);
						sUuidString = sUuid.toString();
						SIGNificantLog.d("DeviceUuidFactory: Using UUID from shared preferences: " + uuid);
					}
					else
					{
						// nameUUIDFromBytes gives a name-based (MD5) UUID, so the same Android ID
						// always maps to the same UUID, while a null ID falls back to a random
						// one.
						final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						try
						{
							if (androidId == null)
							{
								sUuid = UUID.randomUUID();
								SIGNificantLog.d("DeviceUuidFactory, a new randomUUID was created: " + sUuid.toString());
							}
							else
							{
								// Use the Android ID if present
								sUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
								SIGNificantLog.d("DeviceUuidFactory, a new androidId was created: " + sUuid.toString());
							}
						}
						catch (UnsupportedEncodingException e)
						{
							throw new RuntimeException(e);
						}

						sUuidString = sUuid.toString();

						// The value is already in the static field, so the asynchronous apply is
						// only needed for later processes to load the same UUID.
						prefs.edit().putString(PREFS_DEVICE_ID, sUuidString).apply();
					}
				}
			}
		}
		else
		{
			// Reached when an earlier instance already set sUuid; only the cached string is
			// refreshed if it is missing.
			if (sUuidString == null)
			{
				sUuidString = sUuid.toString();
				SIGNificantLog.d("DeviceUuidFactory, UUID already created therefore change UuidString to: " + sUuidString);
			}
			else
			{
				SIGNificantLog.d("DeviceUuidFactory, UUID and sUuidString are already created: " + sUuidString);
			}
		}

		if (sDeviceIdOnly == null)
		{
			synchronized (DeviceUuidFactory.class)
			{
				if (sDeviceIdOnly == null)
				{
					if(deviceIdOnly != null)
					{
						sDeviceIdOnly = UUID.fromString(deviceIdOnly);
						sDeviceIdOnlyString = sDeviceIdOnly.toString();
						SIGNificantLog.d("DeviceUuidFactory: Using DeviceIdOnly from shared preferences: " + deviceIdOnly);
					}
					else
					{
						// The telephony device ID is read only when the resource flag allows it
						// and the SDK is below Q (API 29); otherwise the device-only ID reuses
						// sUuid, so both IDs are equal.
						if(context.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission) &&
								Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
						{
							String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
							if (deviceId == null)
							{
								sDeviceIdOnly = UUID.randomUUID();
								SIGNificantLog.d("DeviceUuidFactory, a new random DeviceIdOnly was created: " + sDeviceIdOnly.toString());
							}
							else
							{
								try
								{
									sDeviceIdOnly = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
									SIGNificantLog.d("DeviceUuidFactory, a new sDeviceIdOnly was created from TelephonyManager.getDeviceId(): " + sDeviceIdOnly.toString());
								}
								catch (UnsupportedEncodingException e)
								{
									e.printStackTrace();
								}
							}
						}
						else
						{
							SIGNificantLog.w("DeviceUuidFactory, READ_PHONE_STATE not allowed by SDK user => Android ID should be used instead of device ID: " + sUuid.toString());
							SIGNificantLog.w("Android Version: " + Build.VERSION.SDK_INT);
							// Depends on sUuid having been set by the block above in this same
							// constructor.
							sDeviceIdOnly = sUuid;
						}
						sDeviceIdOnlyString = sDeviceIdOnly.toString();

						prefs.edit().putString(PREFS_DEVICE_ID_ONLY, sDeviceIdOnlyString).apply();
					}
				}
			}
		}
		else
		{
			if (sDeviceIdOnlyString == null)
			{
				sDeviceIdOnlyString = sDeviceIdOnly.toString();
				SIGNificantLog.d("DeviceUuidFactory, sDeviceIdOnly already created therefore change sDeviceIdOnlyString to: " + sDeviceIdOnlyString);
			}
			else
			{
				SIGNificantLog.d("DeviceUuidFactory, sDeviceIdOnly and sDeviceIdOnlyString are already created: " + sDeviceIdOnlyString);
			}
		}

		if (sUserMail == null)
		{
			synchronized (DeviceUuidFactory.class)
			{
				if (sUserMail == null)
				{
					// Accounts of the "com.google" type are tried first, and all accounts only
					// when there are none; the first name matching EMAIL_ADDRESS wins.
					if(context.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission))
					{
						final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
						Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
						if (accounts.length <= 0)
						{
							accounts = AccountManager.get(context).getAccounts();
						}

						for (Account account : accounts)
						{
							if (emailPattern.matcher(account.name).matches())
							{
								sUserMail = account.name;
								break;
							}
						}
					}
					else
					{
						SIGNificantLog.w("DeviceUuidFactory, GET_ACCOUNTS not allowed by SDK user => Do not use E-Mail for licensing: " + sUuid.toString());
					}

					if (sUserMail == null)
					{
						// "" marks the lookup as done so later instances skip it; it is not saved,
						// so each process looks again.
						sUserMail = "";
					}
				}
			}
		}
	}

	/**
	 * Returns null until a factory has been constructed.
	 */
	public static UUID getDeviceUuid()
	{
		return sUuid;
	}

	/**
	 * Returns sUuidString, or sUuidString + "_" + custom info when that is set, for example
	 * "<uuid>_X". If no factory exists yet, one is built with AppContext.mContext; the custom info
	 * is read before that.
	 */
	public static String getUserIdAsString()
	{
		String customLicenseInformation = getCustomLicenseInfo(AppContext.mContext);

		//failsafe ...
		if(sUuidString == null)
		{
			new DeviceUuidFactory(AppContext.mContext);
		}
		
		if (customLicenseInformation != null)
		{
			return sUuidString + "_" + customLicenseInformation;
		}
		else
		{
			return sUuidString;
		}
	}

	/**
	 * Returns null when the context is null, the resource flag is off, the encrypted store is
	 * unavailable or the key is absent.
	 */
	private static String getCustomLicenseInfo(Context context)
	{
		String customLicenseInformation = null;
		if (context != null && context.getResources().getBoolean(R.bool.pref_default_enable_custom_license_information))
		{
			SharedPreferences sharedPreferences = ContextKt.getEncryptedSharedPreferences(context, "CachedPreferences");
			if (sharedPreferences != null)
			{
				customLicenseInformation = sharedPreferences.getString(DeviceUuidFactory.PREFS_CUSTOM_LICENSE_INFORMATION, null);
			}
		}
		
		return customLicenseInformation;
	}

	public static String getEmailAndDeviceIdAsString(Context context)
	{
		if(sUserMail == null || sDeviceIdOnlyString == null)
		{
			if(PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(context))
			{
				new DeviceUuidFactory(context);
			}

			if(sUserMail == null)
			{
				sUserMail = "";
			}
		}

		String id;
		String customLicenseInformation = getCustomLicenseInfo(context != null ? context : AppContext.mContext);

		id = UpdateLicenseActiveStateConfiguration.PLATFORM_ID + " "; // Add prefix for licenser

		if(!sUserMail.equals(""))
		{
			id += sUserMail + " ";
		}

		id += sDeviceIdOnlyString;

		if (customLicenseInformation != null)
		{
			id += " " + customLicenseInformation;
		}

		return id;
	}
	
	/**
	 * Returns null before any construction and "" when no matching account was found.
	 */
	public static String getUserEmail()
	{
		return sUserMail;
	}
}
