/*
 * Runs the permission step of a sign-on-phone signature capture that an SDK caller starts with a
 * token, a server URL, two colours and a request code. These come from the launch intent and are
 * then replaced by retained or saved state, so they survive recreation. Permission prompting is
 * handed to the shared PermissionsHandler. startCorrectActivity, the ISOPActivityStart entry
 * point, shows the root view and passes the stored values to SOPOnlineCommunication. Any activity
 * result that comes back becomes this activity's own result, and the activity then finishes.
 */
package com.evberel.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.AppType;
import com.evberel.handler.DialogHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ISOPActivityStart;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.online.SOPOnlineCommunication;

import java.util.HashMap;

public class SOPPermissionActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, ISOPActivityStart {
    private static final String DEBUG_TAG = "SOPPermissionActivity";
    public static final String BUNDLE_TOKEN = "token";
    public static final String BUNDLE_SERVER_URL = "server_url";
    public static final String BUNDLE_FOREGROUD_COLOR = "foregroundColor";
    public static final String BUNDLE_BACKGROUND_COLOR = "backgroundColor";
    public static final String BUNDLE_ACTIVITY_REQUEST_CODE = "activityRequestCode";
    private String mToken = null;
    private String mServerUrl = null;
    /**
     * Zero means no colour was given: getInt returns 0 for a missing extra, and onCreate applies
     * the foreground colour only when it is non-zero.
     */
    private int mForegroundColor = 0;
    private int mBackgroundColor = 0;
    private int mActivityRequestCode;
    private FragmentManager mFragmentManager;

    /**
     * State keys kept apart from the BUNDLE_ intent keys; the retained map and the saved bundle
     * both use the same names.
     */
    private static final String LASTCONFIG_TOKEN = "lastconfig_token";
    private static final String LASTCONFIG_SERVER_URL = "lastconfig_server_url";
    private static final String LASTCONFIG_FOREGROUD_COLOR = "lastconfig_foregroundColor";
    private static final String LASTCONFIG_BACKGROUND_COLOR = "lastconfig_backgroundColor";
    private static final String LASTCONFIG_ACTIVITY_REQUEST_CODE = "lastconfig_activityRequestCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signonphone_permission);
        SIGNificantLog.d(DEBUG_TAG, "SOPPermissionActivity onCreate!");
        // AppContext is initialised before doAppSetup queries it for the app type.
        AppContext.init(this);
        doAppSetup();

        GeneralUtils.logAppInformation(this, "SOPPermissionActivity");

        // Registered on every onCreate, so a recreated activity replaces the fragment manager that
        // SOPErrorHandling held before.
        setFragmentManager();
        PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, false);

        // Extras are read first and may be overwritten below. A restored activity therefore keeps
        // its restored values rather than the original intent's.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.mToken = extras.getString(BUNDLE_TOKEN);
            this.mServerUrl = extras.getString(BUNDLE_SERVER_URL);
            this.mForegroundColor = extras.getInt(BUNDLE_FOREGROUD_COLOR);
            this.mBackgroundColor = extras.getInt(BUNDLE_BACKGROUND_COLOR);
            this.mActivityRequestCode = extras.getInt(BUNDLE_ACTIVITY_REQUEST_CODE);
        }

        // The retained object takes priority. The saved bundle is read only when nothing was
        // retained, as when the process was recreated rather than just the configuration changed.
        final Object data = getLastCustomNonConfigurationInstance();
        if (data == null && savedInstanceState != null) {
            this.mToken = savedInstanceState.getString(LASTCONFIG_TOKEN);
            this.mServerUrl = savedInstanceState.getString(LASTCONFIG_SERVER_URL);
            this.mForegroundColor = savedInstanceState.getInt(LASTCONFIG_FOREGROUD_COLOR);
            this.mBackgroundColor = savedInstanceState.getInt(LASTCONFIG_BACKGROUND_COLOR);
            this.mActivityRequestCode = savedInstanceState.getInt(LASTCONFIG_ACTIVITY_REQUEST_CODE);
        } else if (data != null) {
            // This map is the one built in onRetainCustomNonConfigurationInstance. The int values
            // were autoboxed there and are unboxed by the casts here.
            @SuppressWarnings("unchecked")
            final HashMap<String, Object> hashMap = (HashMap<String, Object>) data;
            this.mToken = (String) hashMap.get(LASTCONFIG_TOKEN);
            this.mServerUrl = (String) hashMap.get(LASTCONFIG_SERVER_URL);
            this.mForegroundColor = (int) hashMap.get(LASTCONFIG_FOREGROUD_COLOR);
            this.mBackgroundColor = (int) hashMap.get(LASTCONFIG_BACKGROUND_COLOR);
            this.mActivityRequestCode = (int) hashMap.get(LASTCONFIG_ACTIVITY_REQUEST_CODE);
        }

        // With no foreground colour, the layout keeps its default text and progress colours, and
        // the static DialogHandler colour is left untouched.
        if (this.mForegroundColor != 0) {
            final TextView tokenInfoTextView = (TextView) this.findViewById(R.id.textViewProgressTokenInfo);
            tokenInfoTextView.setTextColor(this.mForegroundColor);
            // This sets a static field, so the colour also applies to dialogs that DialogHandler
            // creates later from any screen.
            DialogHandler.sSOPPrimaryColor = this.mForegroundColor;
            // A failure while tinting the progress bar is only printed, so onCreate still
            // completes.
            try {
                final ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.progressBarToken);
                progressBar.getIndeterminateDrawable().setColorFilter(this.mForegroundColor,
                        PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-running the setup on resume reapplies the sign-on-phone app type each time this
        // activity returns to the foreground.
        doAppSetup();
        PermissionsHandler.sharedInstance().onResume(this);
    }

    private void doAppSetup() {
        // The type changes only in a combined client and sign-on-phone app. In any other app it is
        // left as it was.
        if (AppContext.isClientAndSignOnPhoneApp()) {
            AppContext.setAppType(AppType.SIGNificantSignOnPhone4Android);
            SIGNificantLog.d("combined SDK - app type set to SoP");
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        SIGNificantLog.d(DEBUG_TAG, "onRetainNonConfigurationInstance");
        final HashMap<String, Object> data = new HashMap<>();
        data.put(LASTCONFIG_TOKEN, this.mToken);
        data.put(LASTCONFIG_SERVER_URL, this.mServerUrl);
        data.put(LASTCONFIG_FOREGROUD_COLOR, this.mForegroundColor);
        data.put(LASTCONFIG_BACKGROUND_COLOR, this.mBackgroundColor);
        data.put(LASTCONFIG_ACTIVITY_REQUEST_CODE, this.mActivityRequestCode);
        return data;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SIGNificantLog.d(DEBUG_TAG, "onSaveInstanceState");
        // The fields are written before calling super, under the same keys onCreate reads on the
        // savedInstanceState path.
        outState.putString(LASTCONFIG_TOKEN, this.mToken);
        outState.putString(LASTCONFIG_SERVER_URL, this.mServerUrl);
        outState.putInt(LASTCONFIG_FOREGROUD_COLOR, this.mForegroundColor);
        outState.putInt(LASTCONFIG_BACKGROUND_COLOR, this.mBackgroundColor);
        outState.putInt(LASTCONFIG_ACTIVITY_REQUEST_CODE, this.mActivityRequestCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        // Both dialog callbacks are forwarded to the DialogHandler singleton, which builds and
        // prepares the dialog for each id.
        DialogHandler.getInstance().onPrepareDialog(id, dialog, bundle);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return DialogHandler.getInstance().onCreateDialog(id, args);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SIGNificantLog.d("SOPPermissionActivity: onRequestPermissionsResult");
        // Every permission result goes to PermissionsHandler after the framework's own handling.
        PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean startCorrectActivity(boolean deviceKeyAvailable, boolean forceNewDeliver) {
        final View viewRoot = this.findViewById(R.id.sop_permission_root);
        viewRoot.setVisibility(View.VISIBLE);

        try {
            final SOPOnlineCommunication soPCom = SOPOnlineCommunication.sharedInstance();
            soPCom.startCaptureSignatureFromSDK(this.mToken, this.mServerUrl, this.mForegroundColor, this.mBackgroundColor, this.mActivityRequestCode);
        } catch (Exception e) {
            // do nothing
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A DeviceUuidFactory is built only for a successful account-chooser result, and only when
        // PermissionsHandler reports it can be created. The object is not stored; it is
        // constructed for its side effects.
        if (requestCode == StaticIdentifier.REQUESTCODE_CHOOSE_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
                    new DeviceUuidFactory(this);
                }
            }
        }

        // Whatever the request code, the child's result code and data become this activity's
        // result, and any returning activity ends this screen.
        this.setResult(resultCode, data);
        finish();
    }

    private void setFragmentManager() {
        this.mFragmentManager = this.getSupportFragmentManager();
        SOPErrorHandling.sharedInstance().setFragmentManager(this.mFragmentManager);
    }
}
