/*
 * Shows a non-cancelable dialog listing the app's permissions through PermissionsAdapter and
 * decides what its single positive button does. onPrepareDialog and onPermissionsUpdated
 * re-evaluate the state held by PermissionsHandler.sharedInstance(). The button is hidden until
 * all required permissions are granted. A required permission in DENIED_ALWAYS shows a warning and
 * turns the button into a way to the system settings. The listener installed in show reads the
 * button's label to choose between continuing the flow and opening the settings.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evberel.handler.LocationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ISOPActivityStart;
import com.evberel.ui.adapters.PermissionsAdapter;

public class PermissionsDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private PermissionsAdapter mPermissionsAdapter;
    /**
     * Only assigned in onPrepareDialog, because getButton returns nothing before the dialog is
     * created. show and showOKButtonIfDialogIsAllowedToBeClosed use it without a null check, so
     * they depend on that call having happened.
     */
    private Button mPositiveButton;
    private TextView mTextViewWarningDeniedPermissions;

    public PermissionsDialog(Context context) {
        super(context);

        if (getWindow() != null) {
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.dialog_permission_layout, null);

        if (dialogView == null) {
            SIGNificantLog.d("PermissionsDialog, dialogView is null!");
            return;
        }

        setView(dialogView);
        setTitle(AppContext.mResources.getString(R.string.dialog_permissions_title));
        setInverseBackgroundForced(true);

        ListView listViewPermissions = dialogView.findViewById(R.id.dialog_permissions_list_view);
        listViewPermissions.setAdapter(mPermissionsAdapter = new PermissionsAdapter());

        mTextViewWarningDeniedPermissions = dialogView.findViewById(R.id.dialog_permissions_warning_required_denied);

        setButton(DialogInterface.BUTTON_POSITIVE, AppContext.mResources.getString(R.string.dialog_permissions_btn_ok), this);
        // Neither a back press nor an outside tap closes the dialog, so closing is left to the
        // positive button's listener.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public void onPrepareDialog() {
        getWindow().getAttributes().dimAmount = 0.5f;

        mPositiveButton = getButton(BUTTON_POSITIVE);
        
        // The order matters. The warning check runs second and can make the button visible again
        // while required permissions are still missing, so a required permission in DENIED_ALWAYS
        // still offers the way to the settings.
        showOKButtonIfDialogIsAllowedToBeClosed();
        showWarningDialogIfNecessary();

        if (getWindow() != null) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
    
    private void showOKButtonIfDialogIsAllowedToBeClosed() {
    	boolean requiredPermissionsGiven = PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(AppContext.mContext);
    	
    	if(requiredPermissionsGiven) {    	
            mPositiveButton.setVisibility(View.VISIBLE);
            mPositiveButton.setClickable(true);
    	} else {
            mPositiveButton.setVisibility(View.GONE);
            mPositiveButton.setClickable(false);
    	}
    }

    /**
     * Call this after permission results change. The adapter redraws the list, and both button
     * rules are reapplied in the same order as in onPrepareDialog.
     */
    public void onPermissionsUpdated() {
        if (mPermissionsAdapter != null) {
        	mPermissionsAdapter.notifyDataSetChanged();
        	
        	showOKButtonIfDialogIsAllowedToBeClosed();
            showWarningDialogIfNecessary();
        }
    }

    private void showWarningDialogIfNecessary() {
        boolean showWarning = false;

        // Stops at the first permission that is both required and DENIED_ALWAYS. Optional
        // permissions in DENIED_ALWAYS never trigger the warning.
        for (UsedPermission usedPermission : PermissionsHandler.sharedInstance().mUsedPermissions) {
            if ((usedPermission.mIsGranted == PermissionState.DENIED_ALWAYS) && usedPermission.mIsRequired) {
                showWarning = true;
                break;
            }
        }

        if (showWarning) {
            mTextViewWarningDeniedPermissions.setVisibility(View.VISIBLE);
            if (mPositiveButton != null) {
                mPositiveButton.setVisibility(View.VISIBLE);
                mPositiveButton.setClickable(true);
                // The label set here is what the click listener in show compares against, so the
                // text doubles as the button's mode.
                mPositiveButton.setText(AppContext.mResources.getString(R.string.dialog_permissions_to_settings));
            }
        } else {
            if (mPositiveButton != null) {
                mPositiveButton.setText(AppContext.mResources.getString(R.string.dialog_permissions_btn_ok));
            }

            mTextViewWarningDeniedPermissions.setVisibility(View.GONE);
        }
    }

    /**
     * Non-positive buttons dismiss here; the positive button's clicks are taken over by the
     * listener set in show.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            super.dismiss();
        }
    }

    public void show() {
        super.show();

        // Setting the Button's own listener bypasses the dialog's automatic dismiss. The dialog
        // therefore stays open in the settings branch and closes only through the explicit dismiss
        // call.
        mPositiveButton.setOnClickListener((view) -> {
            Button button = (Button) view;

            // Example: every required permission is granted and none is DENIED_ALWAYS, so the
            // label is OK and this branch continues with the info guide or the start activity.
            // Otherwise the label is the settings text, and the else branch opens the system
            // application settings.
            if (button.getText().equals(AppContext.mResources.getString(R.string.dialog_permissions_btn_ok))) {
                if (AppContext.mCurrentDocumentImage != null) {
                    AppContext.mCurrentDocumentImage.showInfoGuide();
				} else if (AppContext.mCurrentActivity instanceof ISOPActivityStart) {
					ISOPActivityStart isopStartActivity = ((ISOPActivityStart)AppContext.mCurrentActivity);
					isopStartActivity.startCorrectActivity(true, true);
				}

                if (AppContext.isClientApp() || AppContext.isStandaloneApp()) {
        	        LocationHandler.startLocationUpdates();

        	        // process an intent that was deferred until the permissions were granted
        	        if(PermissionsHandler.sharedInstance().mProcessIntentAfterPermissionGranted && AppContext.mCurrentDocumentImage != null) {
        	        	// The flag is cleared before processIntent so the deferred intent is
        	        	// handled once.
        	        	PermissionsHandler.sharedInstance().mProcessIntentAfterPermissionGranted = false;
        	        	AppContext.mCurrentDocumentImage.processIntent();
        			}
                }

                dismiss();
            } else {
                GeneralUtils.openSystemApplicationSettings();
            }
        });
    }
}
