/*
 * Shows an advertisement screen in a full-window, transparent dialog hosted by a DialogFragment.
 * newInstance stores the screen, and onCreateDialog builds an AdvertisementView and a Dialog on
 * AppContext.mCurrentActivity. The view is started when the dialog is shown and stopped on
 * dismiss. The screen survives recreation under the "advertisement_screen" key in the saved state,
 * and show adds the fragment only when no fragment with the same tag exists.
 */
package com.evberel.kiosk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.evberel.helper.AppContext;
import com.evberel.kiosk.AdvertisementScreen;
import com.evberel.signature_sdk.R;

public class AdvertisementDialog extends DialogFragment {

    private Dialog mAdvertisementDialog;

    AdvertisementView mAdvertisementView;
    private AdvertisementScreen mCurrentAdvertisementScreen;

    public static AdvertisementDialog newInstance(AdvertisementScreen advertisementScreen){
    	AdvertisementDialog advertisementDialog = new AdvertisementDialog();
        Bundle args = new Bundle();
        args.putParcelable("advertisement_screen", advertisementScreen);
        advertisementDialog.setArguments(args);
        // onCreateDialog reads the screen from this field or from saved state.
        advertisementDialog.mCurrentAdvertisementScreen = advertisementScreen;
        
        return advertisementDialog;
    }
    
    /**
     * A null screen is ignored, and before onCreateDialog there is no view yet, so the screen is
     * only stored for later use.
     */
    public void setAdvertisementScreen(AdvertisementScreen advertisementScreen) {
    	if (advertisementScreen == null) {
    		return;
    	}
    	
    	mCurrentAdvertisementScreen = advertisementScreen;
		if(mAdvertisementView != null) {
			mAdvertisementView.setAdvertisementScreen(mCurrentAdvertisementScreen);
		}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Saved state overrides the field, since a fragment instance created anew starts with the
    	// field unset.
    	if(savedInstanceState != null && savedInstanceState.containsKey("advertisement_screen")) {
    		mCurrentAdvertisementScreen = (AdvertisementScreen) savedInstanceState.getParcelable("advertisement_screen");
    	}
    	
    	// With no screen from either source, no dialog is built.
    	if(mCurrentAdvertisementScreen == null) {
    		return null;
    	}

    	// Setup the layout:
		mAdvertisementView = new AdvertisementView(AppContext.mCurrentActivity, mCurrentAdvertisementScreen);
		mAdvertisementView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
		mAdvertisementDialog = new Dialog(AppContext.mCurrentActivity);
		mAdvertisementDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAdvertisementDialog.setContentView(mAdvertisementView);
		if(mAdvertisementDialog.getWindow() != null) {
	    	mAdvertisementDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    	mAdvertisementDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}
		
		// One resource controls both cancelling by an outside touch and cancelling through the
		// fragment, such as with Back.
		boolean canBeClosed = AppContext.mResources.getBoolean(R.bool.pref_default_advertisement_mode_can_be_closed);
		mAdvertisementDialog.setCanceledOnTouchOutside(canBeClosed);
		setCancelable(canBeClosed);
		
		// Starting is deferred until the dialog is actually shown.
		mAdvertisementDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// Once the dialog is shown - start advertisement processing:
				if(mAdvertisementView != null) {
					mAdvertisementView.startAdvertisementView();
				}
			}
		});
		
		return mAdvertisementDialog;
    }
    
    /**
     * Returns the dialog built here, which is null until onCreateDialog has run, or when it
     * returned null.
     */
    @Override
    public Dialog getDialog() {
    	return mAdvertisementDialog;
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState == null) {
			outState = new Bundle();
		}
		
		// Same key that onCreateDialog checks on recreation.
		outState.putParcelable("advertisement_screen", mCurrentAdvertisementScreen);
	}

    @Override
    public void show(FragmentManager manager, String tag) {
    	// Running pending transactions first lets findFragmentByTag see a fragment whose show is
    	// still queued, so two quick calls with one tag add it only once.
    	manager.executePendingTransactions();
    	if(manager.findFragmentByTag(tag) == null) {
       		super.show(manager, tag);
    	}
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Cancel and teardown also dismiss the dialog, so the view is stopped here as well.
        if(mAdvertisementView != null) {
        	mAdvertisementView.stopAdvertisementView();
        }
    }

    @Override
    public void dismiss(){
        super.dismiss();
        
        if(mAdvertisementView != null) {
        	mAdvertisementView.stopAdvertisementView();
        }
    }
}
