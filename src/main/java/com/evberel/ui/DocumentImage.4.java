package com.evberel.ui;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FileExplorerHelper;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;
import com.evberel.webservice.result.SendTransactionCodeInformation;

public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		View.OnDragListener, View.OnTouchListener, ActivityCompat.OnRequestPermissionsResultCallback {

	// control-flow counters
	private static int sFlowCounter;
	private static int sFlowCounterNext;

	private boolean mAlreadyRootDetected = false;
	private boolean mAlreadyHookDetected = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		SIGNificantLog.d("Documentimage, onActivityResult!");
		// The current activity, the app setup and the dialog fragment manager are set again before
		// any result is handled, because the handlers called below rely on these shared members.
		AppContext.mCurrentActivity = this;
		AppContext.mCurrentDocumentImage = this;
		doAppSetup();

		// This flag is cleared in onPause, so it is only true between a result arriving and the
		// next pause.
		AppMembers.sIntentIsRunning = false;
		AppMembers.sOnActivityForResultCalled = true;
		DialogHandler.getInstance().setFragmentManager(this);

		UsedPermission tmpUsedPermission;
		switch (requestCode){
			case 1:{
				// capture signature
				if (AppMembers.sDocumentView != null){
					AppMembers.sDocumentView.setClickable(true);
				}
				switch (resultCode){
					case RESULT_OK:{
						Bundle extras = data.getExtras();
						String aktWorkstepId = extras.getString("com.evberel.signature.ibundle_aktWorkstepId");
						// the document shown when the result arrived is handed to the sign handler
						final WorkstepDocument mWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
						// The displayed workstep is replaced only when its id differs from the one
						// in the result extras and a document with that id is found; otherwise the
						// current one stays on screen.
						if (WorkstepDocumentHandler.mWorkstepDocument == null || WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() == null
								|| !WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId().equals(aktWorkstepId)){
							SIGNificantLog.d("Currently displayed workstep is null or is not the signed one");
							WorkstepDocument requestedDocument = WorkstepDocumentHandler.findWorkstepDocumentById(aktWorkstepId);
							if (requestedDocument != null){
								WorkstepDocumentHandler.mWorkstepDocument = requestedDocument;
								WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true, true);
								SIGNificantLog.d("Correct workstep found and loaded to screen.");
							}
						}

						if (AppMembers.sDocumentView != null){
							// Posting to the view queue runs the capture handling after the view
							// has processed the reload above, instead of inside this callback.
							AppMembers.sDocumentView.post(() -> SignHandler.handleOnActivityResultCaptureSignature(data, resultCode, mWorkstepDocument));
						}
						break;
					}
					case RESULT_CANCELED:{
						SIGNificantLog.d("onActivityResult, Activity.RESULT_CANCELED");
						if (AppMembers.sDocumentView != null){
							AppMembers.sDocumentView.unsetAktRect();
							AppMembers.sDocumentView.unsetPictureRect();
						}
						if (WorkstepDocumentHandler.mWorkstepDocument == null || WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() == null){
							SIGNificantLog.d("onActivityResult, REQUESTCODECAPTURE, workstep document oder workstepid sind null!");
						}else{
							SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(),
									AppMembers.sDocumentView.mAktRect.mId,
									Activity.RESULT_CANCELED);
						}
						// Cancelling the capture ends auto-stepping before the next step is
						// requested, so autoStepNext sees it as neither active nor paused.
						AutoSteppingHandler.sAutostepping = false;
						AutoSteppingHandler.sAutosteppingPaused = false;
						AutoSteppingHandler.autoStepNext();
						break;
					}
					case 1:
					// Result codes 1 and 2 report the document as loaded to screen with a null
					// server id when no workstep is current, then continue auto-stepping.
					case 2:{
						SdkManager.sharedInstance().onDocumentLoadedToScreen(WorkstepDocumentHandler.mWorkstepDocument != null
								? WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer() : null, false);
						AutoSteppingHandler.autoStepNext();
						break;
					}
					default:
						break;
				}
				break;
			}
			case 12:
			case 13:{
				PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				break;
			}
			case 11:{
				// remote signature
				if (AppMembers.sDocumentView != null){
					AppMembers.sDocumentView.setClickable(true);
				}

				switch (resultCode){
					case RESULT_OK:{
						if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null){
							SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(),
									AppMembers.sDocumentView.mAktRect.mId,
									Activity.RESULT_OK);
						}
						break;
					}
					case RESULT_CANCELED:{
						SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");
						if (AppMembers.sDocumentView != null){
							AppMembers.sDocumentView.unsetAktRect();
						}
						if (WorkstepDocumentHandler.mWorkstepDocument == null || WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() == null){
							SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: workstep document or workstepid is null!");
						}else{
							SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(),
									AppMembers.sDocumentView.mAktRect.mId,
									Activity.RESULT_CANCELED);
						}

						// Same reset as for a cancelled signature capture: auto-stepping is
						// switched off and unpaused before the next step is requested.
						AutoSteppingHandler.sAutostepping = false;
						AutoSteppingHandler.sAutosteppingPaused = false;
						AutoSteppingHandler.autoStepNext();
						break;
					}
					case 2:{
						AutoSteppingHandler.autoStepNext();
						break;
					}
				}
				break;
			}
			case 14:{
				if (resultCode == RESULT_OK){
					if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)){
						new DeviceUuidFactory(this);
					}
				}
				break;
			}
			case 15:{
				QrCodeHelper.getInstance().onActivityResult(requestCode, resultCode, data);
				break;
			}
			case 16:{
				FileExplorerHelper.getInstance().onActivityResult(requestCode, resultCode, data);
				break;
			}
			case 17:{
				// storage permission changed in the settings
				if (PermissionsHandler.sharedInstance().mUsedPermissions != null){
					tmpUsedPermission = null;
					// Only the first entry of type READ_EXTERNAL_STORAGE or
					// MANAGE_EXTERNAL_STORAGE is replayed; later matches are ignored.
					for (UsedPermission tmpUsedPermissionItem : PermissionsHandler.sharedInstance().mUsedPermissions){
						if (tmpUsedPermissionItem.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE) ||
								tmpUsedPermissionItem.isOfType(Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
							tmpUsedPermission = tmpUsedPermissionItem;
							break;
						}
					}

					if (tmpUsedPermission != null){
						// A grant result is rebuilt for each permission name from the current
						// grant state, because returning from the settings screen delivers no
						// permission result. The final true argument passes this synthetic
						// callback to the permissions handler.
						int[] tmpGrantResults = new int[tmpUsedPermission.mPermissionNames.length];
						for (int i = 0; i < tmpGrantResults.length; i++){
							tmpGrantResults[i] = PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(this, tmpUsedPermission.mPermissionNames[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
						}
						PermissionsHandler.sharedInstance().onRequestPermissionsResult(tmpUsedPermission.mRequestCode, tmpUsedPermission.mPermissionNames, tmpGrantResults, true);
					}
				}
				break;
			}
			case 3:
			case 5:
			case 6:{
				AttachAndAppendHandler.onActivityResult(requestCode, resultCode, data);
				break;
			}
			case 8:
			case 9:{
				LockPatternHandler.onActivityResult(requestCode, resultCode, data);
				break;
			}
			default:{
				switch (resultCode){
					case RESULT_OK:{
						SIGNificantLog.d("onActivityResult, unknown Activity.RESULT_OK, requestcode: " + requestCode);
						break;
					}
					case RESULT_CANCELED:{
						SIGNificantLog.d("onActivityResult, unknown Activity.RESULT_CANCELED");
						break;
					}
					default:
						break;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause(){
		// The document is saved from the view before the active document is written to the
		// preferences, so the preferences refer to the state just saved.
		super.onPause();
		LocationHandler.onPause();
		AppMembers.sOnActivityForResultCalled = false;
		SIGNificantLog.d("DocumentImage, onPause!");
		if (AppMembers.sDocumentView != null){
			if (WorkstepDocumentHandler.mWorkstepDocument != null){
				WorkstepDocument mWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
				// The page index and reference number come from the current workstep, so what is
				// saved is the page shown when the activity paused.
				WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
			}
		}

		updateActiveDocumentToPrefs();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);

		SIGNificantLog.d("DocumentImage, onSaveInstanceState!");

		// The detection flags are stored with the instance state so that a recreated activity
		// keeps them and does not start out false again.
		savedInstanceState.putBoolean("already_root_detected", mAlreadyRootDetected);
		savedInstanceState.putBoolean("already_hook_detected", mAlreadyHookDetected);
		// The link map and folder lists are written to files as well as to the bundle, so they are
		// also kept when the bundle is not restored.
		WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

		FolderHandler.saveFolderList2File();
		FolderHandler.saveFolderCategoryList2File();

		if (WorkstepDocumentHandler.mWorkstepDocumentList != null && !WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty()){
			// -1 is stored when no workstep is current. The key is left out when the list is null
			// or empty.
			savedInstanceState.putInt("WorkstepDocIndex", WorkstepDocumentHandler.mWorkstepDocument != null ? WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(WorkstepDocumentHandler.mWorkstepDocument) : -1);
		}

		savedInstanceState.putBoolean("offline", AppMembers.sIsOffline);
		savedInstanceState.putBundle("Action2CallAfterSyncParams", Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters);

		// The visibility constants of the annotation bars are stored as plain ints, so each bar
		// can be set back to the same state.
		savedInstanceState.putInt("mIsEditTextAnnotationGuiVisible", (findViewById(R.id.TextAnnotationBar).getVisibility()));
		savedInstanceState.putInt("mIsEditFreehandAnnotationGuiVisible", findViewById(R.id.freehand_annotation_container).getVisibility());
		savedInstanceState.putInt("mIsEditPictureAnnotationGuiVisible", findViewById(R.id.picture_annotation_container).getVisibility());

		FreehandAnnotationHandler.sharedInstance().onSaveInstanceState(savedInstanceState);

		if (AppMembers.sDocumentView != null){
			// current page
			if (AppMembers.sDocumentView.getCurrentItem() >= 0){
				// A negative current item is not stored, so the key is absent instead of holding
				// an invalid page.
				savedInstanceState.putInt("Seite", AppMembers.sDocumentView.getCurrentItem());
			}

			// create new adhoc signsignature?
			savedInstanceState.putBoolean("create_new_adhoc_signrect", AppMembers.sDocumentView.mCreateNewAktRect);
			savedInstanceState.putBoolean("create_new_adhoc_pictrect", AppMembers.sDocumentView.mCreateNewPictureRect);

			WorkstepDocumentHandler.onSaveInstanceState(savedInstanceState);
			// save the current bg image type for the next opening
			savedInstanceState.putString("backgroundImageType", AppMembers.sDocumentView.mBackgroundImageType.name());
		}

		if (AppMembers.sRequestHeaderProperties != null && (AppMembers.sRequestHeaderProperties.size() > 0)){
			// The keys and values are taken from the same map with no change in between, so the
			// two arrays stay in the same order and can be paired again by index.
			String[] keysArray = new String[AppMembers.sRequestHeaderProperties.size()];
			String[] keys = AppMembers.sRequestHeaderProperties.keySet().toArray(keysArray);

			String[] valuesArray = new String[AppMembers.sRequestHeaderProperties.size()];
			String[] values = AppMembers.sRequestHeaderProperties.values().toArray(valuesArray);

			savedInstanceState.putStringArray("ReqHeaderPropertyKeys", keys);
			savedInstanceState.putStringArray("ReqHeaderPropertyValues", values);

			// Only the keys are logged; the header values are not written to the log.
			for (int i = 0; i < keys.length; i++){
				SIGNificantLog.d("onSaveInstanceState, saving RequestHeaderProperties: key: '" + keys[i] + "'");
			}
		}

		// auth
		savedInstanceState.putBoolean("AuthSetFromMe", AppMembers.sAuthSetFromMe);
		savedInstanceState.putString("CustomQueryParams", AppMembers.sCustomQueryParams);
		savedInstanceState.putString("sessionId", AppMembers.sSessionId);

		// save information about active form field
		savedInstanceState.putParcelable("activeFormField", FormFillingHandler.sharedInstance().getActiveFormField());

		boolean tmpIsWorkstepSpecific;
		// False when the navigation drawer does not exist yet.
		tmpIsWorkstepSpecific = NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null && NavigationDrawerHandler.sharedInstance().mNavigationDrawer.getTabWorkstepSpecific();

		savedInstanceState.putBoolean("isWorkstepSpecific", tmpIsWorkstepSpecific);

		// -----------------
		// Thumbnail-Related save variables
		// -----------------
		if (ThumbnailHandler.sharedInstance().mThumbnailListView != null){
			// Stored only when the thumbnail list exists; otherwise the key is absent.
			savedInstanceState.putInt("thumbnaillist_visibility", ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility());
		}
		savedInstanceState.putBoolean("autostep_active", AutoSteppingHandler.sAutostepping);
		savedInstanceState.putBoolean("autostep_paused", AutoSteppingHandler.sAutosteppingPaused);

		savedInstanceState.putInt("average_thumbnail_width", ThumbnailHandler.sharedInstance().mAverageThumbnailWidth);

		// -----------------
		// Presentation layer save variables
		// -----------------
		savedInstanceState.putSerializable("license_combination_type", LicenseCombinationHandler.sharedInstance().getLicenseType());
		savedInstanceState.putSerializable("server_licensed_state", LicenseCombinationHandler.sharedInstance().getServerLicensedState());
		// Every link in this chain (drawer, tab view adapter, first tab fragment, list adapter)
		// may be missing or of another type. Any failure stores -1 for the last opened folder, so
		// saving the state never aborts here.
		try{
			NavigationDrawerTabPagerAdapter tmpNavigationDrawerTabPagerAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter();
			WorkstepDocumentTabFragment tmpWorkstepDocumentTabFragment = (WorkstepDocumentTabFragment) tmpNavigationDrawerTabPagerAdapter.getItem(0);
			NavigationDrawerWorkstepAdapter tmpNavigationDrawerWorkstepAdapter = (NavigationDrawerWorkstepAdapter) tmpWorkstepDocumentTabFragment.getListAdapter();
			savedInstanceState.putInt("last_opened_folder", tmpNavigationDrawerWorkstepAdapter.getShownGroup());
		} catch (Exception e){
			savedInstanceState.putInt("last_opened_folder", -1);
		}

		if (FolderHandler.sFolderList != null){
			savedInstanceState.putParcelableArrayList("FolderList", FolderHandler.sFolderList.getContent());
		}
		if (FolderHandler.sFolderCategories != null){
			savedInstanceState.putParcelableArrayList("FolderCategoryList", FolderHandler.sFolderCategories.getCategories());
		}
		savedInstanceState.putParcelable("attachmentType", AttachAndAppendHandler.mChosenAttachmentType);
		savedInstanceState.putParcelable("attachmentMode", AttachAndAppendHandler.mChosenAttachmentMode);
		// Only the absolute path of the temp file is stored.
		if (AttachAndAppendHandler.mTempFile != null){
			savedInstanceState.putString("TempFile", AttachAndAppendHandler.mTempFile.getAbsolutePath());
		}
		savedInstanceState.putString("TempAttachmentId", AttachAndAppendHandler.getTempAttachmentId());
		savedInstanceState.putInt("docRefNumber", AttachAndAppendHandler.mTempDocRefNumber);

		// An explicit null is stored when there is no offline result, so the key is always
		// present.
		if (AppMembers.sOfflineResult != null){
			savedInstanceState.putString("offline_result", AppMembers.sOfflineResult.toString());
		}else{
			savedInstanceState.putString("offline_result", null);
		}

		// A failure while reading the transaction code dialog only skips these two keys; the rest
		// of the bundle is still saved.
		try{
			TransactionCodeDialog tmpTransactionCodeDialog = TransactionCodeHandler.sTransactionCodeDialog;

			SendTransactionCodeInformation tmpSendTransactionCodeInformation = null;
			if (tmpTransactionCodeDialog != null){
				tmpSendTransactionCodeInformation = tmpTransactionCodeDialog.getTransactionCodeResult();
			}
			savedInstanceState.putParcelable("transactionCodeResult", tmpSendTransactionCodeInformation);

			int tmpTransactionDialogStateOrdinal;
			if (tmpTransactionCodeDialog == null){
				// without a dialog the last state is stored
				tmpTransactionDialogStateOrdinal = TransactionCodeDialog.TransactionCodeDialogState.values().length - 1;
			}else{
				tmpTransactionDialogStateOrdinal = tmpTransactionCodeDialog.getCurState().ordinal();
			}
			savedInstanceState.putInt("transactionDialogStateOrdinal", tmpTransactionDialogStateOrdinal);
		} catch (Exception e){
			// the transaction code dialog state is not saved then
		}
		savedInstanceState.putParcelable("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);

		savedInstanceState.putInt("docRefNumber_viewIn", WorkstepDocumentHandler.mDocRefNumberToViewIn);
		KioskAdvertisementHandler.onSavedInstanceState(savedInstanceState);
	}

}
