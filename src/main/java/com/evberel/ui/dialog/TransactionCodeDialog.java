/*
 * Drives a transaction-code signing step as a small state machine in which mCurState selects the
 * views and buttons that updateDialogView shows, and setCurState changes it and redraws.
 * setTransactionCodeResult turns a web-service reply into the token-input or error state. The
 * neutral button resends a code through TransactionCodeHandler, and the negative button cancels a
 * pending code and stops auto-stepping. The positive button dismisses and passes the typed code to
 * SignHandler. updateDialogView uses getButton, so state changes must come after show, which also
 * restores a result and a state saved in TransactionCodeHandler.sSavedInstanceState.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ErrorHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import exceptions.WebServiceWrongResultException;

import java.util.Date;

public class TransactionCodeDialog extends AlertDialog implements DialogInterface.OnClickListener {
	/**
	 * The ordinal is what gets saved and restored in show, so reordering the constants changes the
	 * meaning of a saved state. The last constant, currently NONE, is the restore default.
	 */
	public enum TransactionCodeDialogState {
		WaitingForWebServiceCall,
		WaitingForTokenInput,
		WaitingForAlreadySendtTokenInput,
		TransactionCodeCanceled,
		ErrorOccurred,
		NONE
	}

	private TransactionCodeDialogState mCurState;

	private ProgressBar mProgress;
	private LinearLayout mTokenInputLayoutContainer;
	private EditText mTokenInput;
	private TextView mTransactionInformationText, mTransactionId;
	/**
	 * Null when no reply arrived or the reply was an ErrorInfo. Otherwise it holds the last reply,
	 * which may still carry error info.
	 */
	private SendTransactionCodeInformation mTransactionCodeResult;
	/**
	 * Set once a cancel has been confirmed and cleared by the next successful reply; while set,
	 * isTransactionCodeStillValid returns false.
	 */
	private boolean mTransactionCodeCanceled;

	public TransactionCodeDialog(Context context) {
		super(context);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = layoutInflater.inflate(R.layout.dialog_transaction_code_layout, null);

		if (dialogView == null) {
			SIGNificantLog.d("TransactionCodeDialog, dialogView is null!");
			return;
		}

		setView(dialogView);
		setTitle(AppContext.mResources.getString(R.string.dialog_transaction_code_title));

		mTransactionInformationText = dialogView.findViewById(R.id.dialog_transaction_code_information);
		mTransactionId = dialogView.findViewById(R.id.dialog_transaction_code_transaction_id);
		mProgress = dialogView.findViewById(R.id.dialog_transaction_code_progress);
		mTokenInput = dialogView.findViewById(R.id.dialog_transaction_code_token_textview);
		mTokenInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// nothing to do
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// nothing to do
			}

			public void afterTextChanged(Editable s) {
				Button fSignButton = getButton(AlertDialog.BUTTON_POSITIVE);
				if (fSignButton != null) {
					// The sign button is enabled only while a code is typed. setText also fires
					// this watcher, so clearing the field on each state change disables the button
					// again.
					fSignButton.setEnabled(s != null && s.length() > 0);
				}
			}
		});
		mTokenInputLayoutContainer = dialogView.findViewById(R.id.dialog_transaction_code_token_layout);

		// All three buttons route to onClick, but show replaces the neutral button's click
		// handling, so retry never reaches onClick.
		setButton(BUTTON_NEGATIVE, AppContext.mResources.getString(R.string.cancelText), this);
		setButton(BUTTON_NEUTRAL, AppContext.mResources.getString(R.string.retryText), this);
		setButton(BUTTON_POSITIVE, AppContext.mResources.getString(R.string.context_opt_sign), this);

		mCurState = TransactionCodeDialogState.NONE;
		mTransactionCodeCanceled = false;
	}

	public TransactionCodeDialogState getCurState() {
		return mCurState;
	}

	public void setCurState(TransactionCodeDialogState aNewState) {
		mCurState = aNewState;
		updateDialogView();
	}

	public void updateDialogView() {
		Resources tResources = AppContext.mResources;

		String tTransactionId = tResources.getString(R.string.unknown_item);
		switch (mCurState) {
			case WaitingForWebServiceCall :
				mProgress.setVisibility(View.VISIBLE);
				mTokenInputLayoutContainer.setVisibility(View.INVISIBLE);
				mTransactionId.setVisibility(View.INVISIBLE);
				mTokenInput.setVisibility(View.INVISIBLE);
				mTransactionInformationText.setText(tResources.getString(R.string.dialog_transaction_code_get_information));

				mTokenInput.setText("");
				mTransactionId.setText("");

				getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
				getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
				break;
			case WaitingForTokenInput :
			case WaitingForAlreadySendtTokenInput :
				mProgress.setVisibility(View.INVISIBLE);
				mTokenInputLayoutContainer.setVisibility(View.VISIBLE);
				mTransactionId.setVisibility(View.VISIBLE);
				mTokenInput.setVisibility(View.VISIBLE);
				// Both input states share one layout and differ only in the message: a freshly
				// sent code versus one sent earlier.
				if (mCurState == TransactionCodeDialogState.WaitingForTokenInput)
					mTransactionInformationText.setText(tResources.getString(R.string.dialog_transaction_code_token_sendt));
				else
					mTransactionInformationText.setText(tResources.getString(R.string.dialog_transaction_code_token_already_sendt));
				if (mTransactionCodeResult != null) {
					tTransactionId = mTransactionCodeResult.getTransactionId();
				}
				// Example: a reply with transaction ID T1 fills the format string with T1; without
				// a reply the unknown-item text is shown instead.
				mTransactionId.setText(String.format(tResources.getString(R.string.dialog_transaction_code_transaction_id), tTransactionId));
				mTokenInput.setText("");

				Button tRetryButton1 = getButton(AlertDialog.BUTTON_NEUTRAL);
				tRetryButton1.setVisibility(View.VISIBLE);
				// In the input states the neutral button is labelled as resend, while the other
				// states label it retry. Both labels run the same send call.
				tRetryButton1.setText(tResources.getString(R.string.dialog_transaction_code_resend_token));
				getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
				break;
			default :
				mProgress.setVisibility(View.INVISIBLE);
				mTokenInputLayoutContainer.setVisibility(View.INVISIBLE);
				mTransactionId.setVisibility(View.INVISIBLE);
				mTokenInput.setVisibility(View.INVISIBLE);
				if (mCurState == TransactionCodeDialogState.ErrorOccurred) {
					// Only a reply that carries an error message is offered to the SDK. A missing
					// reply or a missing message falls through to the generic fetch-error text.
					if (mTransactionCodeResult != null && mTransactionCodeResult.getErrorInfo() != null && mTransactionCodeResult.getErrorInfo().mErrorMessage != null) {
						String tErrorMessage = mTransactionCodeResult.getErrorInfo().mErrorMessage;
						WebServiceWrongResultException tWebServiceWrongResultException = new WebServiceWrongResultException(tErrorMessage);
						// A true return means the SDK took over the error. The pending code is
						// then cancelled, auto-stepping is stopped and the dialog closes without
						// showing a message.
						if(!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.TransactionCode_Error, WebServiceCall.SendTransactionCode_v2, tWebServiceWrongResultException, WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId())) {
							// display own error message if the SDK has not handled the error
							String tDisplayMessage = ErrorHandler.getSpecificErrorMessage(mTransactionCodeResult.getErrorInfo().mErrorID, tErrorMessage);
							mTransactionInformationText.setText(tDisplayMessage);
						}
						else {
							TransactionCodeHandler.cancelTransactionCode_v1(mTransactionCodeResult != null ? mTransactionCodeResult.getTransactionId() : "");
							AutoSteppingHandler.sAutostepping = false;
							AutoSteppingHandler.sAutosteppingPaused = false;
							super.dismiss();
						}
					} else
						mTransactionInformationText.setText(tResources.getString(R.string.dialog_transaction_code_get_information_error));
				} else
					if (mCurState == TransactionCodeDialogState.TransactionCodeCanceled) {
						mTransactionInformationText.setText(tResources.getString(R.string.dialog_transaction_code_was_canceled));
					}
					else {
						mTransactionInformationText.setText("");
					}

				mTransactionId.setText("");
				mTokenInput.setText("");

				Button tRetryButton2 = getButton(AlertDialog.BUTTON_NEUTRAL);
				tRetryButton2.setVisibility(View.VISIBLE);
				tRetryButton2.setText(tResources.getString(R.string.retryText));
				getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
				break;
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which != BUTTON_POSITIVE) {
			// The code is cancelled on the server only while one is waiting for input. For every
			// non-positive click that reaches here, auto-stepping and its paused flag are reset
			// before closing.
			if ((mCurState == TransactionCodeDialogState.WaitingForTokenInput) | (mCurState == TransactionCodeDialogState.WaitingForAlreadySendtTokenInput)) {
				TransactionCodeHandler.cancelTransactionCode_v1(mTransactionCodeResult != null ? mTransactionCodeResult.getTransactionId() : "");
			}
			AutoSteppingHandler.sAutostepping = false;
			AutoSteppingHandler.sAutosteppingPaused = false;
			super.dismiss();
		}
		else {
			// The dialog is closed first. Then the typed code and the stored reply go to
			// SignHandler together with the current workstep document.
			super.dismiss();
			String tTransactionCode = mTokenInput.getText().toString();
			SignHandler.handleTransactionCodeSignButtonClick(mTransactionCodeResult, tTransactionCode, WorkstepDocumentHandler.mWorkstepDocument);
		}
	}

	public SendTransactionCodeInformation getTransactionCodeResult() {
		return mTransactionCodeResult;
	}

	public void setTransactionCodeResult(AbstractWebServiceResult aTransactionCodeResult) {
		// Example: null or an ErrorInfo leads to ErrorOccurred with the generic message. A
		// SendTransactionCodeInformation without error info leads to WaitingForTokenInput and
		// clears any earlier cancellation. One with error info leads to ErrorOccurred with the
		// server's message.
		if((aTransactionCodeResult == null) || (aTransactionCodeResult instanceof ErrorInfo)) {
			mTransactionCodeResult = null;
		}
		else {
			mTransactionCodeResult = (SendTransactionCodeInformation) aTransactionCodeResult;
		}

		if (mTransactionCodeResult != null && mTransactionCodeResult.getErrorInfo() == null) {
			mTransactionCodeCanceled = false;
			setCurState(TransactionCodeDialogState.WaitingForTokenInput);
		} else {
			setCurState(TransactionCodeDialogState.ErrorOccurred);
		}
	}

	public boolean isTransactionCodeStillValid() {
		boolean tIsCodeValid = !(mTransactionCodeResult == null | mTransactionCodeCanceled);
		if (tIsCodeValid) {
			// Valid only with an expiration time still in the future. An expiry of 10:05 checked
			// at 10:04 is valid; checked at 10:05, or with no expiry at all, it is not.
			tIsCodeValid = mTransactionCodeResult.getExpirationDateTime() != null && new Date().before(mTransactionCodeResult.getExpirationDateTime());
		}

		return tIsCodeValid;
	}

	public void transactionCodeSuccessfullyCanceled() {
		// Called after a cancel succeeded. The flag outlives the state change, so the code stays
		// invalid until a new successful reply arrives.
		mTransactionCodeCanceled = true;
		setCurState(TransactionCodeDialogState.TransactionCodeCanceled);
	}

	public void show() {
		super.show();
		Button tRetryButton1 = getButton(AlertDialog.BUTTON_NEUTRAL);
		// Setting the Button's own listener bypasses the automatic dismiss and onClick. Retry
		// therefore sends a new code for AppMembers.sDocumentView.mAktRect and keeps the dialog
		// open.
		tRetryButton1.setOnClickListener((v) -> TransactionCodeHandler.sendTransactionCode_v2(AppMembers.sDocumentView.mAktRect, true));

		// Restoring happens after super.show so that getButton works. The result is set first so
		// the restored state can show its transaction ID, and the bundle is cleared afterwards so
		// it is used only once.
		if (TransactionCodeHandler.sSavedInstanceState != null && !TransactionCodeHandler.sSavedInstanceState.isEmpty()) {
			setTransactionCodeResult(TransactionCodeHandler.sSavedInstanceState.containsKey("transactionCodeResult") ? (SendTransactionCodeInformation) TransactionCodeHandler.sSavedInstanceState.getParcelable("transactionCodeResult") : null);

			int tMaxValue = TransactionCodeDialogState.values().length - 1;
			// Six constants give a default ordinal of 5, so a bundle without the key restores
			// NONE.
			TransactionCodeDialogState tTransactionDialogState = TransactionCodeDialogState.values()[TransactionCodeHandler.sSavedInstanceState.getInt("transactionDialogStateOrdinal", tMaxValue)];
			setCurState(tTransactionDialogState);
			TransactionCodeHandler.sSavedInstanceState = null;
		}
	}
}
