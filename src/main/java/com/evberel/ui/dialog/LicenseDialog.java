/*
 * Shows whether the app is licensed and lets the user request a license in one of two ways. The
 * first opens a browser page carrying a challenge string. The second contacts a server using URL,
 * user name and password fields pre-filled from shared preferences. The constructor inflates the
 * layout, wires the two request buttons to the View click handler and the cancel button to the
 * DialogInterface one, and shows the current status. A layout-change listener scrolls the focused
 * field into view when the dialog shrinks, as when the soft keyboard appears. updateStatus is
 * public and can be called again to refresh the status text after the license state changes.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.BrowserHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.licensing.Challenge;
import com.evberel.signature_sdk.R;

import java.util.Timer;
import java.util.TimerTask;

public class LicenseDialog extends AlertDialog implements
	DialogInterface.OnClickListener,
	View.OnClickListener,
	View.OnLayoutChangeListener
{

	// //////////////////////////////////////////////////////////////////////
	// member variables (views)
	// //////////////////////////////////////////////////////////////////////

	private TextView mTextViewStatus;

	/**
	 * Both request buttons send their clicks to onClick(View), which tells them apart by view id.
	 */
	private Button mButtonRequestUsingVoucher;
	private Button mButtonRequestUsingServer;

	private EditText mEditTextServerUrl;
	private EditText mEditTextUsername;
	private EditText mEditTextPassword;

	/**
	 * Stays null when inflation failed; show checks for that before scrolling.
	 */
	ScrollView mDialogScrollView;

	// //////////////////////////////////////////////////////////////////////
	// constructor
	// //////////////////////////////////////////////////////////////////////

	public LicenseDialog()
	{
		// Built on the app-wide current activity, so an activity must be current when the dialog
		// is created.
		super(AppContext.mCurrentActivity);

		// Keeps the keyboard hidden when the dialog opens, even though the dialog contains text
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// get layout view
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_license, null);

		// check inflated view
		if (dialogView == null)
		{
			SIGNificantLog.d("LicenseDialog, dialogView is null!");
			// Returning here leaves every view field null and skips the status text and the cancel
			// button.
			return;
		}
		
		// get resource pointer
		Resources res = AppContext.mResources;

		// set title and view
		setView(dialogView);
		setTitle(res.getString(R.string.opt_license));
		
		// The listener receives the dialog view's size changes, which onLayoutChange uses to
		// follow the soft keyboard.
		dialogView.addOnLayoutChangeListener(this);

		// get view pointers
		mDialogScrollView = (ScrollView) dialogView.findViewById(R.id.sv_licensing);

		mTextViewStatus = (TextView) dialogView.findViewById(R.id.tv_licensing_status);

		mButtonRequestUsingVoucher = (Button) dialogView.findViewById(R.id.btn_licensing_request_using_voucher);
		mButtonRequestUsingVoucher.setOnClickListener(this);
		mButtonRequestUsingServer = (Button) dialogView.findViewById(R.id.btn_licensing_request_using_server);
		mButtonRequestUsingServer.setOnClickListener(this);

		mEditTextServerUrl = (EditText) dialogView.findViewById(R.id.et_licensing_server_url);
		mEditTextUsername = (EditText) dialogView.findViewById(R.id.et_licensing_server_username);
		mEditTextPassword = (EditText) dialogView.findViewById(R.id.et_licensing_server_password);

		// get shared preferences information
		String serverUrl = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_url), res.getString(R.string.pref_default_server4_url));
		// The user name and password default to null, which leaves those fields empty. The URL
		// falls back to the default server URL resource.
		String username = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_username), null);
		String password = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_password), null);

		// set shared preferences information to edittexts
		mEditTextServerUrl.setText(serverUrl);
		mEditTextUsername.setText(username);
		mEditTextPassword.setText(password);

		// set the current status
		updateStatus();

		// set button
		setButton(DialogInterface.BUTTON_NEUTRAL, AppContext.mResources.getString(R.string.cancelText), this);
	}

	// //////////////////////////////////////////////////////////////////////
	// public methods
	// //////////////////////////////////////////////////////////////////////

	public void updateStatus()
	{
		if (LicenseHandler.isLicensed())
		{
			mTextViewStatus.setText(AppContext.mResources.getString(R.string.licensing_status_licensed));
			mTextViewStatus.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.licensing_status_licensed));
		}
		else
		{
			mTextViewStatus.setText(AppContext.mResources.getString(R.string.licensing_status_not_licensed));
			mTextViewStatus.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.licensing_status_not_licensed));
		}
		
		// Each status refresh also updates the license combination type, keeping it in step with
		// the licensed state.
		LicenseCombinationHandler.sharedInstance().updateCombinationType();
	}

	// //////////////////////////////////////////////////////////////////////
	// from View.OnClickListener
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v)
	{
		// The two button ids are checked in turn; any other view does nothing.
		if (v.getId() == R.id.btn_licensing_request_using_voucher)
		{
			String challengeString = Challenge.getChallengeAsString();

			// Without a challenge no request URL can be built, so no browser page is opened.
			if (challengeString == null)
			{
				return;
			}

			// The challenge string is appended unchanged to the license request URL resource.
			BrowserHelper.openUrlInBrowser(AppContext.mCurrentActivity, AppContext.mResources.getString(R.string.pref_default_license_request_url) + challengeString);
		}
		else if (v.getId() == R.id.btn_licensing_request_using_server)
		{
			// request license via server
			LicenseHandler.getLicense_v1(
				mEditTextServerUrl.getText().toString(),
				mEditTextUsername.getText().toString(),
				mEditTextPassword.getText().toString());
		}
	}
	
	// //////////////////////////////////////////////////////////////////////
	// from DialogInterface.OnClickListener
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The neutral cancel button is the only DialogInterface button set, so a call here just
		// closes the dialog.
		dismiss();
	}
	
	// //////////////////////////////////////////////////////////////////////
	// from AlertDialog
	// //////////////////////////////////////////////////////////////////////
	
	@Override
	public void show()
	{
		super.show();
		
		if(mDialogScrollView != null)
		{
			// Each time the dialog is shown it starts at the top, whatever was scrolled before.
			mDialogScrollView.scrollTo(0, 0);
		}
	}
	
	// //////////////////////////////////////////////////////////////////////
	// from OnLayoutChangeListener
	// //////////////////////////////////////////////////////////////////////
	
	@Override
	public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		// All-zero bounds mean the view has no size yet, so there is nothing to compare.
		if(left == 0 && top == 0 && right == 0 && bottom == 0)
		{
			return;
		}
		
		final int newHeight = bottom - top;
		final int oldHeight = oldBottom - oldTop;
		// Only a shrink matters. For example, going from height 900 to 600 schedules a scroll,
		// while growing back to 900 does not.
		if(newHeight < oldHeight && mDialogScrollView != null)
		{
			// layout size changed, check if a view has the focus
			View focusedView = getCurrentFocus();
			
			// The target is the bottom edge of the focused view, or of the dialog view when
			// nothing has focus.
			final int scrollTo = focusedView != null ? focusedView.getBottom() : v.getBottom();
			
			// scroll to the focused view (because of soft-keyboard appearance)
			new Timer().schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// A TimerTask runs on the timer's own thread, so the scroll is posted to the
					// UI thread. It happens 250 ms after the layout change.
					AppContext.mCurrentActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mDialogScrollView.scrollTo(0, scrollTo);
						}
					});
				}
			}, 250);
		}
	}
}
