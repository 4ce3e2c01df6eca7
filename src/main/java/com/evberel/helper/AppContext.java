/*
 * Holds the process-wide Android context, the current activity, resources, encrypted preferences
 * and the app-type state in static fields. init must run first: it sets the context, resources and
 * preferences that other helpers read. The app type is kept twice. sAppType is the mode in use,
 * and sOriginalAppType is the type set at init. Combined original types let setAppType switch
 * between their two parts, and the "any" checks still test the original. Product names, package
 * names, versions and display names are looked up from the current type.
 */
package com.evberel.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.evberel.enums.AppType;
import com.evberel.preference.EncryptedPreferenceDataStore;
import com.evberel.signature_sdk.R;
import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;

import java.util.Date;
import java.util.HashMap;

public final class AppContext
{
	/**
	 * When set through init(Activity), this holds the application context rather than the
	 * activity.
	 */
	public static Context mContext = null;
	public static Activity mCurrentActivity = null;
	public static Activity mCurrentDialogActivity = null;
	/**
	 * Set only when init receives a DocumentImage, and left unchanged by other init calls.
	 */
	public static DocumentImage mCurrentDocumentImage = null;
	public static Resources mResources = null;
	public static EncryptedPreferenceDataStore mPreferences = null;
	public static Date mBuildDate = null;
	public static String mBuildDateString = null;
	public static final String sGitHash = "fb439c4a";

	private static final boolean sIsSDKBuild = true;
	final private static String sClientVersionName = "2.13.3";
	final private static String sStandaloneVersionName = "1.8.1";
	final private static String sEnrollmentVersionName = "1.5.1";
	final private static String sSignOnPhoneVersionName = "1.11.1";
	final private static String sESAWVersionName = "1.7.1";

	/**
	 * The current mode; compared by the isXxxApp checks and used for version, name and product
	 * lookups.
	 */
	private static AppType sAppType = AppType.unknown;
	/**
	 * The type fixed at init; only setAppType and the combined-type checks read it.
	 */
	private static AppType sOriginalAppType = AppType.unknown;
	/**
	 * Only the five single app types have entries, so lookups for combined types or unknown return
	 * null.
	 */
	public static final HashMap<AppType, String> sProductName = new HashMap<>();
	public static final HashMap<AppType, String> sProductPackageName = new HashMap<>();

	static
	{
		sProductName.put(AppType.SIGNificant4Android, "SIGNificant 4 Android");
		sProductName.put(AppType.SIGNificant4AndroidStandalone, "SIGNificant 4 Android Standalone");
		sProductName.put(AppType.Enroll, "SIGNificant 4 Android Enroll");
		sProductName.put(AppType.SIGNificantSignOnPhone4Android, "SIGNificant 4 Android SignOnPhone");
		sProductName.put(AppType.SIGNificantSignAnyWhere4Android, "SIGNificant 4 Android SignAnyWhere");
	}

	static
	{
		sProductPackageName.put(AppType.SIGNificant4Android, "com.evberel.signature");
		sProductPackageName.put(AppType.SIGNificant4AndroidStandalone, "com.evberel.signature.standalone");
		sProductPackageName.put(AppType.Enroll, "com.evberel.enrollment.refimpl");
		sProductPackageName.put(AppType.SIGNificantSignOnPhone4Android, "com.evberel.signonphone");
		sProductPackageName.put(AppType.SIGNificantSignAnyWhere4Android, "com.evberel.significantesaw");
	}

	/**
	 * Records the activity first, then delegates with its application context, so mContext never
	 * points at a short-lived activity.
	 */
	public static void init(Activity activity)
	{
		mCurrentActivity = activity;
		if (activity instanceof DocumentImage)
		{
			mCurrentDocumentImage = (DocumentImage) activity;
		}
		init(activity.getApplicationContext());
	}

	/**
	 * Preferences are created once and kept across later init calls. Resources and both app types
	 * are reset on each call. Both types become SIGNificant4Android, so isAnyClientApp is true
	 * here and the migration runs on every init.
	 */
	public static void init(Context context)
	{
		mContext = context;
		if (mPreferences == null)
		{
			mPreferences = new EncryptedPreferenceDataStore(mContext);
		}
		mResources = mContext.getResources();
		sOriginalAppType = sAppType = AppType.SIGNificant4Android;
		if (isAnyClientApp())
		{
			MigrationUtils.migrateSign043NotAllowedAsDefaultServer();
		}
	}

	public static boolean isStandaloneApp()
	{
		return sAppType == AppType.SIGNificant4AndroidStandalone;
	}

	public static boolean isClientApp()
	{
		return sAppType == AppType.SIGNificant4Android;
	}

	public static boolean isSignOnPhoneApp()
	{
		return sAppType == AppType.SIGNificantSignOnPhone4Android;
	}

	public static boolean isESAWApp()
	{
		return sAppType == AppType.SIGNificantSignAnyWhere4Android;
	}

	public static boolean isEnrollApp()
	{
		return sAppType == AppType.Enroll;
	}

	/**
	 * The combined variants are tested against the original type, so a combined app still counts
	 * as a client after setAppType switches its mode to Enroll or SignOnPhone.
	 */
	public static boolean isAnyClientApp()
	{
		return (isClientApp() || isClientAndEnrollApp() || isClientAndSignOnPhoneApp());
	}

	public static boolean isAnySignOnPhoneApp()
	{
		return (isSignOnPhoneApp() || isClientAndSignOnPhoneApp());
	}

	public static boolean isClientAndEnrollApp()
	{
		return sOriginalAppType == AppType.SIGNificant4AndroidAndEnroll;
	}

	public static boolean isClientAndSignOnPhoneApp()
	{
		return sOriginalAppType == AppType.SIGNificant4AndroidAndSignOnPhone;
	}

	public static boolean isSDKBuild()
	{
		return sIsSDKBuild;
	}

	public static String getProductName()
	{
		return sProductName.get(sAppType);
	}

	public static String getProductPackageName(AppType sourceApp)
	{
		return sProductPackageName.get(sourceApp);
	}

	public static AppType getAppType()
	{
		return sAppType;
	}

	/**
	 * Only a combined original type may switch, and only to one of its two parts. For example,
	 * original SIGNificant4AndroidAndEnroll with Enroll returns true and makes isEnrollApp true.
	 * Any other request returns false and leaves sAppType as it was.
	 */
	public static boolean setAppType(AppType appType)
	{
		if (sOriginalAppType == AppType.SIGNificant4AndroidAndEnroll &&
				(appType == AppType.SIGNificant4Android || appType == AppType.Enroll))
		{
			sAppType = appType;
			return true;
		}
		if (sOriginalAppType == AppType.SIGNificant4AndroidAndSignOnPhone &&
				(appType == AppType.SIGNificant4Android || appType == AppType.SIGNificantSignOnPhone4Android))
		{
			sAppType = appType;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Gives the version followed by the hash in parentheses.
	 */
	public static String getAppVersionWithGitHash()
	{
		return getAppVersion() + " (" + sGitHash + ")";
	}

	/**
	 * Combined types and unknown fall to the default and report "unknown".
	 */
	public static String getAppVersion()
	{
		switch (sAppType)
		{
			case SIGNificant4Android:
				return sClientVersionName;
			case SIGNificant4AndroidStandalone:
				return sStandaloneVersionName;
			case SIGNificantSignOnPhone4Android:
				return sSignOnPhoneVersionName;
			case SIGNificantSignAnyWhere4Android:
				return sESAWVersionName;
			case Enroll:
				return sEnrollmentVersionName;
			default:
				return "unknown";
		}
	}

	/**
	 * Reads mResources, so init must have run; combined and unknown types return "unknown".
	 */
	public static String getAppName()
	{
		switch (sAppType)
		{
			case SIGNificant4Android:
				return mResources.getString(R.string.significant_app_name);
			case SIGNificant4AndroidStandalone:
				return mResources.getString(R.string.significant_app_name_standalone);
            case SIGNificantSignOnPhone4Android:
                return mResources.getString(R.string.significant_app_name_signonphone);
            case SIGNificantSignAnyWhere4Android:
                return mResources.getString(R.string.significant_app_name_signanywhere);
            case Enroll:
                return mResources.getString(R.string.significant_app_name_enroll);
            default:
                return "unknown";
        }
    }

    /**
     * Falls back to casting the current activity, which throws ClassCastException when it is not a
     * DocumentImage.
     */
    public static DocumentImage getDocumentImage() throws ClassCastException
    {
        return mCurrentDocumentImage != null ? mCurrentDocumentImage : (DocumentImage) mCurrentActivity;
    }

    /**
     * The DocumentImage inflater is used only in client or standalone mode; otherwise the current
     * activity supplies it.
     */
    public static LayoutInflater getLayoutInflater(boolean useDocumentImage)
    {
        if (useDocumentImage && (isClientApp() || isStandaloneApp()))
        {
            return getDocumentImage().getLayoutInflater();
        }
        else
        {
            return mCurrentActivity.getLayoutInflater();
        }
    }

	/**
	 * instanceof makes this false when no activity is recorded.
	 */
	public static Boolean isCurrentActivityCaptureSignature()
	{
		return mCurrentActivity instanceof CaptureSignature;
	}
}
