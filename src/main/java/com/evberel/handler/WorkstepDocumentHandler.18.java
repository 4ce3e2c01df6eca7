package com.evberel.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.ThumbnailListView;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class WorkstepDocumentHandler {

	public static WorkstepDocument mWorkstepDocument;
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
	// Rolling counters shared by the handler methods; their parity steers some branches
	private static int sCounterMod;
	private static int sCounter = 1;

	/**
	 * Shares a signed document from the shared folder, either by email, by "open with" or by "view
	 * in", depending on pDocumentContentNeeded. The SDK listener gets the intent first, and the
	 * system chooser or target activity is used only when the listener returns false.
	 */
	public static void sendDocument(
			final String pFilenameSignedDoc,
			final String pFilenameSignedDoc4Save2GoogleDriveAdditionalDocument,
			final DocumentContentNeeded4 pDocumentContentNeeded) {
		boolean callbackReturnValue = false;
		// Without a file name there is nothing to share, so the user sees a toast and no intent is
		// built.
		if (pFilenameSignedDoc == null) {
			int counter = sCounter + 43;
			sCounterMod = counter % 128;
			SIGNificantLog.e("Significant",
					"DocumentImage, SendDocument, No Signed Document to send. unable to find file",
					null);
			SIGNificantToast.makeText(AppContext.mContext,
					R.string.error_no_file_2_send, Toast.LENGTH_LONG).show();
			return;
		}
		File file = SIGNificantFileProvider.getSharedFolder();
		File fileSigDoc = new File(file, pFilenameSignedDoc);
		// The second file is optional and is resolved in the same shared folder as the main
		// document.
		File fileSigDocAdditional4GDrive = pFilenameSignedDoc4Save2GoogleDriveAdditionalDocument != null ? new File(
				file, pFilenameSignedDoc4Save2GoogleDriveAdditionalDocument)
				: null;
		SIGNificantLog.d("DocumentImage, SendDocument, Filename: "
				+ pFilenameSignedDoc);
		ArrayList<File> files = new ArrayList<File>();
		// Only files that exist on disk are attached, so the list can hold zero, one or two
		// entries.
		if (fileSigDoc.exists()) {
			files.add(fileSigDoc);
		}
		if (fileSigDocAdditional4GDrive != null) {
			int counter = sCounterMod + 101;
			sCounter = counter % 128;
			if (fileSigDocAdditional4GDrive.exists()) {
				files.add(fileSigDocAdditional4GDrive);
			}
		}
		Intent intent = new Intent();
		String callbackIntentTitle = AppContext.mCurrentActivity
				.getString(R.string.opt_send_title) + ":";
		boolean isSendEmail = pDocumentContentNeeded == DocumentContentNeeded4.Save4Send;
		String emailIntentAaction = "android.intent.action.SEND_MULTIPLE";
		// For "open with", SEND_MULTIPLE is kept only when both files exist. With a single file
		// the plain SEND action is used instead.
		if (!isSendEmail) {
			if (pDocumentContentNeeded == DocumentContentNeeded4.Save4OpenWith) {
				int counter = sCounter + 125;
				sCounterMod = counter % 128;
				callbackIntentTitle = AppContext.mCurrentActivity
						.getString(R.string.opt_open_with_title);
				intent.setType("application/pdf");
				if (files.size() > 1) {
					int counter2 = sCounterMod + 15;
					sCounter = counter2 % 128;
				} else {
					emailIntentAaction = "android.intent.action.SEND";
				}
				intent.setAction(emailIntentAaction);
				SIGNificantLog.i("Significant",
						"DocumentImage, SendDocument, preparing open with ...!");
			} else if (pDocumentContentNeeded == DocumentContentNeeded4.Save4ViewIn) {
				callbackIntentTitle = AppContext.mCurrentActivity
						.getString(R.string.opt_view_in_title);
				// "View in" replaces the intent with a fresh ACTION_VIEW intent, so anything set
				// on the earlier instance is dropped.
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("application/pdf");
				SIGNificantLog
						.i("Significant",
								"DocumentImage, SendDocument, preparing view in ...!");
			}
		} else {
			int counter = sCounter + 31;
			sCounterMod = counter % 128;
			// Email sharing uses text/plain so that mail apps pick up the subject and body extras.
			// The action depends on how many files were attached.
			intent.setType("text/plain");
			intent.setAction(files.size() <= 1 ? "android.intent.action.SEND"
					: emailIntentAaction);
			intent.putExtra("android.intent.extra.SUBJECT",
					GeneralUtils.getEmailSubjectText());
			intent.putExtra("android.intent.extra.TEXT",
					GeneralUtils.getEmailBodyText());
			SIGNificantLog
					.i("Significant",
							"DocumentImage, SendDocument, preparing send to ...!");
		}
		// A view intent can carry only one data URI, so only the first file is handed over. The
		// other modes attach the whole list.
		if (pDocumentContentNeeded == DocumentContentNeeded4.Save4ViewIn) {
			SIGNificantFileProvider.prepareViewIntentForShareFile(intent,
					files.get(0));
		} else {
			SIGNificantFileProvider.prepareSendIntentForShareFiles(intent,
					files);
		}
		// A true return means the host app handled the intent itself, and nothing is started here.
		if (pDocumentContentNeeded == DocumentContentNeeded4.Save4Send) {
			callbackReturnValue = SdkEventListenerWrapper.sharedInstance()
					.onSendDocument(intent);
		} else if (pDocumentContentNeeded == DocumentContentNeeded4.Save4OpenWith) {
			callbackReturnValue = SdkEventListenerWrapper.sharedInstance()
					.onOpenDocumentWith(intent);
		} else if (pDocumentContentNeeded == DocumentContentNeeded4.Save4ViewIn) {
			int counter = sCounterMod + 83;
			sCounter = counter % 128;
			callbackReturnValue = SdkEventListenerWrapper
					.sharedInstance().onViewDocumentIn(intent);
		}
		if (!callbackReturnValue) {
			// With no target package, the user picks an app from a chooser. If the listener set a
			// package, that activity is started directly, and a missing activity is reported as an
			// SDK error instead of crashing.
			if (intent.getPackage() == null) {
				AppContext.mCurrentActivity.startActivity(Intent
						.createChooser(intent, callbackIntentTitle));
				return;
			}
			try {
				AppContext.mCurrentActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				SIGNificantLog
						.e("Significant",
								"DocumentImage, SendDocument, startActivity didn't find the Activity supplied by the Callback onSendDocument!",
								e);
				SdkEventListenerWrapper
						.sharedInstance()
						.onSDKError(
								ApplicationEventListener.SDKError.ActivityNotFound,
								e, null);
				return;
			}
			int counter = sCounter + 125;
			sCounterMod = counter % 128;
		}
	}

	/**
	 * Shares a zip file by email. The path is used as given and is not resolved against the shared
	 * folder.
	 */
	public static void sendDocumentZip(final String pFilenameZip,
			final DocumentContentNeeded4 pDocumentContentNeeded) {
		int counter = sCounterMod + 39;
		int counterMod = counter % 128;
		sCounter = counterMod;
		if (counter % 2 == 0) {
			int unreachable = 91 / 0;
		}
		if (pFilenameZip == null) {
			counterMod += 67;
			sCounterMod = counterMod % 128;
			SIGNificantLog
					.e("Significant",
							"DocumentImage, SendDocumentZip, No Document zip-file to send. unable to find files",
							null);
			SIGNificantToast.makeText(AppContext.mContext,
					R.string.error_no_file_2_send, Toast.LENGTH_LONG).show();
			return;
		}
		// Only Save4Send and SaveOnly are accepted. Any other mode shows an export error and
		// nothing is shared.
		if (pDocumentContentNeeded != DocumentContentNeeded4.Save4Send
				&& pDocumentContentNeeded != DocumentContentNeeded4.SaveOnly) {
			SIGNificantLog.e("Significant",
					"DocumentImage, SendDocumentZip, wrong document content mode", null);
			SIGNificantToast.makeText(AppContext.mContext,
					R.string.error_export_document, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		String callbackIntentTitle = AppContext.mCurrentActivity
				.getString(R.string.opt_send_title) + ":";
		intent.setType("text/plain");
		intent.putExtra("android.intent.extra.SUBJECT",
				GeneralUtils.getEmailSubjectText());
		intent.putExtra("android.intent.extra.TEXT",
				GeneralUtils.getEmailBodyText());
		SIGNificantLog.i("Significant",
				"DocumentImage, SendDocument, attache file://" + pFilenameZip
						+ " zur mail!");
		SIGNificantFileProvider.prepareSendIntentForShareFile(intent, new File(
				pFilenameZip));
		boolean callbackReturnValue = SdkEventListenerWrapper.sharedInstance()
				.onSendDocument(intent);
		// If the listener consumed the intent, no chooser or activity is started.
		if (callbackReturnValue) {
			return;
		}
		if (intent.getPackage() == null) {
			int counter2 = sCounterMod + 43;
			sCounter = counter2 % 128;
			AppContext.mCurrentActivity.startActivity(Intent.createChooser(
					intent, callbackIntentTitle));
		} else {
			try {
				AppContext.mCurrentActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				SIGNificantLog
						.e("Significant",
								"DocumentImage, SendDocument, startActivity didn't find the Activity supplied by the Callback onSendDocument!",
								e);
				SdkEventListenerWrapper
						.sharedInstance()
						.onSDKError(
								ApplicationEventListener.SDKError.ActivityNotFound,
								e, null);
			}
		}
	}

	/**
	 * Clears the document view and shows a background image instead. Passing true for
	 * pClearAktWorkstep also drops the current workstep document.
	 */
	public static void detachDocumentFromView(final boolean pClearAktWorkstep,
			final int pResIDBackgroundBitmap) {
		if (pClearAktWorkstep) {
			int counter = sCounterMod + 99;
			sCounter = counter % 128;
			mWorkstepDocument = null;
		}
		if (AppMembers.sDocumentView != null) {
			SIGNificantLog
					.d("DocumentImage, detachDocumentFromView, detache View!");
			// Open editors are closed before the view is reset, so that no editor keeps working on
			// pages that are about to disappear.
			closeAllEditors(EditMode.none, false);
			File fileWorkstepDocLinks = new File(
					AppContext.mContext.getFilesDir(), "recentWorkstepDocLinks");
			// Page bitmaps are deleted only when there is no document list and no recent-links
			// file. Otherwise the bitmaps may still be needed, so only the references are dropped.
			if (mWorkstepDocumentList == null) {
				int counter = sCounterMod + 85;
				sCounter = counter % 128;
				if (!fileWorkstepDocLinks.exists()) {
					int counter2 = sCounterMod + 57;
					sCounter = counter2 % 128;
					SIGNificantLog
							.d("DocumentImage, cleanUpView, dumpe und l\u00f6sche alle alten backgroundbitmaps!");
					TouchImageViewPager documentView = AppMembers.sDocumentView;
					documentView
							.setBitmapRefVector(DocumentImage
									.deleteBitmapRefVector(documentView
											.getBitmapRefVector()));
				} else {
					SIGNificantLog
							.d("DocumentImage, cleanUpView, nulle nur alle alten backgroundbitmaps und l\u00f6sche sie nicht!");
				}
			} else {
				SIGNificantLog
						.d("DocumentImage, cleanUpView, nulle nur alle alten backgroundbitmaps und l\u00f6sche sie nicht!");
			}
			int resIdBackgroundBitmap = pResIDBackgroundBitmap;
			// The value -1 selects the idle logo that matches the app type, and marks the
			// background as Idle.
			if (resIdBackgroundBitmap == -1) {
				if (AppContext.isClientApp()) {
					int counter = sCounter + 121;
					sCounterMod = counter % 128;
					if (counter % 2 != 0) {
						throw null;
					}
					resIdBackgroundBitmap = R.drawable.logo_idle_significant;
				} else {
					resIdBackgroundBitmap = R.drawable.logo_idle_evberel;
				}
				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Idle;
			} else if (resIdBackgroundBitmap == R.raw.import_help) {
				int counter = sCounter + 65;
				sCounterMod = counter % 128;
				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Help;
			}
			Bitmap bitmapBackground = BitmapFactory.decodeResource(
					AppContext.mResources, resIdBackgroundBitmap);
			// When the idle logo is disabled, the logo bitmap is freed and replaced by an empty
			// ARGB_8888 bitmap of the same size. This keeps the page dimensions unchanged.
			if (!AppContext.mResources
					.getBoolean(R.bool.pref_default_show_idle_logo)
					&& AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Idle) {
				int counter = sCounterMod + 81;
				sCounter = counter % 128;
				if (counter % 2 == 0) {
					int width = bitmapBackground.getWidth();
					int height = bitmapBackground.getHeight();
					Bitmaps.dumpBitmap(bitmapBackground);
					Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					throw null;
				}
				int width = bitmapBackground.getWidth();
				int height = bitmapBackground.getHeight();
				Bitmaps.dumpBitmap(bitmapBackground);
				bitmapBackground = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
			}
			// The view is reset to one page: a single background bitmap, with page index 1 of 1.
			AppMembers.sDocumentView.setBitmapRefVector(new Vector<>());
			AppMembers.sDocumentView
					.setAdapter(new TouchImageViewPagerAdapter(bitmapBackground));
			AppMembers.sDocumentView.setAktBitmapIndex(1, 1);
			// All overlays (rects, picture rects, text annotations, form groups, reading rects)
			// are replaced with empty lists, so nothing from the old document is drawn over the
			// background.
			AppMembers.sDocumentView.mRects = new ArrayList<>();
			AppMembers.sDocumentView.mPictureRects = new ArrayList<>();
			AppMembers.sDocumentView.mTextAnnotations = new ArrayList<>();
			AppMembers.sDocumentView
					.setPdfFormsGroups(new ArrayList<>());
			AppMembers.sDocumentView.mReadingRects = new ArrayList<>();
			AppContext.getDocumentImage().refreshDocumentTitle();
			AppContext.getDocumentImage().setWorkstepIconsVisibility(false);
			// The value -1 for both arguments updates the navigation bar as if no document were
			// loaded.
			DocumentImage.updateNavigationBar(-1, -1);
			if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
				int counter = sCounter + 121;
				sCounterMod = counter % 128;
				if (counter % 2 != 0) {
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer
							.reset();
					throw null;
				}
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer
						.reset();
			}
		}
	}

	/**
	 * Finishes a workstep. A null id means the current document, and an unknown id is logged and
	 * ignored.
	 */
	static void finishWorkstep_v1(final String pWorkstepId) {
		WorkstepDocument workstepDocument;
		if (pWorkstepId != null) {
			workstepDocument = findWorkstepDocumentById(pWorkstepId);
			if (workstepDocument == null) {
				SIGNificantLog
						.e("finishWorkstep: There is no workstep with workstepId: "
								+ pWorkstepId, null);
				return;
			}
		} else {
			workstepDocument = mWorkstepDocument;
			if (workstepDocument == null) {
				return;
			}
		}
		// Finishing goes ahead only when the policy explicitly allows FinishDocument. Each link in
		// the chain may be null.
		if (workstepDocument.mWorkstepInfo != null
				&& workstepDocument.mWorkstepInfo.mPolicyInfo != null
				&& workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null
				&& workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions
						.get(CurrentPossibleActionTypes.FinishDocument)) {
			WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
			workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
			workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
			// A client app that is online and holding a non-syncable workstep finishes on the
			// server through a background FinishWorkstep_v2 task. All other cases finish offline
			// below.
			if (!AppMembers.sIsOffline && workstepDocument.isNotSyncable()) {
				int counter = sCounterMod + 105;
				sCounter = counter % 128;
				if (AppContext.isClientApp()) {
					AppMembers.sOfflineResult = null;
					// Any earlier web service task is removed before the new one is created and
					// stored in the same static field.
					DocumentImage.mAsyncWebServiceTask = GeneralUtils
							.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
					SIGNificantLog
							.d("FinishWorkstep_v1, start des backgroundtasks!");
					DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
							DocumentImage.sConfigChangeAwareAsyncTaskHandler);
					DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument
							.getWorkstepIdOnServer();
					// Authentication and the URL prefix are set on the shared web service before
					// the task is given that service.
					WebService.setAuthInRequestHeaderProperties(
							workstepDocument.mURLpre,
							workstepDocument.mServerUsername,
							workstepDocument.mServerPassword,
							workstepDocument, false);
					AppMembers.sWebService
							.setRequestHeaderPropertiesAndCustomQueryParams(
									AppMembers.sRequestHeaderProperties,
									AppMembers.sCustomQueryParams);
					AppMembers.sWebService
							.setURLpre(workstepDocument.mURLpre);
					DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
					DocumentImage.mAsyncWebServiceTask
							.setTransactionInformationXMLString(new TransactionInformation(
									workstepDocument).toXMLString());
					DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
							.getString(R.string.progressDialogFinishWorkstep_v1Message);
					DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
							.getString(R.string.progressDialogFinishWorkstep_v1Title);
					DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<>();
					DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
							.add(workstepWebserviceRequestData);
					DocumentImage.mAsyncWebServiceTask
							.execute(new WebServiceCall[]{WebServiceCall.FinishWorkstep_v2});
					return;
				}
			}
			File flExportDirOfflineStandalonePDF = AbsoluteFile
					.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument
							.getWorkstepId());
			File fileOfflineBitmap2Read = new File(
					flExportDirOfflineStandalonePDF,
					workstepDocument.getLastOfflineFileName() + ".pdf");
			// The annotations are copied before offlineTextAnnotate runs, so the standalone step
			// still sees the original list.
			ArrayList textAnnotationsTemp = new ArrayList<>(
					workstepWebserviceRequestData.mTextAnnotations);
			TextAnnotateHandler.offlineTextAnnotate(
					workstepWebserviceRequestData, workstepDocument);
			if (AppContext.isStandaloneApp()) {
				int counter = sCounterMod + 105;
				sCounter = counter % 128;
				if (counter % 2 == 0) {
					int unreachable = 74 / 0;
				}
				// A standalone app writes the text annotations into the PDF. The input and output
				// are the same file path.
				if (!textAnnotationsTemp.isEmpty()) {
					File fileSigDoc = new File(flExportDirOfflineStandalonePDF,
							workstepDocument.getLastOfflineFileName()
									+ ".pdf");
					try {
						StandaloneWorkstepHandler.textAnnotateDocument(
								fileOfflineBitmap2Read,
								workstepDocument.getDocument().mDocumentPassword,
								true, textAnnotationsTemp, fileSigDoc);
					} catch (Exception e) {
						// If writing the annotations fails, an error dialog is shown and the
						// workstep is undone on the UI thread. The code then still continues to
						// offlineFinish.
						e.printStackTrace();
						DialogHelper.removeProgressDialog();
						Bundle bundle = new Bundle();
						bundle.putString(
								"TITLETEXT",
								AppContext.mResources
										.getString(R.string.error_generic));
						bundle.putString(
								"MESSAGETEXT",
								AppContext.mResources
										.getString(R.string.error_textannot_standalone_workstep));
						DialogHandler.getInstance().showGenericDialog(
								GenericSimpleDialog.DialogType.TOTALLY_GENERIC,
								bundle);
						AppContext.mCurrentActivity
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										undoWorkstep_v1();
									}
								});
					}
				}
			}
			offlineFinish(workstepWebserviceRequestData, workstepDocument);
			// The thumbnails show only the current document, so they are refreshed only when the
			// finished workstep is that document.
			if (workstepDocument == mWorkstepDocument) {
				int counter = sCounterMod + 109;
				sCounter = counter % 128;
				ThumbnailListView thumbnailListView = ThumbnailHandler.sharedInstance().mThumbnailListView;
				if (counter % 2 == 0) {
					int unreachable = 62 / 0;
				}
				if (thumbnailListView != null) {
					ThumbnailHandler.sharedInstance().mThumbnailListView
							.update();
				}
			}
			int counter = sCounter + 85;
			sCounterMod = counter % 128;
			if (counter % 2 != 0) {
				throw null;
			}
			return;
		}
		// If the policy data is present but finishing is not allowed, this is logged separately
		// from the case where the policy data is missing.
		if (workstepDocument.mWorkstepInfo != null
				&& workstepDocument.mWorkstepInfo.mPolicyInfo != null
				&& workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null) {
			SIGNificantLog
					.e("finishWorkstep: Workstep is not allowed to be finished, maybe it is already finished or not all required tasks are done.",
							null);
			return;
		}
		SIGNificantLog
				.e("finishWorkstep: There was a problem finishing the workstep, because not all workstep related variables are set.",
						null);
	}
}
