/*
 * Shows one advertisement screen through an AdvertisementView in a full-window, transparent
 * activity. The screen comes from the saved instance state when the activity is recreated and from
 * the launching intent otherwise, and onNewIntent swaps a new one into the live view. The view is
 * started in onResume and stopped in onDestroy. From onStart until onDestroy the activity is
 * reachable through a static field of KioskAdvertisementHandler, and one boolean resource decides
 * whether an outside touch or Back may close it.
 */
package com.evberel.kiosk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.kiosk.AdvertisementScreen;
import com.evberel.signature_sdk.R;

public class AdvertisementActivity extends Activity {

	private AdvertisementView mAdvertisementView;
	private AdvertisementScreen mCurrentAdvertisementScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With the resource false, touches outside the window do not finish the activity.
		setFinishOnTouchOutside(getResources().getBoolean(R.bool.pref_default_advertisement_mode_can_be_closed));
		
		// Must come before setContentView, because Android requires window features to be
		// requested first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The current screen to show:
		if(savedInstanceState != null) {
			// Saved state wins over the intent, so a recreated activity keeps a screen delivered
			// later through onNewIntent.
			mCurrentAdvertisementScreen = savedInstanceState.getParcelable(AdvertisementScreen.class.getName());
		} else {
			processIntent();
		}

		
		// Setup the layout:
		mAdvertisementView = new AdvertisementView(this);
		mAdvertisementView.setAdvertisementScreen(mCurrentAdvertisementScreen);
		mAdvertisementView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(mAdvertisementView);		

		// Set Transparency
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		getWindow().getAttributes().dimAmount = 1.0f;
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Set on every start but cleared only in onDestroy, so it stays set while the activity is
		// stopped.
		KioskAdvertisementHandler.sAdvertisementActivity = this;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// After this activity has been started - load views and start advertisement processing:
		mAdvertisementView.startAdvertisementView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mAdvertisementView.stopAdvertisementView();
		KioskAdvertisementHandler.sAdvertisementActivity = null;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, processIntent would keep reading the original launch intent.
		setIntent(intent);
		
		processIntent();
		mAdvertisementView.setAdvertisementScreen(mCurrentAdvertisementScreen);
	}
	
	/**
	 * Parse the Intent of this Activity.
	 */
	private void processIntent() {
		Intent intent = getIntent();
		if(intent == null)
			return;
		
		// Load screen from intent:
		mCurrentAdvertisementScreen = intent.getParcelableExtra(AdvertisementScreen.class.getName());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back Button is consumed unless the advertisement may be closed:
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// With the resource false the expression is true at once, so Back is consumed and
			// super is never called.
			return !getResources().getBoolean(R.bool.pref_default_advertisement_mode_can_be_closed) || super.onKeyDown(keyCode, event);
			
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(AdvertisementScreen.class.getName(), mCurrentAdvertisementScreen);
	}
}
