/*
 * Drives the online sign-on-phone screen, where a user enters or scans a token that starts a
 * remote signature capture for the current service provider. onCreate runs root and hook checks,
 * lays out the token views for the configured entry mode, and restores the token and customer from
 * the retained map or the saved bundle. It then picks the customer from the custom-URL
 * preferences, from the stored customer file, or from the bundled mapping when the start view is
 * Web. applyCustomersChanges and applyActionBarChanges apply that customer's colours and logo. A
 * token from the button, the keyboard or a QR scan goes through onAcceptTokenClicked to
 * SOPOnlineCommunication, and the results come back through onActivityResult, onLoadLogoWithResult
 * and onHandleError, sharing static flags and AppContext.mCurrentActivity with other screens.
 */
package com.evberel.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.AppType;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.HookDetectionHandler;
import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.RootDetectionHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.signonphone.online.SOPOnlineResultListener;
import com.evberel.ui.about.AboutActivity;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.result.LoadMappingResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity which handles all stuffs in the sign on phone online view. It is
 * responsible for entering the token, applying the service provider's look and logo
 * and starting the signature capture for the token.
 * 
 */
public class SOPOnlineActivity extends AppCompatActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback, SOPOnlineResultListener {

	/**
	 * Keys shared by onSaveInstanceState, onRetainCustomNonConfigurationInstance and the restore
	 * code in onCreate, so both save paths and the restore stay in step.
	 */
	private static final String LASTCONFIG_token = "token";
	private static final String LASTCONFIG_currentcustomer = "currentcustomer";
	private static final String LASTCONFIG_urlservercustomer = "urlservercustomer";

	/**
	 * Request code for the signature capture started through
	 * SOPOnlineCommunication.startCaptureSignature; its result is handled in the first branch of
	 * onActivityResult.
	 */
	private static final int REQUESTCODE_SIGNATURE = 1;
    /**
     * Request code for SOPSettingsActivity; its result unregisters the preference listener that
     * was registered when the settings item was chosen.
     */
    private static final int REQUESTCODE_SETTINGS = 2;

    /**
     * Together with the timeout below, five logo taps within three seconds toggle the
     * test-environment preference.
     */
    private static final int NUMBER_OF_CLICKS_NEEDED_ON_CUSTOMER_LOGO = 5;
    /**
     * Measured in seconds, because the click handler converts the millisecond difference with a
     * factor of 0.001 before comparing.
     */
    private static final int CLICK_ON_CUSTOMER_LOGO_TIMEOUT = 3;

    /**
     * Customer whose URL, colours, name and logo drive the screen; it is null until onCreate or a
     * preference change assigns it.
     */
    private SOPCustomer mCurrentCustomer;
	private String mUrlServerCustomer;
	/**
	 * Mirrors the use-custom-URL preference; when true, the customer is built from the custom URL
	 * and name preferences instead of the stored file.
	 */
	private boolean mUseCustomURL = false;

    private SIGNificantToast mToastTokenProblem;
	
	private GenericSimpleDialog mDialog;

    private MenuItem mMenuSettings;
    private MenuItem mMenuHelp;
	private MenuItem mMenuIssueReport;
	private MenuItem mMenuAbout;
	private MenuItem mMenuOverflow;

	/**
	 * Both containers are swapped between VISIBLE and INVISIBLE, so exactly one of the token form
	 * or the progress view shows at a time.
	 */
	View mRootContainer;
    View mProgressTokenContainer;
	private ProgressBar mProgressBarToken;
	EditText mEditTextToken;
	private ImageButton mImageButtonQrCode;
	private ImageButton mAcceptTokenButton;
	private ImageView mImageViewCustomer;
	private View mRoot;
	private View mViewDivider;
	private Toolbar mToolbar;
	private TextView mToolbarTitle;

	private FragmentManager mFragmentManager;

	// ------ DEBUG_TAG ------//
	// DEBUG_TAG for logging in the SignOnPhoneOnline.
	public static final String DEBUG_TAG = "SignOnPhoneOnline";

	// token of the enter token field
	String mToken;

    /**
     * Counter and first-tap timestamp for the hidden test-environment gesture; the timestamp is
     * set only on the first tap of each series.
     */
    int mClicksOnCustomerLogo = 0;
    long mStartTimeClickOnCustomerLogo = 0;

	/**
	 * Detection flags are passed on to the next screen and written into the saved state, so the
	 * root and hook checks run once per flow rather than on each recreation.
	 */
	private boolean mAlreadyRootDetected = false;
	/**
	 * Set when the root check asks to block usage; onStart then returns early, because onCreate
	 * stopped before setContentView and the view fields are still null.
	 */
	private boolean mPreventAppStart = false;
	private boolean mAlreadyHookDetected = false;

	// ------ called when the Activity is being created or recreated to
	// initialize the Activity ------

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// AppContext.init runs before anything else because the rest of onCreate reads
		// AppContext.mPreferences and AppContext.mResources.
		super.onCreate(savedInstanceState);
		SIGNificantLog.d(DEBUG_TAG, "SOPOnlineActivity, onCreate!");

		AppContext.init(this);
		doAppSetup();

		// get if root or hook was already detected from the intent
		if(getIntent() != null) {
			if(getIntent().getExtras() != null) {
				mAlreadyRootDetected = getIntent().getExtras().getBoolean("already_root_detected", false);
				mAlreadyHookDetected = getIntent().getExtras().getBoolean("already_hook_detected", false);
			}
		}

		// detect only if not already one case was detected
		if(!mAlreadyRootDetected && (savedInstanceState == null || !savedInstanceState.getBoolean("already_root_detected", false))) {
			final boolean isRooted = RootDetectionHandler.isDeviceRootedAndShouldUsagePrevent();
			if(isRooted) {
				mPreventAppStart = true;
				// Leaving here skips the layout and all the view setup; mPreventAppStart keeps
				// onStart from touching the unset views.
				return;
			}
		}
		mAlreadyRootDetected = true;

		// detect only if not already one case was detected
		if(!mAlreadyHookDetected && (savedInstanceState == null || !savedInstanceState.getBoolean("already_hook_detected", false))) {
			// The result is not used here; this activity only records that the hook check has run.
			HookDetectionHandler.isApplicationHooked();
		}
		mAlreadyHookDetected = true;

		setContentView(R.layout.signonphone_online);

        // Creating the factory only when PermissionsHandler reports it is allowed; otherwise
        // creation is retried after the choose-account result in onActivityResult.
        if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
            new DeviceUuidFactory(this);
        }

		// initialize the fragment manager and pass it to the error handling
		setFragmentManager();
		
		mUseCustomURL = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url), AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_custom_url));

        mEditTextToken = findViewById(R.id.editTextToken);

        mEditTextToken.setOnEditorActionListener(mEditorActionListener);
        mEditTextToken.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mAcceptTokenButton = findViewById(R.id.AcceptTokenButton);
        mAcceptTokenButton.setOnClickListener(mAcceptTokenListener);

        mRoot = findViewById(R.id.signOnPhoneRoot);
        mRootContainer = findViewById(R.id.signOnPhoneRootContainer);

        mProgressTokenContainer = findViewById(R.id.progressTokenContainer);
		mProgressBarToken = findViewById(R.id.progressBarToken);
		mImageViewCustomer = findViewById(R.id.imageViewServiceProvider);
        mImageButtonQrCode = findViewById(R.id.imageButtonQRCode);
        mImageButtonQrCode.setOnClickListener(mQrCodeClickListener);
		mViewDivider = findViewById(R.id.viewDivider);

		mToastTokenProblem = SIGNificantToast.makeText(AppContext.mContext,
				AppContext.mResources.getString(R.string.signonphone_toast_message_no_token_available), Toast.LENGTH_SHORT);

		String mode = AppContext.mResources.getString(R.string.pref_default_signonphone_enter_token_mode);
		// The mode comes from a resource string, and valueOf throws IllegalArgumentException
		// unless the string is exactly Both, QRCodeScanner or Manually.
		EnterTokenMode tokenMode = EnterTokenMode.valueOf(mode);

		// Manually mode, or camera permission turned off, hides the QR scanner section and its
		// hints, and stretches the manual-entry hint to full width. Both mode matches neither
		// branch and keeps every section visible.
		if(tokenMode == EnterTokenMode.Manually || !AppContext.mResources.getBoolean(R.bool.pref_default_activate_camera_permission)) {
			findViewById(R.id.llTextViewUserInfo1).setVisibility(View.GONE);
			findViewById(R.id.textViewUserInfo2).setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			findViewById(R.id.llTextViewUserInfo3).setLayoutParams(params);
			findViewById(R.id.rlQRCodeScanner).setVisibility(View.GONE);
			mViewDivider.setVisibility(View.GONE);
		}
		else if(tokenMode == EnterTokenMode.QRCodeScanner) {
			findViewById(R.id.llTextViewUserInfo3).setVisibility(View.GONE);
			findViewById(R.id.textViewUserInfo2).setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			findViewById(R.id.llTextViewUserInfo1).setLayoutParams(params);
			findViewById(R.id.rlManualToken).setVisibility(View.GONE);
			mViewDivider.setVisibility(View.GONE);
		}

		mToolbar = findViewById(R.id.toolbar);
		mToolbarTitle = mToolbar.findViewById(R.id.toolbar_title);

		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			// When the start view is not Web, setDisplayOptions(0, DISPLAY_SHOW_TITLE) clears only
			// the title flag and the home button stays enabled. In Web mode, title, home and up
			// are all turned off, because this screen is then the entry point.
			if(!AppContext.mResources.getString(R.string.pref_default_signonphone_start_view).equals("Web")) {
				getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
				getSupportActionBar().setHomeButtonEnabled(true);
			}
			else {
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setHomeButtonEnabled(false);
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
			}
		}

		// if there is no other instance saved
		@SuppressWarnings("unchecked")
		final HashMap<String, Object> data = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
		// A non-null map means the activity is being recreated after a configuration change and
		// comes from onRetainCustomNonConfigurationInstance; the bundle path covers process
		// restore, and a fresh start has neither.
		if (data == null) {
			// get the data from the saved instance state
			if (savedInstanceState != null) {
				mToken = savedInstanceState.getString(LASTCONFIG_token);
				mCurrentCustomer = savedInstanceState.getParcelable(LASTCONFIG_currentcustomer);
				mUrlServerCustomer = savedInstanceState.getString(LASTCONFIG_urlservercustomer);

                // The web-service session saved under WebServiceSession in onSaveInstanceState is
                // restored here; a fresh start begins a new session instead.
                SessionTimeOutHandler.restoreInstanceState(savedInstanceState);
			}
			else {
				// init app session
				SessionTimeOutHandler.init();
			}
			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);

			// AppLockHandler.init gets true on the fresh or bundle-restore path and false when a
			// retained map is present.
			AppLockHandler.init(true);
		}
		else {
			mToken = (String) data.get(LASTCONFIG_token);
			mCurrentCustomer = (SOPCustomer) data.get(LASTCONFIG_currentcustomer);
            mUrlServerCustomer = (String) data.get(LASTCONFIG_urlservercustomer);

			// The whole retained map, including its WebServiceSession entry, is handed to the
			// session handler.
			SessionTimeOutHandler.onLastDocumentViewData(data);

			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);

			AppLockHandler.init(false);
		}

		// The custom-URL setting overrides any customer that was just restored, rebuilding it from
		// the URL and name preferences, with resource defaults for missing values.
		if (mUseCustomURL) {
			mCurrentCustomer = new SOPCustomer(
					AppContext.mPreferences.getString(
							AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url), 
							AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url)), 
					AppContext.mPreferences.getString(
							AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name), 
							AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name)));
			
			applyCustomersChanges(mUseCustomURL, false);
            
            mUrlServerCustomer = mCurrentCustomer.mCustomerURL;
		}
		else {
			// load the customer and his data from file
			mCurrentCustomer = SOPFileHandler.getCustomerFromFile();

			// A stored customer without a name is rejected: the file is removed and
			// SOPServiceProviderActivity.sReset is set before finishing with RESULT_OK.
			if(mCurrentCustomer != null && mCurrentCustomer.mCustomerName == null) {
				SIGNificantLog.w(DEBUG_TAG, "Customer name is not set, therefore this is not a correct customer, f.e. from SAW Viewer");
				SOPFileHandler.removeCustomFile();
				SOPServiceProviderActivity.sReset = true;
				setResult(RESULT_OK);
				finish();
				return;
			}

			// In Web start-view mode the bundled mapping wins even when a file customer exists;
			// otherwise a missing customer sends the user back to the provider screen with a
			// cleared task.
			if(AppContext.mResources.getString(R.string.pref_default_signonphone_start_view).equals("Web")) {
				handleStartingViewWeb();
			}
			else if(mCurrentCustomer == null) {
				SIGNificantLog.e(DEBUG_TAG, "Customer from file is null, therefore we cannot do anything here anymore and have to go back to Service Provider view", null);

				Intent intent = new Intent(getApplicationContext(), SOPServiceProviderActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("already_root_detected", mAlreadyRootDetected);
				intent.putExtra("already_hook_detected", mAlreadyHookDetected);
				startActivity(intent);
				finish();
				return;
			}
			else {
				SIGNificantLog.d(DEBUG_TAG, "2: loadServiceProviderFromUri");
				// Reaching here requires a non-null mCurrentCustomer, because
				// useServiceProviderFromUri dereferences it.
				useServiceProviderFromUri();
			}
		}

        // activate click listener for test environment button
        activateTestEnvironmentsClickListener();
	}

	/**
	 * Run again in onStart, onResume and onActivityResult so that in the combined client and
	 * sign-on-phone app the app type is SoP while this screen is in front.
	 */
	private void doAppSetup() {
		if(AppContext.isClientAndSignOnPhoneApp()) {
			AppContext.setAppType(AppType.SIGNificantSignOnPhone4Android);

			SIGNificantLog.d("combined SDK - app type set to SoP");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Matches the early return in onCreate for a rooted device; nothing below may run because
		// the views were never bound.
		if(mPreventAppStart) return;

		doAppSetup();

		// SOPeSAWActivity.sCloseApplication is a static flag set elsewhere; while it is set, this
		// screen always hands over to the service provider screen and clears the back stack.
		if (SOPeSAWActivity.sCloseApplication) {
			Intent intent = new Intent(getApplicationContext(), SOPServiceProviderActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("already_root_detected", mAlreadyRootDetected);
			intent.putExtra("already_hook_detected", mAlreadyHookDetected);
			startActivity(intent);
			finish();
			return;
		}

		SIGNificantLog.d(DEBUG_TAG,
				"SignOnPhoneOnlineActivity, onStart!"
			);

		// Other code reads AppContext.mCurrentActivity, for example the settings and about intents
		// and saveImageToInternalStorage, so it is reset on each start.
		AppContext.mCurrentActivity = this;

        // Returning to the screen always shows the token form rather than a leftover progress
        // view, and re-enables the menu.
        mRootContainer.setVisibility(View.VISIBLE);
        mProgressTokenContainer.setVisibility(View.INVISIBLE);
		enableMenuButtons(true);

		// initialize the fragment manager and pass it to the error handling
		setFragmentManager();

		applyActionBarChanges(false);
	}


	@Override
	protected void onResume() {
		super.onResume();

		doAppSetup();

		PermissionsHandler.sharedInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Any pending web-service request is stopped when the screen leaves the foreground;
		// onBackPressed and applyCustomersChanges stop it as well.
		SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();

		SIGNificantLog.d(DEBUG_TAG,
				"SignOnPhoneOnlineActivity, onPause!"
			);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		SessionTimeOutHandler.onDestroy();
		AppLockHandler.onDestroy();

		SIGNificantLog.d(DEBUG_TAG,
				"SignOnPhoneOnlineActivity, onDestroy!"
			);
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.signonphone_online, menu);
		

		// Keeps references to the items that enableMenuButtons and applyActionBarChanges recolour,
		// and hides the cancel item, which this screen does not use.
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem currentItem = menu.getItem(i);
			
			final int itemId = currentItem.getItemId();
			
			if (itemId == R.id.opt_prefs) {
				mMenuSettings = menu.getItem(i);
			} 
			else if (itemId == R.id.opt_cancel) {
				menu.getItem(i).setVisible(false);
			} 
			else if (itemId == R.id.opt_help) {
				mMenuHelp = menu.getItem(i);
			}
			else if (itemId == R.id.opt_send_feedback) {
				mMenuIssueReport = menu.getItem(i);
			}
			else if (itemId == R.id.opt_about) {
				mMenuAbout = menu.getItem(i);
			}
			else if (itemId == R.id.opt_overflow) {
				mMenuOverflow = menu.getItem(i);
			}
		}
		
		// Repeats the custom-URL customer setup because the menu items only exist now, and
		// applyCustomersChanges recolours them through applyActionBarChanges.
		if (mUseCustomURL) {
			mCurrentCustomer = new SOPCustomer(
					AppContext.mPreferences.getString(
							AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url), 
							AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url)), 
					AppContext.mPreferences.getString(
							AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name), 
							AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name)));
			
			mUrlServerCustomer = mCurrentCustomer.mCustomerURL;
			
			applyCustomersChanges(mUseCustomURL, false);
		}
		
		applyActionBarChanges(false);
		
		return true;
	}
	

	@Override
	public void onBackPressed() {
		// While a signature fetch is running, back cancels it and resets the form instead of
		// leaving. The stop flag is cleared again in onAcceptTokenClicked.
		if (SOPOnlineCommunication.sharedInstance().mGettingSignTask) {
			SOPOnlineCommunication.sharedInstance().mGettingSignTask = false;
			SOPOnlineCommunication.sharedInstance().mStopGettingSignTask = true;
			SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();
			mToken = null;
            mEditTextToken.setText("");
            mProgressTokenContainer.setVisibility(View.INVISIBLE);
            mRootContainer.setVisibility(View.VISIBLE);
			enableMenuButtons(true);
			return;
		}
		// send back the root and hook detection state
		final Intent output = new Intent();
		output.putExtra("already_root_detected", mAlreadyRootDetected);
		output.putExtra("already_hook_detected", mAlreadyHookDetected);
		setResult(RESULT_OK, output);
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// handles presses on the action bar items
		final int itemId = item.getItemId();
		if (itemId == R.id.opt_prefs) {
			// The listener is registered only while settings are open and is removed when
			// REQUESTCODE_SETTINGS returns, so preference edits made in settings reach
			// onSharedPreferenceChanged.
			AppContext.mPreferences.registerOnSharedPreferenceChangeListener(this);
            
            final Intent settingsIntent = new Intent(
                    AppContext.mCurrentActivity, SOPSettingsActivity.class);
            
            if (mCurrentCustomer != null) {
            	// Settings and About receive the customer's button background and foreground as
            	// primary and secondary colours so they match this screen.
            	settingsIntent.putExtra("BUNDLE_PRIMARY_COLOR", mCurrentCustomer.mButtonBg);
            	settingsIntent.putExtra("BUNDLE_SECONDARY_COLOR", mCurrentCustomer.mButtonFg);
            }

            startActivityForResult(settingsIntent, REQUESTCODE_SETTINGS);
		}
		else if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}
		else if (itemId == R.id.opt_help) {
			// Shows the help dialog only when none is visible, so repeated taps do not stack
			// dialogs.
			if ((mDialog == null) || !mDialog.isVisible()) {
                mDialog = GenericSimpleDialog.showGenericDialog(this, mFragmentManager, 
                        GenericSimpleDialog.DialogType.DIALOG_SIGNONPHONE_HELP_WEB);
            }
		}
		else if (itemId == R.id.opt_send_feedback) {
			IssueReportHandler.sendIssueReportIntent(null);
		}
		else if (itemId == R.id.opt_about) {
			Intent intent = new Intent(
					AppContext.mCurrentActivity, AboutActivity.class);
			
			if (mCurrentCustomer != null) {
				intent.putExtra(AboutActivity.BUNDLE_PRIMARY_COLOR, mCurrentCustomer.mButtonBg);
	            intent.putExtra(AboutActivity.BUNDLE_SECONDARY_COLOR, mCurrentCustomer.mButtonFg);
			}
			
            AppContext.mCurrentActivity.startActivity(intent);
		}

		// Every branch except home falls through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		SIGNificantLog.d(DEBUG_TAG, "onRetainNonConfigurationInstance");
		// The customer object is kept across the configuration change in this map rather than
		// parcelled; onCreate casts each entry back by the same keys.
		final HashMap<String, Object> data = new HashMap<>();
		data.put(LASTCONFIG_token, mToken);
		data.put(LASTCONFIG_currentcustomer, mCurrentCustomer);
        data.put(LASTCONFIG_urlservercustomer, mUrlServerCustomer);
        data.put("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);
		return data;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		SIGNificantLog.d(DEBUG_TAG, "onSaveInstanceState");

		// These booleans are what the detection conditions in onCreate read back from
		// savedInstanceState.
		outState.putBoolean("already_root_detected", mAlreadyRootDetected);
		outState.putBoolean("already_hook_detected", mAlreadyHookDetected);
		outState.putString(LASTCONFIG_token, mToken);
		outState.putParcelable(LASTCONFIG_currentcustomer, mCurrentCustomer);
        outState.putString(LASTCONFIG_urlservercustomer, mUrlServerCustomer);
        outState.putParcelable("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		SIGNificantLog.d(DEBUG_TAG, "SOPOnlineActivity, onActivityResult!");

		// This activity becomes current again after a child activity returns, before any result is
		// handled.
		AppContext.mCurrentActivity = this;

		doAppSetup();

		if (requestCode == REQUESTCODE_SIGNATURE) {
            mRootContainer.setVisibility(View.VISIBLE);
            mProgressTokenContainer.setVisibility(View.INVISIBLE);
			enableMenuButtons(true);

            // Any result other than RESULT_CANCELED counts as a finished signature and clears the
            // token. Only a cancel may carry error extras.
            if (resultCode != RESULT_CANCELED) {
				mToken = null;
                mEditTextToken.setText("");
				return;
			}

			if (data != null) {
                mEditTextToken.setText("");
				// The token is restored before handleError so SOPErrorHandling receives it;
				// handleError then clears the field and mToken again once the progress view
				// exists.
				mToken = data.getStringExtra("intent_bundle_token");
				
				String errorCode = data.getStringExtra("intent_error_code");
				String errorMessage = data.getStringExtra("intent_error_message");
				if (errorCode != null && errorMessage != null) {
					// A bad-password result from the capture screen is reported under the
					// WrongUserCredentialsWithScanAlert_Error code instead.
					if (errorCode.equals(WebServiceResult.BadPasswordException.toString())) {
						errorCode = WebServiceResult.WrongUserCredentialsWithScanAlert_Error.toString();
					}
					handleError(errorCode, errorMessage);
				}
			}
		}
		else if (requestCode == StaticIdentifier.REQUESTCODE_CAPTURE_QR_CODE) {
			if (resultCode == RESULT_OK) {
				// The scanned text goes into the token field first because onAcceptTokenClicked
				// reads the token from the field, not from the intent.
				mEditTextToken.setText(data.getStringExtra("SCAN_RESULT"));
				
				// onAcceptTokenClicked is called from a new thread here; its visibility changes go
				// through runOnUiThread for that reason.
				final Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						onAcceptTokenClicked();
					}
				});
				thread.start();
			} else if (resultCode == RESULT_CANCELED) {
				SIGNificantToast.makeText(AppContext.mContext, 
						AppContext.mResources.getString(R.string.signonphone_dialog_text_qr_code_scanner), 
						Toast.LENGTH_SHORT).show();
			}
			
			// The scanner-executed flag is cleared whatever the result code is, so the scanner can
			// be started again.
			QrCodeHelper.getInstance().changeIsQRCodeScannerExecuted(false);
		}
		else if (requestCode == REQUESTCODE_SETTINGS) {
			AppContext.mPreferences.unregisterOnSharedPreferenceChangeListener(this);
			// SOPSettingsActivity.sResetUI is consumed once: it is cleared before resetSettings so
			// a later settings return does not reset again.
			if (SOPSettingsActivity.sResetUI) {
				SOPSettingsActivity.sResetUI = false;
				resetSettings();
			}
		}
		else if(requestCode == StaticIdentifier.REQUESTCODE_CHOOSE_ACCOUNT) {
			// Second chance to create the DeviceUuidFactory once an account has been chosen and
			// PermissionsHandler allows it.
			if (resultCode == RESULT_OK && PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
				new DeviceUuidFactory(this);
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		SIGNificantLog.d(DEBUG_TAG, "Changed shared preference: " + key);
		// A null key is ignored; only the three custom-URL keys and the pen-mode key cause any
		// change.
		if (key == null) {
			return;
		} else if (key.equals(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url))
				|| key.equals(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url))
				|| key.equals(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name))) {
			// Any of the three custom keys re-reads the use flag, so editing only the URL or the
			// name also rebuilds the customer.
			mUseCustomURL = sharedPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url), AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_custom_url));
			if (mUseCustomURL) {
				mCurrentCustomer = new SOPCustomer(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url), 
						AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url)), AppContext.mPreferences.getString(
								AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name), 
								AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name)));
				
				applyCustomersChanges(mUseCustomURL, false);
				
				mUrlServerCustomer = mCurrentCustomer.mCustomerURL;				
			} else {
				// Turning the custom URL off falls back to the customer stored on disk; with none
				// stored, the screen closes.
				mCurrentCustomer = SOPFileHandler.getCustomerFromFile();
				
				// close the activity if no customer is stored on disk
				if (mCurrentCustomer == null) {
					finish();
					return;
				}
				mUrlServerCustomer = mCurrentCustomer.mCustomerURL;
				applyCustomersChanges(false, false);
			}
		}
		else if (key.equals(AppContext.mResources.getString(R.string.pref_key_usepenmode))) {
			// Only switching pen mode off has an effect here; switching it on does nothing in this
			// screen.
			if(!AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), AppContext.mResources.getBoolean(R.bool.pref_default_usepenmode))) {
				PenDeviceDetector.penDeleted(false);
			}
		}

	}

	/**
	 * Persists the current customer so later getCustomerFromFile calls return it, then applies its
	 * theme and logo; mCurrentCustomer must be non-null.
	 */
	private void useServiceProviderFromUri() {
		mUrlServerCustomer = mCurrentCustomer.mCustomerURL;
		SOPFileHandler.saveCustomerToFile(mCurrentCustomer);
		applyCustomersChanges(false, false);
	}

	private void handleStartingViewWeb() {
		// start with first customer available
		final LoadMappingResult res = FileHandler.loadSignOnPhoneOfflineMappingFromResources();
		// When the mapping cannot be loaded, the screen is closed and the code below is skipped.
		if (res == null) { 
			SIGNificantLog.e(DEBUG_TAG, "Customer from file is null, cannot do anything in this view anymore", null);
			finish();
			return;
		}

		// The loaded mapping is written to disk before the first customer is taken; the mapping
		// must hold at least one customer, since index 0 is read.
		FileHandler.saveSignOnPhoneMappingFileToDisc(res);
		
		if (res != null) {
			mCurrentCustomer = res.mCustomers.get(0);
		}

		useServiceProviderFromUri();
	}

    /**
     * activate hidden feature of test environment
     * --> click multiple times on logo and total amount of time between 1st and last click has to be smaller than 3 sec.
     */
    private void activateTestEnvironmentsClickListener() {
        // The gesture is installed only when the logo view exists and the resource flag allows
        // test environments in the mapping.
        if (mImageViewCustomer != null) {
            if(AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_mapping_file_include_test_environments)) {

                mClicksOnCustomerLogo = 0;
                mImageViewCustomer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mClicksOnCustomerLogo++;

                        // The first tap only records the start time; taps two to four just count.
                        if (mClicksOnCustomerLogo == 1) {
                            mStartTimeClickOnCustomerLogo = new Date().getTime();
                            return;
                        }

                        // On the fifth tap the counter is reset whether or not the time check
                        // passes. For example, a first tap at 10000 ms and a fifth at 12500 ms
                        // gives 2.5 seconds, which is under 3 and toggles the setting; a fifth tap
                        // at 13500 ms gives 3.5 seconds and starts a new series.
                        if(mClicksOnCustomerLogo >= NUMBER_OF_CLICKS_NEEDED_ON_CUSTOMER_LOGO) {
                            mClicksOnCustomerLogo = 0;

                            long utcTimeNow = new Date().getTime();
                            float deltaTime = (float) ((utcTimeNow - mStartTimeClickOnCustomerLogo) * 0.001);
                            if (deltaTime < CLICK_ON_CUSTOMER_LOGO_TIMEOUT) {
                                boolean showTestEnvironments = AppContext.mPreferences.getBoolean(getString(R.string.pref_key_signonphone_show_test_environments), getResources().getBoolean(R.bool.pref_default_signonphone_show_test_environments));
                                // The stored value is flipped, and the toast below is chosen from
                                // the value before the flip.
                                AppContext.mPreferences.putBoolean(getString(R.string.pref_key_signonphone_show_test_environments), !showTestEnvironments);

                                if (showTestEnvironments) {
                                    SIGNificantLog.d("Test environments are now deactivated");
                                    SIGNificantToast.makeText(AppContext.mContext,
                                            AppContext.mResources.getString(R.string.signonphone_toast_message_deactivate_test_environment), Toast.LENGTH_SHORT).show();
                                } else {
                                    SIGNificantLog.d("Test environments are now active");
                                    SIGNificantToast.makeText(AppContext.mContext,
                                            AppContext.mResources.getString(R.string.signonphone_toast_message_activate_test_environment), Toast.LENGTH_SHORT).show();
                                }

                                // close the view to show the change
                                setResult(RESULT_OK);
                                // Finishing with RESULT_OK returns to the caller so the changed
                                // environment list can take effect.
                                finish();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * May run on a background thread through the QR path, so the view changes are posted with
     * runOnUiThread. The result of the capture arrives in onActivityResult under
     * REQUESTCODE_SIGNATURE, and failures arrive in onHandleError.
     */
    public void onAcceptTokenClicked() {
        // Clears a stop request left by onBackPressed so the new capture is not cancelled straight
        // away.
        SOPOnlineCommunication.sharedInstance().mStopGettingSignTask = false;
        mToken = mEditTextToken.getText().toString();
        if (validateTokenString(mToken)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mRootContainer.setVisibility(View.INVISIBLE);
                    mProgressTokenContainer.setVisibility(View.VISIBLE);
                    enableMenuButtons(false);
                }
            });

            // Taken from the application context because this method may be off the UI thread; the
            // keyboard is hidden using the root container's window token.
            final InputMethodManager inputManager =
                    (InputMethodManager) AppContext.mContext.
                            getSystemService(Context.INPUT_METHOD_SERVICE);

            // hide the soft keyboard
            if(inputManager != null)
                inputManager.hideSoftInputFromWindow(mRootContainer.getApplicationWindowToken(), 0);

            try {
                SOPOnlineCommunication.sharedInstance().startCaptureSignature(SOPOnlineActivity.this, mToken, mCurrentCustomer, mUrlServerCustomer,
                        REQUESTCODE_SIGNATURE);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Rejects only null and empty text, so a whitespace-only token passes. The toast shows only if
     * it is not already on screen, so repeated taps do not queue it.
     */
    private boolean validateTokenString(String token) {
        if (token == null || token.isEmpty()) {
            if (mToastTokenProblem != null && !mToastTokenProblem.isShown()) {
                mToastTokenProblem.show();
            }
            return false;
        }
        return true;
    }

	/**
	 * Treats the keyboard Done action or an Enter key release as pressing accept, and consumes the
	 * event by returning true.
	 */
	private final TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_UP
					&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				onAcceptTokenClicked();
				return true;
			} else {
				return false;
			}
		}
	};

	private final View.OnClickListener mAcceptTokenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onAcceptTokenClicked();
		}
	};

	private final View.OnClickListener mQrCodeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The scan result comes back to onActivityResult under
			// StaticIdentifier.REQUESTCODE_CAPTURE_QR_CODE.
			QrCodeHelper.getInstance().executeQrCodeScanner();
		}
	};
	
	/**
	 * Outside Web mode, a reset finishes this screen with SOPServiceProviderActivity.sReset set so
	 * the provider screen handles it. In Web mode, there is no such screen, so defaults are
	 * restored and the bundled customer is loaded again here.
	 */
	private void resetSettings() {
		if(!AppContext.mResources.getString(R.string.pref_default_signonphone_start_view).equals("Web")) {
			SOPServiceProviderActivity.sReset = true;
			SIGNificantLog.d(DEBUG_TAG, "resetSettings");
			setResult(RESULT_OK);
			finish();
		}
		else {
			SOPSettingsActivity.resetToDefaultSettings();
			handleStartingViewWeb();
		}
	}
	
	/**
	 * Called before and after the menu exists, hence the null checks. A disabled item's icon gets
	 * alpha 130 of 255, about 51 percent opacity, and returns to full opacity when enabled.
	 */
	void enableMenuButtons(boolean enable) {
		if (mMenuSettings != null) {
			mMenuSettings.setEnabled(enable);
			if (enable) {
				mMenuSettings.getIcon().setAlpha(255);
			}
			else {
				mMenuSettings.getIcon().setAlpha(130);
			}
		}
		if (mMenuHelp != null) {
			mMenuHelp.setEnabled(enable);
			if (enable) {
				mMenuHelp.getIcon().setAlpha(255);
			}
			else {
				mMenuHelp.getIcon().setAlpha(130);
			}
		}
		if (mMenuIssueReport != null) {
			mMenuIssueReport.setEnabled(enable);
			if (enable) {
				mMenuIssueReport.getIcon().setAlpha(255);
			}
			else {
				mMenuIssueReport.getIcon().setAlpha(130);
			}
		}
		if (mMenuAbout != null) {
			mMenuAbout.setEnabled(enable);
			if (enable) {
				mMenuAbout.getIcon().setAlpha(255);
			}
			else {
				mMenuAbout.getIcon().setAlpha(130);
			}
		}

		if (mMenuOverflow != null) {
			mMenuOverflow.setEnabled(enable);
			if (enable) {
				mMenuOverflow.getIcon().setAlpha(255);
			}
			else {
				mMenuOverflow.getIcon().setAlpha(130);
			}
		}
	}
	
	/**
	 * Does nothing until a customer exists. When defaultValue is true the static SOPCustomer
	 * defaults replace the customer colours, but the title text still shows the customer name.
	 */
	private void applyActionBarChanges(boolean defaultValue) {
		SIGNificantLog.d(DEBUG_TAG, "applyActionBarChanges");
		if (mCurrentCustomer == null) {
			return;
		}
		
		// adjust the colors of UI elements
		mToolbar.setBackgroundColor(defaultValue ? SOPCustomer.sDefaultButtonBg : mCurrentCustomer.mButtonBg);
        
        if (mToolbarTitle != null) {
        	mToolbarTitle.setTextColor(defaultValue ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg);
        	mToolbarTitle.setText(mCurrentCustomer.mCustomerName);
        }
		
    	// Each icon is loaded fresh from resources and tinted with SRC_ATOP in the foreground
    	// colour before it is assigned, then made visible.
    	Drawable buttonBackArrowBg = AppContext.mResources.
				getDrawable(R.drawable.ic_action_arrow_left);
		if (buttonBackArrowBg != null) {
			buttonBackArrowBg.setColorFilter(defaultValue ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg,
					PorterDuff.Mode.SRC_ATOP);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(buttonBackArrowBg);
			}
		}
			
		if (mMenuSettings != null) {
			Drawable iconSettings = AppContext.mResources.
					getDrawable(R.drawable.ic_action_settings);
			if (iconSettings != null) {
				iconSettings.setColorFilter(defaultValue ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, 
						PorterDuff.Mode.SRC_ATOP);
			}
			mMenuSettings.setIcon(iconSettings);
			mMenuSettings.setVisible(true);
		}
		
		if (mMenuHelp != null) {
			Drawable iconHelp = AppContext.mResources.
					getDrawable(R.drawable.ic_action_help);
			if (iconHelp != null) {
				iconHelp.setColorFilter(defaultValue ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, 
						PorterDuff.Mode.SRC_ATOP);
			}
			mMenuHelp.setIcon(iconHelp);
			mMenuHelp.setVisible(true);
		}
		
		if (mMenuIssueReport != null) {
			Drawable iconIssueReport = AppContext.mResources.
					getDrawable(R.drawable.ic_menu_report_image);
			if (iconIssueReport != null) {
				iconIssueReport.setColorFilter(defaultValue ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, 
						PorterDuff.Mode.SRC_ATOP);
			}
			mMenuIssueReport.setIcon(iconIssueReport);
			mMenuIssueReport.setVisible(true);
		}
		
		if (mMenuAbout != null) {
			Drawable iconAbout = AppContext.mResources.
					getDrawable(R.drawable.ic_action_about);
			if (iconAbout != null) {
				iconAbout.setColorFilter(defaultValue ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, 
						PorterDuff.Mode.SRC_ATOP);
			}
			mMenuAbout.setIcon(iconAbout);
			mMenuAbout.setVisible(true);
		}

		if (mMenuOverflow != null) {
			Drawable iconOverflow = AppContext.mResources.
					getDrawable(R.drawable.ic_action_overflow);
			if (iconOverflow != null) {
				iconOverflow.setColorFilter(defaultValue ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg,
						PorterDuff.Mode.SRC_ATOP);
			}
			mMenuOverflow.setIcon(iconOverflow);
			mMenuOverflow.setVisible(true);
		}
		
		// The navigation bar colour is derived from the customer's button background through
		// GeneralUtils.darkerColor with factor 0.8, whatever defaultValue is.
		getWindow().setNavigationBarColor(GeneralUtils.darkerColor(mCurrentCustomer.mButtonBg, 0.8f));
	}
	
	/**
	 * Applies the colour scheme to the form, the buttons, the progress bar and the shared
	 * DialogHandler primary colour, then chooses the logo source. With defaultValue false,
	 * mCurrentCustomer must be non-null.
	 */
	private void applyCustomersChanges(boolean useLocalCustomRes, boolean defaultValue) {
		// Any running web request is stopped first, because a customer switch makes its result
		// outdated.
		SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();

        mRootContainer.setVisibility(View.VISIBLE);

		if (mMenuSettings != null) {
			mMenuSettings.setVisible(true);
		}
		
		// adjust the colors of UI elements
		mRoot.setBackgroundColor(defaultValue ? SOPCustomer.sDefaultBG : mCurrentCustomer.mBG);
        mRootContainer.setBackgroundColor(defaultValue ? SOPCustomer.sDefaultBG : mCurrentCustomer.mBG);
        
        mEditTextToken.setTextColor(defaultValue ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);
        mEditTextToken.setBackgroundTintList(ColorStateList.valueOf(defaultValue ? SOPCustomer.sDefaultText : mCurrentCustomer.mText));
        mViewDivider.setBackgroundColor(defaultValue ? SOPCustomer.sDefaultSeperator : mCurrentCustomer.mSeperator);
        ((TextView) findViewById(R.id.textViewProgressTokenInfo)).setTextColor(defaultValue ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);
        ((TextView) findViewById(R.id.textViewUserInfo1)).setTextColor(defaultValue ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);
        ((TextView) findViewById(R.id.textViewUserInfo2)).setTextColor(defaultValue ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);
        ((TextView) findViewById(R.id.textViewUserInfo3)).setTextColor(defaultValue ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);
        ((TextView) findViewById(R.id.textViewPoweredBy)).setTextColor(defaultValue ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);
        
        mAcceptTokenButton.getDrawable().setColorFilter(defaultValue ? SOPCustomer.sDefaultConnectButtonFg : mCurrentCustomer.mConnectButtonFg, PorterDuff.Mode.SRC_IN);
        mImageButtonQrCode.getDrawable().setColorFilter(defaultValue ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, PorterDuff.Mode.SRC_IN);

        Drawable background = AppContext.mResources.getDrawable(R.drawable.btn_accept_token_selector);
        if (background != null) {
        	background.setColorFilter(defaultValue ? SOPCustomer.sDefaultConnectButtonBg : mCurrentCustomer.mConnectButtonBg, PorterDuff.Mode.SRC_IN);
        }
        mAcceptTokenButton.setBackgroundDrawable(background);
        
        background = AppContext.mResources.getDrawable(R.drawable.btn_accept_token_selector2);
        if (background != null) {
        	background.setColorFilter(defaultValue ? SOPCustomer.sDefaultButtonBg : mCurrentCustomer.mButtonBg, PorterDuff.Mode.SRC_IN);
        }
        mImageButtonQrCode.setBackgroundDrawable(background);
        
		// Shared statically so dialogs shown from DialogHandler use the same primary colour as
		// this screen.
		DialogHandler.sSOPPrimaryColor = defaultValue ? SOPCustomer.sDefaultButtonBg : mCurrentCustomer.mButtonBg;

		try {
			mProgressBarToken.getIndeterminateDrawable().setColorFilter(defaultValue ? SOPCustomer.sDefaultButtonBg : mCurrentCustomer.mButtonBg, PorterDuff.Mode.SRC_IN);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		applyActionBarChanges(defaultValue);

        mRootContainer.setVisibility(View.VISIBLE);
		
		// load logo of the customer
		try {
			// A bundled logo is used when the caller asks for local resources, as the custom-URL
			// paths do, or when the resource flag forces it; no download happens then.
			if (useLocalCustomRes || AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_local_custom_logo)) {
				mImageViewCustomer.setImageBitmap(BitmapFactory.decodeResource(AppContext.mResources, R.drawable.sop_custom_logo));
			}
			else {
				if (defaultValue) {
					mImageViewCustomer.setImageBitmap(null);
				}
				else {
					mImageViewCustomer.setImageBitmap(null);
					// The cache key is the sanitised customer name and logo file name. The
					// preference under that key holds the logo version last saved, defaulting to
					// -1. For example, -1 against mLogoVersion 3 triggers a download; a stored 3
					// reads the file instead.
					final String logoKey = CheckString.replaceInvalidFilenameString(mCurrentCustomer.mCustomerName + "_" + mCurrentCustomer.mLogoFileName);
					final int oldLogoVersion = AppContext.mPreferences.getInt(logoKey, -1);
					
					if (oldLogoVersion != mCurrentCustomer.mLogoVersion) {
						SOPOnlineCommunication.sharedInstance().loadCustomerLogo(SOPOnlineActivity.this, mCurrentCustomer);
					} 
					else {
						final Bitmap bmImg = offlineLoadLogo();
						if (bmImg != null) {
							mImageViewCustomer.setImageBitmap(bmImg);
						} 
						else {
							// A matching version whose file cannot be decoded also falls back to
							// downloading; the downloaded logo arrives in onLoadLogoWithResult.
							SOPOnlineCommunication.sharedInstance().loadCustomerLogo(SOPOnlineActivity.this, mCurrentCustomer);
						}
					}
				}
			}
		}
		catch (OutOfMemoryError e) {
			mImageViewCustomer.setImageBitmap(null);
		}
	}
	
	/**
	 * Reads the logo from the private file saved by saveImageToInternalStorage under the same
	 * sanitised key. A missing file is logged and gives null, and BitmapFactory also returns null
	 * for undecodable data.
	 */
	private  Bitmap offlineLoadLogo() {
		FileInputStream istr = null;
		Bitmap bitmap = null;

		try {
				File logoFile = getFileStreamPath(CheckString.replaceInvalidFilenameString(mCurrentCustomer.mCustomerName + "_" + mCurrentCustomer.mLogoFileName));
				istr = new FileInputStream(logoFile);
				bitmap = BitmapFactory.decodeStream(istr);
		} 
		catch (Exception e) {
			SIGNificantLog.e("load logo offline on internal storage", e);
		} 
		finally {
			GeneralUtils.closeQuietly(istr);
		}

		return bitmap;
	}
	
	/**
	 * SOPErrorHandling gets the current activity only when it is a FragmentActivity, otherwise
	 * null. Afterwards the form is restored and the token cleared once the views exist.
	 */
	private void handleError(String errorCode, String errorMessage) {
		FragmentActivity activity = null;
		if (AppContext.mCurrentActivity instanceof FragmentActivity) {
			activity = (FragmentActivity) AppContext.mCurrentActivity;
		}
		SOPErrorHandling.sharedInstance().handleError(activity, errorCode, errorMessage, mToken);
        
		if (mProgressTokenContainer != null) {
			mProgressTokenContainer.setVisibility(View.INVISIBLE);
			mRootContainer.setVisibility(View.VISIBLE);
			mEditTextToken.setText("");
			mToken = null;
			enableMenuButtons(true);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args) {
		return DialogHandler.getInstance().onCreateDialog(id, args);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
	}
	
	/**
	 * Called in both onCreate and onStart so SOPErrorHandling always holds this instance's
	 * fragment manager.
	 */
	private void setFragmentManager() {
		mFragmentManager = getSupportFragmentManager();
		SOPErrorHandling.sharedInstance().setFragmentManager(mFragmentManager);
	}

	/**
	 * Callback for loadCustomerLogo. A null byte array leaves the logo empty, and the logo is
	 * cleared before each load.
	 */
	@Override
	public void onLoadLogoWithResult(byte[] logoBytes) {
        mRootContainer.setVisibility(View.VISIBLE);

		if (logoBytes != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
			mImageViewCustomer.setImageBitmap(bitmap);
            boolean isSaveSuccessful = saveImageToInternalStorage(bitmap);
            
            try {
        		final String logoKey = CheckString.replaceInvalidFilenameString(mCurrentCustomer.mCustomerName + "_" + mCurrentCustomer.mLogoFileName);
            	// The version is stored only after a successful save and a file that exists, so a
            	// failed save triggers a fresh download next time instead of a cache read.
            	if (isSaveSuccessful) {
                	File logoFile = getFileStreamPath(logoKey);
                	
                	// sanity
                	if (logoFile.exists()) {
                		AppContext.mPreferences.putInt(logoKey, mCurrentCustomer.mLogoVersion);
                	}
                }
            }
            catch (Exception ex) {
				SIGNificantLog.w("handleLoadMappingLogoAsyncTaskResult() on internal storage", ex);
			} 
		}
	}
	
	/**
	 * Writes the bitmap as PNG, where the quality value 100 has no effect because PNG is lossless.
	 * MODE_PRIVATE replaces any older logo under the same name. Returns false after logging if
	 * anything throws.
	 */
	private boolean saveImageToInternalStorage(final Bitmap image) {
		FileOutputStream fos = null;
		
		try {
			fos = AppContext.mCurrentActivity.openFileOutput(CheckString.replaceInvalidFilenameString(mCurrentCustomer.mCustomerName + "_" + mCurrentCustomer.mLogoFileName),
					Context.MODE_PRIVATE);
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);

			return true;
		} 
		catch (Exception e) {
			SIGNificantLog.w("saveToInternalStorage()", e);
			return false;
		} 
		finally {
			GeneralUtils.closeQuietly(fos);
		}
	}

	/**
	 * May be called off the UI thread, so view changes are posted.
	 */
	@Override
	public void onHandleError(final String errorCode,
							  final String errorMessage) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
                mProgressTokenContainer.setVisibility(View.INVISIBLE);
                mRootContainer.setVisibility(View.VISIBLE);
				// For BadPasswordException the entered token is kept; any other code, including
				// null, clears the field and mToken.
				if (errorCode == null || !errorCode.equals(WebServiceResult.BadPasswordException.toString())) {
                    mEditTextToken.setText("");
					mToken = null;
				}
				enableMenuButtons(true);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           @NonNull  String permissions[],
                                           @NonNull  int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		SIGNificantLog.d(DEBUG_TAG + ": onRequestPermissionsResult");

		// Permission results are forwarded whole; PermissionsHandler decides what follows.
		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions,
				grantResults);
	}

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key press refreshes the app-lock session.
        AppLockHandler.updateSession();
    }

	/**
	 * Token entry modes; the constant names must exactly match the resource string read in
	 * onCreate.
	 */
	enum EnterTokenMode {
		Both,
		QRCodeScanner,
		Manually
	}
}
