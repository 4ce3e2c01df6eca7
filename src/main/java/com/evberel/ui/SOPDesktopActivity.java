/*
 * Runs the desktop screen. From here a phone picks a computer to sign for, chosen from servers
 * found over LAN/Wi-Fi and Bluetooth, or uses an attached USB accessory. The screen then drives
 * the sequence connect, fetch sign task, capture signature. Discovery runs on background threads:
 * LAN findServers, a Bluetooth search loop and an SSID poll, each waiting 5 s between rounds until
 * onPause sets the mStopChecking flags. Found servers arrive in the shared list
 * SOPLocalCommunication.sServerIdentifiers, which the public updateTableViews splits into the two
 * adapters on the UI thread. A tap saves the chosen identifier to file and stores the matching
 * transport singleton in mCommunication, then onConnectClicked connects. After that,
 * startGetSignTask fetches the task and captureSignature starts capture under
 * REQUESTCODE_SIGNATURE, and onActivityResult may then disconnect, show an error or reconnect.
 */
package com.evberel.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbAccessory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evberel.accessory.AccessoryService;
import com.evberel.accessory.AccessoryServiceConnection;
import com.evberel.accessory.IAccessorySetupListener;
import com.evberel.enums.AppType;
import com.evberel.enums.SigPositioningType;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.HookDetectionHandler;
import com.evberel.handler.RootDetectionHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppSessionService;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.Network;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.ServiceTools;
import com.evberel.helper.SingletonDestroyer;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.permissions.BluetoothPermissionHelper;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ClientArrayAdapter;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.json.SOPJsonBuilder;
import com.evberel.signonphone.local.SOPAccessoryCommunication;
import com.evberel.signonphone.local.SOPBluetoothCommunication;
import com.evberel.signonphone.local.SOPLanCommunication;
import com.evberel.signonphone.local.SOPLocalCommunication;
import com.evberel.signonphone.local.SOPSocketCommunication;
import com.evberel.ui.about.AboutActivity;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.result.GetSignTaskResult;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;

public class SOPDesktopActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActivityCompat.OnRequestPermissionsResultCallback, IAccessorySetupListener
{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the
	 * Bluetooth enable request is started through AppContext.mCurrentActivity, so its result only
	 * arrives here while that is this activity.
	 */
	public static final int REQUESTCODE_ENABLE_BT = 0;
	private static final int REQUESTCODE_SETTINGS = 1;
	private static final int REQUESTCODE_SIGNATURE = 2;
	//MenuItems
	MenuItem mMenuCancel;
	public static final String DEBUG_TAG = "SOPDesktopActivity";

	//UnpairDeviceDialog
	public static final String LASTCONFIG_unpair_device = "unpair_device";

	/**
	 * Captured in onCreateOptionsMenu, so these stay null until the menu is inflated; every later
	 * use null-checks them before showing, hiding or dimming.
	 */
	private MenuItem mMenuSettings;
	private MenuItem mMenuRefresh;
	private MenuItem mMenuHelp;
	private MenuItem mMenuAbout;
	/**
	 * Last help dialog shown; kept so a second Help tap while it is still visible does not open
	 * another one.
	 */
	private GenericSimpleDialog mDialog;

	// UI Elements
	TextView mTextViewWiFiNothingFound;
	private TextView mTextViewBluetoothNothingFound;
	/**
	 * Shown by the SSID poll when neither hotspot, Wi-Fi nor Ethernet is detected, in place of the
	 * LAN list and its spinner.
	 */
	private View mContainerNoWifi;


	private TextView mTextViewWiFi;
	ListView mListViewWiFi;
	/**
	 * Created in onCreate with a null list; updateTableViewWiFi and updateTableViewBluetooth
	 * replace their contents on each discovery result.
	 */
	ClientArrayAdapter mAdapterWiFi;
	private ListView mListViewBluetooth;
	private ClientArrayAdapter mAdapterBluetooth;
	SwipeRefreshLayout mSwipeLayoutWiFi;
	SwipeRefreshLayout mSwipeLayoutBluetooth;

	/**
	 * The connecting overlay and the main content swap visibility in
	 * startUIRepresentationConnectingTo and stopUIRepresentationConnectingTo.
	 */
	private View mConnectingToDeviceContainer;
	private View mContentViewContainer;

	private TextView mTextViewConnectToDevice;
	private TextView mTextViewDesktopChooseDevice;

	// "Not finding your Device" ProblemSolver
	private View mTextViewProblemSolverContainer;
	private TextView mTextViewProblemSolverText1;
	private TextView mTextViewProblemSolverText2;
	/**
	 * Exit flags for the SSID poll and Bluetooth search loops: onPause sets them true, onResume
	 * resets them to false before starting new loops.
	 */
	private boolean mStopCheckingForWlanName = false;
	private boolean mStopCheckingForBluetooth = false;
	/**
	 * True once a Bluetooth search loop is running; a later loadBluetoothDevices then does one
	 * extra search instead of starting a second loop. onPause clears it.
	 */
	private boolean mSearchingBluetoothDevices = false;

	/**
	 * While true, stopUIRepresentationConnectingTo leaves the connecting overlay in place.
	 * onConnectClicked sets it; cancel, errors, onPause and the onResume reconnect clear it.
	 */
	public boolean mReconnectAllowed = false;
	/**
	 * Set by onConnectClicked until startGetSignTask runs; while set, Back cancels the connection.
	 * mStopGettingSignTask then makes startGetSignTask skip its request.
	 */
	private boolean mGettingSignTask = false;
	private boolean mStopGettingSignTask = false;
	/**
	 * Transport singleton for the current connection (LAN, Bluetooth or accessory); null until a
	 * row is tapped, a reconnect is tried or accessory capture starts.
	 */
	private SOPLocalCommunication mCommunication;
	/**
	 * Written by the SSID poll on the UI thread; updateTableViewWiFi changes the LAN list's
	 * visibility only while this is true.
	 */
	boolean mWiFiEnabled = false;
	/**
	 * Tap guard for onItemClick so one tap starts one connection; cleared on resume, on every
	 * activity result, when the UI leaves the connecting state, after a pair request and on a bad
	 * row index.
	 */
	private boolean mDoubleClick = false;

	/**
	 * Device being connected; passed to the capture activity and used as the caption of the
	 * generated background image.
	 */
	private SOPServerIdentifier mServerIdentifier;

	/**
	 * Set in onCreate when root detection blocks usage; since setContentView is then never
	 * reached, onStart and onResume return early before touching any view.
	 */
	private boolean mPreventAppStart = false;

	/**
	 * Record that the root and hook checks already ran, read from the launching intent or saved
	 * state so a recreated activity does not run them again.
	 */
	private boolean mAlreadyRootDetected = false;
	private boolean mAlreadyHookDetected = false;

	// Accessory related elements
	private RelativeLayout mAccessoryContainer;
	private TextView mAccessoryNothingFound;
	private TextView mAccessoryPermissionMissing;
	private Button mAccessoryConnect;
	private Button mAccessoryRequestPermission;

	/**
	 * Non-null only while bound to AccessoryService: startAccessorySigning binds once, onStop
	 * unbinds and clears it so the next start binds again.
	 */
	private AccessoryServiceConnection mAccessoryServiceConnection;


	/**
	 * Parsed by name from a string resource in onCreate to decide which device sections are
	 * visible; the resource must spell one constant exactly or valueOf throws.
	 */
	enum DesktopConnectionMode
	{
		Both,
		WiFi_Ethernet,
		Bluetooth
	}

	/**
	 * Intent extra holding a UsbAccessory; tryProcessAccessoryIntent reads it in onCreate and
	 * again for each intent delivered to onNewIntent.
	 */
	public static final String BUNDLE_ATTACHED_ACCESSORY = "bundle_already_attached_accessory";

	/**
	 * Starts the session service if needed, runs the root and hook checks once, then binds every
	 * view, chooses which sections to show, asks for permissions and handles a pending accessory.
	 * An early return on root detection leaves the activity without a layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onCreate!");

		// register app session service
		if (!ServiceTools.isServiceRunning(AppContext.mContext, AppSessionService.class)) {
			// AppContext.mContext is used here before AppContext.init(this) below, so this step
			// relies on the context set by an earlier init.
			AppContext.mContext.startService(new Intent(this, AppSessionService.class));
		}

		AppContext.init(this);
		// doAppSetup is repeated in onStart, onResume and onActivityResult, so the combined build
		// keeps the sign-on-phone app type whenever this screen comes back.
		doAppSetup();

		if (getIntent() != null && getIntent().getExtras() != null) {
			mAlreadyRootDetected = getIntent().getExtras().getBoolean("already_root_detected", false);
			mAlreadyHookDetected = getIntent().getExtras().getBoolean("already_hook_detected", false);
		}

		// The root check runs only when neither the launching intent nor saved state reports it
		// already ran; after a rotation saved state holds true, so it is skipped. When usage must
		// be prevented, mPreventAppStart stops the later lifecycle methods.
		if(!mAlreadyRootDetected && !(savedInstanceState != null && savedInstanceState.getBoolean("already_root_detected", false)) && RootDetectionHandler.isDeviceRootedAndShouldUsagePrevent()) {
			mPreventAppStart = true;
			return;
		}

		// Setting it here means onSaveInstanceState stores true, so a recreated instance skips the
		// check.
		mAlreadyRootDetected = true;  // always set the flag

		if(!mAlreadyHookDetected && !(savedInstanceState != null && savedInstanceState.getBoolean("already_hook_detected", false)))
        {
            HookDetectionHandler.isApplicationHooked();
        }

		mAlreadyHookDetected = true;  // always set the flag

		setContentView(R.layout.signonphone_desktop);

		// Get unique device ID, in case it doesn't exist already
		if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
			// Only the side effect of construction is wanted; the same guarded call is repeated in
			// onActivityResult after an account has been chosen.
			new DeviceUuidFactory(this);
		}

		// No WiFi
		mTextViewWiFiNothingFound = findViewById(R.id.textViewWiFiNothingFound);
		mTextViewBluetoothNothingFound = findViewById(R.id.textViewBluetoothNothingFound);
		Button mButtonNoWifi = (Button)findViewById(R.id.buttonNoWifi);
		mButtonNoWifi.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));

		mContainerNoWifi = findViewById(R.id.linearLayoutNoWifi);
		// WiFi
		mTextViewWiFi = findViewById(R.id.textViewWifi);

		mListViewWiFi = findViewById(R.id.listViewWifi);
		mListViewWiFi.setOnItemClickListener(this);

		// Bluetooth
		mListViewBluetooth = findViewById(R.id.listViewBluetooth);
		mListViewBluetooth.setOnItemClickListener(this);
		mListViewBluetooth.setOnItemLongClickListener(this);

		mSwipeLayoutWiFi = (SwipeRefreshLayout) findViewById(R.id.listViewWifiSwipeLayout);

		int colorDefaultButtonBg = getResources().getColor(R.color.sop_default_button_bg);
		mSwipeLayoutWiFi.setColorSchemeColors(colorDefaultButtonBg, colorDefaultButtonBg, colorDefaultButtonBg, colorDefaultButtonBg);
		// Pull-to-refresh drops the LAN servers found so far before searching again, so devices
		// that have gone away disappear from the list.
		mSwipeLayoutWiFi.setOnRefreshListener(() -> {
			SOPLanCommunication.sharedInstance().removeAll();
			loadWiFiDevices();
		});

		mSwipeLayoutBluetooth = (SwipeRefreshLayout) findViewById(R.id.listViewBluetoothSwipeLayout);
		mSwipeLayoutBluetooth.setColorSchemeColors(colorDefaultButtonBg, colorDefaultButtonBg, colorDefaultButtonBg, colorDefaultButtonBg);
		// Clears the Bluetooth entries and searches again only when coarse location is granted.
		mSwipeLayoutBluetooth.setOnRefreshListener(() -> {
			if(PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				SOPBluetoothCommunication.sharedInstance().removeAll();
				loadBluetoothDevices();
			} else {
				// If the permission is denied, then no user or OS permission is given and dont trying to refresh the bluethooh devices list
				mSwipeLayoutBluetooth.setRefreshing(false);
			}
		});

		// Connecting to...
		mConnectingToDeviceContainer = findViewById(R.id.sop_desktop_connecting_to_container);
		// The connecting overlay starts hidden; only startUIRepresentationConnectingTo shows it.
		mConnectingToDeviceContainer.setVisibility(View.INVISIBLE);
		mContentViewContainer = findViewById(R.id.sop_desktop_content_view);
		mContentViewContainer.setVisibility(View.VISIBLE);
		mTextViewConnectToDevice = (TextView) findViewById(R.id.sop_desktop_connecting_to_text_view);
		mTextViewDesktopChooseDevice = (TextView) findViewById(R.id.textViewDesktopChooseDevice);

		// "Not finding your Device" ProblemSolver
		mTextViewProblemSolverText1 = (TextView) findViewById(R.id.sop_desktop_problemsolver_text1);
		mTextViewProblemSolverText2 = (TextView) findViewById(R.id.sop_desktop_problemsolver_text2);
		mTextViewProblemSolverContainer = findViewById(R.id.sop_desktop_problemsolver_container);

		ProgressBar progessbarConnectingTo = (ProgressBar) findViewById(R.id.sop_desktop_connecting_to_text_progressbar);
		View viewDivider = findViewById(R.id.sop_main_viewDivider);
		viewDivider.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.sop_default_seperator)));


		LinearLayout containerViewWifi = (LinearLayout) findViewById(R.id.sop_desktop_wifi_ethernet_containerView);
		LinearLayout containerViewBluetooth = (LinearLayout) findViewById(R.id.sop_desktop_bluetooth_containerView);

		// valueOf throws IllegalArgumentException unless the resource text is exactly Both,
		// WiFi_Ethernet or Bluetooth.
		DesktopConnectionMode connectionMode = DesktopConnectionMode.valueOf(AppContext.mResources.getString(R.string.pref_default_signonphone_desktop_connection_mode));

		// Bluetooth is hidden in WiFi_Ethernet mode, or when the location flag for this API level
		// is off: coarse up to API 28, fine from API 29. Example: mode Both on API 30 with the
		// fine flag false shows only LAN. The divider goes whenever one section is hidden.
		if (connectionMode == DesktopConnectionMode.WiFi_Ethernet || (Build.VERSION.SDK_INT <= 28 && !AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_coarse_location_permission)) || (Build.VERSION.SDK_INT >= 29 && !AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_fine_location_permission)))
		{
			containerViewBluetooth.setVisibility(View.GONE);
			viewDivider.setVisibility(View.GONE);
		} else if (connectionMode == DesktopConnectionMode.Bluetooth) {
			containerViewWifi.setVisibility(View.GONE);
			viewDivider.setVisibility(View.GONE);
		}

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);

		if(getSupportActionBar() != null) {
			// When another screen is the start view the toolbar offers home navigation, which
			// onOptionsItemSelected routes to onBackPressed; with Desktop as start view title and
			// home are hidden.
			if(!getResources().getString(R.string.pref_default_signonphone_start_view).equals("Desktop"))
			{
				getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
				getSupportActionBar().setHomeButtonEnabled(true);
			}
			else
			{
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setHomeButtonEnabled(false);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
			}
		}
		toolbar.setBackgroundColor(getResources().getColor(R.color.sop_default_button_bg));
		if(toolbarTitle != null) {
			toolbarTitle.setTextColor(getResources().getColor(R.color.sop_default_button_fg));
			toolbarTitle.setText(R.string.signonphone_ActionBarTitleDesktop);
		}

		// Any exception from tinting the spinner is printed and ignored, so a failure only affects
		// its colour.
		try
		{
			progessbarConnectingTo.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.sop_default_sigbutton_bg), Mode.SRC_IN);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// primary color for sop dialogs
		DialogHandler.sSOPPrimaryColor = getResources().getColor(R.color.sop_default_sigbutton_bg);

		// ActionBar
		Drawable upArrow = getResources().getDrawable(R.drawable.ic_action_arrow_left);
		if (upArrow != null)
		{
			upArrow.setColorFilter(getResources().getColor(R.color.sop_default_button_fg), Mode.SRC_ATOP);
		}
		getSupportActionBar().setHomeAsUpIndicator(upArrow);

		// Root layout
		findViewById(R.id.sop_main_root).setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.sop_default_bg)));

		mAccessoryContainer = findViewById(R.id.sop_desktop_accessory_containerView);
		mAccessoryNothingFound = findViewById(R.id.textViewAccessoryNothingFound);
		mAccessoryPermissionMissing = findViewById(R.id.textViewAccessoryPermissionMissing);
		mAccessoryConnect = findViewById(R.id.sop_desktop_accessory_start);
		mAccessoryRequestPermission = findViewById(R.id.sop_desktop_accessory_request);

		// initially load empty adapter
		mAdapterWiFi = new ClientArrayAdapter(null, true);
		mListViewWiFi.setAdapter(mAdapterWiFi);

		// The boolean tells the adapter which list it serves (true for LAN, false for Bluetooth),
		// matching the fallback adapters built in updateTableViews.
		mAdapterBluetooth = new ClientArrayAdapter(null, false);
		mListViewBluetooth.setAdapter(mAdapterBluetooth);

		// true here on creation; onNewIntent calls the same method with false.
		PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);

		// get permission for bluetooth if at all required (not if connection mode is set to WiFi_Ethernet) and if all required permissions are granted
		if (connectionMode != DesktopConnectionMode.WiFi_Ethernet && PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this))
		{
			// Passes whether ACCESS_FINE_LOCATION is declared in the manifest; only done when
			// Bluetooth can be shown and all required permissions are already granted.
			BluetoothPermissionHelper.sharedInstance().requestBluetoothPermissionsIfNecessary(this, PermissionsHandler.sharedInstance().isPermissionInManifest(Manifest.permission.ACCESS_FINE_LOCATION));
		}

		// Stays registered until onDestroy runs while finishing; onSharedPreferenceChanged reacts
		// only to the accessory signing key.
		AppContext.mPreferences.registerOnSharedPreferenceChangeListener(this);

		// if desktop was started by Accessory check if there's an unprocessed accessory
		tryProcessAccessoryIntent();
	}

	/**
	 * Only acts in the combined client and sign-on-phone build, where it sets the app type to
	 * sign-on-phone each time it is called.
	 */
	private void doAppSetup() {

		if (AppContext.isClientAndSignOnPhoneApp())
		{
			// set default app type for the combined sdk build
			AppContext.setAppType(AppType.SIGNificantSignOnPhone4Android);
			SIGNificantLog.d("combined SDK - app type set to SoP");
		}

	}

	/**
	 * Saves both check flags so a recreated activity finds them in savedInstanceState and skips
	 * the root and hook checks.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		SIGNificantLog.d("\n\n\nSOPDesktopActivity, onSaveInstanceState!\n\n\n");

		// retain already checked root and hook flags
		outState.putBoolean("already_root_detected", mAlreadyRootDetected);
		outState.putBoolean("already_hook_detected", mAlreadyHookDetected);
	}

	/**
	 * Returns at once when startup was prevented. If the signature screen asked to close the app,
	 * returns to SOPStartActivity and finishes. Otherwise it binds the accessory service and
	 * restarts discovery with the menu dimmed until devices are found.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if(mPreventAppStart) {
			return;
		}

		doAppSetup();

		if (SOPeSAWActivity.sCloseApplication)
		{
			// end this Intent, but make sure we get the SOPStartActivity back
			Intent intent = new Intent(getApplicationContext(), SOPStartActivity.class);
			// Clears the activities above SOPStartActivity and keeps the new one out of history;
			// finish() and return stop this screen before any discovery starts.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			finish();
			return;
		}

		SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onStart!");

		// Set on each start because other code starts the about screen and posts list updates
		// through mCurrentActivity.
		AppContext.mCurrentActivity = this;

		// connect to accessory or start accessory permission intent
		startAccessorySigning();

		// Before the menu is inflated this call finds no items and does nothing; updateTableViews
		// re-enables them once any device appears.
		enableMenuButtons(false);
		loadBluetoothAndLanDevices();
	}

	/**
	 * Restarts the SSID poll and a Bluetooth search without prompting, then reconnects over LAN to
	 * the saved server when the defaults allow it and the last signature was not cancelled.
	 */
	@Override
	protected void onResume()
	{

		super.onResume();

		SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onResume!");

		doAppSetup(); // just for safety

		if(mPreventAppStart) {
			return;
		}

		PermissionsHandler.sharedInstance().onResume(this);

		// Reset before the loops below are started, so they keep running until the next onPause.
		mStopCheckingForWlanName = false;
		mStopCheckingForBluetooth = false;
		mDoubleClick = false;
		// false skips the permission prompt on every return; the search only runs if Bluetooth
		// permission is already given.
		loadBluetoothDevices(false);
		setWlanName();

		// A signature that returned RESULT_CANCELED sets activityReturnedWithResultCancel, so
		// cancelling does not lead straight into a new automatic connection.
		boolean tryReconnect = !activityReturnedWithResultCancel && AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_desktop_reconnect_to_last_known_connection);
		if (tryReconnect)
		{
			SOPServerIdentifier serverIdentifier = SOPFileHandler.getServerIdentifierFromFile();
			if (serverIdentifier != null)
			{
				DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogSignOnPhone_tryDesktopReconnectTitle),
						String.format(AppContext.mResources.getString(R.string.progressDialogSignOnPhone_tryDesktopReconnectMessage), serverIdentifier.getDisplayName()));
				// The reconnect uses the LAN singleton; mReconnectAllowed false lets an error
				// reset the UI immediately.
				try
				{
					mServerIdentifier = serverIdentifier;
					mCommunication = SOPLanCommunication.sharedInstance();
					mReconnectAllowed = false;
					mCommunication.connect(serverIdentifier);
				}
				catch (Exception e)
				{
					// On a synchronous failure the transport is disconnected and dropped, and a
					// generic dialog names the device that could not be reached.
					e.printStackTrace();
					mServerIdentifier = null;
					mCommunication.disconnect();
					mCommunication = null;
					Bundle args = new Bundle();
					args.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
					args.putString("MESSAGETEXT", String.format(AppContext.mResources.getString(R.string.error_SignOnPhone_tryDesktopReconnect), serverIdentifier.getDisplayName()));
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, args);
				}
				finally
				{
					// The progress dialog is removed 2.5 s later, whether connect returned or
					// threw.
					new Handler().postDelayed(
							() -> DialogHelper.removeProgressDialog(),
							2500);
				}
			}
		}

		// Called from both onStart and onResume; the null check on mAccessoryServiceConnection
		// inside prevents a second bind.
		startAccessorySigning();
	}

	/**
	 * Stops every discovery source and ends the polling loops; each loop exits after its current 5
	 * s sleep, not immediately.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onPause!");

		mStopCheckingForWlanName = true;
		mStopCheckingForBluetooth = true;
		// Cleared so the next loadBluetoothDevices starts a new loop instead of a single search.
		mSearchingBluetoothDevices = false;
		mReconnectAllowed = false;
		SOPLanCommunication.sharedInstance().closeUdpConnection();
		SOPLanCommunication.sharedInstance().stopServiceDiscovery();
		SOPBluetoothCommunication.sharedInstance().stopDiscovery(false);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		SIGNificantLog.d("Significant", "SOPDesktopActivity, onStop!");

		// Unbinds, drops this listener and clears the field, so startAccessorySigning binds afresh
		// on the next start.
		if(mAccessoryServiceConnection != null) {
			unbindService(mAccessoryServiceConnection);
			mAccessoryServiceConnection.removeAccessorySetupListener(this);
			mAccessoryServiceConnection = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onDestroy!");

		// Only a real finish removes the preference listener and destroys the shared handlers;
		// recreation after a configuration change skips this.
		if (isFinishing()) {
			AppContext.mPreferences.unregisterOnSharedPreferenceChangeListener(this);
			SingletonDestroyer.destroyAllHandler();
		}
	}

	/**
	 * While a sign task is pending, Back cancels the connection and marks the task as stopped
	 * instead of leaving the screen.
	 */
	@Override
	public void onBackPressed()
	{
		if (mGettingSignTask)
		{
			mGettingSignTask = false;
			mStopGettingSignTask = true;
			onCancelButtonClicked();
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Inflates the menu, tints each icon with the foreground colour and stores the items for later
	 * enabling and hiding. Cancel starts hidden and is shown only while connecting.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.signonphone_desktop, menu);

		int mColor = getResources().getColor(R.color.sop_default_button_fg);

		for (int i = 0; i < menu.size(); ++i)
		{
			int id = menu.getItem(i).getItemId();

			if (id == R.id.opt_prefs)
			{
				mMenuSettings = menu.getItem(i);
				Drawable drawable = getResources().getDrawable(R.drawable.ic_action_settings);
				if (drawable != null)
				{
					drawable.setColorFilter(mColor, Mode.SRC_ATOP);
				}
				mMenuSettings.setIcon(drawable);
				mMenuSettings.setVisible(true);
			}
			else if (id == R.id.opt_refresh)
			{
				mMenuRefresh = menu.getItem(i);
				Drawable drawable = getResources().getDrawable(R.drawable.ic_action_refresh);
				if (drawable != null)
				{
					drawable.setColorFilter(mColor, Mode.SRC_ATOP);
				}
				mMenuRefresh.setIcon(drawable);
				mMenuRefresh.setVisible(true);
			}
			else if (id == R.id.opt_help)
			{
				mMenuHelp = menu.getItem(i);
				Drawable drawable = getResources().getDrawable(R.drawable.ic_action_help);
				if (drawable != null)
				{
					drawable.setColorFilter(mColor, Mode.SRC_ATOP);
				}
				mMenuHelp.setIcon(drawable);
				mMenuHelp.setVisible(true);
			}
			else if(id == R.id.opt_cancel)
			{
				mMenuCancel = menu.getItem(i);
				mMenuCancel.setVisible(false);
				// Cancel uses an action view, whose clicks do not reach onOptionsItemSelected
				// directly, so the listener sends them through performIdentifierAction to the
				// opt_cancel branch.
				mMenuCancel.getActionView().setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						menu.performIdentifierAction(mMenuCancel.getItemId(), 0);
					}
				});
			}
			else if (id == R.id.opt_about)
			{
				mMenuAbout = menu.getItem(i);
				Drawable drawable = getResources().getDrawable(R.drawable.ic_action_about);
				if (drawable != null)
				{
					drawable.setColorFilter(mColor, Mode.SRC_ATOP);
				}
				mMenuAbout.setIcon(drawable);
				mMenuAbout.setVisible(true);
			}
		}

		return true;
	}

	/**
	 * Handles the menu: settings open with a result code, refresh restarts discovery, home behaves
	 * like Back, help opens one dialog, cancel aborts the connection, about opens its screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.opt_prefs)
		{
			Intent intent_settings = new Intent(this, SOPSettingsActivity.class);
			startActivityForResult(intent_settings, REQUESTCODE_SETTINGS);
		}
		else if (id == R.id.opt_refresh)
		{
			// Clearing the shared list forgets every found server before both searches start
			// again.
			SOPLocalCommunication.sServerIdentifiers = null;
			loadBluetoothAndLanDevices();
		}
		else if(id == android.R.id.home)
		{
			// Home goes through onBackPressed, so it also cancels a pending sign task.
			onBackPressed();
			return true;
		}
		else if (id == R.id.opt_help)
		{
			// Opens help only if there is no help dialog yet or the last one is no longer visible.
			if(mDialog == null || !mDialog.isVisible()) {
				mDialog = GenericSimpleDialog.showGenericDialog(this, SOPDesktopActivity.this.getSupportFragmentManager(), GenericSimpleDialog.DialogType.DIALOG_SIGNONPHONE_HELP_DESKTOP);
			}
		}
		else if(id == R.id.opt_cancel)
		{
			onCancelButtonClicked();
		}
		else if(id == R.id.opt_about)
		{
			// Started through mCurrentActivity, which onStart and onActivityResult set to this
			// activity.
			Intent intent = new Intent(AppContext.mCurrentActivity, AboutActivity.class);
			AppContext.mCurrentActivity.startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops the current connection attempt and returns to the device lists. mReconnectAllowed is
	 * cleared first so stopUIRepresentationConnectingTo really resets the UI. Requires
	 * mCommunication to be set.
	 */
	private void onCancelButtonClicked()
	{
		SIGNificantLog.d(DEBUG_TAG, "onCancelButtonClicked");
		mReconnectAllowed = false;
		mCommunication.mStopConnecting = true;
		mCommunication.disconnect();

		// Bluetooth also closes its socket in addition to the shared disconnect.
		if (mCommunication instanceof SOPBluetoothCommunication)
		{
			((SOPBluetoothCommunication) mCommunication).closeBluetoothSocket();
		}

		stopUIRepresentationConnectingTo();
	}

	private void setFragmentManager() {
		SOPErrorHandling.sharedInstance().setFragmentManager(getSupportFragmentManager());
	}

	/**
	 * Written from each signature result and read by onResume to skip the automatic reconnect
	 * after a cancel.
	 */
	private boolean activityReturnedWithResultCancel = false;

	/**
	 * Dispatches by request code: a signature result may disconnect, show an error or reconnect;
	 * settings may reset the screen; enabling Bluetooth reloads that list; a chosen account
	 * creates the device id.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onActivityResult!");

		AppContext.mCurrentActivity = this;

		doAppSetup();

		mDoubleClick = false;

		// Error dialogs need this activity's fragment manager, so it is handed to SOPErrorHandling
		// on every return.
		setFragmentManager();

		if (requestCode == REQUESTCODE_SIGNATURE)
		{
			// CANCEL
			if (resultCode == Activity.RESULT_CANCELED)
				activityReturnedWithResultCancel = true;
			else
				activityReturnedWithResultCancel = false;

			if (intent != null && intent.getBooleanExtra("intent_bundle_do_disconnect", false))
			{
				// The disconnect runs on its own thread so the UI thread does not wait for it.
				new Thread(() -> {
					mReconnectAllowed = false;

					if (mCommunication != null)
					{
						mCommunication.mStopConnecting = true;
						mCommunication.disconnect();
					}
				}).start();
			}

			// Leaves the connecting overlay unless mReconnectAllowed is still true.
			stopUIRepresentationConnectingTo();

			if (resultCode == Activity.RESULT_CANCELED && intent != null)
			{
				String errorCode = intent.getStringExtra("intent_error_code");
				String errorMessage = intent.getStringExtra("intent_error_message");

				// An error code and message from the capture activity take precedence; the
				// reconnect flag is not looked at then.
				if (errorCode != null && errorMessage != null)
				{
					handleError(errorCode, errorMessage);
					return;
				}

				// Reconnect reuses the transport type of the last session and the identifier saved
				// in file; if mCommunication is null nothing happens. Example: a Bluetooth session
				// returning with do_reconnect connects over Bluetooth again.
				boolean reconnect = intent.getBooleanExtra("intent_bundle_do_reconnect", false);
				if (reconnect)
				{
					if (mCommunication != null)
					{
						if (mCommunication instanceof SOPBluetoothCommunication)
						{
							mCommunication = SOPBluetoothCommunication.sharedInstance();
							onConnectClicked();
						}
						else if (mCommunication instanceof SOPLanCommunication)
						{
							mCommunication = SOPLanCommunication.sharedInstance();
							onConnectClicked();
						}
					}
				}
			}
		}
		else if (requestCode == REQUESTCODE_SETTINGS)
		{
			// sResetUI is a one-shot flag from the settings screen, cleared before the reset runs.
			if (SOPSettingsActivity.sResetUI)
			{
				SOPSettingsActivity.sResetUI = false;
				resetSettings();
			}
		}
		else if (requestCode == REQUESTCODE_ENABLE_BT)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Only after the user actually turned Bluetooth on: the old entries are cleared
				// and a new search starts.
				SOPBluetoothCommunication.sharedInstance().removeAll();
				loadBluetoothDevices();
			}
		} else if (requestCode == StaticIdentifier.REQUESTCODE_CHOOSE_ACCOUNT && resultCode == Activity.RESULT_OK) {
			if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
				new DeviceUuidFactory(this);
			}
		}
	}

	/**
	 * Sets the enabled state of settings, refresh, help and about and dims their icons to alpha
	 * 130 when disabled, or 255 (fully opaque) when enabled; items not yet captured are skipped.
	 */
	void enableMenuButtons(boolean enable)
	{
		// Disable/enable all menu items, that can start a new activity and start/stop a discovery
		boolean enabled = enable;
		if (mMenuSettings != null)
		{
			mMenuSettings.setEnabled(enabled);
			if (enabled)
			{
				mMenuSettings.getIcon().setAlpha(255);
			}
			else
			{
				mMenuSettings.getIcon().setAlpha(130);
			}
		}

		if (mMenuRefresh != null)
		{
			mMenuRefresh.setEnabled(enabled);
			if (enabled)
			{
				mMenuRefresh.getIcon().setAlpha(255);
			}
			else
			{
				mMenuRefresh.getIcon().setAlpha(130);
			}
		}

		if (mMenuHelp != null)
		{
			mMenuHelp.setEnabled(enabled);
			if (enabled)
			{
				mMenuHelp.getIcon().setAlpha(255);
			}
			else
			{
				mMenuHelp.getIcon().setAlpha(130);
			}
		}

		if (mMenuAbout != null)
		{
			mMenuAbout.setEnabled(enabled);
			if (enabled)
			{
				mMenuAbout.getIcon().setAlpha(255);
			}
			else
			{
				mMenuAbout.getIcon().setAlpha(130);
			}
		}
	}

	private void loadBluetoothAndLanDevices()
	{
		// This reloads both the Bluetooth and the LAN/Wi-Fi lists.
		loadBluetoothDevices();
		loadWiFiDevices();
	}


	/**
	 * Hides the list and its empty text, shows the spinner, and runs findServers on a new thread;
	 * results arrive later through updateTableViews. The spinner call is posted so it runs on the
	 * UI thread after pending layout.
	 */
	private void loadWiFiDevices()
	{
		mListViewWiFi.setVisibility(View.INVISIBLE);
		mTextViewWiFiNothingFound.setVisibility(View.INVISIBLE);
		mSwipeLayoutWiFi.post(new Runnable()
		{
			@Override
			public void run()
			{
				mSwipeLayoutWiFi.setRefreshing(true);
			}
		});

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SOPLanCommunication.sharedInstance().findServers();
			}
		}).start();
	}

	/**
	 * Asks for fine location only while it has never been asked; whether the request succeeds or
	 * throws, finally reloads the LAN list. An exception is logged as the defaults flag being off;
	 * permanent denial only logs.
	 */
	private void requestFineLocationPermissionAndLoadWifiDevicesIfNotAlreadyAsked()
	{
		if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PermissionState.NOT_ASKED)
		{
			try
			{
				PermissionsHandler.sharedInstance().requestFineLocationPermission(AppContext.mContext, false);
			}
			catch (Exception e)
			{
				SIGNificantLog.e("The flag \"pref_default_activate_access_fine_location_permission\" in defaults.xml must be true, to ask for the permission.", null);
			}
			finally
			{
				loadWiFiDevices();
			}
		}
		else if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PermissionState.DENIED_ALWAYS)
		{
			SIGNificantLog.d("Permission access fine location is denied by the user. Therefore no new bluetooth devices can be found.", null);
		}
	}


	/**
	 * Public entry that prompts for any needed permissions before searching.
	 */
	public void loadBluetoothDevices()
	{
		loadBluetoothDevices(true);
	}


	/**
	 * onResume passes false so no permission prompt appears on every return to the screen.
	 */
	private void loadBluetoothDevices(boolean ask_for_permission)
	{
		if (ask_for_permission) {
			requestBluetoothPermissionsIfNecessary();
		}

		// Without Bluetooth permission nothing changes and no search starts.
		if (BluetoothPermissionHelper.sharedInstance().isBluetoothPermissionGiven(this))
		{
			mListViewBluetooth.setVisibility(View.INVISIBLE);
			mTextViewBluetoothNothingFound.setVisibility(View.INVISIBLE);

			mSwipeLayoutBluetooth.post(() -> mSwipeLayoutBluetooth.setRefreshing(true));

			// do not show "No Bluetooth devices found" - when a new search is started
			mAdapterBluetooth.mBluetoothDevicesFound = false;

			// One long-lived loop searches every 5 s until onPause sets mStopCheckingForBluetooth.
			// If a loop is already marked running, this thread does one search and ends. Example:
			// a pull-to-refresh during the loop adds one immediate search.
			new Thread(() -> {
				if (mSearchingBluetoothDevices)
				{
					searchBluetoothDevices();
				}
				else
				{
					do
					{
						mSearchingBluetoothDevices = true;
						searchBluetoothDevices();
						try
						{
							Thread.sleep(5000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					} while (!mStopCheckingForBluetooth);
				}
			}).start();
			// Set as soon as the search thread is started; stopSearchingDevices clears it again.
			mAdapterBluetooth.mSearchButtonClicked = true;
		}
	}

	/**
	 * On API 29 and 30 fine location must be declared and is requested first, which also reloads
	 * LAN the first time; without the manifest entry it returns before asking for anything. On
	 * other levels only the Bluetooth helper runs.
	 */
	private void requestBluetoothPermissionsIfNecessary()
	{
		if (Build.VERSION.SDK_INT == 29 || Build.VERSION.SDK_INT == 30)
		{
			if (!PermissionsHandler.sharedInstance().isPermissionInManifest(Manifest.permission.ACCESS_FINE_LOCATION))
			{
				SIGNificantLog.e("Permission access fine location is missing. Therefore no bluetooth devices can be found.", null);
				return;
			}
			requestFineLocationPermissionAndLoadWifiDevicesIfNotAlreadyAsked();
		}
		BluetoothPermissionHelper.sharedInstance().requestBluetoothPermissionsIfNecessary(this, false);
	}


	/**
	 * findServers only runs when searchAvailableDevices returns true.
	 */
	private void searchBluetoothDevices()
	{
		if (SOPBluetoothCommunication.sharedInstance().searchAvailableDevices())
		{
			SOPBluetoothCommunication.sharedInstance().findServers();
		}
	}


	/**
	 * Splits the shared server list by type: found, paired and undefined entries go to Bluetooth,
	 * WLAN to LAN; null entries and other types are dropped. no_devices_found_text decides whether
	 * an empty result ends the spinner and shows the empty state.
	 */
	public void updateTableViews(boolean no_devices_found_text)
	{
		List<SOPServerIdentifier> identifiers = SOPLocalCommunication.sServerIdentifiers;

		// Fallback adapters for lists that have none yet, set on the UI thread.
		if (mListViewWiFi != null && mListViewWiFi.getAdapter() == null)
		{
			AppContext.mCurrentActivity.runOnUiThread(() -> mListViewWiFi.setAdapter(new ClientArrayAdapter(true)));
		}

		if (mListViewBluetooth != null && mListViewBluetooth.getAdapter() == null)
		{
			AppContext.mCurrentActivity.runOnUiThread(() -> mListViewBluetooth.setAdapter(new ClientArrayAdapter(false)));
		}

		List<SOPServerIdentifier> serverIdentifiersBluetooth = new ArrayList<>();
		List<SOPServerIdentifier> serverIdentifiersWiFi = new ArrayList<>();

		if (identifiers != null)
		{
			for (int i = 0; i < identifiers.size(); ++i)
			{
				if (identifiers.get(i) != null)
				{
					switch (identifiers.get(i).getType())
					{
						case BluetoothFound:
						case BluetoothPaired:
						// NotDefined entries land in the Bluetooth list; onItemClick only acts on
						// one if it is the start-Bluetooth header.
						case NotDefined:
							serverIdentifiersBluetooth.add(identifiers.get(i));
							break;
						case WLAN:
							serverIdentifiersWiFi.add(identifiers.get(i));
							break;
						default:
							break;
					}
				}
			}
		}

		updateTableViewBluetooth(serverIdentifiersBluetooth, no_devices_found_text);
		updateTableViewWiFi(serverIdentifiersWiFi, no_devices_found_text);
	}


	/**
	 * On the UI thread the adapter always gets the new list, but visibility changes only while
	 * mWiFiEnabled is true. Empty with no_devices_found_text ends the spinner and shows the
	 * nothing-found text; any result re-enables the menu and shows the list.
	 */
	private void updateTableViewWiFi(final List<SOPServerIdentifier> serverIdentifiersWiFi, final boolean no_devices_found_text)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mAdapterWiFi != null)
				{
					mAdapterWiFi.setSOPServerIdentifiers(serverIdentifiersWiFi);
					mAdapterWiFi.notifyDataSetChanged();
				}

				if (SOPDesktopActivity.this.mWiFiEnabled)
				{
					if (serverIdentifiersWiFi.size() == 0)
					{
						if (no_devices_found_text)
						{
							if (mSwipeLayoutWiFi != null)
							{
								mSwipeLayoutWiFi.post(() -> mSwipeLayoutWiFi.setRefreshing(false));
							}
							if (mTextViewWiFiNothingFound != null)
							{
								mTextViewWiFiNothingFound.setVisibility(View.VISIBLE);
							}
						}
					}
					else
					{
						enableMenuButtons(true);
						if (mTextViewWiFiNothingFound != null)
						{
							mTextViewWiFiNothingFound.setVisibility(View.INVISIBLE);
						}
						if (mListViewWiFi != null)
						{
							mListViewWiFi.setVisibility(View.VISIBLE);
						}
						if (mSwipeLayoutWiFi != null)
						{
							mSwipeLayoutWiFi.post(() -> mSwipeLayoutWiFi.setRefreshing(false));
						}
					}
				}
			}
		});
	}


	/**
	 * Same flow as the LAN variant without the connectivity check: an empty result with
	 * no_devices_found_text ends the spinner and shows the list, and a non-empty one also
	 * re-enables the menu.
	 */
	private void updateTableViewBluetooth(final List<SOPServerIdentifier> serverIdentifiersBluetooth, final boolean no_devices_found_text)
	{
		runOnUiThread(() -> {
			if (mAdapterBluetooth != null)
			{
				mAdapterBluetooth.setSOPServerIdentifiers(serverIdentifiersBluetooth);
				mAdapterBluetooth.notifyDataSetChanged();
			}

			if (serverIdentifiersBluetooth.size() == 0)
			{
				if (no_devices_found_text)
				{
					if (mSwipeLayoutBluetooth != null)
					{
						mSwipeLayoutBluetooth.post(new Runnable()
						{
							@Override
							public void run()
							{
								mSwipeLayoutBluetooth.setRefreshing(false);
							}
						});
					}
					if (mTextViewBluetoothNothingFound != null)
					{
						mTextViewBluetoothNothingFound.setVisibility(View.INVISIBLE);
					}
					if (mListViewBluetooth != null)
					{
						mListViewBluetooth.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				enableMenuButtons(true);
				if (mTextViewBluetoothNothingFound != null)
				{
					mTextViewBluetoothNothingFound.setVisibility(View.INVISIBLE);
				}
				if (mListViewBluetooth != null)
				{
					mListViewBluetooth.setVisibility(View.VISIBLE);
				}
				if (mSwipeLayoutBluetooth != null)
				{
					mSwipeLayoutBluetooth.post(new Runnable()
					{
						@Override
						public void run()
						{
							mSwipeLayoutBluetooth.setRefreshing(false);
						}
					});
				}
			}
		});
	}

	/**
	 * Connects to the identifier saved in file, so callers save the tapped row first and choose
	 * mCommunication beforehand. No saved identifier means nothing happens. If signing is refused,
	 * isAllowedToSign reports it through handleError, which clears the flags set here.
	 */
	public void onConnectClicked()
	{
		SIGNificantLog.d(DEBUG_TAG, "Connect button clicked");

		SOPServerIdentifier serverIdentifier = SOPFileHandler.getServerIdentifierFromFile();

		if (serverIdentifier != null)
		{
			mReconnectAllowed = true;
			mGettingSignTask = true;
			mStopGettingSignTask = false;

			if (!isAllowedToSign())
			{
				return;
			}

			startUIRepresentationConnectingTo(serverIdentifier.getDisplayName());

			// Reset because an earlier cancel or error may have left the transport told to stop
			// connecting.
			mCommunication.mStopConnecting = false;
			mCommunication.connect(serverIdentifier);
		}
	}

	/**
	 * Sets pen mode from the device type and the finger-signing default, then refuses a pen-less
	 * device when fingers may not sign, or any device the SDK listener rejects. Example: no pen,
	 * finger not allowed gives pen mode true, the finger error and false; pen device with finger
	 * allowed leaves the preference and lets the listener decide.
	 */
	private boolean isAllowedToSign() {
		// --------------------------------------------------------------------
		// Set pen mode depending on the device and on whether finger signing is allowed
		if(!PenDeviceDetector.isDeviceWithPen()) {
			AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), !AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign));
		}

		if(PenDeviceDetector.isDeviceWithPen() && !AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
			AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), true);
		}
		// --------------------------------------------------------------------
		if (!PenDeviceDetector.isDeviceWithPen() && !AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
			SIGNificantLog.d("captureSignature, finger allowed to sign = false");

			handleError("Finger is not allowed to sign", AppContext.mResources.getString(R.string.dialog_message_finger_is_not_allowed_to_sign));
			return false;
		}
		// A true return from onDeviceNotAllowedToSign means the device is refused.
		if ((SdkEventListenerWrapper.sharedInstance().onDeviceNotAllowedToSign())) {
			SIGNificantLog.d("captureSignature, isDeviceAllowedToSign = false");

			handleError("Device is not allowed to sign", AppContext.mResources.getString(R.string.dialog_message_device_is_not_allowed_to_sign));
			return false;
		}
		return true;
	}


	/**
	 * Posted to the UI thread so it can be called from any thread: shows the connecting overlay
	 * with the device name, hides every menu item except Cancel and disables the rest.
	 */
	private void startUIRepresentationConnectingTo(final String customerName)
	{
		runOnUiThread(() -> {
			if (mMenuSettings != null)
			{
				mMenuSettings.setVisible(false);
			}
			if (mMenuHelp != null)
			{
				mMenuHelp.setVisible(false);
			}
			if (mMenuRefresh != null)
			{
				mMenuRefresh.setVisible(false);
			}
			if (mMenuAbout != null)
			{
				mMenuAbout.setVisible(false);
			}
			if (mMenuCancel != null)
			{
				mMenuCancel.setVisible(true);
			}
			if (mMenuCancel != null)
			{
				mMenuCancel.setEnabled(true);
			}

			// The hidden items are also disabled, so none of them can start an activity or a
			// search while connecting.
			enableMenuButtons(false);

			if (mTextViewConnectToDevice != null)
			{
				mTextViewConnectToDevice.setText(getString(R.string.signonphone_TextViewConnectingToClient, customerName));
			}
			if (mContentViewContainer != null)
			{
				mContentViewContainer.setVisibility(View.INVISIBLE);
			}
			if (mTextViewDesktopChooseDevice != null)
			{
				mTextViewDesktopChooseDevice.setVisibility(View.INVISIBLE);
			}
			if (mConnectingToDeviceContainer != null)
			{
				mConnectingToDeviceContainer.setVisibility(View.VISIBLE);
			}
		});
	}


	/**
	 * Does nothing while mReconnectAllowed is true, keeping the overlay during a connection;
	 * otherwise clears the task and tap flags and restores the lists and menu.
	 */
	public void stopUIRepresentationConnectingTo()
	{
		if (!mReconnectAllowed)
		{
			mGettingSignTask = false;
			mDoubleClick = false;
			runOnUiThread(() -> {
				if (mMenuSettings != null)
				{
					mMenuSettings.setVisible(true);
				}
				if (mMenuHelp != null)
				{
					mMenuHelp.setVisible(true);
				}
				if (mMenuRefresh != null)
				{
					mMenuRefresh.setVisible(true);
				}
				if (mMenuAbout != null)
				{
					mMenuAbout.setVisible(true);
				}
				if (mMenuCancel != null)
				{
					mMenuCancel.setVisible(false);
				}

				enableMenuButtons(true);

				if (mContentViewContainer != null)
				{
					mContentViewContainer.setVisibility(View.VISIBLE);
				}
				if (mTextViewDesktopChooseDevice != null)
				{
					mTextViewDesktopChooseDevice.setVisibility(View.VISIBLE);
				}
				if (mConnectingToDeviceContainer != null)
				{
					mConnectingToDeviceContainer.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * When Desktop is not the start view, flags SOPStartActivity to reset and finishes with
	 * RESULT_OK; otherwise restores default settings, deletes the saved server file and restarts
	 * discovery.
	 */
	private void resetSettings()
	{
		if (!AppContext.mResources.getString(R.string.pref_default_signonphone_start_view).equals("Desktop"))
		{
			SOPStartActivity.sReset = true;
			SIGNificantLog.d(DEBUG_TAG, "resetSettings");
			setResult(Activity.RESULT_OK);
			finish();
		}
		else
		{
			SOPSettingsActivity.resetToDefaultSettings();
			SOPFileHandler.removeServiceIdentifierFile();
			enableMenuButtons(false);
			loadBluetoothAndLanDevices();
		}
	}

	/**
	 * A long press on a paired Bluetooth device opens the unpair dialog with the identifier in its
	 * bundle. Always returns true, so a long press never also counts as a click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent == mListViewBluetooth)
		{
			SOPServerIdentifier serverIdentifier = mAdapterBluetooth.mServerIdentifiers.get(position);
			if (serverIdentifier.getType() == SOPServerIdentifier.ServerIdentifierType.BluetoothPaired)
			{
				Bundle extras = new Bundle();
				extras.putParcelable(LASTCONFIG_unpair_device, serverIdentifier);
				showDialog(StaticIdentifier.DIALOG_SIGNONPHONE_DEVICE_DO_YOU_WANT_UNPAIR, extras);
			}
		}
		return true;
	}

	/**
	 * The first tap stops all discovery, hides the problem solver and starts a connection; later
	 * taps are ignored until mDoubleClick is cleared.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (!mDoubleClick)
		{
			mDoubleClick = true;

			SOPLanCommunication.sharedInstance().closeUdpConnection();
			SOPLanCommunication.sharedInstance().stopServiceDiscovery();
			SOPBluetoothCommunication.sharedInstance().stopDiscovery(false);

			dismissProblemSolver();

			try
			{
				// LAN row: save the identifier, remove the custom file and connect over LAN;
				// onConnectClicked reads the identifier back from file.
				if (parent == mListViewWiFi)
				{
					mServerIdentifier = mAdapterWiFi.mServerIdentifiers.get(position);
					SOPFileHandler.saveServiceIdentifierToFile(mServerIdentifier);
					SOPFileHandler.removeCustomFile();
					mCommunication = SOPLanCommunication.sharedInstance();
					onConnectClicked();
				}

				if (parent == mListViewBluetooth)
				{
					final SOPServerIdentifier serverIdentifier = mAdapterBluetooth.mServerIdentifiers.get(position);

					// Bluetooth rows: the start header asks the system to enable Bluetooth; an
					// unpaired found device gets a pair request and releases the tap guard; any
					// other defined type connects like a LAN row.
					if (serverIdentifier.mHeaderType == SOPServerIdentifier.HeaderType.StartBluetooth)
					{
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						AppContext.mCurrentActivity.startActivityForResult(enableIntent, REQUESTCODE_ENABLE_BT);
					}
					else if (serverIdentifier.getType() == SOPServerIdentifier.ServerIdentifierType.BluetoothFound)
					{
						SOPBluetoothCommunication.sharedInstance().sendPairRequest(serverIdentifier);
						mDoubleClick = false;
					}
					else if (serverIdentifier.getType() != SOPServerIdentifier.ServerIdentifierType.NotDefined)
					{
						mServerIdentifier = serverIdentifier;
						SOPFileHandler.saveServiceIdentifierToFile(mServerIdentifier);
						SOPFileHandler.removeCustomFile();
						mCommunication = SOPBluetoothCommunication.sharedInstance();
						onConnectClicked();
					}
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				// A row index outside the adapter's list releases the tap guard so the user can
				// tap again.
				mDoubleClick = false;
			}
		}
	}

	/**
	 * Managed dialogs, such as the unpair dialog from onItemLongClick, are built and prepared by
	 * DialogHandler.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		return DialogHandler.getInstance().onCreateDialog(id, args);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
	}


	/**
	 * Clears mGettingSignTask, so Back leaves the screen normally from here on, and does nothing
	 * if the user cancelled. Otherwise it requests the sign task on a background thread, only over
	 * a socket transport. A result disables Cancel and is handled on the UI thread.
	 */
	public void startGetSignTask()
	{
		mGettingSignTask = false;
		if (!mStopGettingSignTask)
		{
			// The request carries the account and device id and the device IP, built on the
			// calling thread before the network call.
			String signTaskGetTaskWithToken = SOPJsonBuilder.getSignTaskWithToken_V1(null, DeviceUuidFactory.getEmailAndDeviceIdAsString(this), IpAddressUtils.getDeviceIPAddress(), true);

			new Thread(() -> {
				if (mCommunication != null && mCommunication instanceof SOPSocketCommunication)
				{
					final GetSignTaskResult result = ((SOPSocketCommunication) mCommunication).getSignTask(signTaskGetTaskWithToken);
					AppContext.mCurrentActivity.runOnUiThread(() -> {
						if (result != null)
						{
							if (mMenuCancel != null)
							{
								mMenuCancel.setEnabled(false);
							}
							handleGetSignTaskResult(result);
						}
						else
						{
							// A null result goes back through onConnectClicked, which connects
							// again to the server saved in file.
							onConnectClicked();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Only an Active task leads to capture. Deleted and inactive states show a token error or an
	 * information dialog with an empty argument; a failed result shows its own code and message.
	 * Other states are ignored.
	 */
	private void handleGetSignTaskResult(final GetSignTaskResult result)
	{
		SIGNificantLog.d("SignOnPhoneOnline", "handleGetSignTaskAsyncTaskResult");
		if (result.isSuccess())
		{
			switch (result.getTaskState())
			{
				case Active:
					captureSignature(result);
					break;

				case Deleted:
					handleError(getString(R.string.signonphone_dialog_title_token_error),
							getString(R.string.signonphone_dialog_text_token_does_not_exist, ""));
					break;

				case InactiveAccepted:
					handleError(getString(R.string.signonphone_dialog_title_information),
							getString(R.string.signonphone_dialog_text_inactive_accepted, ""));
					break;

				case InactiveRejected:
					handleError(getString(R.string.signonphone_dialog_title_information),
							getString(R.string.signonphone_dialog_text_inactive_rejected, ""));
					break;

				case InactiveUndefined:
					handleError(getString(R.string.signonphone_dialog_title_information),
							getString(R.string.signonphone_dialog_text_inactive_undefined, ""));
					break;

				default:
					break;
			}
		}
		else
		{
			handleError(result.getErrorCode(), result.getErrorMessage());
		}
	}

	/**
	 * Builds the capture intent. With a description, the Base64 background image is decoded and
	 * captioned with the device name, and the signing area list [left, top, width, height] becomes
	 * a rectangle; without one the SDK listener is told the client connected.
	 */
	private void captureSignature(GetSignTaskResult result)
	{
		Intent intent = new Intent(this, SOPCaptureSignature.class);

		intent.putExtra("has_description", result.hasDescription());
		intent.putExtra("server_identifier", (Parcelable) mServerIdentifier);
		intent.putExtra("SigPositioning", SigPositioningType.withinfield);

		if (result.hasDescription())
		{
			intent.putExtra("background_image_bytes", FileHandler.generateSignOnPhoneSigViewBackgroundImage(mServerIdentifier.getDisplayName(), Base64.decode(result.getSigningBackgroundImage())));
			intent.putExtra("signrectDoc_left", (Serializable) result.getSigningAreaInPixelsFromUpperLeft().get(0));
			intent.putExtra("signrectDoc_top", (Serializable) result.getSigningAreaInPixelsFromUpperLeft().get(1));
			// Right and bottom are offsets plus size. Example: [100, 200, 300, 50] gives left 100,
			// top 200, right 400, bottom 250.
			intent.putExtra("signrectDoc_right", ((Float) result.getSigningAreaInPixelsFromUpperLeft().get(0)).floatValue() + ((Float) result.getSigningAreaInPixelsFromUpperLeft().get(2)).floatValue());
			intent.putExtra("signrectDoc_bottom", ((Float) result.getSigningAreaInPixelsFromUpperLeft().get(1)).floatValue() + ((Float) result.getSigningAreaInPixelsFromUpperLeft().get(3)).floatValue());
			intent.putExtra("binding_xml", result.getBindingXml());
			intent.putExtra("bio_encryp_certificat", result.getBiometricEncryptionCertificate());
			intent.putExtra("texts", result.getTexts());
			intent.putExtra("islicensed", result.isLicensed());
			intent.putExtra("creation_ticks", result.getCreationTicks());
		}
		else
		{
			SdkEventListenerWrapper.sharedInstance().onConnectedToClient();
		}

		SIGNificantLog.i("SOPDesktopActivity", "captureSignature: IsLicensed = " + result.isLicensed());

		startActivityForResult(intent, REQUESTCODE_SIGNATURE);
	}

	/**
	 * Only with accessory permission: switches the transport to the accessory singleton and starts
	 * accessory capture under REQUESTCODE_SIGNATURE, so onActivityResult handles it like any other
	 * signature.
	 */
	private void captureAccessorySignature(UsbAccessory acc) {
		if (AccessoryService.accessoryHasPermission(this, acc)) {
			mCommunication = SOPAccessoryCommunication.sharedInstance();
			Intent intent = new Intent(this, SOPCaptureAccessorySignature.class);

			intent.putExtra("server_identifier", (Parcelable) new SOPServerIdentifier(acc));

			startActivityForResult(intent, REQUESTCODE_SIGNATURE);
		}
	}

	/**
	 * Shows the error, stops reconnecting and any connect loop, then resets the UI; Cancel is
	 * re-enabled because startGetSignTask disables it once a result arrives.
	 */
	private void handleError(String errorCode, String value)
	{
		SOPErrorHandling.sharedInstance().handleError(this, errorCode, value, "");
		mReconnectAllowed = false;
		if (mCommunication != null)
			mCommunication.mStopConnecting = true;
		stopUIRepresentationConnectingTo();
		if (mMenuCancel != null)
			mMenuCancel.setEnabled(true);
	}

	/**
	 * Re-enables Cancel on the UI thread; nothing else changes.
	 */
	public void closeSignatureViewIfOpened()
	{
		runOnUiThread(() -> {
			if (mMenuCancel != null)
			{
				mMenuCancel.setEnabled(true);
			}
		});
	}

	/**
	 * Clears the adapter's search flag and redraws the Bluetooth list on the UI thread.
	 */
	public void stopSearchingDevices()
	{
		runOnUiThread(() -> {
			mAdapterBluetooth.mSearchButtonClicked = false;
			mAdapterBluetooth.notifyDataSetChanged();
		});
	}

	/**
	 * Fills the help box with Wi-Fi or Bluetooth tips; the next device tap hides it again through
	 * dismissProblemSolver.
	 */
	public void showProblemSolver(final boolean wLan)
	{
		runOnUiThread(() -> {
			if (wLan)
			{
				mTextViewProblemSolverText1.setText(getString(R.string.signonphone_ProblemSolver_WiFi_Text1));
				mTextViewProblemSolverText2.setText(getString(R.string.signonphone_ProblemSolver_WiFi_Text2));
			}
			else
			{
				mTextViewProblemSolverText1.setText(getString(R.string.signonphone_ProblemSolver_BT_Text1));
				mTextViewProblemSolverText2.setText(getString(R.string.signonphone_ProblemSolver_BT_Text2));
			}
			mTextViewProblemSolverContainer.setVisibility(View.VISIBLE);
		});
	}

	private void dismissProblemSolver()
	{
		runOnUiThread(() -> mTextViewProblemSolverContainer.setVisibility(View.GONE));
	}

	/**
	 * Polls every 5 s until onPause sets mStopCheckingForWlanName, labelling the LAN section with
	 * hotspot, SSID, Wi-Fi name or Ethernet and toggling mWiFiEnabled and the no-Wi-Fi box. Each
	 * onResume starts a new poll thread.
	 */
	private void setWlanName()
	{
		new Thread(() -> {
			while (!mStopCheckingForWlanName)
			{
				WifiManager wifiManager = (WifiManager) AppContext.mContext.getSystemService(WIFI_SERVICE);
				String SSID = wifiManager != null ? wifiManager.getConnectionInfo().getSSID() : null;
				boolean isHotspotEnabled = false;
				int wifiState = 0;
				if (wifiManager != null)
				{
					try
					{
						// getWifiApState is reached through reflection; any failure leaves
						// wifiState at 0, so the hotspot counts as off.
						Method method = wifiManager.getClass().getDeclaredMethod("getWifiApState");
						method.setAccessible(true);
						wifiState = (Integer) method.invoke(wifiManager);
						// Values above 10 are shifted down by 10 so both ranges are compared
						// against 3 below; example: 13 becomes 3.
						wifiState = wifiState > 10 ? wifiState - 10 : wifiState;
					}
					catch (Exception e)
					{
						SIGNificantLog.d(DEBUG_TAG, "setWlanName: Cannot get information if Hotspot is enabled", e);
					}
				}
				if (wifiState == 3)
					isHotspotEnabled = true;

				final boolean finalIsHotspotEnabled = isHotspotEnabled;
				final String finalSSID = SSID;
				runOnUiThread(() -> {
					if (finalIsHotspotEnabled)
					{
						mWiFiEnabled = true;
						String text = getString(R.string.signonphone_TextViewWiFi) + " " + "(" + getString(R.string.signonphone_PersonalHotspot) + ")";
						mTextViewWiFi.setText(text);
					}
					else if (finalSSID == null || finalSSID.equals("<unknown ssid>") || finalSSID.equals("0x"))
					{
						// The SSID is unavailable here (null, the platform's unknown-SSID text or
						// 0x), so Network is asked about Wi-Fi first, then Ethernet.
						if (Network.isWifiConnected())
						{
							mWiFiEnabled = true;
							String text = getString(R.string.signonphone_TextViewWiFi);
							String wifiName = Network.getWifiName();
							if (wifiName != null)
								text += " " + "(" + wifiName + ")";
							mTextViewWiFi.setText(text);
						}
						else if (Network.currentlyUsesEthernet())
						{
							mWiFiEnabled = true;
							String text = getString(R.string.signonphone_TextViewEthernet) + " " + "(" + getString(R.string.signonphone_EthernetConnections) + ")";
							mTextViewWiFi.setText(text);
						}
						else
						{
							// No network at all: the spinner stops and the list and swipe layout
							// are replaced by the no-Wi-Fi box with its settings button.
							mWiFiEnabled = false;
							String text = getString(R.string.signonphone_TextViewWiFi);
							mTextViewWiFi.setText(text);
							mContainerNoWifi.setVisibility(View.VISIBLE);
							mSwipeLayoutWiFi.setRefreshing(false);
							mSwipeLayoutWiFi.setVisibility(View.GONE);
							mListViewWiFi.setVisibility(View.GONE);
							mTextViewWiFiNothingFound.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						mWiFiEnabled = true;
						// Quotes around the SSID are removed before it is shown.
						String text = getString(R.string.signonphone_TextViewWiFi) + " " + "(" + finalSSID.replaceAll("\"", "") + ")";
						mTextViewWiFi.setText(text);
					}

					// Any connected state reverses the no-Wi-Fi layout, so connecting while on
					// this screen brings the list back within one poll.
					if (mWiFiEnabled)
					{
						mContainerNoWifi.setVisibility(View.INVISIBLE);
						mSwipeLayoutWiFi.setVisibility(View.VISIBLE);
						mListViewWiFi.setVisibility(View.VISIBLE);
					}
				});

				try
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * Forwards the result to PermissionsHandler first, then notifies the Bluetooth permission
	 * helper.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		SIGNificantLog.d("SOPDesktopActivity: onRequestPermissionsResult");

		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

		BluetoothPermissionHelper.sharedInstance().onRequestPermissionsResult();
	}

	/**
	 * setIntent makes getIntent return the new intent, so tryProcessAccessoryIntent sees the
	 * accessory it carries.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onNewIntent!");

		AppContext.mCurrentActivity = this;

		super.onNewIntent(intent);
		setIntent(intent);

		PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, false);

		tryProcessAccessoryIntent();
	}

	/**
	 * Runs only when all required permissions are granted; an accessory in the extra leads to
	 * capture if permitted, otherwise to a permission request.
	 */
	private void tryProcessAccessoryIntent() {
		if(getIntent() != null && PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this)) {

			UsbAccessory acc = null;

			if (getIntent().hasExtra(BUNDLE_ATTACHED_ACCESSORY)) {
				acc = getIntent().getParcelableExtra(BUNDLE_ATTACHED_ACCESSORY);
			}

			if (acc != null) {
				if (AccessoryService.accessoryHasPermission(this, acc)) {
					captureAccessorySignature(acc);
				} else {
					AccessoryService.requestAccessoryPermission(this, acc);
				}
			}
		}
	}

	/**
	 * Only hides the nothing-found text; the buttons change in onAccessoryPermissionGranted.
	 */
	@Override
	public void onAccessoryAttached(UsbAccessory acc, boolean hasPermission) {
		if(mAccessoryNothingFound != null) {
			mAccessoryNothingFound.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows either Connect or Request permission, never both, and sets new listeners each time so
	 * they use the latest accessory.
	 */
	@Override
	public void onAccessoryPermissionGranted(final UsbAccessory acc, final boolean permissionGranted) {
		if(mAccessoryConnect != null) {
			mAccessoryConnect.setVisibility(permissionGranted ? View.VISIBLE : View.GONE);
			mAccessoryConnect.setEnabled(permissionGranted);
			mAccessoryConnect.setOnClickListener(v -> {
				captureAccessorySignature(acc);
			});
		}

		if(mAccessoryRequestPermission != null) {
			mAccessoryRequestPermission.setVisibility(permissionGranted ? View.GONE: View.VISIBLE);
			mAccessoryRequestPermission.setEnabled(!permissionGranted);
			mAccessoryRequestPermission.setOnClickListener(v -> {
				if(!permissionGranted) {
					AccessoryService.requestAccessoryPermission(this, acc);
				}
			});
		}

		if(mAccessoryPermissionMissing != null) {
			mAccessoryPermissionMissing.setVisibility(permissionGranted ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onAccessoryDetached(UsbAccessory acc) {
		handleAccessoryDetached();
	}

	/**
	 * Returns the accessory section to its empty state: both buttons disabled and hidden, the
	 * missing-permission text hidden and nothing-found shown.
	 */
	private void handleAccessoryDetached() {
		if(mAccessoryConnect != null) {
			mAccessoryConnect.setVisibility(View.GONE);
			mAccessoryConnect.setEnabled(false);
		}

		if(mAccessoryRequestPermission != null) {
			mAccessoryRequestPermission.setVisibility(View.GONE);
			mAccessoryRequestPermission.setEnabled(false);
		}

		if(mAccessoryPermissionMissing != null) {
			mAccessoryPermissionMissing.setVisibility(View.GONE);
		}

		if(mAccessoryNothingFound != null) {
			mAccessoryNothingFound.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reacts only to the accessory signing key: shows or hides the section and, when supported,
	 * starts it in the empty state. Binding stays with startAccessorySigning.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// isEmpty also covers a null key, which Android sends to this listener when preferences
		// are cleared.
		if (!TextUtils.isEmpty(key) && key.equals(getString(R.string.pref_key_enable_accessorysigning))) {

			boolean hasAccessorySupport = AccessoryService.supportsUSBAccessoryAndIsItEnabled(this);

			if(mAccessoryContainer != null) {
				mAccessoryContainer.setVisibility(hasAccessorySupport ? View.VISIBLE : View.GONE);
			}

			if(hasAccessorySupport) {
				handleAccessoryDetached();
			}
		}
	}

	/**
	 * Binds AccessoryService once when accessory signing is supported and enabled, registering
	 * this activity for attach, permission and detach callbacks, and shows or hides the accessory
	 * section to match.
	 */
	private void startAccessorySigning() {
		boolean hasAccessorySupport = AccessoryService.supportsUSBAccessoryAndIsItEnabled(this);
		SIGNificantLog.i(DEBUG_TAG, "Supporting accessory signing: " + hasAccessorySupport);

		if (hasAccessorySupport && mAccessoryServiceConnection == null) {
			mAccessoryServiceConnection = new AccessoryServiceConnection();
			mAccessoryServiceConnection.addAccessorySetupListener(this);
			bindService(new Intent(this, AccessoryService.class), mAccessoryServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(mAccessoryContainer != null) {
			mAccessoryContainer.setVisibility(hasAccessorySupport ? View.VISIBLE : View.GONE);
		}
	}
}
