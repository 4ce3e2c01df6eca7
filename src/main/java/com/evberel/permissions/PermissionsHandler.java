/*
 * Builds, per app variant, the list of runtime permissions the app asks for. It tracks each one's
 * grant state, requests them, and carries out the action that was waiting on a permission once the
 * system reports the user's answer. A lazily created singleton holds the list in mUsedPermissions;
 * init fills it from resource flags, then checks each flag against the manifest and throws when a
 * flag is on but the manifest lacks the permission. initPermissionStates derives each entry's
 * state from the live grant, an extra account or all-files check, and a value cached in encrypted
 * preferences by setPermissionState. The request methods store a pending camera, file-explorer or
 * document action in fields; onRequestPermissionsResult replays or clears it and refreshes an open
 * PermissionsDialog.
 */
package com.evberel.permissions;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evberel.enums.AttachType;
import com.evberel.enums.PictureAnnotationType;
import com.evberel.extensions.ContextKt;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.FileExplorerHelper;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.SOPeSAWActivity;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.PermissionsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A single instance is shared through sharedInstance, and every field below lives as long as that
 * instance does, until onDestroy drops it.
 */
public class PermissionsHandler
{
	/**
	 * Created lazily by sharedInstance and set to null by onDestroy, after which the next call
	 * builds a fresh instance with empty lists, so init runs again.
	 */
	private static PermissionsHandler mPermissionsHandler;

	/**
	 * Prefix of the encrypted-preferences key under which setPermissionState caches a state and
	 * initPermissionStates reads it back; the rest of the key is the entry's getPermissionNames()
	 * text.
	 */
	private static final String PREFERENCES_PERMISSION_PREFIX = "permission_";

	/**
	 * Last dialog handed out by getPermissionsDialog; onResume and onRequestPermissionsResult call
	 * onPermissionsUpdated on it so that it shows the fresh states.
	 */
	private PermissionsDialog mPermissionsDialog;
	/**
	 * mTempId, mTempFilePath and one of mTempAttachType or mTempPictureAnnotationType describe a
	 * camera request that waited for the CAMERA permission. The requestCameraPermission overloads
	 * set them, each clearing the other type field, and onRequestPermissionsResult replays and
	 * then clears them.
	 */
	private String mTempId = null;
	private String mTempFilePath = null;
	private AttachType mTempAttachType = null;
	private PictureAnnotationType mTempPictureAnnotationType = null;

	/**
	 * Set when the CAMERA request came from the token scanner path; on a later grant it makes
	 * onRequestPermissionsResult start the QR code scanner in preference to any pending image
	 * request.
	 */
	private boolean mStartTokenScanner = false;
	/**
	 * Set when a file explorer launch waited for storage access; it is reset once a storage result
	 * arrives that is either denied or fully provided.
	 */
	private boolean mStartFileExplorer = false;
	/**
	 * mTempUri, mTempFromIntent and mTempShowErrorDialoginCaseOfError describe a document load
	 * that waited for storage access; a full storage grant passes them to
	 * WorkstepDocumentHandler.loadWorkstepDocumentFromUri.
	 */
	private Uri mTempUri;
	private boolean mTempFromIntent;
	private boolean mTempShowErrorDialoginCaseOfError;

	/**
	 * Copied from showPermissionDialogIfNeeded; when false, initPermissionStates removes every
	 * entry that is not required.
	 */
	private boolean mShowOptionalPermissions = false;
	public boolean mProcessIntentAfterPermissionGranted = false;

	/**
	 * Entries built by init, in the order they were added; the single-code branch of
	 * onRequestPermissionsResult indexes this list with the request code.
	 */
	public ArrayList<UsedPermission> mUsedPermissions = new ArrayList<>();
	/**
	 * Every permission the manifest requests, appended on each run of init.
	 */
	public ArrayList<String> mAllPermissions = new ArrayList<>();

	/**
	 * Request code used when one system request bundles two or more permission names, so the
	 * result handler maps names back to entries instead of using the code as a list index.
	 */
	private static final int PERMISSIONS_REQUEST_SEVERAL = 100;
	// account types offered when asking the user to choose an account
	private static final String[] ALLOWABLE_ACCOUNT_TYPES = { "com.outlook.Z7.eas",
																													"com.google.android.legacyimap",
																													"com.google"};

	/**
	 * Private so that instances only come from sharedInstance.
	 */
	private PermissionsHandler()
	{
	}

	public static PermissionsHandler sharedInstance()
	{
		if (mPermissionsHandler == null)
		{
			mPermissionsHandler = new PermissionsHandler();
		}
		return mPermissionsHandler;
	}

	/**
	 * Drops the shared instance together with its entries, dialog reference and pending actions,
	 * so the next sharedInstance call starts from scratch.
	 */
	public static void onDestroy()
	{
		mPermissionsHandler = null;
	}

	// see if permissions defined in actifact and prioritized in defaults
	private void init()
	{
		// The Enroll app returns here with both lists left empty, so init runs again on every call
		// that finds mUsedPermissions empty.
		if (AppContext.isEnrollApp())
		{
			SIGNificantLog.d("PermissionHandler init: Enroll app does not have any dangerous permissions");
			return;
		}

		// Each flag comes from the integrator's resource defaults. The flags decide which entries
		// are added below; after the manifest scan clears the ones it finds, they are reused to
		// detect a flag that is on without its manifest permission.
		boolean showGetAccountsDialog = AppContext.mResources.getBoolean(R.bool.pref_default_activate_get_accounts_permission);
		boolean needsReadPhoneState = AppContext.mResources.getBoolean(R.bool.pref_default_activate_read_phone_state_permission);
		boolean showWriteExternalStorageDialog = AppContext.mResources.getBoolean(R.bool.pref_default_activate_write_external_storage_permission);
		// All-files access takes the place of the write-storage entry when
		// needsAllFileAccessPermission holds; SignOnPhone-only apps clear both storage flags
		// below, and ESAW apps clear this one.
		boolean showManageExternalStorageDialog = needsAllFileAccessPermission();
		boolean showFineLocationDialog = AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_fine_location_permission);
		boolean showCoarseLocationDialog = AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_coarse_location_permission);
		// SignOnPhone builds that are not also client builds get no storage entry at all, so
		// neither storage flag can reach the manifest check.
		if (AppContext.isSignOnPhoneApp() && !AppContext.isClientAndSignOnPhoneApp())
		{
			SIGNificantLog.d("PermissionHandler init: SignOnPhone app does not need WRITE_EXTERNAL_STORAGE permissions");
			showWriteExternalStorageDialog = false;
			showManageExternalStorageDialog = false;
		}
		boolean showCameraPermissionDialog = false;
		boolean showBluetoothScanPermissionDialog = false;
		boolean showBluetoothConnectPermissionDialog = false;
		// The camera and Bluetooth flags are read from resources only in SignOnPhone variants;
		// other variants start with them false.
		if (AppContext.isAnySignOnPhoneApp())
		{
			showCameraPermissionDialog = AppContext.mResources.getBoolean(R.bool.pref_default_activate_camera_permission);
			showBluetoothConnectPermissionDialog = AppContext.mResources.getBoolean(R.bool.pref_default_activate_bluetooth_connect_and_scan_permission);
			// connect and scan share one flag
			showBluetoothScanPermissionDialog = showBluetoothConnectPermissionDialog;
		}
		// Client apps need the camera whenever the navigation drawer offers the QR code scanner,
		// whatever the camera flag says.
		if (AppContext.isAnyClientApp())
		{
			if (AppContext.mContext.getResources().getBoolean(R.bool.pref_default_show_nav_drawer_qrcode_scanner))
			{
				showCameraPermissionDialog = true;
			}
		}
		// When this sets the camera flag, CAMERA is already in the manifest, so the manifest scan
		// below is sure to clear the flag again and this path cannot cause the camera exception.
		// All-files access is off for ESAW in both branches.
		if (AppContext.isESAWApp())
		{
			if (isPermissionInManifest(Manifest.permission.CAMERA))
			{
				showCameraPermissionDialog = true;
				showManageExternalStorageDialog = false;
			} else
			{
				showManageExternalStorageDialog = false;
			}
		}

		// A stored device id under either key means the identifier already exists, so phone state
		// is not added as an entry.
		String deviceId = AppContext.mPreferences.getString("device_id", null);
		String deviceIdOnly = AppContext.mPreferences.getString("device_id_only", null);
		// COUNT gives each added entry the position it takes in mUsedPermissions; for example,
		// accounts, storage and fine location alone get 0, 1 and 2.
		int COUNT = 0;

		PackageManager pm = AppContext.mContext.getPackageManager();
		// Phone state is asked for only below Android 10 and only while no device id is stored; it
		// and GET_ACCOUNTS are the only entries marked required.
		if (needsReadPhoneState && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && deviceId == null && deviceIdOnly == null)
		{
			SIGNificantLog.d("PermissionHandler init: Add READ_PHONE_STATE as required permission");
			PermissionGroupInfo permissionGroupInfo = null;
			try
			{
				// The group name is read from the permission info and then resolved to that group,
				// which supplies the icon shown in the dialog.
				PermissionInfo permissionInfo = pm.getPermissionInfo(Manifest.permission.READ_PHONE_STATE, PackageManager.GET_META_DATA);
				permissionGroupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
			} catch (Exception e)
			{
				// Does not need to be fatal, the icon falls back to 0
				SIGNificantLog.w("Failed to retrieve 'READ_PHONE_STATE' permission info", e);
			}
			mUsedPermissions.add(new UsedPermission(COUNT++,
					Manifest.permission.READ_PHONE_STATE,
					true, // is required
					permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
					AppContext.mResources.getString(R.string.dialog_permissions_read_phone_state_title),
					AppContext.mResources.getString(R.string.dialog_permissions_read_phone_state_details)));
		}

		if (showGetAccountsDialog)
		{
			SIGNificantLog.d("PermissionHandler init: Add GET_ACCOUNTS as required permission");
			PermissionGroupInfo permissionGroupInfo = null;
			try
			{
				PermissionInfo permissionInfo = pm.getPermissionInfo(Manifest.permission.GET_ACCOUNTS, PackageManager.GET_META_DATA);
				permissionGroupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
				if ((permissionGroupInfo == null || permissionGroupInfo.icon == 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					// As a fallback, take the CONTACTS group.
					permissionGroupInfo =
							pm.getPermissionGroupInfo(Manifest.permission_group.CONTACTS, PackageManager.GET_META_DATA);
				}
			} catch (Exception e)
			{
				// Does not need to be fatal, the icon falls back to 0
				SIGNificantLog.w("Failed to retrieve 'GET_ACCOUNTS' permission info", e);
			}
			mUsedPermissions.add(new UsedPermission(COUNT++,
					Manifest.permission.GET_ACCOUNTS,
					true, // is required
					permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
					AppContext.mResources.getString(R.string.dialog_permissions_get_accounts_title),
					AppContext.mResources.getString(R.string.dialog_permissions_get_accounts_details)));
		}

		// Storage gets one entry either way: MANAGE_EXTERNAL_STORAGE alone, or WRITE and READ
		// together, so that a single system request asks for both.
		if (showWriteExternalStorageDialog || showManageExternalStorageDialog)
		{
			PermissionGroupInfo permissionGroupInfo = null;
			try
			{
				permissionGroupInfo = pm.getPermissionGroupInfo(Manifest.permission_group.STORAGE, PackageManager.GET_META_DATA);
			} catch (Exception e)
			{
				// Does not need to be fatal, the icon falls back to 0
				SIGNificantLog.w("Failed to retrieve 'STORAGE' permission group info", e);
			}
			String[] storagePermissions;
			if (showManageExternalStorageDialog)
			{
				storagePermissions = new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE};
				SIGNificantLog.d("PermissionHandler init: Add MANAGE_EXTERNAL_STORAGE as optional permission");
			} else
			{
				storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
				SIGNificantLog.d("PermissionHandler init: Add WRITE_EXTERNAL_STORAGE as optional permission");
			}

			// Storage is optional, so initPermissionStates drops this entry when optional
			// permissions are hidden.
			mUsedPermissions.add(new UsedPermission(COUNT++,
					storagePermissions,
					false, // is required
					permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
					AppContext.mResources.getString(R.string.dialog_permissions_write_external_storage_title),
					AppContext.mResources.getString(R.string.esaw_dialog_permissions_write_external_storage_details)));
		}

		// SignOnPhone apps below Android 10 skip fine location and fall through to the coarse
		// entry if its flag is on; at most one location entry is ever added.
		if (showFineLocationDialog
				&& (!AppContext.isSignOnPhoneApp() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
		{
			SIGNificantLog.d("PermissionHandler init: Add ACCESS_FINE_LOCATION as optional permission");
			// fine & coarse location permissions belong to the same permission
			// group and should have the same icon
			PermissionGroupInfo permissionGroupInfo = null;
			try
			{
				permissionGroupInfo = pm.getPermissionGroupInfo(Manifest.permission_group.LOCATION, PackageManager.GET_META_DATA);
			} catch (Exception e)
			{
				// Does not need to be fatal, the icon falls back to 0
				SIGNificantLog.w("Failed to retrieve 'LOCATION' permission group info", e);
			}
			mUsedPermissions.add(new UsedPermission(COUNT++,
					Manifest.permission.ACCESS_FINE_LOCATION,
					false, // is required
					permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
					AppContext.mResources.getString(R.string.dialog_permissions_access_fine_location_title),
					AppContext.mResources.getString(R.string.dialog_permissions_access_fine_location_details)));
		}
		else if (showCoarseLocationDialog)
		{
			SIGNificantLog.d("PermissionHandler init: Add ACCESS_COARSE_LOCATION as optional permission");
			PermissionGroupInfo permissionGroupInfo = null;
			try
			{
				permissionGroupInfo = pm.getPermissionGroupInfo(Manifest.permission_group.LOCATION, PackageManager.GET_META_DATA);
			} catch (Exception e)
			{
				// Does not need to be fatal, the icon falls back to 0
				SIGNificantLog.w("Failed to retrieve 'LOCATION' permission group info", e);
			}
			mUsedPermissions.add(new UsedPermission(COUNT++,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					false, // is required
					permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
					AppContext.mResources.getString(R.string.dialog_permissions_access_coarse_location_title),
					AppContext.mResources.getString(R.string.dialog_permissions_access_coarse_location_details)));
		}

		final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
		final String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
		// Bluetooth entries exist only on API 31 and later; connect and scan share one entry and
		// are requested together.
		if ((Build.VERSION.SDK_INT >= 31) && (showBluetoothConnectPermissionDialog || showBluetoothScanPermissionDialog))
		{
			SIGNificantLog.d("PermissionHandler init: Add BLUETOOTH_SCAN as optional permission");
			PermissionGroupInfo permissionGroupInfo = null;
			try
			{
				permissionGroupInfo = pm.getPermissionGroupInfo("android.permission-group.NEARBY_DEVICES", PackageManager.GET_META_DATA);
			} catch (Exception e)
			{
				// Does not need to be fatal, the icon falls back to 0
				SIGNificantLog.w("Failed to retrieve 'SENSORS' permission group info", e);
			}
			String[] bluetoothPermissions = { BLUETOOTH_CONNECT, BLUETOOTH_SCAN };

			mUsedPermissions.add(new UsedPermission(COUNT++,
					bluetoothPermissions,
					false, // is required
					permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
					AppContext.mResources.getString(R.string.dialog_permissions_bluetooth_title),
					AppContext.mResources.getString(R.string.dialog_permissions_bluetooth_details)));
		}

		// SignOnPhone apps get their own camera detail text; the other listed variants use the
		// generic one.
		if (showCameraPermissionDialog && (AppContext.isSignOnPhoneApp() || AppContext.isAnyClientApp() || AppContext.isESAWApp()))
		{
			SIGNificantLog.d("PermissionHandler init: Add CAMERA as optional permission");
			// use the permission group of the CAMERA permission for the icon
			PermissionGroupInfo permissionGroupInfo = null;
			try
			{
				PermissionInfo permissionInfo = pm.getPermissionInfo(Manifest.permission.CAMERA, PackageManager.GET_META_DATA);
				permissionGroupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
				if (permissionGroupInfo == null || permissionGroupInfo.icon == 0)
				{
					// As an alternative, take CAMERA permission group directly.
					permissionGroupInfo =
							pm.getPermissionGroupInfo(Manifest.permission_group.CAMERA, PackageManager.GET_META_DATA);
				}
			} catch (Exception e)
			{
				// Does not need to be fatal, the icon falls back to 0
				SIGNificantLog.w("Failed to retrieve 'CAMERA' permission info", e);
			}
			mUsedPermissions.add(new UsedPermission(COUNT++,
					Manifest.permission.CAMERA,
					false, // is required
					permissionGroupInfo != null ? permissionGroupInfo.icon : 0,
					AppContext.mResources.getString(R.string.dialog_permissions_camera_title),
					AppContext.isSignOnPhoneApp() ? AppContext.mResources.getString(R.string.dialog_permissions_camera_details_sop) : AppContext.mResources.getString(R.string.dialog_permissions_camera_details)));
		}

		// check which permissions the artifact contains to allow developer to
		// set correct pref_default value
		try
		{
			// From here on the flags only validate. Each permission found in the manifest clears
			// its flag, and any flag still set afterwards means the resources ask for a permission
			// the manifest lacks; that case aborts with a RuntimeException, which init does not
			// catch.
			PackageInfo packageInfo = AppContext.mContext.getPackageManager().getPackageInfo(
					AppContext.mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
			// requestedPermissions may be null
			if (packageInfo.requestedPermissions != null)
			{
				for (String string : packageInfo.requestedPermissions)
				{
					// Permissions without a case only land in mAllPermissions.
					switch (string)	{
						case Manifest.permission.READ_PHONE_STATE:
							SIGNificantLog.d("PermissionHandler init: READ_PHONE_STATE permission set in AndroidManifest");
							needsReadPhoneState = false;
							break;
						case Manifest.permission.GET_ACCOUNTS:
							SIGNificantLog.d("PermissionHandler init: GET_ACCOUNTS permission set in AndroidManifest");
							showGetAccountsDialog = false;
							break;
						case Manifest.permission.WRITE_EXTERNAL_STORAGE:
							SIGNificantLog.d("PermissionHandler init: WRITE_EXTERNAL_STORAGE permission set in AndroidManifest");
							showWriteExternalStorageDialog = false;
							break;
						case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
							SIGNificantLog.d("PermissionHandler init: MANAGE_EXTERNAL_STORAGE permission set in AndroidManifest");
							showManageExternalStorageDialog = false;
							break;
						case Manifest.permission.ACCESS_FINE_LOCATION:
							SIGNificantLog.d("PermissionHandler init: ACCESS_COARSE_LOCATION permission set in AndroidManifest");
							showFineLocationDialog = false;
							break;
						case Manifest.permission.ACCESS_COARSE_LOCATION:
							SIGNificantLog.d("PermissionHandler init: ACCESS_COARSE_LOCATION permission set in AndroidManifest");
							showCoarseLocationDialog = false;
							break;
						case Manifest.permission.CAMERA:
							SIGNificantLog.d("PermissionHandler init: CAMERA permission set in AndroidManifest");
							showCameraPermissionDialog = false;
							break;
						case BLUETOOTH_CONNECT:
							SIGNificantLog.d("PermissionHandler init: Bluetooth connect permission set in AndroidManifest");
							showBluetoothConnectPermissionDialog = false;
							break;
						case BLUETOOTH_SCAN:
							SIGNificantLog.d("PermissionHandler init: Bluetooth scan permission set in AndroidManifest");
							showBluetoothScanPermissionDialog = false;
							break;
					}
					mAllPermissions.add(string);
				}
			}
			// needsReadPhoneState is checked even when no phone state entry was added, for example
			// on Android 10 and later, so the manifest must declare the permission whenever the
			// flag is on.
			if (needsReadPhoneState)
			{
				throw new RuntimeException("The flag \"pref_default_activate_read_phone_state_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.READ_PHONE_STATE. Check the defaults.xml or the SDK's integration guide in the partner web.");
			}
			if (showGetAccountsDialog)
			{
				throw new RuntimeException("The flag \"pref_default_activate_get_accounts_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.GET_ACCOUNTS. Check the defaults.xml or the SDK's integration guide in the partner web.");
			}
			if (showWriteExternalStorageDialog)
			{
				throw new RuntimeException("The flag \"pref_default_activate_write_external_storage_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.WRITE_EXTERNAL_STORAGE. Check the defaults.xml or the SDK's integration guide in the partner web.");
			}
			if (showManageExternalStorageDialog)
			{
				throw new RuntimeException("The flag \"pref_default_activate_manage_external_storage_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.MANAGE_EXTERNAL_STORAGE. Check the defaults.xml or the SDK's integration guide in the partner web.");
			}
			if (showFineLocationDialog)
			{
				throw new RuntimeException("The flag \"pref_default_activate_access_fine_location_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.ACCESS_FINE_LOCATION. Check the defaults.xml or the SDK's integration guide in the partner web.");
			}
			if (showCoarseLocationDialog)
			{
				throw new RuntimeException("The flag \"pref_default_activate_access_coarse_location_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.ACCESS_COARSE_LOCATION. Check the defaults.xml or the SDK's integration guide in the partner web.");
			}
			// The message names the camera flag for SignOnPhone apps and the QR scanner flag
			// otherwise, matching where the flag was set above.
			if (showCameraPermissionDialog)
			{
				if (AppContext.isSignOnPhoneApp())
				{
					throw new RuntimeException("The flag \"pref_default_activate_camera_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.CAMERA. Check the defaults.xml or the SDK's integration guide in the partner web.");
				}
				else
				{
					throw new RuntimeException("The flag \"pref_default_show_nav_drawer_qrcode_scanner\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.CAMERA. Check the defaults.xml or the SDK's integration guide in the partner web.");
				}
			}
			if (showBluetoothConnectPermissionDialog)
			{
				throw new RuntimeException("The flag \"pref_default_activate_bluetooth_connect_and_scan_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.BLUETOOTH_CONNECT. Check the defaults.xml or the SDK's integration guide in the partner web.");
			}
			if (showBluetoothScanPermissionDialog)
			{
				throw new RuntimeException("The flag \"pref_default_activate_bluetooth_connect_and_scan_permission\" in defaults.xml is true, but your AndroidManifest.xml does not contain the permission Manifest.permission.BLUETOOTH_SCAN. Check the defaults.xml or the SDK's integration guide in the partner web.");
			}
			SIGNificantLog.d("PermissionHandler init: Permissions are correctly set in defaults.xml and AndroidManifest");
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fills the list on first use, refreshes the states and opens the permissions dialog only when
	 * a required entry is missing or lacks its extra info; optional entries alone never open it.
	 */
	public void showPermissionDialogIfNeeded(Context context, boolean showOptionalPermissions)
	{
		if (mUsedPermissions == null || mUsedPermissions.size() == 0)
		{
			init();
		}

		// Must be set before initPermissionStates, which removes optional entries when this is
		// false. The removal lasts for this instance, because init only refills an empty list.
		mShowOptionalPermissions = showOptionalPermissions;
		initPermissionStates(context);
		if (!areAllRequiredPermissionsGranted(context))
		{
			AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_PERMISSIONS);
		}
	}

	private void initPermissionStates(Context context)
	{
		// The iterator allows entries to be removed during the loop, which a for-each loop over
		// the list would not.
		Iterator<UsedPermission> iter = mUsedPermissions.iterator();
		while (iter.hasNext())
		{
			UsedPermission permission = iter.next();
			if (!mShowOptionalPermissions && !permission.mIsRequired)
			{
				iter.remove();
			}
		}
		// determine permission states
		SharedPreferences sp = ContextKt.getEncryptedSharedPreferences(AppContext.mContext, "CachedPreferences");
		// Entries that are neither granted nor cached keep their current state.
		for (UsedPermission permission : mUsedPermissions)
		{
			if (arePermissionsAlreadyGranted(context, permission.mPermissionNames))
			{
				// Passing false means a missing account or missing all-files access only lowers
				// the state and opens no chooser or settings screen.
				boolean additionalInfoProvided = checkPermissionsAdditionalInfoProvided(context, permission.mPermissionNames, false);
				permission.mIsGranted = (additionalInfoProvided ? PermissionState.GRANTED : PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO);
				SIGNificantLog.i("Significant", permission.toString());
			}
			else
			{
				// The cache is consulted only for entries that the system does not report as
				// granted.
				if (sp != null && sp.contains(PREFERENCES_PERMISSION_PREFIX + permission.getPermissionNames()))
				{
					// A one-time entry reuses the cached state, but a cached grant is turned back
					// to NOT_ASKED because the system no longer holds it. For example, cached
					// GRANTED with no live grant gives NOT_ASKED, while cached DENIED_ONE_TIME
					// stays as it is.
					if (permission.isOneTimePermission())
					{
						permission.mIsGranted = PermissionState.valueOf(
								sp.getString(PREFERENCES_PERMISSION_PREFIX + permission.getPermissionNames(), PermissionState.NOT_ASKED.toString()));
						if (permission.mIsGranted == PermissionState.GRANTED || permission.mIsGranted == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO)
						{
							permission.mIsGranted = PermissionState.NOT_ASKED;
						}
					}
					else
					{
						// Other entries ignore the cached value. If a rationale is due for every
						// name, the user can still be asked; otherwise the earlier denial is
						// treated as DENIED_ALWAYS.
						permission.mIsGranted = shouldShowRequestPermissionRationale(permission.mPermissionNames) ? PermissionState.NOT_ASKED : PermissionState.DENIED_ALWAYS;
					}
				}
			}
		}
	}

	/**
	 * Updates the permission states and refreshes the permissions dialog, if any.
	 */
	public void onResume(Context context)
	{
		// Re-reads the live grants, so that changes made outside the app, such as in system
		// settings, show up before the dialog refreshes.
		initPermissionStates(context);
		SIGNificantLog.d("onResume: mPermissionsDialog = " + mPermissionsDialog);
		if (mPermissionsDialog != null)
		{
			mPermissionsDialog.onPermissionsUpdated();
		}
	}

	/**
	 * Either location permission counts; this asks the system directly and ignores whether a
	 * location entry exists.
	 */
	public boolean isAnyLocationPermissionAlreadyGranted()
	{
		return isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_FINE_LOCATION) || isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public boolean isPermissionAlreadyGranted(Context context, String permissionName)
	{
		// From Android 11, all-files access is not a runtime permission that checkSelfPermission
		// reports, so Environment.isExternalStorageManager is asked instead.
		if (permissionName.equals(Manifest.permission.MANAGE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			return Environment.isExternalStorageManager();
		}
		else
		{
			return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
		}
	}

	/**
	 * Every name must be granted, and a null array counts as not granted; for example, Bluetooth
	 * with CONNECT granted and SCAN denied gives false.
	 */
	private boolean arePermissionsAlreadyGranted(Context context, String[] permissions)
	{
		if (permissions != null)
		{
			for (String permission : permissions)
			{
				if (!isPermissionAlreadyGranted(context, permission))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true unless a check below fails; permissions without a case need nothing beyond the
	 * grant itself.
	 */
	@SuppressLint("MissingPermission")
	private boolean checkPermissionAdditionalInfoProvided(Context context, String permissionName, boolean showHintOnFailure)
	{
		try
		{
			switch (permissionName)
			{
				case Manifest.permission.GET_ACCOUNTS:
				{
					// Below Android 8 this block is skipped, and the break leads to the final
					// true.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						AccountManager accountManager = AccountManager.get(context);
						// Only a Google account whose name is a valid email address counts, even
						// though the chooser below offers three account types.
						Account[] accounts = accountManager.getAccountsByType("com.google");
						boolean bValidAdressFound = false;
						for (Account account : accounts)
						{
							if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
							{
								bValidAdressFound = true;
								break;
							}
						}

						// With hints enabled, a missing account starts the system chooser; its
						// result comes back through the current activity with
						// REQUESTCODE_CHOOSE_ACCOUNT.
						if (showHintOnFailure && !bValidAdressFound)
						{
							Intent intent = AccountManager.newChooseAccountIntent(null, null,
									ALLOWABLE_ACCOUNT_TYPES, AppContext.mResources.
											getString(R.string.dialog_permissions_get_accounts_details),
									null, null, null);
							if (intent != null)
							{
								AppContext.mCurrentActivity.startActivityForResult(intent,
										StaticIdentifier.REQUESTCODE_CHOOSE_ACCOUNT);
							}
							// if permission granted, but additional info is not provided
							// we should not return "true"
							return false;
						}
						return bValidAdressFound;
					}
					break;
				}
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				case Manifest.permission.READ_EXTERNAL_STORAGE:
				case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
				{
				   // The all-files check applies only when both the device and the target SDK are
				   // Android 11 or later and the manifest declares MANAGE_EXTERNAL_STORAGE;
				   // otherwise storage needs nothing more and the method returns true.
				   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppContext.mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R)
					{
						boolean manageExternalStoragePermissionPresent = isPermissionInManifest(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
						if (manageExternalStoragePermissionPresent)
						{
							boolean hasAllFilesAccess = Environment.isExternalStorageManager();
							if (showHintOnFailure && !hasAllFilesAccess)
							{
								// Opens the all-files settings only when
								// needsAllFileAccessPermission holds and access is still missing;
								// doing so sets mStartFileExplorer to false.
								requestAllFilesAccessPermission(false);
							}
							return hasAllFilesAccess;
						}
					}
					break;
				}
			}
		} catch (Exception e)
		{
			// Any exception from the account or storage queries is logged and reported as info not
			// provided.
			SIGNificantLog.w("checkPermissionAdditionalInfoProvided() for permission '" + permissionName + "' failed with exception: ",e);
			return false;
		}
		return true;
	}

	/**
	 * Checks each name of an entry in turn and stops at the first one lacking info; a null array
	 * gives false. enableIntentFilter is passed on as showHintOnFailure.
	 */
	private boolean checkPermissionsAdditionalInfoProvided(Context context, String[] permissions, boolean enableIntentFilter)
	{
		if (permissions != null)
		{
			for (String permission : permissions)
			{
				if (!checkPermissionAdditionalInfoProvided(context, permission, enableIntentFilter))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private boolean shouldShowRequestPermissionRationale(String permission)
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(AppContext.mCurrentActivity, permission);
	}

	/**
	 * True only when every name wants a rationale; one name without it, or a null array, gives
	 * false, which the callers read as a permanent denial.
	 */
	private boolean shouldShowRequestPermissionRationale(String[] permissions)
	{
		if (permissions != null)
		{
			for (String permission : permissions)
			{
				if (!ActivityCompat.shouldShowRequestPermissionRationale(AppContext.mCurrentActivity, permission))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks live grants rather than cached states and skips optional entries. A required entry
	 * must be granted and also pass its account or storage check, which here never opens a
	 * chooser.
	 */
	public boolean areAllRequiredPermissionsGranted(Context context)
	{
		// init may throw here when resources and manifest disagree.
		if (mUsedPermissions == null || mUsedPermissions.size() == 0)
		{
			init();
		}

		for (UsedPermission permission : mUsedPermissions)
		{
			if (!permission.mIsRequired)
			{
				continue;
			}
			if (!arePermissionsAlreadyGranted(context, permission.mPermissionNames))
			{
				SIGNificantLog.i("Significant", "Show permission dialog, because at least the required permission " + permission.getPermissionNames() + " is not accepted!");
				return false;
			}
			if (!checkPermissionsAdditionalInfoProvided(context, permission.mPermissionNames, false))
			{
				SIGNificantLog.i("Significant", "Show permission dialog, because at least the required permission " + permission.getPermissionNames() + " requires additional bits of information!");
				return false;
			}
		}
		return true;
	}

	public PermissionsDialog getPermissionsDialog()
	{
		// Removes the activity's managed dialog first so that showDialog builds it again, then
		// reuses the existing instance only while it is on screen.
		AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_PERMISSIONS);
		// create new one if none is available yet or it is not showing
		if (mPermissionsDialog == null || !mPermissionsDialog.isShowing())
		{
			mPermissionsDialog = new PermissionsDialog(AppContext.mCurrentActivity);
		}
		SIGNificantLog.d("getPermissionsDialog: mPermissionsDialog = " + mPermissionsDialog);
		return mPermissionsDialog;
	}

	public boolean isDeviceUuidFactorAlreadyCreatable(Context context)
	{
		if (context == null)
		{
			SIGNificantLog.w("isDeviceUuidFactorAlreadyCreatable - context is null ");
			return false;
		}
		// Each condition holds when its resource flag is off or the permission is usable. For
		// example, phone state flag off plus accounts flag on, with the permission granted but no
		// Google email account, gives true && false, which is false.
		boolean readPhoneStatusPermissionAvailable = (!context.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission) || isPermissionAlreadyGranted(context, Manifest.permission.READ_PHONE_STATE));
		boolean getAccountsPermissionAvailable = (!context.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission) || (isPermissionAlreadyGranted(context, Manifest.permission.GET_ACCOUNTS)
				&& checkPermissionAdditionalInfoProvided(context, Manifest.permission.GET_ACCOUNTS, false)));
		return readPhoneStatusPermissionAvailable && getAccountsPermissionAvailable;
	}

	public boolean isPermissionInManifest(String permission)
	{
		// A null or empty name, a missing package manager or any lookup error gives false.
		if (!TextUtils.isEmpty(permission))
		{
			try
			{
				PackageManager packageManager = AppContext.mContext.getPackageManager();
				if (packageManager != null)
				{
					PackageInfo packageInfo = packageManager.getPackageInfo(AppContext.mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
					if (packageInfo.requestedPermissions != null)
					{
						for (String granted : packageInfo.requestedPermissions)
						{
							if (permission.equals(granted))
							{
								return true;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				SIGNificantLog.w("Significant", "Failed to check availability of '" + permission + "' permission in AndroidManifest.xml:", e);
			}
		}
		return false;
	}

	/**
	 * Returns true when there is no camera entry, so callers go ahead without asking. A false
	 * result records whether the token scanner should start once the grant arrives.
	 */
	public boolean requestCameraPermission(Context context, boolean startTokenScanner)
	{
		UsedPermission permission = getPermissionForName(Manifest.permission.CAMERA);
		if (permission != null)
		{
			boolean permissionGranted = requestPermission(context, permission);
			if (!permissionGranted)
			{
				mStartTokenScanner = startTokenScanner;
			}
			return permissionGranted;
		}
		return true;
	}

	/**
	 * On a false result the image attach request is stored for the camera result to start;
	 * clearing the picture annotation type ensures that only this request is replayed.
	 */
	public boolean requestCameraPermission(Context context, String id, String inputFilePath, AttachType attachType)
	{
		UsedPermission permission = getPermissionForName(Manifest.permission.CAMERA);
		if (permission != null)
		{
			boolean permissionGranted = requestPermission(context, permission);
			if (!permissionGranted)
			{
				mTempPictureAnnotationType = null;
				mTempId = id;
				mTempFilePath = inputFilePath;
				mTempAttachType = attachType;
			}
			return permissionGranted;
		}
		return true;
	}

	/**
	 * The picture annotation counterpart of the attach overload: it stores the annotation type and
	 * clears the attach type.
	 */
	public boolean requestCameraPermission(Context context, String id, String inputFilePath, PictureAnnotationType pictureAnnotationType)
	{
		UsedPermission permission = getPermissionForName(Manifest.permission.CAMERA);
		if (permission != null)
		{
			boolean permissionGranted = requestPermission(context, permission);
			if (!permissionGranted)
			{
				mTempAttachType = null;
				mTempId = id;
				mTempFilePath = inputFilePath;
				mTempPictureAnnotationType = pictureAnnotationType;
			}
			return permissionGranted;
		}
		return true;
	}

	public boolean requestFineLocationPermission(Context context)
	{
		return requestFineLocationPermission(context, false);
	}

	/**
	 * Returns true only when the entry's stored state is GRANTED. A new system request leaves that
	 * state as it was until the result arrives, so a first-time request returns false.
	 */
	public boolean requestFineLocationPermission(Context context, boolean withWriteExternalStorage)
	{
		UsedPermission locationPermission = getPermissionForName(Manifest.permission.ACCESS_FINE_LOCATION);
		if (locationPermission == null)
		{
			// no fine location entry is in use, so there is nothing to request
		}
		else if (withWriteExternalStorage)
		{
			// The storage entry follows the storage mode in use, and both entries go into one
			// request; for example, fine location plus WRITE and READ gives three names and the
			// code PERMISSIONS_REQUEST_SEVERAL.
			UsedPermission storagePermission = needsAllFileAccessPermission() ? getPermissionForName(Manifest.permission.MANAGE_EXTERNAL_STORAGE) : getPermissionForName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			requestPermissions(context, locationPermission, storagePermission);
		}
		else
		{
			requestPermission(context, locationPermission);
		}
		return (locationPermission != null && locationPermission.mIsGranted == PermissionState.GRANTED);
	}

	public boolean requestCoarseLocationPermission(Context context)
	{
		UsedPermission permission = getPermissionForName(Manifest.permission.ACCESS_COARSE_LOCATION);
		return permission == null || requestPermission(context, permission);
	}
	
	/**
	 * Outside all-files mode, a WRITE grant is enough. A READ grant alone passes only if
	 * requestStoragePermission also reports success, and that call may start a system request for
	 * the write entry.
	 */
	public boolean hasStoragePermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && needsAllFileAccessPermission())
		{
			return Environment.isExternalStorageManager();
		} else
		{
			return (sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
					(sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) && sharedInstance().requestStoragePermission(AppContext.mContext)));
		}
	}

	/**
	 * In all-files mode this opens the settings screen when access is missing and returns true at
	 * once, whatever the user later chooses; otherwise the write entry is requested.
	 */
	public boolean requestStoragePermission(Context context)
	{
		if (needsAllFileAccessPermission())
		{
			requestAllFilesAccessPermission(false);
			return true;
		}
		else
		{
			return requestWriteExternalStoragePermission(context);
		}
	}

	private boolean requestWriteExternalStoragePermission(Context context)
	{
		UsedPermission permission = getPermissionForName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return permission == null || requestPermission(context, permission);
	}

	/**
	 * Reads only the two resource flags, not the grants or the app variant.
	 */
	public boolean isAnyStoragePermissionActive()
	{
		return AppContext.mResources.getBoolean(R.bool.pref_default_activate_write_external_storage_permission) ||
				AppContext.mResources.getBoolean(R.bool.pref_default_activate_manage_external_storage_permission);
	}

	/**
	 * True only for variants other than ESAW, Enroll and SignOnPhone, on Android 11 or later with
	 * a target SDK of 11 or later, and with the manage storage flag on.
	 */
	public boolean needsAllFileAccessPermission()
	{
		return !AppContext.isESAWApp() && !AppContext.isEnrollApp() && !AppContext.isSignOnPhoneApp() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
				AppContext.mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R &&
				AppContext.mResources.getBoolean(R.bool.pref_default_activate_manage_external_storage_permission);
	}

	/**
	 * A missing read entry counts as success, so callers go ahead.
	 */
	public boolean requestReadExternalStoragePermission(Context context)
	{
		UsedPermission permission = getPermissionForName(Manifest.permission.READ_EXTERNAL_STORAGE);
		return permission == null || requestPermission(context, permission);
	}

	/**
	 * In all-files mode this only reports the current access and requests nothing; otherwise the
	 * read path may start a request and remember the file explorer launch.
	 */
	public boolean hasStoragePermission(Context context, boolean startFileExplorer)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && needsAllFileAccessPermission())
		{
			return Environment.isExternalStorageManager();
		}
		else
		{
			return requestReadExternalStoragePermission(context, startFileExplorer);
		}
	}

	/**
	 * The needsAllFileAccessPermission check keeps the runtime request out of use when all-files
	 * access is the storage mode.
	 */
	private boolean requestReadExternalStoragePermission(Context context, boolean startFileExplorer)
	{
		UsedPermission permission = getPermissionForName(Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permission != null && !needsAllFileAccessPermission())
		{
			boolean result = requestPermission(context, permission);
			if (!result)
			{
				mStartFileExplorer = startFileExplorer;
			}
			return result;
		}
		return true;
	}

	/**
	 * Unlike the file explorer variant, this does not check the all-files mode; a false result
	 * stores the document load so it can be replayed after the grant.
	 */
	public boolean requestReadExternalStoragePermission(Context context, Uri uri, boolean fromIntent, boolean showErrorDialoginCaseOfError)
	{
		UsedPermission permission = getPermissionForName(Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permission != null)
		{
			boolean result = requestPermission(context, permission);
			if (!result)
			{
				mTempUri = uri;
				mTempFromIntent = fromIntent;
				mTempShowErrorDialoginCaseOfError = showErrorDialoginCaseOfError;
			}
			return result;
		}
		return true;
	}

	/**
	 * Opens the system settings page for this package; the user's choice comes back through the
	 * activity with REQUESTCODE_MANAGE_ALL_FILES_ACCESS, not through onRequestPermissionsResult.
	 */
	public void requestAllFilesAccessPermission(boolean startFileExplorer)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && needsAllFileAccessPermission())
		{
			if (!Environment.isExternalStorageManager())
			{
				Uri uri = Uri.parse("package:" + AppContext.mContext.getPackageName());
				AppContext.mCurrentActivity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri), StaticIdentifier.REQUESTCODE_MANAGE_ALL_FILES_ACCESS);
				mStartFileExplorer = startFileExplorer;
			}
		}
	}

	/**
	 * Stores the pending document load only when the settings page is opened; the value returned
	 * is the access state before the user has answered.
	 */
	public boolean requestAllFilesAccessPermission(Uri uri, boolean fromIntent, boolean showErrorDialoginCaseOfError)
	{
		if (needsAllFileAccessPermission() && !Environment.isExternalStorageManager())
		{
			Uri work_uri = Uri.parse("package:" + AppContext.mContext.getPackageName());
			AppContext.mCurrentActivity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, work_uri), StaticIdentifier.REQUESTCODE_MANAGE_ALL_FILES_ACCESS);
			mTempUri = uri;
			mTempFromIntent = fromIntent;
			mTempShowErrorDialoginCaseOfError = showErrorDialoginCaseOfError;
		}

		return Environment.isExternalStorageManager();
	}

	/**
	 * Takes one of three paths: all-files entries go to the settings page, ungranted entries go to
	 * a system request answered later in onRequestPermissionsResult, and granted entries only run
	 * their account or storage check, with hints on.
	 */
	public boolean requestPermission(Context context, UsedPermission permission)
	{
		if (permission.getPermissionNames().contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
		{
			requestAllFilesAccessPermission(false);
			return hasStoragePermission();
		}
		else if (!arePermissionsAlreadyGranted(context, permission.mPermissionNames))
		{
			ActivityCompat.requestPermissions(AppContext.mCurrentActivity, permission.mPermissionNames, permission.mRequestCode);
			// The request is asynchronous, so this normally still returns false and callers keep
			// their pending action.
			return arePermissionsAlreadyGranted(context, permission.mPermissionNames);
		}
		else
		{
			// A granted entry whose extra check fails starts the account chooser or settings page
			// through the hint and reports false.
			boolean additionalInfoProvided = checkPermissionsAdditionalInfoProvided(context, permission.mPermissionNames, true);
			if (!additionalInfoProvided)
			{
				permission.mIsGranted = PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO;
				return false;
			}
			permission.mIsGranted = PermissionState.GRANTED;
			return true;
		}
	}

	public boolean requestPermissions(Context context, UsedPermission... permissions)
	{
		return requestPermissions(context, Arrays.asList(permissions));
	}

	/**
	 * Collects the names of all entries that still need a request, including granted ones lacking
	 * their extra info, and sends them in one system request. requestCode starts at
	 * Integer.MAX_VALUE and changes only for ungranted entries: a single name keeps the entry's
	 * own code, and two or more names give PERMISSIONS_REQUEST_SEVERAL.
	 */
	public boolean requestPermissions(Context context, List<UsedPermission> permissions)
	{
		List<String> permissionsToRequest = new ArrayList<>();
		int requestCode = Integer.MAX_VALUE;
		for (UsedPermission permission : permissions)
		{
			if (!arePermissionsAlreadyGranted(context, permission.mPermissionNames))
			{
				if (permission.mPermissionNames != null)
				{
					Collections.addAll(permissionsToRequest, permission.mPermissionNames);
				}
				requestCode = permissionsToRequest.size() >= 2 ? PERMISSIONS_REQUEST_SEVERAL : permission.mRequestCode;
			}
			else
			{
				boolean additionalInfoProvided = checkPermissionsAdditionalInfoProvided(context, permission.mPermissionNames, true);
				if (!additionalInfoProvided)
				{
					if (permission.mPermissionNames != null)
					{
						Collections.addAll(permissionsToRequest, permission.mPermissionNames);
					}
					permission.mIsGranted = PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO;
				}
				else
				{
					permission.mIsGranted = PermissionState.GRANTED;
				}
			}
		}
		if (permissionsToRequest.size() > 0)
		{
			String[] arrayOfStrings = permissionsToRequest.toArray(new String[0]);
			ActivityCompat.requestPermissions(AppContext.mCurrentActivity, arrayOfStrings, requestCode);
			// As in requestPermission, this reflects the grants before the user answers.
			return arePermissionsAlreadyGranted(context, arrayOfStrings);
		}
		// Nothing was left to request: every entry was granted and had its extra info.
		return true;
	}

	/**
	 * Returns the first entry whose isOfType matches, or null when none does, for example after
	 * optional entries were removed.
	 */
	protected UsedPermission getPermissionForName(String permissionName)
	{
		for (UsedPermission permission : mUsedPermissions)
		{
			if (permission.isOfType(permissionName))
			{
				return permission;
			}
		}
		return null;
	}

	/**
	 * An unknown or removed entry reports NOT_ASKED.
	 */
	public PermissionState getPermissionState(String permissionName)
	{
		UsedPermission permission = getPermissionForName(permissionName);
		if (permission != null)
		{
			return permission.mIsGranted;
		}
		return PermissionState.NOT_ASKED;
	}

	/**
	 * Builds DeviceUuidFactory only once both identifying permissions are usable or switched off.
	 */
	private void initDeviceUuidFactoryIfPossible(Context context)
	{
		if (sharedInstance().isDeviceUuidFactorAlreadyCreatable(context))
		{
			new DeviceUuidFactory(context);
		}
	}

	/**
	 * A denied entry becomes DENIED_ONE_TIME while the system still wants a rationale for every
	 * name, otherwise DENIED_ALWAYS. The state is cached synchronously with commit, under the key
	 * that initPermissionStates reads.
	 */
	private void setPermissionState(UsedPermission permission, boolean granted, boolean additionalInfoProvided)
	{
		if (granted)
		{
			permission.mIsGranted = additionalInfoProvided ? PermissionState.GRANTED : PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO;
		} else
		{
			permission.mIsGranted = shouldShowRequestPermissionRationale(permission.mPermissionNames) ? PermissionState.DENIED_ONE_TIME : PermissionState.DENIED_ALWAYS;
		}
		SharedPreferences sp = ContextKt.getEncryptedSharedPreferences(AppContext.mContext, "CachedPreferences");
		if (sp != null)
		{
			sp.edit().putString(PREFERENCES_PERMISSION_PREFIX + permission.getPermissionNames(), permission.mIsGranted.toString()).commit();
		}
		SIGNificantLog.i("Significant", "setPermissionState: " + permission.toString());
	}

	/**
	 * Treats the result as a first attempt, so missing extra info may be asked for again.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		onRequestPermissionsResult(requestCode, permissions, grantResults, false);
	}

	/**
	 * This is called if the user allows or denies a specific permission.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, boolean isRetry)
	{
		// A combined request has no single entry, so each returned name is mapped back to its
		// entry; an entry with two names is processed once per name.
		if (requestCode == PERMISSIONS_REQUEST_SEVERAL)
		{
			SIGNificantLog.i("Significant", "onRequestPermissionsResult: PERMISSIONS_REQUEST_SEVERAL");
			for (int i = 0; i < permissions.length; i++)
			{
				// An empty grantResults array, as after an interrupted request, counts as denied.
				boolean granted = grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED;
				UsedPermission permission = getPermissionForName(permissions[i]);
				if (permission != null)
				{
					// Passing false keeps this check from opening the chooser or settings page.
					boolean additionalInfoProvided = checkPermissionsAdditionalInfoProvided(AppContext.mContext, permission.mPermissionNames, false);
					setPermissionState(permission, granted, additionalInfoProvided);
					if (permission.isOfType(Manifest.permission.READ_PHONE_STATE) || permission.isOfType(Manifest.permission.GET_ACCOUNTS))
					{
						initDeviceUuidFactoryIfPossible(AppContext.mContext);
					}
					else if (permission.isOfType(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							|| permission.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE)
							|| permission.isOfType(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
					{
						// Only a full storage grant sets the public signature data path, reloads
						// the workstep counter and copies the sample documents; the pending file
						// explorer launch and document load are not replayed in this branch.
						if (granted && additionalInfoProvided)
						{
							// public signaturedata folder
							FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;
							// update signature counter on SD card
							WorkstepCounter.loadWorkstepCounterFromFile();
							if (AppContext.isAnyClientApp() || AppContext.isStandaloneApp())
							{
								// copy all tutorial and sample PDF files to sd card
								FileHandler.copyAllSampleDocsFromRawToDisk();
							}
						}
					}
				}
			}
		} else
		{
			// Only the first grant result is read, so for an entry with two names the second
			// result does not change the outcome.
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			// The request code must be a valid position in mUsedPermissions to be used as a list
			// index.
			if (mUsedPermissions.size() > requestCode)
			{
				UsedPermission permission = mUsedPermissions.get(requestCode);
				boolean additionalInfoProvided = checkPermissionsAdditionalInfoProvided(AppContext.mContext, permission.mPermissionNames, false);
				setPermissionState(permission, granted, additionalInfoProvided);
				if (permission.isOfType(Manifest.permission.READ_PHONE_STATE) || permission.isOfType(Manifest.permission.GET_ACCOUNTS))
				{
					initDeviceUuidFactoryIfPossible(AppContext.mContext);
				}
				else if (permission.isOfType(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						|| permission.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE)
						|| permission.isOfType(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
				{
					if (granted && additionalInfoProvided)
					{
						// public signaturedata folder
						FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator + FileHandler.sPublicsigdatafolder;
						// update signature counter on SD card
						WorkstepCounter.loadWorkstepCounterFromFile();
						if (AppContext.isAnyClientApp() || AppContext.isStandaloneApp())
						{
							// copy all tutorial and sample PDF files to sd card
							FileHandler.copyAllSampleDocsFromRawToDisk();
							// start file explorer, if it was requested while
							// the permission was missing
							if (mStartFileExplorer)
							{
								FileExplorerHelper.getInstance().executeFileExplorer();
							}
						}
						// load the document that was pending on the permission
						if (mTempUri != null)
						{
							WorkstepDocumentHandler.loadWorkstepDocumentFromUri(null, mTempUri, mTempFromIntent, mTempShowErrorDialoginCaseOfError);
						}
					}
					// granted, but additional info is still missing: ask for it
					// unless this is already a retry
					else if (granted && !isRetry)
					{
						// The grant is in place but all-files access or an account is still
						// missing; the hint opens the settings page or chooser, but only when a
						// file explorer launch or document load is waiting.
						if (((AppContext.isAnyClientApp() || AppContext.isStandaloneApp()) && mStartFileExplorer) || mTempUri != null)
						{
							checkPermissionsAdditionalInfoProvided(AppContext.mContext, permission.mPermissionNames, true);
						}
					}
					// The SignOnPhone ESAW activity receives the raw outcome, while a document
					// image screen rebuilds its options menu so that storage-dependent items
					// update.
					if (AppContext.mCurrentActivity instanceof SOPeSAWActivity)
					{
						((SOPeSAWActivity) AppContext.mCurrentActivity).handleWriteExternalStorage(granted, additionalInfoProvided);
					}
					else if (AppContext.mCurrentActivity instanceof DocumentImage)
					{
						AppContext.mCurrentActivity.closeOptionsMenu();
						AppContext.mCurrentActivity.invalidateOptionsMenu();
					}
					// A save that waited for storage is retried with its stored arguments once
					// full access is present. Without full access, a first attempt asks for the
					// extra info and a retry drops the pending save; a denial always drops it.
					if (granted && WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission != null)
					{
						if (additionalInfoProvided)
						{
							WorkstepDocumentHandler.saveDocument(WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission.first, WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission.second, EvberelBoolean.True);
						}
						else if (!isRetry)
						{
							checkPermissionsAdditionalInfoProvided(AppContext.mContext, permission.mPermissionNames, true);
						}
						else
						{
							WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission = null;
						}
					}
					else
					{
						WorkstepDocumentHandler.sSaveFunctionCalledStateForDisabledPermission = null;
					}
					// clear the pending file explorer and document request unless additional info
					// is still awaited
					if (!granted || additionalInfoProvided)
					{
						mStartFileExplorer = false;
						mTempUri = null;
						mTempFromIntent = false;
						mTempShowErrorDialoginCaseOfError = false;
					}
				}
				else if (permission.isOfType(Manifest.permission.CAMERA))
				{
					// The pending camera request is cleared after any result, so a denial discards
					// it.
					if (granted)
					{
						if (mStartTokenScanner)
						{
							// The scanner starts only if its variant condition still holds: any
							// SignOnPhone app, a client app with the drawer scanner, or ESAW with
							// CAMERA in the manifest and the scanner preference on.
							if (AppContext.isSignOnPhoneApp() ||
									AppContext.isClientApp() && AppContext.mContext.getResources().getBoolean(R.bool.pref_default_show_nav_drawer_qrcode_scanner) ||
									AppContext.isESAWApp() && isPermissionInManifest(Manifest.permission.CAMERA) && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_esaw_key_enable_qrcode_scanner),
											AppContext.mResources.getBoolean(R.bool.pref_default_signanywhere_show_qr_code_scanner))
							)
							{
								QrCodeHelper.getInstance().executeQrCodeScanner();
							}
						}
						else if (mTempAttachType != null)
						{
							// The token scanner takes precedence; otherwise the stored attach
							// request or picture annotation request is replayed, whichever one was
							// set.
							AttachAndAppendHandler.startWorkstepImageIntent(mTempId, mTempFilePath, mTempAttachType, -1);
						} else if (mTempPictureAnnotationType != null)
						{
							PictureAnnotationHandler.startWorkstepImageIntent(mTempId, mTempFilePath, mTempPictureAnnotationType);
						}
					}
					// reset the pending camera request
					mStartTokenScanner = false;
					mTempId = null;
					mTempFilePath = null;
					mTempAttachType = null;
					mTempPictureAnnotationType = null;
				}
				else if (AppContext.isClientApp())
				{
					// Client apps start location updates after either location result, whether it
					// was granted or not.
					if (permission.isOfType(Manifest.permission.ACCESS_FINE_LOCATION)
							|| permission.isOfType(Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						LocationHandler.startLocationUpdates();
					}
				}
			}
		}
		// if there is a permission dialog, reinitialize it
		SIGNificantLog.d("getPermissionsDialog: mPermissionsDialog = " + mPermissionsDialog);
		if (mPermissionsDialog != null)
		{
			mPermissionsDialog.onPermissionsUpdated();
		}
	}

	/**
	 * Shows a generic dialog whose title is the not-granted text and whose message is the caller's
	 * description of the permission.
	 */
	public void showPermissionNotGrantedDialog(String permissionKind)
	{
		Bundle bundle = new Bundle();
		bundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.permission_notGranted));
		bundle.putString("MESSAGETEXT", permissionKind);

		DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundle);
	}
}
