package com.evberel.handler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcelable;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.EditMode;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.SigType;
import com.evberel.enums.TransactionModeType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.Draw;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.SignatureParams;
import com.evberel.helper.inappbilling.InAppBillingHelper;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.pdf.signature.SignatureCryptographicDataCertificate;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetServerInformationResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareDummyWebServiceConnectionTask;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.Signature;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;
import com.evberel.workstepcontroller.signature.SigFieldPosition;
import com.evberel.workstepcontroller.signature.SignatureConfig;
import com.evberel.workstepcontroller.signature.TransactionCodeSignatureValues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Start of every signature job: a tap on a signature field or task, the menu's sign item and the
 * SDK's capture calls come here. The handler decides which screen takes the signature (capture
 * screen, transaction code dialog or remote signature screens), turns the result into a sign
 * request and decides whether it goes to the server at once (online) or is applied to the local
 * workstep and synced later (offline).
 */
public class SignHandler
{
	/**
	 * Request code under which DocumentImage.onActivityResult hands back the capture screen's result.
	 */
	public static final int REQUEST_CODE_CAPTURE_SIGNATURE = 1;

	/**
	 * The signature screens a signature field can be signed with.
	 */
	public enum SignatureScreen
	{
		/**
		 * getSignatureScreen picks one of these for each field; CaptureSignature is the fallback.
		 */
		CaptureSignature,
		TransactionCode,
		RemoteSignature
	}

	/**
	 * A sign request that waits for the server connection check (immediate sign, remote signature).
	 */
	private static WorkstepWebserviceRequestData sPendingSignRequestData;
	/**
	 * Only one request waits at a time: a new check replaces what is stored here. Both are taken
	 * and cleared by the result handlers.
	 */
	private static WorkstepDocument sPendingSignWorkstepDocument;

	//region Start of a signature
	/**
	 * Lets the user place a new (adhoc) signature field with the next tap on the page.
	 */
	public static void prepareCaptureSignature()
	{
		// Without a document or a shown page nothing happens and no hint appears.
		if ((WorkstepDocumentHandler.mWorkstepDocument != null)
				&& (AppMembers.sDocumentView != null) && (AppMembers.sDocumentView.getCurrentItem() >= 0))
		{
			AppMembers.sDocumentView.mCreateNewAktRect = true;
			SIGNificantToast.makeText(AppContext.mContext, R.string.hint_adhoc_signature, 1).show();
		}
	}

	/**
	 * Everything that has to be done when a signature task is clicked: the task's page is shown,
	 * its field becomes the current one and, if asked for, its signature is captured.
	 *
	 * @param clickedTask the clicked signature task
	 * @param startSigning true if the signature is to be entered at once
	 * @return doc ref number and page number (1-based) of the task
	 */
	public static SIGNificantDataPair<Integer, Integer> taskClicked(Task clickedTask, boolean startSigning)
	{
		int pageNumber = clickedTask.getCorrespondingPage();
		// getCorrespondingPage is 1-based, setPageBitmap takes a 0-based index: page 3 is index 2.
		AppContext.getDocumentImage().setPageBitmap(pageNumber - 1, clickedTask.getDocRefNumber(), ZoomMode.FullPage);
		// All these editors are closed in one call by OR-ing their flag numbers into one mask.
		WorkstepDocumentHandler.closeSomeEditors((EditMode.CreateNewSignRect.getNumber() | EditMode.Formfilling.getNumber()
				| EditMode.FreehandAnnotation.getNumber() | EditMode.Textannotation.getNumber()
				| EditMode.PictureAnnotation.getNumber() | EditMode.ThumbnailShow.getNumber()), true);
		AppMembers.sDocumentView.switchToRectWithId(clickedTask.mID);

		// A disabled or completed task only shows its field; nothing is captured.
		if (startSigning && clickedTask.mIsEnabled && !clickedTask.isCompleted())
		{
			captureSignature();
		}
		return new SIGNificantDataPair<>(clickedTask.getDocRefNumber(), pageNumber);
	}

	/**
	 * Same as captureSignature(false): a sync comes first where the field needs one.
	 */
	public static void captureSignature()
	{
		captureSignature(false);
	}

	/**
	 * Starts the signing of the current signature field (AppMembers.sDocumentView.mAktRect).
	 *
	 * @param afterSync true when called after the sync that an immediate sign, a bio verification
	 *                  or a remote signature needs before signing
	 */
	public static void captureSignature(boolean afterSync)
	{
		WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
		if ((workstepDocument == null) || (AppMembers.sDocumentView == null))
		{
			SIGNificantLog.d("SignHandler, captureSignature: no document or document view");
			return;
		}
		SignatureRectangle rect = AppMembers.sDocumentView.mAktRect;
		// The view's empty rect counts as no selection. A disabled or completed field is refused,
		// so a signed field is never signed twice here.
		if ((rect == null) || (rect == AppMembers.sDocumentView.mEmptyRect) || (rect.mId == null) || !rect.mIsEnabled || rect.mIsCompleted)
		{
			SIGNificantLog.d("SignHandler, captureSignature: no signable signature field selected");
			return;
		}

		// the host app may veto the capture
		EvberelBoolean hostDecision = SdkEventListenerWrapper.sharedInstance().onCaptureSignature(workstepDocument.getWorkstepId(), rect.mId);
		// Only an explicit False stops the capture; any other answer lets it go on.
		if (hostDecision == EvberelBoolean.False)
		{
			SIGNificantLog.d("SignHandler, captureSignature: declined by the host app");
			return;
		}
		if (SdkEventListenerWrapper.sharedInstance().onDeviceNotAllowedToSign())
		{
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DEVICE_IS_NOT_ALLOWED_TO_SIGN);
			return;
		}

		Sig sig = findSig(workstepDocument, rect.mId);
		SignatureScreen screen = getSignatureScreen(rect);

		// these signatures are signed on the server, so the document has to be synced first
		PostSyncAction syncFirst = getSyncBeforeSigningAction(screen, sig);
		// afterSync skips this branch; without it the call made after the sync would start another
		// sync.
		if (!afterSync && (syncFirst != null))
		{
			SIGNificantLog.d("SignHandler, captureSignature: sync before signing, then " + syncFirst);
			Action2CallAfterSyncHandler.setAction2CallAfterSync(syncFirst);
			// Signing resumes through the stored post-sync action once the sync is done.
			WorkstepDocumentHandler.syncWorkstepDocument(workstepDocument, true, true);
			return;
		}

		switch (screen)
		{
			case TransactionCode:
				// The dialog opens first, then the request for the code is sent.
				AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_TRANSACTION_CODE);
				TransactionCodeHandler.sendTransactionCode_v2(rect, false);
				break;
			case RemoteSignature:
				RemoteSignatureHandler.sharedInstance().initWithSignature(rect, sig);
				RemoteSignatureHandler.sharedInstance().startTransactionCodeSigning();
				break;
			default:
				// The finger check applies only to the capture screen; transaction code and remote
				// signature fields skip it.
				if (!AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) && !PenDeviceDetector.isAnyPenActiveAndSupported())
				{
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FINGER_IS_NOT_ALLOWED_TO_SIGN);
					return;
				}
				// A field missing from the signature info gives a null sig and no bio
				// verification.
				openCaptureSignature(workstepDocument, rect, sig != null && sig.mIsBioVerificationEnabled);
				break;
		}
	}

	/**
	 * Which screen signs the field: the transaction code dialog for a transaction code field, the
	 * remote signature screens for a transaction code field in remote signature mode, the capture
	 * screen for every other (handwritten) field.
	 */
	public static SignatureScreen getSignatureScreen(SignatureRectangle rect)
	{
		// Only transactioncode fields can go to another screen; every other type is handwritten.
		if (rect.getSigType() != SigType.transactioncode)
		{
			return SignatureScreen.CaptureSignature;
		}
		if (SignatureParams.getTransactionModeType(rect.mParamsBundle) == TransactionModeType.RemoteSignature)
		{
			return SignatureScreen.RemoteSignature;
		}
		return SignatureScreen.TransactionCode;
	}

	/**
	 * The action to run after the sync that has to come before signing, or null if the field
	 * can be signed without it.
	 */
	static PostSyncAction getSyncBeforeSigningAction(SignatureScreen screen, Sig sig)
	{
		// A standalone app never syncs before signing.
		if (AppContext.isStandaloneApp())
		{
			return null;
		}
		if (screen == SignatureScreen.RemoteSignature)
		{
			return PostSyncAction.SignRemoteSignatureAfterSync;
		}
		// The transaction code dialog signs without a prior sync.
		if (screen != SignatureScreen.CaptureSignature)
		{
			return null;
		}
		// Bio verification is checked before immediate sign, so a bio field on an immediate-sign
		// connection gets the bio action.
		if ((sig != null) && sig.mIsBioVerificationEnabled)
		{
			return PostSyncAction.SignBioVerificationSignatureField;
		}
		if (isImmediateSignConnection())
		{
			return PostSyncAction.SignSignatureFieldForImmediateSign;
		}
		return null;
	}

	/**
	 * Opens the capture screen for the given field; its result comes back with request code 1.
	 */
	private static void openCaptureSignature(WorkstepDocument workstepDocument, SignatureRectangle rect, boolean bioVerification)
	{
		// Only one capture screen at a time; a second call while one is running does nothing.
		if (AppMembers.sIntentIsRunning)
		{
			return;
		}
		Intent intent = new Intent(AppContext.mCurrentActivity, CaptureSignature.class);
		intent.putExtra(CaptureSignature.BUNDLE_AKT_RECT_ID, rect.mId);
		intent.putExtra(CaptureSignature.BUNDLE_AKT_WORKSTEP_ID, workstepDocument.getWorkstepId());
		intent.putExtra(CaptureSignature.BUNDLE_DPI, workstepDocument.getCurrentDPI());
		intent.putExtra(CaptureSignature.BUNDLE_BIO_VERIFICATION, bioVerification);

		RectF docRect = rect.getDocRect();
		// Without a doc rect the position extras are left out.
		if (docRect != null)
		{
			intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCLEFT, docRect.left);
			intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCTOP, docRect.top);
			intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCRIGHT, docRect.right);
			intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCBOTTOM, docRect.bottom);
		}
		if (rect.mParamsBundle != null)
		{
			intent.putExtra(CaptureSignature.BUNDLE_SIGPOSITIONING, SignatureParams.getSigPositioning(rect.mParamsBundle));
			intent.putExtra(CaptureSignature.BUNDLE_FIELDDESCRIPTOR, SignatureParams.getSigFieldDescriptorText(rect.mParamsBundle));
		}

		// the page behind the field is shown in the capture screen
		BitmapReference pageReference = getPageBitmapReference(workstepDocument, rect);
		if ((pageReference != null) && (pageReference.getPath2File() != null))
		{
			intent.putExtra(CaptureSignature.BUNDLE_BACKGROUND_IMAGE_PATH, pageReference.getPath2File());
		}

		// Set before the start, so a second call during the start is refused; reset below if no
		// screen can be started.
		AppMembers.sIntentIsRunning = true;
		AppMembers.sDocumentView.setClickable(false);
		try
		{
			AppContext.mCurrentActivity.startActivityForResult(intent, REQUEST_CODE_CAPTURE_SIGNATURE);
		}
		catch (ActivityNotFoundException e)
		{
			// Both flags are undone, or the view would stay unclickable and no capture could start
			// again.
			SIGNificantLog.w("SignHandler, capture screen not found", e);
			AppMembers.sIntentIsRunning = false;
			AppMembers.sDocumentView.setClickable(true);
		}
	}
	//endregion

	//region Results of the signature screens
	/**
	 * Handles the result of the capture screen (request code 1). A bio verification signature
	 * arrives here too, with the extra status = BIO_VERIFICATION_REQUEST while the capture screen
	 * stays open and waits for the answer of the server.
	 *
	 * @return true if a sign request was made
	 */
	public static boolean handleOnActivityResultCaptureSignature(Intent data, int resultCode, WorkstepDocument workstepDocument)
	{
		// a cancelled or skipped capture changes nothing
		if ((resultCode != Activity.RESULT_OK) || (data == null))
		{
			return false;
		}
		if (AppMembers.sDocumentView == null)
		{
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SIGNATURE_RESULT_DOCUMENT_VIEW_ERROR);
			return false;
		}
		String rectId = data.getStringExtra(CaptureSignature.INTENT_BUNDLE_AktRectId);
		String workstepId = data.getStringExtra(CaptureSignature.INTENT_BUNDLE_AktWorkstepId);
		// A result from another workstep is refused; a result without a workstep id is taken for
		// the current document.
		if ((workstepDocument == null) || (workstepId != null && !workstepId.equals(workstepDocument.getWorkstepId())))
		{
			SIGNificantLog.d("SignHandler, capture result for another document: " + workstepId);
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SIGNATURE_RESULT_OTHER_DOCUMENT_ERROR);
			return false;
		}
		SignatureRectangle rect = findRect(workstepDocument, rectId);
		SignatureDataContainer signatureData = readSignatureDataContainer(data);
		if ((rect == null) || (signatureData == null) || (signatureData.getSignatureData() == null))
		{
			SIGNificantLog.d("SignHandler, capture result without field or signature data, rect id: " + rectId);
			return false;
		}
		// The default -1 makes a result without the status extra count as a finished capture.
		boolean bioVerification = data.getIntExtra(CaptureSignature.INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, -1) == CaptureSignature.BIO_VERIFICATION_REQUEST;
		// The host app hears of the result only for a finished capture, not while a bio
		// verification waits for the server.
		if (!bioVerification)
		{
			SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(workstepDocument.getWorkstepId(), rect.mId, Activity.RESULT_OK);
		}

		WorkstepWebserviceRequestData requestData = createCaptureSignRequestData(data, rect, signatureData, workstepDocument);
		// Must be set before sign, which reads it to skip the connection check and to go online.
		requestData.mUseBioVerification = bioVerification;
		sign(requestData, workstepDocument);
		return true;
	}

	/**
	 * The sign button of the transaction code dialog: signs the current field with the code.
	 */
	public static void handleTransactionCodeSignButtonClick(SendTransactionCodeInformation transactionCodeInformation, String transactionCode, WorkstepDocument workstepDocument)
	{
		if ((workstepDocument == null) || (AppMembers.sDocumentView == null) || (transactionCodeInformation == null))
		{
			SIGNificantLog.d("SignHandler, transaction code sign: no document or no transaction");
			return;
		}
		SignatureRectangle rect = AppMembers.sDocumentView.mAktRect;
		if ((rect == null) || (rect.mId == null))
		{
			SIGNificantLog.d("SignHandler, transaction code sign: no signature field selected");
			return;
		}
		// createSignRequestData fills the shared parts; the transaction code fields are set on
		// top.
		WorkstepWebserviceRequestData requestData = createSignRequestData(rect, workstepDocument, new Date());
		requestData.mSignatureConfig.mSigType = SigType.transactioncode;
		requestData.mSignatureConfig.mSignatureData = new SignatureDataContainer(true);
		requestData.mSignatureConfig.mTransactionCodeSignatureValues = new TransactionCodeSignatureValues();
		requestData.mSignatureConfig.mTransactionCodeSignatureValues.transactionId = transactionCodeInformation.getTransactionId();
		requestData.mSignatureConfig.mTransactionCodeSignatureValues.transactionToken = transactionCode;
		// The transaction id goes into both the signature config and the request.
		requestData.mTransactionId = transactionCodeInformation.getTransactionId();
		sign(requestData, workstepDocument);
	}

	/**
	 * The sign button of the remote signature screen: the remote signature is signed on the
	 * server only, so the connection is checked first (handleDummyRemoteSignatureSignResult).
	 */
	public static void handleTransactionCodeRemoteSignatureSignButtonClick(Bitmap signatureImage, String devicePassword, String otp, Date signingTime,
			String transactionId, WorkstepDocument workstepDocument)
	{
		SignatureRectangle rect = RemoteSignatureHandler.sharedInstance().mSignatureRectangle;
		if ((workstepDocument == null) || (rect == null))
		{
			SIGNificantLog.d("SignHandler, remote signature sign: no document or no signature field");
			// The remote signature screen is told the sign call failed.
			RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
			return;
		}
		// A missing signing time falls back to now.
		WorkstepWebserviceRequestData requestData = createSignRequestData(rect, workstepDocument, signingTime != null ? signingTime : new Date());
		requestData.mSignatureConfig.mSigType = SigType.transactioncode;
		requestData.mSignatureConfig.mSignatureData = new SignatureDataContainer(true);
		requestData.mSignatureConfig.mSignatureImage = signatureImage;
		requestData.mSignatureConfig.mTransactionCodeSignatureValues = new TransactionCodeSignatureValues();
		requestData.mSignatureConfig.mTransactionCodeSignatureValues.transactionId = transactionId;
		requestData.mSignatureConfig.mAdditionalInformationConfigValues = new AdditionalInformationConfigValues();
		requestData.mSignatureConfig.mAdditionalInformationConfigValues.mDalnedorDevicePassword = devicePassword;
		requestData.mSignatureConfig.mAdditionalInformationConfigValues.mDalnedorOtp = otp;
		requestData.mTransactionId = transactionId;
		// No offline path here: this request always goes through the connection check.
		startServerConnectionCheck(requestData, workstepDocument, DummyWebServiceConnectionAction.RemoteSignature);
	}

	/**
	 * Answer of the connection check before an immediate sign: reachable sends the signature,
	 * otherwise the user is told and the field stays unsigned.
	 */
	public static void handleImmediateSignResult(AbstractWebServiceResult result)
	{
		// Both pending values are taken and cleared first, so a second answer finds null and
		// cannot sign again.
		WorkstepWebserviceRequestData requestData = takePendingSignRequestData();
		WorkstepDocument workstepDocument = takePendingSignWorkstepDocument();
		// isServerReachable comes first, so the offline flag is updated even when nothing is
		// pending.
		if (isServerReachable(result) && (requestData != null) && (workstepDocument != null))
		{
			onlineSign(requestData, workstepDocument);
			return;
		}
		SIGNificantLog.d("SignHandler, immediate sign: server not reachable");
		// The pending post-sync action is dropped and the field deselected; the user starts again.
		Action2CallAfterSyncHandler.clear();
		if (AppMembers.sDocumentView != null)
		{
			AppMembers.sDocumentView.unsetAktRect();
		}
		DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.IMMEDIATE_SIGN_WEBSERVICE_UNAVAILABLE);
	}

	/**
	 * Answer of the connection check before a remote signature sign call.
	 */
	public static void handleDummyRemoteSignatureSignResult(AbstractWebServiceResult result)
	{
		WorkstepWebserviceRequestData requestData = takePendingSignRequestData();
		WorkstepDocument workstepDocument = takePendingSignWorkstepDocument();
		if (isServerReachable(result) && (requestData != null) && (workstepDocument != null))
		{
			onlineSign(requestData, workstepDocument);
			return;
		}
		SIGNificantLog.d("SignHandler, remote signature: server not reachable");
		RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
		// The remote signature is not stored offline; the field stays unsigned.
		DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.REMOTE_SIGNATURE_WEBSERVICE_UNAVAILABLE);
	}
	//endregion

	//region Online or offline
	/**
	 * Online (sent to the server at once) or offline (applied to the local workstep and synced
	 * later), as the other workstep actions decide: online only when the app is online and the
	 * document has nothing left to sync. A bio verification is always online, an immediate sign
	 * connection checks the server first.
	 */
	public static boolean isOnlineSign(WorkstepWebserviceRequestData requestData, WorkstepDocument workstepDocument)
	{
		// A standalone app always signs offline.
		if (AppContext.isStandaloneApp())
		{
			return false;
		}
		// Bio verification needs the server's answer, so it is online even when the app is marked
		// offline.
		if (requestData.mUseBioVerification)
		{
			return true;
		}
		// A document with unsynced changes signs offline, so this signature joins them in the next
		// sync.
		return !AppMembers.sIsOffline && workstepDocument.isNotSyncable();
	}

	private static void sign(WorkstepWebserviceRequestData requestData, WorkstepDocument workstepDocument)
	{
		// The connection check comes before the online or offline choice; bio verification goes on
		// directly.
		if (!requestData.mUseBioVerification && isImmediateSignConnection())
		{
			startServerConnectionCheck(requestData, workstepDocument, DummyWebServiceConnectionAction.ImmediateSign);
		}
		else if (isOnlineSign(requestData, workstepDocument))
		{
			onlineSign(requestData, workstepDocument);
		}
		else
		{
			// the text annotations go first, so the signature binds to a document holding them
			TextAnnotateHandler.offlineTextAnnotate(requestData, workstepDocument);
			offlineSign(requestData, workstepDocument);
			// Only an open thumbnail list is refreshed.
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
			{
				ThumbnailHandler.sharedInstance().mThumbnailListView.update();
			}
		}
	}

	private static boolean isImmediateSignConnection()
	{
		// Only client apps; the preference falls back to the resource default when never set.
		return AppContext.isClientApp() && AppContext.mPreferences.getBoolean(
				AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection),
				AppContext.mResources.getBoolean(R.bool.pref_default_immediate_sign_connection));
	}

	/**
	 * Sends the signature to the server (SignWorkstepDocument_v2); the answer goes to
	 * ConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult, which stores it offline when the
	 * server cannot be reached.
	 */
	public static void onlineSign(WorkstepWebserviceRequestData requestData, WorkstepDocument workstepDocument)
	{
		// The task held in mAsyncWebServiceTask goes through removeAsyncWebServiceTask before it
		// is replaced.
		DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
		SIGNificantLog.d("SignHandler, SignWorkstepDocument_v2, start of the background task");
		// A result left by an earlier offline sign is cleared before the online call.
		AppMembers.sOfflineResult = null;
		DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		// The server's workstep id, not the local getWorkstepId.
		DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();
		DocumentImage.mAsyncWebServiceTask.mWorkstepDocument = workstepDocument;
		DocumentImage.mAsyncWebServiceTask.mWebService = createWebService(workstepDocument);
		DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
		DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogSignMessage);
		DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogSignTitle);
		ArrayList<WorkstepWebserviceRequestData> requestDataList = new ArrayList<WorkstepWebserviceRequestData>();
		requestDataList.add(requestData);
		DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = requestDataList;
		DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.SignWorkstepDocument_v2);
	}

	/**
	 * Applies the signature to the local workstep: the signature is drawn into the page image, the
	 * field is completed and the sign request is stored for the next sync.
	 */
	public static void offlineSign(WorkstepWebserviceRequestData requestData, WorkstepDocument workstepDocument)
	{
		// Incomplete input returns silently; nothing is changed.
		if ((requestData == null) || (requestData.mSignatureConfig == null) || (workstepDocument == null))
		{
			return;
		}
		SignatureRectangle rect = findRect(workstepDocument, requestData.mSignatureConfig.mSignatureID);
		if (rect == null)
		{
			SIGNificantLog.w("SignHandler, offlineSign: signature field " + requestData.mSignatureConfig.mSignatureID + " not found");
			return;
		}
		// The current page's state in the view is written back and saved before the signature
		// changes the document.
		if (AppMembers.sDocumentView != null)
		{
			SIGNificantDataPair<Integer, Integer> docRefAndPageIndex = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
			WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument, docRefAndPageIndex.getValue(), docRefAndPageIndex.getKey());
		}
		// One new name serves both the page image and the saved workstep, so the two match.
		String fullFilenameWithoutExtension = workstepDocument.generateNewOfflineFilename();

		drawSignatureIntoPage(requestData, rect, workstepDocument, fullFilenameWithoutExtension);

		// Completed and disabled, so captureSignature refuses this field from now on.
		rect.mIsCompleted = true;
		rect.mIsEnabled = false;
		rect.setSignatureData(requestData.mSignatureConfig.mSignatureData);

		// The stored request is marked as a sign call for the next sync.
		requestData.mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;
		// Skipped for a standalone app, which never signs online.
		if (!AppContext.isStandaloneApp())
		{
			requestData.generateTransactionInformation(workstepDocument);
		}
		workstepDocument.setWorkstepWebserviceRequestData(requestData);
		workstepDocument.mWorkstepInfo.offlineCompleteSignature(rect);
		ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();

		// Saved after every state change above, so the file holds the completed field and the
		// request.
		WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, fullFilenameWithoutExtension);

		// The offline result goes through the same result handler as a server answer.
		AppMembers.sOfflineResult = WebServiceResult.SignedWorkstepDocument_v1;
		if (!AppContext.isStandaloneApp())
		{
			DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);
			Task task = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(rect.mId);
			SdkEventListenerWrapper.sharedInstance().didFinishTask(task);
		}
	}

	/**
	 * Signs the flattened document of a standalone workstep with the local certificate.
	 */
	public static void standaloneSignAfterFlattened(File flattenedDocument)
	{
		// Only in a standalone app and for an existing file; otherwise nothing happens.
		if (!AppContext.isStandaloneApp() || (flattenedDocument == null) || !flattenedDocument.exists())
		{
			return;
		}
		SignatureCryptographicDataCertificate cryptographicData = new SignatureCryptographicDataCertificate();
		cryptographicData.mCertificateResourceId = R.raw.democertificate;
		String password = (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null)
				? WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword : null;
		try
		{
			// The same file is input and output, so the signed result replaces the flattened file.
			StandaloneWorkstepHandler.signFlattenedDocument(flattenedDocument, password, true, cryptographicData, flattenedDocument);
		}
		catch (Exception e)
		{
			// A failed sign is only logged; the caller is not told.
			SIGNificantLog.e("Significant", "SignHandler, standaloneSignAfterFlattened failed", e);
		}
	}
	//endregion

	/**
	 * Whether the capture screen shows the "signed with" note, and why. Only an unpaid app
	 * (powered-by text) without a signature subscription shows it, unless the workstep was signed
	 * as one of the free worksteps.
	 */
	public static ShowSignedWithResult getShowSignedWithResult(boolean wsSignedForFree)
	{
		// A paid app or a subscriber never shows the note; this returns the same constant as a
		// free sign.
		if (!LicenseCombinationHandler.sharedInstance().showPoweredByText() || InAppBillingHelper.sharedInstance().hasValidSignatureSubscription())
		{
			return ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable;
		}
		if (wsSignedForFree)
		{
			return ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable;
		}
		// Inventory not loaded reports a missing subscription; loaded reports used-up free signs.
		if (!InAppBillingHelper.sharedInstance().isInventoryAvailable())
		{
			return ShowSignedWithResult.DoBecauseNotSubscribed;
		}
		return ShowSignedWithResult.DoBecauseNoMoreFreeWorkstepSignsAvailable;
	}

	//region Helpers
	private static Sig findSig(WorkstepDocument workstepDocument, String id)
	{
		// Any missing level of the signature info gives null, as does no match.
		if ((workstepDocument.mWorkstepInfo == null) || (workstepDocument.mWorkstepInfo.mSignaturesInfo == null)
				|| (workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures == null))
		{
			return null;
		}
		for (Sig sig : workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures)
		{
			// Sigs without an id are skipped; the first match wins.
			if ((sig.mId != null) && sig.mId.equals(id))
			{
				return sig;
			}
		}
		return null;
	}

	/**
	 * Searches the document's fields first, then the view's current field; a null id gives null.
	 */
	private static SignatureRectangle findRect(WorkstepDocument workstepDocument, String id)
	{
		if ((workstepDocument.mRects != null) && (id != null))
		{
			for (SignatureRectangle rect : workstepDocument.mRects)
			{
				// id.equals keeps rects with a null id from throwing.
				if (id.equals(rect.mId))
				{
					return rect;
				}
			}
		}
		// an adhoc field is only on the view until it is signed
		if ((AppMembers.sDocumentView != null) && (AppMembers.sDocumentView.mAktRect != null) && (id != null)
				&& id.equals(AppMembers.sDocumentView.mAktRect.mId))
		{
			return AppMembers.sDocumentView.mAktRect;
		}
		return null;
	}

	private static SignatureDataContainer readSignatureDataContainer(Intent data)
	{
		// The file path extra wins over the parcelable when both are set.
		if (data.hasExtra(CaptureSignature.INTENT_BUNDLE_SignatureDataContainerPath))
		{
			return SignatureDataContainer.loadFromFile(data.getStringExtra(CaptureSignature.INTENT_BUNDLE_SignatureDataContainerPath));
		}
		Parcelable container = data.getParcelableExtra(CaptureSignature.INTENT_BUNDLE_SignatureDataContainer);
		// A missing extra or one of another type gives null.
		return container instanceof SignatureDataContainer ? (SignatureDataContainer) container : null;
	}

	private static BitmapReference getPageBitmapReference(WorkstepDocument workstepDocument, SignatureRectangle rect)
	{
		try
		{
			// getPage is 1-based, the lookup takes a 0-based page index. Any failure, such as an
			// index out of range, returns null.
			int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(rect.getPage() - 1, rect.getDocRefNumber());
			return workstepDocument.mBitmapRefVector.get(documentIndex);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The part of a sign request that all signature types share: field, position of an adhoc
	 * field, time and location.
	 */
	private static WorkstepWebserviceRequestData createSignRequestData(SignatureRectangle rect, WorkstepDocument workstepDocument, Date signingTime)
	{
		WorkstepWebserviceRequestData requestData = new WorkstepWebserviceRequestData();
		requestData.mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;
		requestData.mDocRefNumber = rect.getDocRefNumber();
		requestData.mLocalTimeInUtc = signingTime;
		if (AppMembers.sDocumentView != null)
		{
			// The view's text annotations travel with every sign request; the offline path applies
			// them before the signature.
			requestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
		}

		Signature signature = new Signature();
		signature.mSignatureID = rect.mId;
		signature.mSigType = rect.getSigType();
		signature.mSignatureIsAdhoc = rect.isSignatureAdhoc();
		// Only an adhoc field with a doc rect gets a position.
		if (signature.mSignatureIsAdhoc && (rect.getDocRect() != null))
		{
			// an adhoc field is placed by its position in points from the upper left page corner
			float dpi = workstepDocument.getCurrentDPI();
			SigFieldPosition position = new SigFieldPosition();
			position.x = Calculate.Pixel2Points(rect.getDocRect().left, dpi);
			position.y = Calculate.Pixel2Points(rect.getDocRect().top, dpi);
			position.width = Calculate.Pixel2Points(rect.getDocRect().width(), dpi);
			position.height = Calculate.Pixel2Points(rect.getDocRect().height(), dpi);
			position.PageNr = rect.getPage();
			position.mDocRefNumber = rect.getDocRefNumber();
			// Matches the origin of the converted values, which are taken from left and top.
			position.ReferenceCorner = PositionReferenceCorner.Upper_Left.name();
			signature.mPositionOfSigField = position;
		}
		signature.mSignatureConfig = new SignatureConfig();
		signature.mSignatureConfig.mLocalTimeInUtc = signingTime;
		// The location stays unset when there is no listener.
		if (LocationHandler.sLocationListener != null)
		{
			signature.mSignatureConfig.mLocationLatitude = LocationHandler.sLocationListener.getLatitude();
			signature.mSignatureConfig.mLocationLongitude = LocationHandler.sLocationListener.getLongitude();
		}
		requestData.mSignatureConfig = signature;
		return requestData;
	}

	private static WorkstepWebserviceRequestData createCaptureSignRequestData(Intent data, SignatureRectangle rect, SignatureDataContainer signatureData,
			WorkstepDocument workstepDocument)
	{
		WorkstepWebserviceRequestData requestData = createSignRequestData(rect, workstepDocument, new Date());
		requestData.mSignatureConfig.mSigType = SigType.biometricsignature;
		signatureData.setUseDemoCertificate(LicenseCombinationHandler.sharedInstance().useDemoCertificate());
		requestData.mSignatureConfig.mSignatureData = signatureData;

		float[] matrixValues = data.getFloatArrayExtra(CaptureSignature.INTENT_BUNDLE_Screen2DocMatrix);
		// A 3x3 matrix has nine values; any other array leaves the request's matrix as it was.
		if ((matrixValues != null) && (matrixValues.length == 9))
		{
			requestData.mScreen2DocMatrix.setValues(matrixValues);
		}
		// Missing extras default to 0, which gives an empty box and then no signature image.
		RectF boundingBox = new RectF(data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxLeft, 0f),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxTop, 0f),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxRight, 0f),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxBottom, 0f));
		// The box comes in capture screen coordinates and is mapped to document coordinates before
		// the image size is taken from it.
		requestData.mScreen2DocMatrix.mapRect(requestData.mAktSignBoundingRect, boundingBox);
		requestData.mNewDocRect.set(data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocLeft, 0f),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocTop, 0f),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocRight, 0f),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocBottom, 0f));

		int[] colors = data.getIntArrayExtra(CaptureSignature.INTENT_BUNDLE_SignatureColors);
		// colors may be null; drawPackets then uses the preference color.
		requestData.mSignatureConfig.mSignatureImage = createSignatureImage(signatureData.getSignatureData(), colors, requestData.mScreen2DocMatrix,
				requestData.mAktSignBoundingRect);
		return requestData;
	}

	/**
	 * Draws the strokes of the signature (screen coordinates of the capture screen) through the
	 * screen-to-document matrix onto a transparent image of the signature's bounding box.
	 */
	private static Bitmap createSignatureImage(Packet[] packets, int[] colors, Matrix screen2Doc, RectF docBoundingBox)
	{
		// Sizes are rounded: a box 120.4 by 40.6 gives an image of 120 by 41.
		int width = Math.round(docBoundingBox.width());
		int height = Math.round(docBoundingBox.height());
		// An empty or degenerate signature gives no image rather than an exception.
		if ((packets == null) || (packets.length == 0) || (width <= 0) || (height <= 0))
		{
			return null;
		}
		try
		{
			Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			image.eraseColor(Color.TRANSPARENT);
			Canvas canvas = new Canvas(image);
			// Moves the box's top left to the image's 0,0. With a box at left 200, top 300, a
			// stroke at document point 210,305 lands on pixel 10,5.
			canvas.translate(-docBoundingBox.left, -docBoundingBox.top);
			drawPackets(canvas, packets, colors, screen2Doc);
			return image;
		}
		catch (OutOfMemoryError e)
		{
			// A large box can exhaust memory; the sign goes on without an image.
			SIGNificantLog.w("SignHandler, no memory for the signature image", e);
			return null;
		}
	}

	private static void drawPackets(Canvas canvas, Packet[] packets, int[] colors, Matrix screen2Doc)
	{
		int[] colorPerPacket = colors;
		// One color per packet is needed. A null or mismatched array, for example two colors for
		// three packets, is replaced by the preference color for all.
		if ((colorPerPacket == null) || (colorPerPacket.length != packets.length))
		{
			colorPerPacket = new int[packets.length];
			// A preference value that is not a valid color string makes parseColor throw.
			Arrays.fill(colorPerPacket, Color.parseColor(AppContext.mPreferences.getString(
					AppContext.mResources.getString(R.string.pref_key_sigcolor), AppContext.mResources.getString(R.string.pref_default_sigcolor))));
		}
		// A thickness preference that is not a number makes Float.valueOf throw.
		float thickness = Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_sigthickness),
				AppContext.mResources.getString(R.string.pref_default_sigthickness)));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// save and restore keep the matrix from staying on the canvas after these strokes.
		canvas.save();
		canvas.concat(screen2Doc);
		// The ArrayList is a copy, so changes to the list leave the packets array untouched.
		Draw.rePaintSignature(canvas, paint, new Path(), new ArrayList<Packet>(Arrays.asList(packets)), colorPerPacket, thickness, 0f, 0f);
		canvas.restore();
	}

	/**
	 * The page image of the field gets the signature (or, without strokes, the signature image)
	 * and is saved under the new offline file name.
	 */
	private static void drawSignatureIntoPage(WorkstepWebserviceRequestData requestData, SignatureRectangle rect, WorkstepDocument workstepDocument,
			String fullFilenameWithoutExtension)
	{
		// In a standalone app or without a shown page the image is left as it is; offlineSign
		// still completes the field.
		if (AppContext.isStandaloneApp() || (AppMembers.sDocumentView == null) || (AppMembers.sDocumentView.getCurView() == null))
		{
			return;
		}
		// A mutable copy is needed because a Canvas cannot draw into an immutable bitmap.
		Bitmap pageBitmap = Bitmaps.convertToMutable(AppMembers.sDocumentView.getCurView().getBitmap(), Bitmaps.sBitmapOpts.inPreferredConfig);
		if (pageBitmap == null)
		{
			SIGNificantLog.w("SignHandler, offlineSign - page bitmap is null");
			return;
		}
		Canvas canvas = new Canvas(pageBitmap);
		SignatureDataContainer signatureData = requestData.mSignatureConfig.mSignatureData;
		// Strokes are redrawn when there are any; otherwise the prepared image, such as a remote
		// signature's, fills the field.
		if ((requestData.mSignatureConfig.mSigType == SigType.biometricsignature) && (signatureData != null)
				&& (signatureData.getSignatureData() != null) && (signatureData.getSignatureData().length > 0))
		{
			drawPackets(canvas, signatureData.getSignatureData(), null, requestData.mScreen2DocMatrix);
		}
		else if ((requestData.mSignatureConfig.mSignatureImage != null) && (rect.getDocRect() != null))
		{
			// A null source draws the whole image, stretched to the doc rect.
			canvas.drawBitmap(requestData.mSignatureConfig.mSignatureImage, null, rect.getDocRect(), null);
		}

		// The extension comes from GfxFormats.png, so a name x becomes x.png.
		File pageFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk(fullFilenameWithoutExtension) + "." + GfxFormats.png);
		FileOutputStream output = null;
		try
		{
			output = new FileOutputStream(pageFile);
			// PNG is lossless; the quality value is ignored for it.
			pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// On a write failure the page reference keeps pointing at the old image.
			return;
		}
		finally
		{
			GeneralUtils.closeQuietly(output);
		}
		BitmapReference pageReference = getPageBitmapReference(workstepDocument, rect);
		if (pageReference != null)
		{
			// From here on the page reference points at the signed image on disk.
			pageReference.setCached2Disk(true);
			pageReference.setPath2File(pageFile.getAbsolutePath());
		}
	}

	private static WebService createWebService(WorkstepDocument workstepDocument)
	{
		// The headers are set before the WebService takes AppMembers.sRequestHeaderProperties.
		WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword,
				workstepDocument, false);
		return new WebService(workstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
	}

	/**
	 * Asks the server for its information before a sign that has to be online; the answer comes
	 * back to handleImmediateSignResult or handleDummyRemoteSignatureSignResult.
	 */
	private static void startServerConnectionCheck(WorkstepWebserviceRequestData requestData, WorkstepDocument workstepDocument, DummyWebServiceConnectionAction action)
	{
		// Stored before the task starts, so the answer finds them whenever it comes.
		sPendingSignRequestData = requestData;
		sPendingSignWorkstepDocument = workstepDocument;
		ConfigChangeAwareDummyWebServiceConnectionTask task = new ConfigChangeAwareDummyWebServiceConnectionTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler,
				createWebService(workstepDocument), action);
		// Marks the call as GetServerInformation_v1, whose result type isServerReachable checks.
		task.mLastWebServiceCall = WebServiceCall.GetServerInformation_v1;
		task.execute();
	}

	private static boolean isServerReachable(AbstractWebServiceResult result)
	{
		// the server's answer is the connection state of the app
		AppMembers.sIsOffline = !(result instanceof GetServerInformationResult);
		return !AppMembers.sIsOffline;
	}

	private static WorkstepWebserviceRequestData takePendingSignRequestData()
	{
		// Take and clear, so each pending request is handed out only once.
		WorkstepWebserviceRequestData requestData = sPendingSignRequestData;
		sPendingSignRequestData = null;
		return requestData;
	}

	private static WorkstepDocument takePendingSignWorkstepDocument()
	{
		WorkstepDocument workstepDocument = sPendingSignWorkstepDocument;
		sPendingSignWorkstepDocument = null;
		return workstepDocument;
	}
	//endregion
}
