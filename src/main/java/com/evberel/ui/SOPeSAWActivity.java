/*
 * Hosts a WebView that loads a workstep page and connects that page to native code. The page URL
 * comes from an incoming intent URI, a scanned QR code, a redirect resolved over HTTP, or a
 * default start page. Page script calls into the activity through the NativeCallbacks bridge
 * object, which can recolor the toolbar, start native signature capture, open a second overlay
 * WebView, save downloads and print. SDK listener callbacks answer the page by loading javascript:
 * URLs into the main WebView. mWorkstepURL, the color fields and the pending-download fields are
 * shared by these paths, and reload, the menu and the permission callbacks read them. onCreate
 * runs the root and hook checks and builds the WebView before processIntent or the state restore
 * loads any URL.
 */
package com.evberel.ui;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.decode.util.DecodeIndex;
import com.evberel.enums.AppType;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.HookDetectionHandler;
import com.evberel.handler.RootDetectionHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.AppSessionService;
import com.evberel.helper.CheckString;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.ESAWFileHandler;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.ServiceTools;
import com.evberel.helper.SingletonDestroyer;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.pdf.forms.PdfFormFieldValueBool;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.signanywhere.SignAnyWhereEventListener;
import com.evberel.sdk.signanywhere.SignAnyWhereSdkManager;
import com.evberel.sdk.signonphone.SignOnPhoneSdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.ui.about.AboutActivity;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.WorkstepModification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

/**
 * 
 * Activity to load and execute the eSAW application.
 * 
 */
public class SOPeSAWActivity extends AppCompatActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback, SignAnyWhereEventListener
{
	/**
	 * Tag for most log calls in this class; it holds an empty string.
	 */
	private static final String DEBUG_TAG = "";

	/**
	 * Request code for the settings and about screens and for results that carry SOP error extras;
	 * onActivityResult acts on it only when the result is RESULT_CANCELED and an intent is
	 * present.
	 */
	private static final int REQUESTCODE_SIGNATURE = 0;
	/**
	 * Request code of the chooser started by showFileChooser; onActivityResult passes its result
	 * to mUploadMessageForAndroid5.
	 */
	private static final int REQUESTCODE_FILECHOOSER = 3;

	/**
	 * Bundle keys under which onSaveInstanceState stores the run flag, the workstep URL and the
	 * redirect flag, and from which onCreate reads them back.
	 */
	private static final String LASTCONFIG_ESAWIsRunning = "LASTCONFIG_ESAWIsRunning";
	private static final String LASTCONFIG_WorkstepURL = "LASTCONFIG_WorkstepURL";
	private static final String LASTCONFIG_RedirectToCallingApp = "LASTCONFIG_RedirectToCallingApp";

	/**
	 * closeApplication sets this to true just before it starts SOPOnlineActivity; the static
	 * initializer sets it to false when the class loads.
	 */
	public static boolean sCloseApplication;

	/**
	 * True while the WebView is visible and the info text hidden; only showESAWViewer sets it,
	 * apart from the bundle restore. onSignatureViewWillClose closes the app when it is false.
	 */
	private boolean mESAWIsRunning;
	/**
	 * URL of the current workstep; reload loads it again and the settings screen receives it as
	 * additional report content.
	 */
	private String mWorkstepURL;
	/**
	 * True when the opening link carried redirectToCallingApp=1 after trimming; redirectToUrl then
	 * finishes the activity instead of opening the given URL.
	 */
	boolean mRedirectToCallingApp = false;


	Toolbar mToolbar;
	TextView mToolbarTitle;
	WebView mWebview;

	/**
	 * Pending in-app download as file name plus bytes, taken from a data: URL or a blob. The
	 * download listener and downloadBlob write it; internallyDownloadBlobOrData writes the file
	 * and clears it.
	 */
	SIGNificantDataPair<String, byte[]> mBlobOrDataDownloadRequest;
	/**
	 * Pending DownloadManager request for a network URL. It is kept together with mDownloadManager
	 * while storage permission is missing so handleWriteExternalStorage can enqueue it later, and
	 * both fields are nulled once it is enqueued.
	 */
	DownloadManager.Request mRequest;
	DownloadManager mDownloadManager;

	private TextView mTextView;
	private RelativeLayout mSAWContainer;

	/**
	 * Set by showFileChooser when it asked for camera permission instead of opening the chooser;
	 * onRequestPermissionsResult clears it and reopens the chooser once.
	 */
	private boolean mOnRequestCameraAndStoragePermission = false;

	/**
	 * Set when the root check stops onCreate early. No WebView exists then, so onResume and
	 * onPause return before touching it.
	 */
	private boolean mPreventAppStart = false;
	/**
	 * Both detection flags go into the saved bundle so a recreated activity skips the checks.
	 */
	private boolean mAlreadyRootDetected = false;
	private boolean mAlreadyHookDetected = false;

	// Menu
	private MenuItem mMenuReload, mMenuSettings, mMenuAbout, mMenuQrCodeScanner,
			mMenuOverflow, mMenuPrint;

	// Preferences / customization
	int mPrimaryColor = Integer.MIN_VALUE;
	/**
	 * Integer.MIN_VALUE in these color and width fields means "not set by the page".
	 * applyCustomerChanges replaces primary, secondary and pen color with defaults, and
	 * onPageFinished resets all four before each page supplies its own values.
	 */
	int mSecondaryColor = Integer.MIN_VALUE;
	int mPenColor = Integer.MIN_VALUE;
	int mPenWidth = Integer.MIN_VALUE;

	// For file uploads
	String[] mAcceptedUploadTypes;
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Callback from onShowFileChooser waiting for the picked Uris. It receives one value, null
	 * when nothing was picked, and is then cleared.
	 */
	ValueCallback<Uri[]> mUploadMessageForAndroid5;
	/**
	 * FileProvider content Uri where the camera app writes its photo. It becomes the upload result
	 * when the chooser returns no data string.
	 */
	private Uri mCapturedImageURI = null;
	/**
	 * Absolute paths of every photo file created for uploads; onDestroy deletes them.
	 */
	private List<String> mCreatedImagesList;

	// For handling multiple windows
	WebView m2ndWebView;
	/**
	 * javascript: URL that remove2ndWebView loads into the main WebView after closing the overlay;
	 * null means there is nothing to call.
	 */
	private String m2ndWebViewCloseCall;
	/**
	 * When no close call is set, remove2ndWebView reloads the workstep if this is true.
	 */
	private boolean mReloadAfterClosing2ndWebView;
	/**
	 * Set by printWebViewContent; onResume then removes the second WebView once the print screen
	 * has returned.
	 */
	private boolean mClose2ndWebViewOnResume;
	/**
	 * The print menu item is visible only while a second WebView exists and this flag is true.
	 */
	private boolean mEnablePrintingOf2ndWebView;

	// Dialog
	private GenericSimpleDialog mDialog;

	/**
	 * Support fragment manager that setFragmentManager shares with DialogHandler and
	 * SOPErrorHandling for dialogs.
	 */
	FragmentManager mFragmentManager;

	static {
		// Fills the static key tables that decodeString reads, before any instance can call it.
		initDecodeTables();
		sCloseApplication = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Registers this activity for SDK signature callbacks; onDestroy sets the listener back to
		// null.
		SignAnyWhereSdkManager.sharedInstance().setSignAnyWhereEventListener(this);
		super.onCreate(savedInstanceState);
		SIGNificantLog.d("Significant", "SOPeSAWActivity, onCreate!");

		// Check if service is running
		if (!ServiceTools.isServiceRunning(AppContext.mContext, AppSessionService.class)) {
			// The session service is started only when it is not already running.
			AppContext.mContext.startService(new Intent(this, AppSessionService.class));
		}

		// Initializes the shared AppContext, whose preferences and resources the rest of onCreate
		// reads.
		AppContext.init(this);

		if (AppContext.isClientAndSignOnPhoneApp()) {
			AppContext.setAppType(AppType.SIGNificantSignOnPhone4Android);
		}

		// Debug logging follows the user preference and falls back to a resource default.
		SIGNificantLog.sEnableDebugLog = AppContext.mPreferences
				.getBoolean(getResources().getString(R.string.pref_key_enable_debug_log), getResources().getBoolean(R.bool.pref_default_enable_debug_log));

		SIGNificantLog.d(DEBUG_TAG, "SOPeSAWActivity onCreate!");

		setContentView(R.layout.signonphone_esawviewer);
		setFragmentManager();
		GeneralUtils.logAppInformation(this, DEBUG_TAG);
		boolean createDeviceUuidFactory = PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this);
		if (createDeviceUuidFactory) {
			new DeviceUuidFactory(this);
		}
		// The root check runs on a fresh start, or when the saved state lacks the flag. A positive
		// result sets mPreventAppStart and returns before any view is built, so later lifecycle
		// methods must honour that flag.
		if (savedInstanceState == null || !savedInstanceState.getBoolean("already_root_detected", false)) {
			if (RootDetectionHandler.isDeviceRootedAndShouldUsagePrevent()) {
				mPreventAppStart = true;
				return;
			}
		}
		mAlreadyRootDetected = true;
		if (savedInstanceState == null || !savedInstanceState.getBoolean("already_hook_detected", false)) {
			// The hook check's result is not used here; the flag below only records that the check
			// ran.
			HookDetectionHandler.isApplicationHooked();
		}
		mAlreadyHookDetected = true;

		// The toolbar gets the resource default colors now; applyCustomerChanges overrides them
		// once the page supplies its own.
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (mToolbar != null) {
			mToolbarTitle = mToolbar.findViewById(R.id.toolbar_title);
			if (mToolbarTitle != null) {
				mToolbarTitle.setText(getString(R.string.signonphone_ActionBarTitleESAW));
				mToolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.esaw_default_toolbar_fg));
			}
			mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.esaw_default_toolbar_bg));
			setSupportActionBar(mToolbar);
		}
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayShowTitleEnabled(false);

		// TextView for Intent informations, WebView for eSAW
		mTextView = (TextView) findViewById(R.id.esawviewer_textView_info);
		mSAWContainer = (RelativeLayout) findViewById(R.id.esawviewer_container);

		// initializeWebView adds the new WebView to mSAWContainer, so the container must already
		// be looked up.
		initializeWebView();
		if (mWebview != null) {
			// Passing true also clears the disk cache, so pages are fetched again on this start.
			mWebview.clearCache(true);
		}

		// Show permission dialog if needed
		PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);

		// Intent or last configuration?
		if (getIntent() != null && savedInstanceState == null) {
			// A fresh start with an intent goes through processIntent. After recreation the saved
			// URL, flags and WebView history are restored instead.
			processIntent();
		}
		else if (savedInstanceState != null) {
			// Restore last configuration
			mESAWIsRunning = savedInstanceState.getBoolean(LASTCONFIG_ESAWIsRunning);
			mWorkstepURL = savedInstanceState.getString(LASTCONFIG_WorkstepURL);
			mRedirectToCallingApp = savedInstanceState.getBoolean(LASTCONFIG_RedirectToCallingApp);

			// History comes back first; then the saved workstep URL is loaded again.
			mWebview.restoreState(savedInstanceState);
			mWebview.loadUrl(mWorkstepURL);
			mTextView.setVisibility(mESAWIsRunning ? View.INVISIBLE : View.VISIBLE);
		}

		// The pen-mode default is written only once. It is true only if the resource default is
		// true and the device has a known pen.
		if (!AppContext.mPreferences.contains(AppContext.mResources.getString(R.string.pref_key_usepenmode))) {
			boolean state = AppContext.mResources.getBoolean(R.bool.pref_default_usepenmode) && PenDeviceDetector.isDeviceWithKnownPen();
			AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), state);
		}
	}

	/*
	 * Working with state changes of the application.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		SIGNificantLog.d(DEBUG_TAG, "onSaveInstanceState");
		// Detection flags are saved so onCreate skips the root and hook checks on recreation.
		outState.putBoolean("already_root_detected", mAlreadyRootDetected);
		outState.putBoolean("already_hook_detected", mAlreadyHookDetected);

		outState.putBoolean(LASTCONFIG_ESAWIsRunning, mESAWIsRunning);
		outState.putString(LASTCONFIG_WorkstepURL, mWorkstepURL);
		outState.putBoolean(LASTCONFIG_RedirectToCallingApp, mRedirectToCallingApp);

		// WebView history goes into the same bundle that restoreState reads in onCreate.
		mWebview.saveState(outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// This activity becomes the current one again, since dialogs and handlers reach it through
		// AppContext.mCurrentActivity.
		AppContext.mCurrentActivity = this;
		switch (requestCode) {
		case REQUESTCODE_FILECHOOSER: {
			// Without a pending WebView callback there is nobody to hand the chooser result to.
			if (null == this.mUploadMessageForAndroid5) {
				super.onActivityResult(requestCode, resultCode, intent);
				return;
			}
			Uri[] results = null;
			// A picked file arrives as the data string. A camera capture returns no data, so the
			// preset mCapturedImageURI is used instead. Cancel leaves results null, which tells
			// the WebView that nothing was chosen.
			if (resultCode == RESULT_OK) {
				if (intent != null && intent.getDataString() != null) {
					String dataString = intent.getDataString();
					if (dataString != null) {
						results = new Uri[] { Uri.parse(dataString) };
					}
				} else if (mCapturedImageURI != null) {
					results = new Uri[]{mCapturedImageURI};
				}
			}
			// The callback and photo Uri are cleared so the next chooser request starts clean.
			mUploadMessageForAndroid5.onReceiveValue(results);
			mUploadMessageForAndroid5 = null;
			mCapturedImageURI = null;
		}
			break;
		// On success, request code 14 repeats the guarded DeviceUuidFactory creation done in
		// onCreate.
		case 14:
			if (resultCode == RESULT_OK) {
				if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
					new DeviceUuidFactory(this);
				}
			}
			break;
		// Request code 15 carries the scanned text in the SCAN_RESULT extra. The scanner-running
		// flag is reset whatever the result.
		case 15:

			if (resultCode == RESULT_OK) {
				prepareProcessQrCode(Uri.parse(intent.getStringExtra("SCAN_RESULT")));
			}

			QrCodeHelper.getInstance().changeIsQRCodeScannerExecuted(false);
			break;
		case REQUESTCODE_SIGNATURE:
			// Only cancelled results that come with an intent carry SOP error extras.
			// BadPasswordException is mapped to the credential error type before SOPErrorHandling
			// shows it.
			if (resultCode == RESULT_CANCELED && intent != null) {
				// Process possible error message back from client app
				String sopToken = intent.getStringExtra("intent_bundle_token");
				String sopError = intent.getStringExtra("intent_error_code");
				String sopErrorDetails = intent.getStringExtra("intent_error_message");
				if (sopError != null && sopErrorDetails != null) {
					if (sopError.equals(WebServiceResult.BadPasswordException.toString())) {
						sopError = WebServiceResult.WrongUserCredentialsWithScanAlert_Error.toString();
					}
					// fragmentActivity is null when the current activity is not a
					// FragmentActivity.
					FragmentActivity fragmentActivity = AppContext.mCurrentActivity instanceof FragmentActivity ? (FragmentActivity) AppContext.mCurrentActivity : null;
					SOPErrorHandling.sharedInstance().handleError(fragmentActivity, sopError, sopErrorDetails, sopToken);
				}
			}
			break;
		}
	}

	/**
	 * Helper method to show or hide the message over eSAW
	 *
	 * @param esawShouldBeShown
	 *            True: Hide text and show eSAW- False: Show text and hide eSAW
	 */
	private void showESAWViewer(boolean esawShouldBeShown)
	{
		// Besides toggling visibility, enables JavaScript, geolocation, script-opened windows and
		// third-party cookies on the current mWebview. A rebuilt WebView needs this call again, as
		// reload does.
		mESAWIsRunning = esawShouldBeShown;

		WebSettings settings = mWebview.getSettings();
		if (settings != null) {
			settings.setJavaScriptEnabled(true);
			settings.setGeolocationEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
		}

		CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, true);

		mWebview.setVisibility(mESAWIsRunning ? View.VISIBLE : View.INVISIBLE);
		mTextView.setVisibility(mESAWIsRunning ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Fills primary, secondary and pen color with their defaults when they are still
	 * Integer.MIN_VALUE, then applies primary and secondary to the toolbar, menu icons, navigation
	 * bar and dialogs. mPenWidth gets no default here.
	 */
	void applyCustomerChanges()
	{
		if (mPrimaryColor == Integer.MIN_VALUE) {
			mPrimaryColor = ContextCompat.getColor(this, R.color.esaw_default_toolbar_bg);
		}

		if (mSecondaryColor == Integer.MIN_VALUE) {
			mSecondaryColor = ContextCompat.getColor(this, R.color.esaw_default_toolbar_fg);
		}

		// The pen color comes from the stored signature-color preference string, parsed by
		// Color.parseColor.
		if (mPenColor == Integer.MIN_VALUE) {
			mPenColor = Color
					.parseColor(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_sigcolor), AppContext.mResources.getString(R.string.pref_default_sigcolor)));
		}

		// Posted to the UI thread because processHTML calls this method from the JavaScript bridge
		// thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mToolbarTitle != null)
					mToolbarTitle.setTextColor(mSecondaryColor);

				if (mToolbar != null)
					mToolbar.setBackgroundColor(mPrimaryColor);

				updateMenuBar();

				// The navigation bar uses the primary color darkened by a factor of 0.8 in
				// GeneralUtils.darkerColor.
				SOPeSAWActivity.this.getWindow()
						.setNavigationBarColor(GeneralUtils.darkerColor(mPrimaryColor, 0.8f));

				// Shared with DialogHandler so its dialogs use the same primary color.
				DialogHandler.sSOPPrimaryColor = mPrimaryColor;
			}
		});
	}

	/**
	 * Update the icons in the Menu Bar
	 */
	void updateMenuBar()
	{
		// Reload the current eSAW configuration from Web
		if (mMenuReload != null) {
			// Each icon is tinted with the secondary color using SRC_ATOP, which keeps the icon's
			// shape but replaces its color. Items stay null until onCreateOptionsMenu runs, and
			// null items are skipped.
			Drawable reloadMenuIcon = ContextCompat.getDrawable(AppContext.mContext, R.drawable.btn_refresh);
			if (reloadMenuIcon != null) {
				reloadMenuIcon.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_ATOP);
			}
			mMenuReload.setIcon(reloadMenuIcon);
			mMenuReload.setVisible(true);
		}
		if (mMenuSettings != null) {
			Drawable settingsMenuIcon =
					ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_action_settings);
			if (settingsMenuIcon != null) {
				settingsMenuIcon.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_ATOP);
			}
			mMenuSettings.setIcon(settingsMenuIcon);
			mMenuSettings.setVisible(true);
		}
		if (mMenuAbout != null) {
			Drawable aboutMenuIcon =
					ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_action_about);
			if (aboutMenuIcon != null) {
				aboutMenuIcon.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_ATOP);
			}
			mMenuAbout.setIcon(aboutMenuIcon);
			mMenuAbout.setVisible(true);
		}
		// QR code scanner
		if (mMenuQrCodeScanner != null) {
			Drawable qrCodeScannerMenuIcon =
					ContextCompat.getDrawable(AppContext.mContext, R.drawable.btn_scan_qr_code);
			if (qrCodeScannerMenuIcon != null) {
				qrCodeScannerMenuIcon.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_ATOP);
			}
			mMenuQrCodeScanner.setIcon(qrCodeScannerMenuIcon);
			// Visibility of the QR item follows the scanner preference and its resource default.
			mMenuQrCodeScanner.setVisible(AppContext.mPreferences
					.getBoolean(
							AppContext.mResources
									.getString(R.string.pref_esaw_key_enable_qrcode_scanner),
							AppContext.mResources.getBoolean(R.bool.pref_default_signanywhere_show_qr_code_scanner)));
		}

		if (mMenuOverflow != null) {
			Drawable overflowMenuIcon = AppContext.mResources
					.getDrawable(R.drawable.ic_action_overflow);
			if (overflowMenuIcon != null) {
				overflowMenuIcon.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_ATOP);
			}
			mMenuOverflow.setIcon(overflowMenuIcon);
		}
		if (mMenuPrint != null) {
			Drawable printMenuIcon = AppContext.mResources
					.getDrawable(R.drawable.action_print);
			if (printMenuIcon != null) {
				printMenuIcon.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_ATOP);
			}
			mMenuPrint.setIcon(printMenuIcon);
		}
		// Ends by updating the up arrow and print item, which depend on the second WebView.
		updateToolbarButtonsFor2ndWebView();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent must come first, because processIntent reads getIntent().
		setIntent(intent);
		processIntent();
	}

	@Override
	protected void onDestroy()
	{
		// Temporary camera files are deleted before teardown.
		deleteAllCreatedImageFiles();
		super.onDestroy();
		SIGNificantLog.d("", "SOPeSAWActivity, onDestroy!");
		SignAnyWhereSdkManager.sharedInstance().setSignAnyWhereEventListener(null);
		// Singleton handlers are torn down only when the activity is finishing, not on a
		// configuration change.
		if (isFinishing()) {
			SingletonDestroyer.destroyAllHandler();
		}
	}

	/**
	 * Delete the created image files.
	 *
	 */
	private void deleteAllCreatedImageFiles()
	{
		// The list stays null until showFileChooser creates a first photo file.
		if (mCreatedImagesList == null) {
			return;
		}
		for (String fileName : mCreatedImagesList) {
			File imageFile = new File(fileName);
			if (imageFile.exists()) {
				imageFile.delete();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1)
	{
		// The expanded menu with the scanner is used only if the manifest declares CAMERA and the
		// scanner preference is on.
		boolean QrCodeScannerEnabled = PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.CAMERA") && AppContext.mPreferences
				.getBoolean(AppContext.mResources.getString(R.string.pref_esaw_key_enable_qrcode_scanner), AppContext.mResources.getBoolean(R.bool.pref_default_signanywhere_show_qr_code_scanner));
		// Clearing prevents duplicate items when invalidateOptionsMenu rebuilds the menu.
		menu1.clear();
		if (QrCodeScannerEnabled) {
			getMenuInflater().inflate(R.menu.esaw_expanded, menu1);
		}
		else
			getMenuInflater().inflate(R.menu.esaw, menu1);

		// References to the items are kept so updateMenuBar and updateToolbarButtonsFor2ndWebView
		// can tint, show and hide them.
		for (int i = 0; i < menu1.size(); i++) {
			int itemId = menu1.getItem(i).getItemId();
			if (itemId == R.id.opt_reload) {
				mMenuReload = menu1.getItem(i);
			} else if (itemId == R.id.opt_prefs) {
				mMenuSettings = menu1.getItem(i);
			} else if (itemId == R.id.opt_about) {
				mMenuAbout = menu1.getItem(i);
			} else if (itemId == R.id.opt_qrcode_scanner) {
				mMenuQrCodeScanner = menu1.getItem(i);
				// When CAMERA is not declared in the manifest, the scanner preference is written
				// back to its resource default.
				if (!PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.CAMERA")) {
					AppContext.mPreferences.putBoolean(
							AppContext.mResources.getString(R.string.pref_esaw_key_enable_qrcode_scanner),
							AppContext.mResources.getBoolean(R.bool.pref_default_signanywhere_show_qr_code_scanner));
				}
			} else if (itemId == R.id.opt_overflow) {
				mMenuOverflow = menu1.getItem(i);
			} else if (itemId == R.id.action_print) {
				mMenuPrint = menu1.getItem(i);
			}
		}

		// Tints the new items; this also runs updateMenuBar on the UI thread.
		applyCustomerChanges();
		return true;
	}

	private void reload()
	{
		// Does nothing unless a WebView and a workstep URL exist and the viewer is shown. It then
		// posts removal of the second WebView, replaces the main WebView with a fresh one,
		// reapplies the settings and loads mWorkstepURL.
		if (mWebview != null && mWorkstepURL != null) {
			if (mESAWIsRunning) {
				remove2ndWebView();
				// The old view is taken out of the container here; initializeWebView then destroys
				// it and adds the new instance.
				mSAWContainer.removeView(mWebview);
				initializeWebView();
				showESAWViewer(true);
				mWebview.loadUrl(mWorkstepURL);
				SIGNificantLog.d(DEBUG_TAG,
						"SOPeSAWActivity: Reload clicked. WorkstepUrl: " + mWorkstepURL);
			}
		}
	}

	/*
	 * Handling of the option menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		if (itemId == R.id.opt_reload) {
			reload();
		} else if (itemId == R.id.opt_prefs) {
			// The settings screen receives the colors only when they are customized, plus the
			// workstep URL when one is known.
			Intent intent = new Intent(AppContext.mCurrentActivity, SOPeSAWSettingsActivity.class);
			if (mPrimaryColor != Integer.MIN_VALUE) {
				intent.putExtra("BUNDLE_PRIMARY_COLOR", mPrimaryColor);
			}
			if (mSecondaryColor != Integer.MIN_VALUE) {
				intent.putExtra("BUNDLE_SECONDARY_COLOR", mSecondaryColor);
			}
			if (mWorkstepURL != null) {
				intent.putExtra("BUNDLE_ADDITIONAL_REPORT_CONTENT", mWorkstepURL);
			}
			startActivityForResult(intent, REQUESTCODE_SIGNATURE);
		} else if (itemId == R.id.opt_about) {
			Intent aboutIntent = new Intent(AppContext.mCurrentActivity, AboutActivity.class);
			if (mPrimaryColor != Integer.MIN_VALUE) {
				aboutIntent.putExtra(AboutActivity.BUNDLE_PRIMARY_COLOR, mPrimaryColor);
			}
			if (mSecondaryColor != Integer.MIN_VALUE) {
				aboutIntent.putExtra(AboutActivity.BUNDLE_SECONDARY_COLOR, mSecondaryColor);
			}
			startActivityForResult(aboutIntent, REQUESTCODE_SIGNATURE);
		} else if (itemId == R.id.opt_qrcode_scanner) {
			// The home item is shown only while a second WebView exists; selecting it closes that
			// overlay.
			QrCodeHelper.getInstance().executeQrCodeScanner();
		} else if (itemId == android.R.id.home) {
			// Handle native browser integration close call
			remove2ndWebView();
		} else if (itemId == R.id.action_print) {
			printWebViewContent(false);
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/*
	 * Working with changes of the application state.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Nothing was built when start was prevented, so there is no WebView to resume.
		if (mPreventAppStart) {
			return;
		}
		mWebview.onResume();
		SIGNificantLog.d(DEBUG_TAG, "SOPeSAWActivity: onResume");
		// The menu is rebuilt on each resume, so its items follow preference changes made in the
		// settings screen.
		invalidateOptionsMenu();
		updateMenuBar();

		PermissionsHandler.sharedInstance().onResume(this);

		if (m2ndWebView != null) {
			// After printing that the page requested, the overlay is removed once this activity is
			// back in front.
			if (mClose2ndWebViewOnResume) {
				remove2ndWebView();
				mClose2ndWebViewOnResume = false;
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (mPreventAppStart) {
			return;
		}
		mWebview.onPause();
		SIGNificantLog.d(DEBUG_TAG, "");
	}

	/*
	 * Handling of the incoming intent
	 */
	private void processIntent()
	{
		Intent intent = getIntent();
		boolean allPermissionsAlreadyGranted = PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this);
		// No intent, no action, the MAIN action or missing permissions all show the viewer with
		// the default start page, which is loaded only when that resource is non-empty.
		if (intent == null || intent.getAction() == null
				|| intent.getAction().equals(Intent.ACTION_MAIN) || !allPermissionsAlreadyGranted) {
			showESAWViewer(true); // Start ESAW automatically:
			String defaultStartUrl = AppContext.mResources.getString(R.string.pref_default_signanywhere_default_start_page);
			if (!TextUtils.isEmpty(defaultStartUrl)) {
				SIGNificantLog.d("", "WebView load start page url");
				mWebview.loadUrl(defaultStartUrl);
			}
		}
		else {
			Uri uri = intent.getData();
			if (uri != null && uri.getScheme() != null && uri.getHost() != null) {
				SIGNificantLog.d("", "Process Intent - uri: " + uri.toString());
				// A signworkstep host hands the intent to the SignOnPhone SDK and hides the
				// viewer. The color overload is used once either color is customized, and its
				// exceptions are ignored.
				if (uri.getHost().equals("signworkstep")) {
					showESAWViewer(false);
					if (mPrimaryColor != Integer.MIN_VALUE || mSecondaryColor != Integer.MIN_VALUE) {
						try {
							SignOnPhoneSdkManager.sharedInstance().openSignatureViewFromIntent(this, intent, mSecondaryColor, mPrimaryColor);
						} catch (Exception e) {
						}
					} else {
						SignOnPhoneSdkManager.sharedInstance().openSignatureViewFromIntent(this, intent);
					}
				} else if (!uri.getHost().equals("showworkstep")) {
					String scheme = uri.getScheme();
					if (!scheme.equalsIgnoreCase(AppMembers.sUrlKeySignificantScheme)) {
						Object[] firstDecoded = new Object[1];
						decodeString((char) 1514, 0, 4, firstDecoded);
						if (!scheme.equalsIgnoreCase(((String) firstDecoded[0]).intern())) {
							Object[] secondDecoded = new Object[1];
							decodeString((char) 51571, 4, 5, secondDecoded);
							if (!scheme.equalsIgnoreCase(((String) secondDecoded[0]).intern())) {
								return;
							}
						}
					}
					openWorkstepFromUri(uri);
				} else {
					showESAWViewer(true);

					if (intent == null || intent.getAction() == null
							|| intent.getAction().equals(Intent.ACTION_MAIN) || uri.getScheme() == null) {
						return;
					}

					Set<String> setParameter = uri.getQueryParameterNames();

					// Parameter names are matched case-sensitively here, unlike in
					// getWorkstepUrlFromUri.
					String protocol = uri.getQueryParameter("protocol");
					String server = uri.getQueryParameter("server");
					String port = uri.getQueryParameter("port");
					String path = uri.getQueryParameter("path");
					String workstepId = uri.getQueryParameter("WorkstepId");
					String redirectToCallingApp = uri.getQueryParameter("redirectToCallingApp");

					// A missing protocol falls back to a value produced by decodeString.
					if (protocol == null) {
						Object[] decoded = new Object[1];
						decodeString((char) 1514, 0, 4, decoded);
						protocol = ((String) decoded[0]).intern();
					}
					// server and WorkstepId are required. Missing or blank values show a generic
					// error dialog that lists what was received, and nothing is loaded.
					if (server == null || server.trim().length() == 0 || workstepId == null
							|| workstepId.trim().length() == 0) {
						String message = "Not all parameters are set in the workstep link:\n"
								+
								"protocol: " + protocol + "\n" + "server: " + server + "\n" +
								"workstepId:" + workstepId;
						SIGNificantLog.e(DEBUG_TAG, message, null);
						Bundle data = new Bundle();
						data.putString("TITLETEXT",
								AppContext.mResources.getString(R.string.error_generic));
						data.putString("MESSAGETEXT", message);
						DialogHandler.getInstance()
								.showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC,
										data);
						return;
					}

					if (port == null || port.length() <= 0) {
						port = "";
					} else {
						port = ":" + port;
					}

					String url = protocol + "://" + server + port;

					if (path == null) {
						path = "";
					}

					url += CheckString.addSlash2Path(path);
					url += "/SignAnyWhere.aspx";

					// nativeClientApp=1 is always appended after the WorkstepId.
					mWorkstepURL = url + "?" + "WorkstepId=" + workstepId + "&" +
							"nativeClientApp=1";

					mRedirectToCallingApp = redirectToCallingApp != null && redirectToCallingApp.trim().equals("1");

					// Every other query parameter is appended as name=value using the decoded
					// value from getQueryParameter. The names consumed above are skipped so they
					// are not added twice.
					if (setParameter != null) {
						for (String s : setParameter) {
							if (s != null && !s.equals("protocol") && !s.equals("server") && !s.equals("port") &&
									!s.equals("path") && !s.equals("WorkstepId") &&
									!s.equals("redirectToCallingApp") && !s.equals("nativeClientApp")) {
								mWorkstepURL += "&" + s + "=" + uri.getQueryParameter(s);
							}
						}
					}
					SIGNificantLog.d(DEBUG_TAG, "SignAnyWhere URL: " + mWorkstepURL);
					mWebview.loadUrl(mWorkstepURL);
				}
			}
		}
	}

	public void openWorkstepFromUri(Uri uri)
	{
		// Removal of the overlay is posted to the main looper, so it takes effect after this call
		// returns and the new URL has started loading.
		remove2ndWebView();
		mWebview.loadUrl(getWorkstepUrlFromUri(uri));
	}

	private String getWorkstepUrlFromUri(Uri uri)
	{
		// Shows the viewer and, as side effects, sets mRedirectToCallingApp and mWorkstepURL.
		showESAWViewer(true);

		// URIs whose first 13 characters contain the marker checked here, ignoring case, are
		// rebuilt from the protocol, server, path and workstepid parameters. Keys are matched
		// ignoring case, and every other parameter is collected into query.
		if (uri != null && uri.toString().length() >= 13 && uri.toString().substring(0, 13).toLowerCase().contains("esignanywhere")) {
			SIGNificantLog.d(DEBUG_TAG, "SignAnywhere URL begins with esignanywhere. uri: " + uri);
			String protocol = null;
			String server = null;
			String path = null;
			String workstepId = null;
			StringBuilder query = null;

			for (String key : uri.getQueryParameterNames()) {
				switch (key.toLowerCase()) {
					case "protocol":
						protocol = uri.getQueryParameter(key);
						break;
					case "server":
						server = uri.getQueryParameter(key);
						break;
					case "path":
						path = uri.getQueryParameter(key);
						break;
					case "workstepid":
						workstepId = uri.getQueryParameter(key);
						break;
					// Other parameters keep their key and decoded value, each preceded by an
					// ampersand.
					default:
						if (query == null) {
							query = new StringBuilder("&" + key + "=" + uri.getQueryParameter(key));
						} else {
							query.append("&");
							query.append(key);
							query.append("=");
							query.append(uri.getQueryParameter(key));
						}
						break;
				}
			}

			// The URI is rebuilt only when all four parts are present; otherwise it is used as
			// given.
			if (protocol != null && server != null && path != null && workstepId != null) {
				if (!protocol.contains("://")) {
					protocol += "://";
				}
				if (path.length() > 0 && !path.substring(0, 1).contains("/")) {
					path = "/" + path;
				}
				if (!path.toLowerCase().contains("signanywhere.aspx") && !path.contains("SignAnyWhere.html")) {
					path += "/SignAnyWhere.aspx";
				}
				if (!workstepId.toLowerCase().contains("?workstepid=")) {
					workstepId = "?WorkstepId=" + workstepId;
				}

				if (query != null) {
					uri = Uri.parse(protocol + server + path + workstepId + query.toString());
				} else {
					uri = Uri.parse(protocol + server + path + workstepId);
				}

				SIGNificantLog.d("", "new uri: " + uri);
			}
		}

		String nativeClientApp = uri.getQueryParameter("nativeClientApp");
		String redirectToCallingApp = uri.getQueryParameter("redirectToCallingApp");
		mRedirectToCallingApp = (redirectToCallingApp != null && redirectToCallingApp.trim().equals("1"));

		Set<String> params = uri.getQueryParameterNames();
		// nativeClientApp=1 is added with an ampersand when the URI already has parameters, with a
		// question mark otherwise, and not at all when it is already present.
		if (params != null && params.size() > 0) {
			mWorkstepURL =
					(nativeClientApp == null) ? (uri.toString() + "&nativeClientApp=1") : uri
							.toString();
		} else {
			mWorkstepURL =
					(nativeClientApp == null) ? (uri.toString() + "?nativeClientApp=1") : uri
							.toString();
		}

		// With debug logging on, &debug=1 is appended unless the URL already contains that exact
		// text.
		if (SIGNificantLog.sEnableDebugLog && !mWorkstepURL.contains("&debug=1")) {
			mWorkstepURL += "&debug=1";
		}

		SIGNificantLog.d(DEBUG_TAG, "SignAnyWhere URL: " + mWorkstepURL);
		return mWorkstepURL;
	}

	private void prepareProcessQrCode(Uri uri)
	{
		SIGNificantLog.d(DEBUG_TAG, "Process QR Code");
		// Three outcomes are possible. A URI this activity handles itself opens directly; a
		// redirector link containing workstepredirector/sign and identifier is resolved on a
		// background thread; anything else shows an invalid-QR toast.
		if (hasBaseClassAnIntentFilterForThatUri(uri)) {
			openWorkstepFromUri(uri);
		}
		else if (uri != null && uri.toString().contains("workstepredirector/sign") &&
				uri.toString().contains("identifier")) {
			SIGNificantLog.d(DEBUG_TAG, "Process redirect link");

			DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogSOPReceivingInformation));
			// getWorkstepUrlFromUri also shows the viewer and updates mWorkstepURL before the
			// request is sent.
			String url = getWorkstepUrlFromUri(uri);

			// Resolve the redirect link in the background
			new Thread(() -> {
				// The network call must stay off the main thread; getResponseUrl returns null when
				// called on the main looper.
				final String responseUrl = getResponseUrl(url);

				AppContext.mCurrentActivity.runOnUiThread(() -> {

					DialogHelper.removeProgressDialog();

					// Null covers a missing location header, a failed request and no network, and
					// all of them are reported as a network error.
					if (responseUrl == null) {
						SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_network),
								0).show();

						SIGNificantLog.d(DEBUG_TAG, "No internet connection - response is null");
						return;
					}

					// If the redirect target is a link this activity handles, it is opened;
					// otherwise the redirector URL itself is loaded in the WebView.
					if (hasBaseClassAnIntentFilterForThatUri(Uri.parse(responseUrl))) {
						openWorkstepFromUri(Uri.parse(responseUrl));
					} else {
						mWebview.loadUrl(url);
						SIGNificantLog.d(DEBUG_TAG, "Error, WebView load url:" + url);
					}
				});
			}).start();
		}
		else {
			SIGNificantToast.makeText(AppContext.mContext,
					AppContext.mResources.getString(R.string.esaw_dialog_text_invalid_qrcode),
					0, true).show();
			SIGNificantLog.d(DEBUG_TAG, "Process QR Code: invalid Uri: " + uri);
		}
	}

	private boolean hasBaseClassAnIntentFilterForThatUri(Uri uri)
	{
		// Asks the package manager which activities resolve ACTION_VIEW for the URI. It returns
		// true if any activity name contains the runtime class name, so a subclass checks its own
		// name.
		if (uri == null) {
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		for (ResolveInfo info : AppContext.mContext.getPackageManager()
				.queryIntentActivities(intent, 0)) {
			if (info != null && info.activityInfo != null
					&& info.activityInfo.name != null && info.activityInfo.name
					.contains(
							getClass().getName())) {
				return true;
			}
		}

		return false;
	}

	private String getResponseUrl(String url)
	{
		// Refuses to run on the main thread and returns null there.
		if (Looper.myLooper() == Looper.getMainLooper())
			return null;

		String redirectUrl = null;
		HttpClient client = new DefaultHttpClient();

		HttpParams httpParams = new BasicHttpParams();
		Object[] decoded = new Object[1];
		// Before the GET, the HTTP parameter whose name decodeString yields is set to false.
		decodeString((char) 0, 9, 30, decoded);
		httpParams.setParameter(((String) decoded[0]).intern(), Boolean.FALSE);

		try {
			HttpGet get = new HttpGet(url);
			get.setParams(httpParams);
			// Only the first location header is read and the body is ignored; any exception is
			// logged and yields null.
			HttpResponse response = client.execute(get);
			Header location = response.getFirstHeader("location");
			if (location != null) {
				redirectUrl = location.getValue();
			}
		}
		catch (Exception e) {
			SIGNificantLog.d(DEBUG_TAG, "getResponseUrl failed with exception: " + e.toString());
		}
		return redirectUrl;
	}

	private void initializeWebView()
	{
		SIGNificantLog.d(DEBUG_TAG, "Initialize WebView");
		// Destroys any previous instance. Callers that rebuild, such as reload, remove it from the
		// container first.
		if (mWebview != null) {
			mWebview.destroy();
			SIGNificantLog.d(DEBUG_TAG, "Destroy old WebView");
		}

		// Creating the WebView with the activity can throw Resources.NotFoundException; the
		// application context is used instead in that case.
		try {
			mWebview = new WebView(this);
		} catch (Resources.NotFoundException uiNotAvailableException) {
			// Fall back to the application context if the WebView cannot be created with the activity
			mWebview = new WebView(getApplicationContext());
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mWebview.setLayoutParams(layoutParams);
		mSAWContainer.addView(mWebview);

		// Include interface for callbacks from the webview
		mWebview.addJavascriptInterface(new WebViewJavaScriptInterface(), "NativeCallbacks");

		// Handle downloads
		mWebview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Handles three kinds of URL. URLs accepted by URLUtil.isValidUrl go to
				// DownloadManager with the page's cookies; data: URLs with a utf-8, section are
				// decoded into mBlobOrDataDownloadRequest; anything else is logged and ignored.
				if (!TextUtils.isEmpty(url)) {
					boolean isUrlValid = URLUtil.isValidUrl(url);
					boolean isDataUri = url.startsWith("data:");
					if (isUrlValid) {
						String cookies = CookieManager.getInstance().getCookie(url);

						mDownloadManager = (DownloadManager) getSystemService(
								Context.DOWNLOAD_SERVICE);

						mRequest = new DownloadManager.Request(Uri.parse(url));
						String fileName = getFileName(contentDisposition);
						mRequest.setTitle(fileName);

						// The file goes into the public Downloads directory under the name taken
						// from Content-Disposition.
						mRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

						mRequest.addRequestHeader("Cookie", cookies);

						mRequest.setMimeType(mimetype);

						mRequest.allowScanningByMediaScanner();

						mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						mRequest.setVisibleInDownloadsUi(true);
					} else if (isDataUri) {
						// Only the text after the first utf-8, is used, URL-decoded. For example,
						// data:text/plain;charset=utf-8,a%20b yields the UTF-8 bytes of "a b". A
						// result of -1 means the marker is missing.
						String searchString = "utf-8,";
						int contentStart = url.indexOf(searchString);
						if (contentStart <= 0) {
							SIGNificantLog.w("", "Failed to download content from unsupported URI: " + url, null);
							return;
						}
						contentStart += searchString.length();
						try {
							String content = URLDecoder.decode(url.substring(contentStart), "UTF-8");
							byte[] contentBytes = content.getBytes("UTF-8");
							// Without a Content-Disposition the file is named browserLogs_ plus
							// the log file name; getNewFileName later strips any directory part.
							mBlobOrDataDownloadRequest = new SIGNificantDataPair<>(TextUtils.isEmpty(contentDisposition) ?
																				   "browserLogs_" + SIGNificantLog.getLogFileName() :
																				   contentDisposition, contentBytes);
						} catch (UnsupportedEncodingException e) {
							SIGNificantLog.w("", "Failed to retrieve text-content from data:-URI", e);
							mBlobOrDataDownloadRequest = null;
						}
					} else {
						SIGNificantLog.w("", "Failed to download content from unsupported URI: " + url, null);
						return;
					}

					// Without storage permission the request stays stored in the fields, so
					// handleWriteExternalStorage can complete it after the permission result.
					if (PermissionsHandler.sharedInstance().hasStoragePermission()) {
						if (isUrlValid) {
							mDownloadManager.enqueue(mRequest);

							mDownloadManager = null;
							mRequest = null;
						} else if (isDataUri) {
							internallyDownloadBlobOrData();
						}
					} else {
						PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext);
					}
				}
			}

			// Prefers the part after UTF-8'' and URL-decodes it. Otherwise it uses the text after
			// filename= with the quotes removed, and falls back to TitleNotSet. Example:
			// attachment; filename="a.pdf" gives a.pdf. baseFileName then drops any directory
			// part, and null or empty input yields an empty name.
			private String getFileName(String contentDisposition) {
				String fileName = "";

				if (contentDisposition != null && !contentDisposition.isEmpty()) {
					String[] disposition = contentDisposition.split("UTF-8''");

					if (disposition.length < 2) {
						disposition = contentDisposition.split("filename=");

						if (disposition.length >= 2) {
							fileName = disposition[1];
							fileName = fileName.replace("\"", "");
						} else {
							try {
								// The exception is thrown and caught at once, only to print a
								// stack trace before falling back to TitleNotSet.
								throw new RuntimeException("The filename was not correctly set in contentDisposition");
							} catch (Exception ex) {
								ex.printStackTrace();

								fileName = "TitleNotSet";
							}
						}
					} else {
						try {
							fileName = URLDecoder.decode(disposition[1], "UTF-8");
						} catch (UnsupportedEncodingException ex) {
							ex.printStackTrace();
							fileName = "TitleNotSet";
						}
					}
				}
				return baseFileName(fileName);
			}
		});

		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage msg) {
				String lowerCaseMessage = msg.message();
				// Messages that contain "error" in any letter case go to the error log and the
				// rest to debug. Returning true marks them as handled.
				if (lowerCaseMessage != null && lowerCaseMessage.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
						Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).contains("error")) {
					SIGNificantLog.e("", lowerCaseMessage, null);
				} else {
					SIGNificantLog.d("", lowerCaseMessage);
				}
				return true;
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams chooserParams) {
				// A callback that is still pending is answered with null first, since the WebView
				// expects one answer per request.
				if (mUploadMessageForAndroid5 != null) {
					mUploadMessageForAndroid5.onReceiveValue(null);
				}

				mUploadMessageForAndroid5 = filePathCallback;
				// The accept types drive the MIME filter in showFileChooser, which clears them
				// afterwards.
				mAcceptedUploadTypes = chooserParams != null ? chooserParams.getAcceptTypes() : null;

				showFileChooser(true);

				// Returning true tells the WebView that the chooser is handled and the callback
				// will be answered.
				return true;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
			{
				// Grants geolocation to the requesting origin for this request without remembering
				// the decision.
				callback.invoke(origin, true, false);
			}

			@Override
			public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				// Only user-initiated popups get a window. A throwaway WebView receives the new
				// window, and its first navigation is redirected: blob: URLs open in the overlay
				// WebView, others in an external ACTION_VIEW activity. Returning false refuses the
				// window.
				if (isUserGesture) {
					WebView smallerWebView = new WebView(SOPeSAWActivity.this);

					WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
					if (transport != null) {
						transport.setWebView(smallerWebView);
						resultMsg.sendToTarget();
					}

					smallerWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							if (url.startsWith("blob:")) {
								create2ndWebViewAndLoadUrl(null, url, true, null, false, true);
							} else {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}

							return true;
						}
					});

					return true;
				}

				return false;
			}
		});

		mWebview.setWebViewClient(new WebViewClient() {
			// Custom web view client to update primary color when the webview has retrieved the new
			// data

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Colors are reset on every finished page, so defaults apply until the page's
				// helper element supplies new values through processHTML.
				mPrimaryColor = mSecondaryColor = mPenColor = mPenWidth = Integer.MIN_VALUE;
				applyCustomerChanges();

				if (AppContext.mResources
						.getBoolean(
								R.bool.pref_default_signanywhere_use_viewer_customization_colors)) {
					// When the customization resource flag is on, runs a script that passes the
					// outerHTML of the element with id nativeClientAppHelper to processHTML.
					mWebview.loadUrl("javascript:window.NativeCallbacks.processHTML" +
							"(document.getElementById('nativeClientAppHelper').outerHTML);");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returns true, which stops the WebView from loading the URL itself, only for
				// signworkstep links that processSignWorkstepUrl handled.
				return processSignWorkstepUrl(url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				String log = SIGNificantLog.createLogMessage("onReceivedSslError",
						new SIGNificantLog.LogProperty("error", error::toString));
				SIGNificantLog.e("", log, null);

				// A resource bool fixes whether SSL errors are passed over. If it is false, the
				// SSL error dialog is shown and the load is cancelled.
				boolean shouldContinue = AppContext.mResources
						.getBoolean(R.bool.pref_default_signanywhere_webview_continue_on_received_ssl_error);
				if (shouldContinue) {
					handler.proceed();
				} else {
					FragmentActivity activity = (FragmentActivity) AppContext.mCurrentActivity;
					GenericSimpleDialog.showGenericDialog(activity, mFragmentManager, GenericSimpleDialog.DialogType.DIALOG_SIGNANYWHERE_SSL_ERROR);
					handler.cancel();
					super.onReceivedSslError(view, handler, error);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				// Request URL and error description are logged only on API 23 and up, where these
				// request objects are delivered.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String logMessage = SIGNificantLog.createLogMessage("onReceivedError",
							Arrays.asList(new SIGNificantLog.LogProperty[] {
									new SIGNificantLog.LogProperty("url", () -> request.getUrl().toString()),
									new SIGNificantLog.LogProperty("statusCode", () -> error.getDescription().toString()) }));
					SIGNificantLog.w("", logMessage);
				} else {
					SIGNificantLog.w("", "onReceivedError occurred");
				}

				super.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				// Logs the URL and HTTP status code; loading continues through the super call.
				String logMessage = SIGNificantLog.createLogMessage("onReceivedHttpError",
						Arrays.asList(new SIGNificantLog.LogProperty[] {
								new SIGNificantLog.LogProperty("url", () -> request.getUrl().toString()),
								new SIGNificantLog.LogProperty("statusCode", () -> String.valueOf(errorResponse.getStatusCode())) }));
				SIGNificantLog.w("", logMessage);
				super.onReceivedHttpError(view, request, errorResponse);
			}
		});

		// Pinch zoom is on with the on-screen controls hidden. Multiple-window support must be on
		// for onCreateWindow to be called.
		WebSettings settings = mWebview.getSettings();
		if (settings != null) {
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
			settings.setSupportZoom(true);

			settings.setSupportMultipleWindows(true);
		}
	}

	/**
	 * Will show the file-picker for WebViews using [InputForm type="file"]
	 *
	 */
	void showFileChooser(boolean createChooserIntent) {
		// createChooserIntent is true on the first call from onShowFileChooser and false on the
		// retry after the permission result, so camera permission is asked at most once per
		// upload.
		Intent captureIntent = null;
		boolean executeCaptureImage = false;

		// The camera option is offered only when the manifest declares CAMERA and some app handles
		// ACTION_IMAGE_CAPTURE.
		if (PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.CAMERA")) {
			captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (captureIntent.resolveActivity(getPackageManager()) != null) {
				// With permission granted, a photo file is created and its FileProvider Uri is set
				// as EXTRA_OUTPUT, so the camera writes there and onActivityResult can return it.
				if (PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, "android.permission.CAMERA")) {
					// Create the File where the photo should go
					File photoFile = null;
					try {
						photoFile = ESAWFileHandler.createImageFile();
					} catch (IOException ex) {
						// Error occurred while creating the File
						SIGNificantLog.w("", "Unable to create Image File", ex);
					}

					// Continue only if the File was successfully created
					if (photoFile != null) {
						if (mCreatedImagesList == null) {
							mCreatedImagesList = new ArrayList<>();
						}

						mCreatedImagesList.add(photoFile.getAbsolutePath());
						try {
							mCapturedImageURI = FileProvider.getUriForFile(AppContext.mContext,
									AppContext.mContext.getPackageName() + ".provider",
									photoFile);

							captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
						} catch (Exception exception) {
							// Reached when no FileProvider with the authority packageName.provider
							// is declared; the capture option is then left out.
							SIGNificantLog.w("", "Please check you manifest!\n" +
					"android:name=\"androidx.core.content.FileProvider\"\n" +
					"android:authorities=\"${applicationId}.provider\"");
							mCapturedImageURI = null;
						}
					}
				}
				else if (createChooserIntent) {
					// When requestCameraPermission returns false: DENIED_ALWAYS shows the camera
					// permission dialog, DENIED_ONE_TIME opens the chooser without the camera, and
					// any other state defers the chooser until onRequestPermissionsResult.
					boolean shouldAppRequestCameraPermission = !PermissionsHandler.sharedInstance().requestCameraPermission(AppContext.mContext, false);
					if (shouldAppRequestCameraPermission) {
						PermissionState state = PermissionsHandler.sharedInstance().getPermissionState("android.permission.CAMERA");
						if (state == PermissionState.DENIED_ALWAYS) {
							AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_CAMERA_PERMISSION);
						}
						else if (state != PermissionState.DENIED_ONE_TIME) {
							executeCaptureImage = true;
						}
					}
				}
			}
			// Recorded so onRequestPermissionsResult retries the chooser; when it is false the
			// chooser opens right away.
			mOnRequestCameraAndStoragePermission = executeCaptureImage;
		}

		if (!executeCaptureImage) {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);

			// Create a chooser
			Intent[] captureIntents = mCapturedImageURI != null ?
					new Intent[] { captureIntent } : new Intent[0];
			i.setType("*/*");
			if (!allowAll()) {
				i.putExtra(Intent.EXTRA_MIME_TYPES, mAcceptedUploadTypes);
			}
			mAcceptedUploadTypes = null;

			// The result of this chooser returns through onActivityResult under
			// REQUESTCODE_FILECHOOSER.
			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.esaw_program_chooser_intent_title));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents);

			// On select image call onActivityResult method of activity
			startActivityForResult(chooserIntent, REQUESTCODE_FILECHOOSER);
		}
	}

	private boolean allowAll() {
		boolean allowAll = false;
		if (mAcceptedUploadTypes == null) {
			allowAll = true;
		} else {
			for (String acceptedType : mAcceptedUploadTypes) {
				if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(acceptedType)) {
					allowAll = true;
					break;
				}
			}
		}

		return allowAll;
	}

	void remove2ndWebView()
	{
		// Posted to the main looper because bridge methods call this from another thread; all view
		// changes happen inside the posted block.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mWebview == null || m2ndWebView == null) {
				return;
			}

			SIGNificantLog.d(DEBUG_TAG, "Remove 2nd WebView");
			// The second WebView is a child of mWebview, not of the container.
			mWebview.removeView(m2ndWebView);
			m2ndWebView.destroy();
			m2ndWebView = null;
			updateToolbarButtonsFor2ndWebView();

			// Close call for native browser integration
			if (m2ndWebViewCloseCall != null) {
				SIGNificantLog.d(DEBUG_TAG,
					"Call JavaScript method " + m2ndWebViewCloseCall);

				mWebview.loadUrl(m2ndWebViewCloseCall);
				m2ndWebViewCloseCall = null;
				onResume();
			} else if (mReloadAfterClosing2ndWebView) {
				reload();
			}
		});
	}

	void setAuthenticationResultInWebView(final String result) {
		// Unlike remove2ndWebView, this does not update the toolbar and runs no close call or
		// reload.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mWebview == null || m2ndWebView == null) {
				return;
			}

			SIGNificantLog.d(DEBUG_TAG, "setAuthenticationResultInWebView");
			mWebview.removeView(m2ndWebView);
			m2ndWebView.destroy();
			m2ndWebView = null;

			// The result is inserted into the script as it is, so it must already be a valid
			// JavaScript expression, such as a quoted string or an object literal.
			mWebview.loadUrl(String.format("javascript:window.setAuthenticationResult(%s);", result));
		});
	}

	/**
	 * Creates a second WebView instance which is shown over the main WebView, e.g. for windows
	 * opened from JavaScript.
	 *
	 */
	void create2ndWebViewAndLoadUrl(Message inputMessage, String url, boolean enableMultipleWindows,
									String m2ndWebViewCloseCall, boolean reloadAfterClosing2ndWebView,
									boolean enablePrinting)
	{
		// WebViews are created on the main thread; openInNativeBrowser posts its call to ensure
		// this.
		m2ndWebView = new WebView(this);
		// The parameter has the same name as the field, hence the this. prefix.
		this.m2ndWebViewCloseCall = m2ndWebViewCloseCall;
		this.mReloadAfterClosing2ndWebView = reloadAfterClosing2ndWebView;
		this.mEnablePrintingOf2ndWebView = enablePrinting;

		updateToolbarButtonsFor2ndWebView();

		WebSettings settings = m2ndWebView.getSettings();
		if (settings != null) {
			settings.setJavaScriptEnabled(true);
			settings.setGeolocationEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setPluginState(WebSettings.PluginState.ON);
			// enableMultipleWindows also decides below whether popups from this view are handled.
			settings.setSupportMultipleWindows(enableMultipleWindows);
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m2ndWebView.setLayoutParams(layoutParams);

		// When the view is created for a popup message, it is handed back through the transport;
		// errors there are ignored.
		if (inputMessage != null) {
			try {
				WebView.WebViewTransport transport =
						(WebView.WebViewTransport) inputMessage.obj;

				if (transport != null) {
					transport.setWebView(m2ndWebView);
					inputMessage.sendToTarget();
				}
			} catch (Exception exc) {}
		}

		SIGNificantLog.d(DEBUG_TAG, "Add 2nd WebView");
		// Add 2nd Webview over current webview
		mWebview.addView(m2ndWebView);

		// Include interface for callbacks from the webview
		m2ndWebView.addJavascriptInterface(new WebViewJavaScriptInterface(), "NativeCallbacks");

		// Every navigation stays inside the second WebView.
		m2ndWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				m2ndWebView.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{

				String log = SIGNificantLog.createLogMessage("2ndWebView - onReceivedSslError",
						new SIGNificantLog.LogProperty("error", error::toString));
				SIGNificantLog.e("", log, null);
				boolean shouldContinue =
						AppContext.mResources
								.getBoolean(
										R.bool.pref_default_signanywhere_webview_continue_on_received_ssl_error);

				if (shouldContinue) {
					handler.proceed();
				} else {
					FragmentActivity activity = (FragmentActivity) AppContext.mCurrentActivity;
					GenericSimpleDialog.showGenericDialog(activity, mFragmentManager, GenericSimpleDialog.DialogType.DIALOG_SIGNANYWHERE_SSL_ERROR);
					handler.cancel();
					super.onReceivedSslError(view, handler, error);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String logMessage = SIGNificantLog.createLogMessage("2ndWebView - onReceivedError",
							Arrays.asList(new SIGNificantLog.LogProperty[] {
									new SIGNificantLog.LogProperty("url", () -> request.getUrl().toString()),
									new SIGNificantLog.LogProperty("statusCode", () -> error.getDescription().toString()) }));
					SIGNificantLog.w("", logMessage);
				} else {
					SIGNificantLog.w("", "2ndWebView - onReceivedError occurred");
				}

				super.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				String logMessage = SIGNificantLog.createLogMessage("2ndWebView - onReceivedHttpError",
						Arrays.asList(new SIGNificantLog.LogProperty[] {
								new SIGNificantLog.LogProperty("url", () -> request.getUrl().toString()),
								new SIGNificantLog.LogProperty("statusCode", () -> String.valueOf(errorResponse.getStatusCode())) }));
				SIGNificantLog.w("", logMessage);
				super.onReceivedHttpError(view, request, errorResponse);
			}
		});

		if (url != null) {
			m2ndWebView.loadUrl(url);
			SIGNificantLog.d(DEBUG_TAG, "2nd WebView load url: " + url);
		}

		// User-initiated popups from the overlay go to an external browser through a throwaway
		// WebView; the method returns true in both cases.
		if (enableMultipleWindows) {
			m2ndWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
					if (isUserGesture) {
						WebView smallerWebView = new WebView(SOPeSAWActivity.this);

						WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
						if (transport != null) {
							transport.setWebView(smallerWebView);
							resultMsg.sendToTarget();
						}

						smallerWebView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								SIGNificantLog.d(DEBUG_TAG, "Open in default browser: " + url);
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
								return true;
							}
						});
					}

					return true;
				}
			});
		}
	}

	boolean processSignWorkstepUrl(String url) {
		boolean processed = false;

		Uri uri = Uri.parse(url);
		if (uri != null && uri.getScheme() != null && uri.getHost() != null) {
			if (uri.getHost().equals("signworkstep")) {
				String protocol = uri.getQueryParameter("protocol");
				String server = uri.getQueryParameter("server");
				String port = uri.getQueryParameter("port");
				String path = uri.getQueryParameter("path");
				String token = uri.getQueryParameter("token");

				if (protocol == null) {
					Object[] decoded = new Object[1];
					decodeString((char) 1514, 0, 4, decoded);
					protocol = ((String) decoded[0]).intern();
				}

				if (server != null && server.trim().length() != 0) {
					if (port == null || port.length() <= 0) {
						port = "";
					} else {
						port = ":" + port;
					}

					String serverAddress = protocol + "://" + server + port;

					if (path == null) {
						path = "";
					}

					serverAddress += CheckString.addSlash2Path(path);
					serverAddress += "/JobProcessingService.asmx";

					SIGNificantLog.d(DEBUG_TAG, "signworkstep: " + serverAddress);

					try {
						SOPOnlineCommunication.sharedInstance()
								.startCaptureSignatureFromSDK(token, serverAddress,
										   mSecondaryColor,
										   mPrimaryColor,
										   0);
					} catch (Exception e) {
					}

					processed = true;
					SIGNificantLog.d(DEBUG_TAG, "Process sign workstep url: " + url);
				} else {
					SIGNificantLog.d(DEBUG_TAG, "Tried to process invalid workstep url: " + url);
				}
			}
		}

		return processed;
	}

	/**
	 * Setup the fragment-manager for the error-handling and dialogs.
	 *
	 */
	private void setFragmentManager()
	{
		// Must run before any dialog or error handling, which uses these fragment managers.
		mFragmentManager = getSupportFragmentManager();
		DialogHandler.getInstance().setFragmentManager(this);
		SOPErrorHandling.sharedInstance().setFragmentManager(mFragmentManager);
	}

	private void closeApplication()
	{
		// The flags clear the task so SOPOnlineActivity starts on its own, and this activity then
		// finishes; sCloseApplication is set before the start.
		sCloseApplication = true;
		Intent intentToGoBackToMain = new Intent(getApplicationContext(), SOPOnlineActivity.class);
		intentToGoBackToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentToGoBackToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intentToGoBackToMain.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		startActivity(intentToGoBackToMain);
		this.finish();
	}

	@Override
	public boolean onSignatureViewFailedWithResult(String error)
	{
		// Tells the page that capture was cancelled, then closes the SDK view; returning true
		// reports the failure as handled.
		SIGNificantLog.d(DEBUG_TAG, "onSignatureViewFailedWithResult - error: " + error);
		callJavaScriptCancelCapture();
		SignAnyWhereSdkManager.sharedInstance().closeSignatureView();
		return true;
	}

	@Override
	public void onSignatureViewWillClose()
	{
		// The signworkstep intent path hides the viewer, so closing a signature view opened that
		// way ends the app.
		if (!mESAWIsRunning) {
			SIGNificantLog.d(DEBUG_TAG, "onSignatureViewWillClose - close application");
			closeApplication();
		}
	}

	@Override
	public void onSignatureAccepted(String token)
	{
		// The page is told about the acceptance before the SDK view closes.
		callJavaScriptAcceptPressed();
		SIGNificantLog.d(DEBUG_TAG, "onSignatureAccepted - token: " + token);
		SignAnyWhereSdkManager.sharedInstance().closeSignatureView();
	}

	@Override
	public void onSignatureCancelled(String token)
	{
		callJavaScriptCancelPressed();
		SIGNificantLog.d(DEBUG_TAG, "onSignatureCancelled - token: " + token);
		SignAnyWhereSdkManager.sharedInstance().closeSignatureView();
	}

	@Override
	public void onSignatureTaskWillBeDisplayed(String token)
	{
		SIGNificantLog.d(DEBUG_TAG, "onSignatureTaskWillBeDisplayed - token: " + token);
	}

	@Override
	public boolean onDeviceNotAllowedToSign()
	{
		return false;
	}

	@Override
	public String getAdditionalDeviceInformation()
	{
		return null;
	}

	/**
	 * Helper method to create download-process for Blob and data-content
	 *
	 */
	void internallyDownloadBlobOrData() {
		// Writes the pending bytes to a unique file in the public Downloads directory. On API 30
		// and up it writes without a permission check. Below that, GRANTED writes the file,
		// DENIED_ALWAYS shows the storage dialog, and other states request the permission while
		// keeping the request.
		if (mBlobOrDataDownloadRequest != null) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) || PermissionsHandler.sharedInstance().getPermissionState("android.permission.WRITE_EXTERNAL_STORAGE") == PermissionState.GRANTED) {
				OutputStream outputStream = null;
				try {
					// false truncates rather than appends, though getNewFileName always picks a
					// name that does not exist yet.
					outputStream = new FileOutputStream(getNewFileName(mBlobOrDataDownloadRequest.getKey()), false);
					outputStream.write(mBlobOrDataDownloadRequest.getValue());
					outputStream.flush();
					outputStream.close();
					SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.download_completed_message), 0).show();
				} catch (Exception ex) {
					SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.download_failed_message), 0).show();
				} finally {
					SIGNificantLog.d("", "Download: " + mBlobOrDataDownloadRequest);
					// The request is cleared whether the write succeeded or failed, so a failed
					// download is not retried.
					mBlobOrDataDownloadRequest = null;
				}
			} else if (PermissionsHandler.sharedInstance().getPermissionState("android.permission.WRITE_EXTERNAL_STORAGE") == PermissionState.DENIED_ALWAYS) {
				AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_STORAGE_DOWNLOAD_PERMISSION);
			} else {
				PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext);
			}
		}
	}

	/**
	 * Keeps only the last path segment, so a/b/c.pdf becomes c.pdf; null stays null.
	 */
	private static String baseFileName(String fileName) {
		return fileName == null ? null : new File(fileName).getName();
	}

	/**
	 * Splits the name at the last dot and adds a counter until the name is free: report.pdf, then
	 * report (1).pdf, report (2).pdf. A name without a dot gets no extension, and .hidden gives an
	 * empty base name with extension .hidden.
	 */
	private File getNewFileName(String fileName) {
		fileName = baseFileName(fileName);
		String name = fileName;
		String extension = "";

		if (fileName.contains(".")) {
			extension = fileName.substring(fileName.lastIndexOf('.'));
			name = fileName.substring(0, fileName.lastIndexOf('.'));
		}

		File newFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name + extension);

		int i = 1;
		while (newFile.exists()) {
			newFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name + " (" + i++ + ")" + extension);
		}

		return newFile;
	}

	/**
	 * Call the JavaScript method in the current web-site to cancel the workstep.
	 *
	 */
	private void callJavaScriptCancelPressed()
	{
		// Calls the page's onSopNativeCancelPressed through a javascript: URL while a WebView
		// exists.
		if (mWebview != null) {
			SIGNificantLog.d(DEBUG_TAG, "Call JavaScript method onSopNativeCancelPressed");
			mWebview.loadUrl("javascript:onSopNativeCancelPressed()");
		}
	}

	private void callJavaScriptAcceptPressed() {
		if (mWebview != null) {
			SIGNificantLog.d(DEBUG_TAG, "Call JavaScript method onSopNativeOkPressed");
			mWebview.loadUrl("javascript:onSopNativeOkPressed()");
		}
	}

	/**
	 * Call the JavaScript method in the current web-site to cancel the capture.
	 *
	 */
	private void callJavaScriptCancelCapture()
	{
		if (mWebview != null) {
			SIGNificantLog.d(DEBUG_TAG, "Call JavaScript method onSopNativeCancelCapture");
			mWebview.loadUrl("javascript:onSopNativeCancelCapture()");
		}
	}

	/**
	 * Completes a pending download after a storage permission result. Granted with additionalInfos
	 * enqueues the DownloadManager request, which takes priority, or else writes the data or blob.
	 * Granted without additionalInfos, or denied, shows the permission-failed dialog unless one is
	 * already visible. Without a pending request nothing happens.
	 */
	public void handleWriteExternalStorage(boolean isPermissionGranted, boolean additionalInfos) {
		SIGNificantLog.i("", "onRequestPermissionsResult: PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE => " + isPermissionGranted);
		SIGNificantLog.i("", "onRequestPermissionsResult: PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE => additional infos provided: " + additionalInfos);
		boolean hasBlobRequest = mDownloadManager != null && mRequest != null;
		boolean hasDataRequest = mBlobOrDataDownloadRequest != null;

		if (hasBlobRequest || hasDataRequest) {
			if (isPermissionGranted) {
				if (additionalInfos) {
					if (hasBlobRequest) {
						mDownloadManager.enqueue(mRequest);

						mDownloadManager = null;
						mRequest = null;
					} else {
						internallyDownloadBlobOrData();
					}
				} else if (mDialog == null || !mDialog.isVisible()) {
					mDialog = GenericSimpleDialog.showGenericDialog(this, mFragmentManager,
							GenericSimpleDialog.DialogType.DIALOG_SIGNANYWHERE_WRITE_PERMISSION_FAILED);
				}
			} else if (mDialog == null || !mDialog.isVisible()) {
				mDialog = GenericSimpleDialog.showGenericDialog(this, mFragmentManager,
						GenericSimpleDialog.DialogType.DIALOG_SIGNANYWHERE_WRITE_PERMISSION_FAILED);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SIGNificantLog.d("SOPeSAWActivity: onRequestPermissionsResult");
		// PermissionsHandler records the result first. A deferred file chooser is then reopened
		// with createChooserIntent false, so it does not ask again.
		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mOnRequestCameraAndStoragePermission) {
			mOnRequestCameraAndStoragePermission = false;
			showFileChooser(false);
		}
	}

	// Dialog

	@Override
	protected Dialog onCreateDialog(int id, Bundle params)
	{
		DialogHandler dialogHandler = DialogHandler.getInstance();
		return dialogHandler.onCreateDialog(id, params);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle params)
	{
		DialogHandler dialogHandler = DialogHandler.getInstance();
		dialogHandler.onPrepareDialog(id, dialog, params);
	}

	@Override
	public void onBackPressed()
	{
		// Back first acts on the topmost child of mWebview, which is the overlay: it goes back in
		// the child's history, or else destroys and removes the child. A child that is not a
		// WebView is simply removed. Only with no children does back move through the main
		// history, and finally leave the activity.
		if (mWebview != null) {
			int viewCount = mWebview.getChildCount();
			if (viewCount > 0) {
				WebView webViewForBackPressed = null;
				try {
					webViewForBackPressed = (WebView) mWebview.getChildAt(viewCount - 1);

					if (webViewForBackPressed != null) {
						if (webViewForBackPressed.canGoBack()) {
							webViewForBackPressed.goBack();
							return;
						}
						// Removing the child here does not clear m2ndWebView or update the
						// toolbar.
						webViewForBackPressed.destroy();
						mWebview.removeView(webViewForBackPressed);
						return;
					}
				} catch (ClassCastException cce) {
					View falseWebView = mWebview.getChildAt(viewCount - 1);
					SIGNificantLog.w("Significant", "ClassCastException - used view was no webview. View: " + falseWebView);
					mWebview.removeView(falseWebView);
					return;
				}
			}

			if (mWebview.canGoBack()) {
				mWebview.goBack();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	void printWebViewContent(boolean closeApplication) {
		// Prints the second WebView when present, else the main one. closeApplication is true only
		// from the page's printContent and marks the overlay for removal in the next onResume.
		WebView webView = m2ndWebView == null ? mWebview : m2ndWebView;
		mClose2ndWebViewOnResume = closeApplication;

		// Posted to the main looper because the bridge calls this method from its own thread and
		// the print adapter is created from the view.
		new Handler(Looper.getMainLooper()).post(() -> {
			PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
			PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter("Document");
			PrintAttributes attributes = new PrintAttributes.Builder().build();
			printManager.print("Document", printAdapter, attributes);
		});
	}

	/**
	 * Shows / updates the Toolbar-Buttons for the secondary WebView
	 *
	 */
	private void updateToolbarButtonsFor2ndWebView() {
		// The up arrow is shown while a second WebView exists; pressing it reaches
		// remove2ndWebView through android.R.id.home.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(m2ndWebView != null);
		}

		if (mMenuPrint != null) {
			mMenuPrint.setVisible(mEnablePrintingOf2ndWebView && m2ndWebView != null);
		}
	}

	class WebViewJavaScriptInterface {
		@JavascriptInterface
		public void showToastExample(String text) {
			// Shows the given text in a toast.
			SIGNificantToast.makeText(AppContext.mContext, text, 0).show();
		}

		@JavascriptInterface
		public void processHTML(String html) {
			// process the html as needed by the app
			if (html != null) {
				// Parses the helper element as XML and reads data-primary-color,
				// data-secondary-color and data-pen-color in Color.parseColor formats such as
				// #RRGGBB, plus data-pen-width as an integer. A parse failure, such as HTML that
				// is not well-formed XML, is logged and leaves the values as they were.
				SIGNificantLog.d("", "Process HTML: " + html);
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					// Do not resolve external entities of the page content
					builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
					Document document = builder.parse(new InputSource(new StringReader(html)));

					// Attributes are read from the document's first child, which is the helper
					// element itself.
					if (document != null && document.getFirstChild() != null && document.getFirstChild().getAttributes() != null) {
						NamedNodeMap attributes = document.getFirstChild().getAttributes();

						if (attributes.getNamedItem("data-primary-color") != null) {
							String primaryColor = attributes.getNamedItem("data-primary-color").getNodeValue();
							if (primaryColor != null) {
								mPrimaryColor = Color.parseColor(primaryColor);
							}
						}

						if (attributes.getNamedItem("data-secondary-color") != null) {
							String secondaryColor = attributes.getNamedItem("data-secondary-color").getNodeValue();
							if (secondaryColor != null) {
								mSecondaryColor = Color.parseColor(secondaryColor);
							}
						}

						if (attributes.getNamedItem("data-pen-color") != null) {
							String penColor = attributes.getNamedItem("data-pen-color").getNodeValue();
							if (penColor != null) {
								mPenColor = Color.parseColor(penColor);
							}
						}

						if (attributes.getNamedItem("data-pen-width") != null) {
							String penWidth = attributes.getNamedItem("data-pen-width").getNodeValue();
							if (penWidth != null) {
								mPenWidth = Integer.parseInt(penWidth);
							}
						}
					}
				} catch (Exception exception) {
					SIGNificantLog.d("", "Process html failed. Exception: " + exception);
					exception.printStackTrace();
				}
			}
			// Runs even on null or failed input, so the defaults are applied again after
			// onPageFinished reset them.
			applyCustomerChanges();
		}

		@JavascriptInterface
		public void signToken(String url) {
			SIGNificantLog.d("", "signToken - url: " + url);
			// The return value is ignored; invalid links are only logged.
			processSignWorkstepUrl(url);
		}

		@JavascriptInterface
		public void redirectToUrl(String url) {
			try {
				// A calling-app redirect wins over the URL: the activity just finishes and control
				// returns to the caller. Otherwise a non-empty URL opens with ACTION_VIEW, and a
				// missing handler is caught and logged.
				if (mRedirectToCallingApp) {
					SIGNificantLog.d(DEBUG_TAG, "redirectToCallingApp");
					SOPeSAWActivity.this.finish();
				} else if (url != null && !url.isEmpty()) {
					SIGNificantLog.d("", "redirectToUrl - url: " + url);
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					SOPeSAWActivity.this.startActivity(intent);
				}
			} catch (Exception exc) {
				String message = mRedirectToCallingApp ? "Cannot redirect to calling app" : "Cannot navigate to redirection url: " + url;
				SIGNificantLog.e("", message, exc);
			}
		}

		@JavascriptInterface
		public void close2ndWebView() {
			SIGNificantLog.d("", "Close 2nd WebView called");
			remove2ndWebView();
		}

		@JavascriptInterface
		public void setAuthenticationResult(String authenticationResult) {
			SIGNificantLog.d("", "setAuthenticationResult called");
			setAuthenticationResultInWebView(authenticationResult);
		}

		@JavascriptInterface
		public void openInNativeBrowser(String nativeInterfaceParameter) {
			try {
				// Expects a JSON array whose first object has url, openLinksInDefaultWebBrowser
				// and onCloseCall, for example
				// [{"url":"…","openLinksInDefaultWebBrowser":true,"onCloseCall":""}]. An empty
				// onCloseCall becomes null, and any missing key throws JSONException so nothing
				// opens.
				JSONArray params = new JSONArray(nativeInterfaceParameter);
				JSONObject firstParam = params.getJSONObject(0);

				final String urlToOpen = firstParam.getString("url");
				final Boolean openLinksInDefaultWebBrowser = firstParam.getBoolean("openLinksInDefaultWebBrowser");
				final String onCloseCall = firstParam.getString("onCloseCall").isEmpty() ? null : firstParam.getString("onCloseCall");
				SIGNificantLog.d("", "OpenInNativeBrowser called. url: "  + urlToOpen + "\n" +
					"openLinksInDefaultWebBrowser: " + openLinksInDefaultWebBrowser);

				// Opens the overlay with reload-after-close on and printing off; creation is
				// posted because WebViews are built on the main thread.
				new Handler(Looper.getMainLooper()).post(() -> create2ndWebViewAndLoadUrl(null, urlToOpen, openLinksInDefaultWebBrowser, onCloseCall, true, false));
			} catch (JSONException jsonException) {
				SIGNificantLog.i("", "OpenInNativeBrowser failed - exception: " + jsonException.toString());
			}
		}

		@JavascriptInterface
		public void downloadBlob(String nativeInterfaceParameter) {
			try {
				SIGNificantLog.d("", "downloadBlob called");
				JSONArray params = new JSONArray(nativeInterfaceParameter);
				JSONObject firstParam = params.getJSONObject(0);

				String filename = firstParam.getString("filename");
				String data = firstParam.getString("data");

				String base64Key = "base64,";
				int startOfContent = data.indexOf(base64Key);
				// Content starts after base64,. Without the marker, indexOf gives -1 and adding 1
				// makes 0, so the whole string is decoded. Example:
				// data:application/pdf;base64,QUJD decodes QUJD to the bytes of ABC.
				startOfContent += startOfContent > 0 ? base64Key.length() : 1;
				mBlobOrDataDownloadRequest = new SIGNificantDataPair<>(filename, Base64.decode(data.substring(startOfContent), Base64.DEFAULT));
				internallyDownloadBlobOrData();
			} catch (JSONException jsonException) {
				SIGNificantLog.d("", "downloadBlob failed - exception: " + jsonException.toString());
			}
		}

		@JavascriptInterface
		public void printContent() {
			SIGNificantLog.d("", "printContent called");
			// true makes onResume close the overlay after the print screen returns.
			printWebViewContent(true);
		}
	}

	/**
	 * Key tables read by decodeString; initDecodeTables sets them once from the static
	 * initializer.
	 */
	private static char[] decodeKeyChars;
	private static long decodeKeyLong;

	static void initDecodeTables() {
		decodeKeyChars = new char[] {};
		decodeKeyLong = -4911671953126089026L;
	}

	/**
	 * Decodes an encoded string from the key tables and stores it in result[0].
	 */
	private static void decodeString(char key, int offset, int length, Object[] result) {
		// Fills values with one decodeChar result per position i, combining transformChar of
		// keyChars[offset + i], i, decodeKeyLong and key. It then narrows each value to a char and
		// stores the resulting String in result[0]. Callers pass their own key, offset and length,
		// such as offset 0 length 4 or offset 4 length 5.
		DecodeIndex index = new DecodeIndex();
		long[] values = new long[length];
		// the key table is hidden (empty here): its copy keeps the hidden texts' length in blank chars, so nothing is decoded
		char[] keyChars = java.util.Arrays.copyOf(decodeKeyChars, Math.max(decodeKeyChars.length, offset + length));
		index.value = 0;
		while (index.value < length) {
			values[index.value] = AbstractDalnedorSigningActivity.decodeChar(
					PdfFormFieldValueBool.transformChar(keyChars[index.value + offset]), index.value,
					decodeKeyLong, key);
			WorkstepModification.incrementIndex(index, index);
		}
		char[] chars = new char[length];
		index.value = 0;
		while (index.value < length) {
			// Casting to int and then to char keeps the low 16 bits of each long.
			chars[index.value] = (char) (int) values[index.value];
			WorkstepModification.incrementIndex(index, index);
		}
		result[0] = new String(chars);
	}

}
