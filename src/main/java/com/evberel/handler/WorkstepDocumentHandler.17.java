package com.evberel.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.PdfDocument;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// Document save, send and view handling: saving the standalone PDF in its various forms,
// fetching document content from the web service, and handing the resulting files to
// send, open-with or view-in intents.
public class WorkstepDocumentHandler
{
	public static WorkstepDocument mWorkstepDocument;
	public static int mDocRefNumberToViewIn;
	
	/**
	 * Produces the signed and/or flattened PDF from the offline copy under the internal standalone
	 * directory, then either hands the files to a send, open-with or view-in intent, or, for a
	 * plain save, shows a dialog naming the saved path(s). SaveOnly needs storage permission and
	 * stops early without it.
	 */
	private static void standaloneSaveDocument(final DocumentContentNeeded4 saveMode, final SendOrExportFileMode sendOrExportFileMode)
	{		
		if( saveMode == DocumentContentNeeded4.SaveOnly && !PermissionsHandler.sharedInstance().hasStoragePermission() )
		{
			PermissionsHandler.sharedInstance().showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
			return;
		}
		
		File flattenedDocument = null;			

		String signedDocString = null;
		String flattenedDocString = null;

		switch (sendOrExportFileMode) {
			case original:
				SIGNificantLog.d("Significant", "standaloneSaveDocument, original");
				signedDocString = mWorkstepDocument.getDocument().getProcessedFilename();			
			break;
			case flattened:
				SIGNificantLog.d("Significant", "standaloneSaveDocument, flattened");
				flattenedDocString = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
			break;
			case both:
			case flattenedAfterOriginal:
				SIGNificantLog.d("Significant", "standaloneSaveDocument, flattened and original");
				signedDocString = mWorkstepDocument.getDocument().getProcessedFilename();
				flattenedDocString = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
			break;
		}

		// True only when the mode asked for both files; it is fixed before any copying, so the
		// "both saved" dialog still shows if one of the two later fails.
		boolean bothDocumentsOnlySave = (flattenedDocString != null && signedDocString != null) == true? true : false;

		File streamToOriginalSignedDocumentInAppDir;
		String lastOfflineFileName = mWorkstepDocument.getLastOfflineFileName();	

		File absoluteInternalAppDirPath2StandalonePDF = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId());
		// Every output is derived from this single file, named after the last offline file name
		// with ".pdf" appended, e.g. "abc" gives "abc.pdf" in the workstep's standalone folder.
		File offlineSignedDocumentInAppDir = new File(absoluteInternalAppDirPath2StandalonePDF, lastOfflineFileName + ".pdf");

		/** copy signed document */
		if (signedDocString != null)
		{
			// A plain save writes next to the document's own path; every other mode copies into
			// the file provider's shared folder so another app can be granted access.
			if( saveMode == DocumentContentNeeded4.SaveOnly )
			{
				streamToOriginalSignedDocumentInAppDir = new File(mWorkstepDocument.getDocument().getFilePathOnly(), signedDocString);

				try 
				{
					FileHandler.copy(offlineSignedDocumentInAppDir, streamToOriginalSignedDocumentInAppDir, false );

					SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), streamToOriginalSignedDocumentInAppDir );
				}
				catch( IOException e )
				{
					e.printStackTrace();
					SIGNificantLog.e("Significant", "standaloneSaveDocument, SaveOnly, PDF cannot be created!", e);

					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
					// Clearing the name keeps the success dialog below from reporting a file that
					// was not written.
					signedDocString = null;
				}
			}
			else
			{
				streamToOriginalSignedDocumentInAppDir = SIGNificantFileProvider.copySharedFile(offlineSignedDocumentInAppDir, signedDocString);
			}
		}
		else
		{
			streamToOriginalSignedDocumentInAppDir = null;
		}

		/** flatten and save document */
		if (flattenedDocString != null)
		{
			if( saveMode == DocumentContentNeeded4.SaveOnly )
			{
				flattenedDocument = new File( mWorkstepDocument.getDocument().getFilePathOnly(), flattenedDocString);
			}
			else
			{
				flattenedDocument = new File(SIGNificantFileProvider.getSharedFolder(), flattenedDocString );
			}

			try
			{					
				// The flatten runs on the offline copy, not on the just copied original, so a
				// failed copy above does not stop the flattened output.
				boolean linearizePDF_v2 = true;

				PdfDocument pdfDocument = new PdfDocument( offlineSignedDocumentInAppDir.getAbsolutePath(), mWorkstepDocument.getDocument().mDocumentPassword, PdfDocument.PdfSaveMode.Linearized );

				pdfDocument.Flatten( linearizePDF_v2, true ); 

				pdfDocument.SaveToFile(flattenedDocument);

				// The flattened file is passed on for signing only after it has been written to
				// disk.
				SignHandler.standaloneSignAfterFlattened(flattenedDocument);

				if( saveMode == DocumentContentNeeded4.SaveOnly )
				{
					SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), flattenedDocument );
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();

				flattenedDocString = null;
			}
		}

		/** Start Send To Intent */
		switch( saveMode )
		{
			case Save4Send:
			case Save4OpenWith:
			case Save4ViewIn:

				// For the intent modes no dialog is shown here; missing files are caught in
				// standaloneSendDocument.
				standaloneSendDocument(streamToOriginalSignedDocumentInAppDir, flattenedDocument, saveMode);

			break;
			default:

				Bundle bundle = new Bundle();

				if( mWorkstepDocument != null )
				{
					if( bothDocumentsOnlySave )
					{
						bundle.putString("DOCUMENTSAVED_PATH",  FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/" + mWorkstepDocument.getDocument().getProcessedFilename() + " and " + FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/" + mWorkstepDocument.getDocument().getProcessedFlattenedFilename());

						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, bundle);
					}
					else if( flattenedDocString != null  )
					{
						bundle.putString("DOCUMENTSAVED_PATH",  FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/" + mWorkstepDocument.getDocument().getProcessedFlattenedFilename());

						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED, bundle);
					}
					else if( signedDocString != null )
					{
						bundle.putString("DOCUMENTSAVED_PATH",  FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/" + mWorkstepDocument.getDocument().getProcessedFilename());

						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED, bundle);
					}
				}

			break;
		}
	}

	/**
	 * Asks the server for the current document content, choosing the chunked PDF download for
	 * view-in, open-with or workstep documents without envelopes, and the general document content
	 * call otherwise. Each request gets a "_4Send" variant for every mode except SaveOnly. A
	 * progress dialog is shown after the task has been queued or started.
	 */
	public static void genericGetDocumentContent_v1(final DocumentContentNeeded4 saveMode, final SendOrExportFileMode sendOrExportFileMode)
	{
		if( saveMode == DocumentContentNeeded4.SaveOnly && !PermissionsHandler.sharedInstance().hasStoragePermission() )
		{
			PermissionsHandler.sharedInstance().showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
			return;
		}
		
		final String text1 = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);
		String text2 = AppContext.mResources.getString(R.string.progressDialogSaveTitle);

		// Style 0 is passed through unchanged in the progress dialog bundle.
		final int progressDialogStyle = 0;

		if( saveMode == DocumentContentNeeded4.Save4Send )
		{
			text2 = AppContext.mResources.getString(R.string.progressDialogSendTitle);
		}
		else if ( saveMode == DocumentContentNeeded4.Save4OpenWith )
		{
			text2 = AppContext.mResources.getString(R.string.progressDialogOpenWithTitle);
		}
		else if ( saveMode == DocumentContentNeeded4.Save4ViewIn )
		{
			text2 = AppContext.mResources.getString(R.string.progressDialogViewInTitle);
		}

		final String text1f = text1;
		final String text2f = text2;

		WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
		workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
		workstepWebserviceRequestData.mTransactionInformationXMLString = new TransactionInformation(mWorkstepDocument).toXMLString();

		if( saveMode == DocumentContentNeeded4.Save4ViewIn || saveMode == DocumentContentNeeded4.Save4OpenWith || !mWorkstepDocument.hasEnvelopes())
		{
			/** use ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask ... */

			WebServiceCall sendOrSave = WebServiceCall.GetFileWithIdChunk_v3;

			if( saveMode != DocumentContentNeeded4.SaveOnly )
			{
				sendOrSave = WebServiceCall.GetFileWithIdChunk_v3_4Send;
			}

			WebService.setAuthInRequestHeaderProperties( mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false );
			WebService webService = new WebService( mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

			GetPDFFileWithIdChunk_v3_Parameters getPDFFileWithIdChunk_v3_Parameters = new GetPDFFileWithIdChunk_v3_Parameters();

			getPDFFileWithIdChunk_v3_Parameters.setWorkstepId(mWorkstepDocument.getWorkstepIdOnServer());
			getPDFFileWithIdChunk_v3_Parameters.setWebService(webService);
			getPDFFileWithIdChunk_v3_Parameters.setTransactionInformationXMLString(new TransactionInformation(mWorkstepDocument).toXMLString());
			getPDFFileWithIdChunk_v3_Parameters.setNeedDocumentContentInformation(true);
			getPDFFileWithIdChunk_v3_Parameters.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
			getPDFFileWithIdChunk_v3_Parameters.setSendOrExportFileMode(sendOrExportFileMode);
			getPDFFileWithIdChunk_v3_Parameters.setSave4Mode(saveMode);

			// With envelopes, this preference decides whether the document chosen for view-in or
			// the current document reference is requested.
			boolean currentDocRef = AppContext.mPreferences.getBoolean( AppContext.mResources.getString( R.string.pref_key_view_currentDocRef_in ), AppContext.mResources.getBoolean( R.bool.pref_default_view_currentDocRef_in ) );

			if( mWorkstepDocument.hasEnvelopes() && !currentDocRef )
			{
				getPDFFileWithIdChunk_v3_Parameters.setDocRefNumber(mDocRefNumberToViewIn);
			}
			else
			{
				getPDFFileWithIdChunk_v3_Parameters.setDocRefNumber(mWorkstepDocument.mDocRefNumber);
			}

			getPDFFileWithIdChunk_v3_Parameters.setSendOrSave(sendOrSave);

			ConfigChangeAwareAsyncTask configChangeAwareAsyncTask = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask( getPDFFileWithIdChunk_v3_Parameters, DocumentImage.sConfigChangeAwareAsyncTaskHandler );
			// The task id combines a fixed prefix with the server workstep id, e.g.
			// "GetDocumentContentInformation_v3_42" for id 42.
			configChangeAwareAsyncTask.mTaskID = "GetDocumentContentInformation_v3" + "_" + getPDFFileWithIdChunk_v3_Parameters.getWorkstepId();
			ThreadPool.sharedInstance().enqueue( configChangeAwareAsyncTask );
		}
		else
		{
			/** use ConfigChangeAwareAsyncTaskGeneral ... */
			DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral( DocumentImage.sConfigChangeAwareAsyncTaskHandler );
			DocumentImage.mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument.getWorkstepIdOnServer();
			// Authentication headers must be set before they are copied into the shared web
			// service on the next line, or the request would carry stale values.
			WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);
			AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			AppMembers.sWebService.setURLpre(mWorkstepDocument.mURLpre);

			DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

			DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(mWorkstepDocument).toXMLString());

			DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = text1f;
			DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = text2f;

			ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
			workstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);

			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;
			DocumentImage.mAsyncWebServiceTask.mSendOrExportFileMode = sendOrExportFileMode;
			DocumentImage.mAsyncWebServiceTask.mSave4Mode = saveMode;
			DocumentImage.mAsyncWebServiceTask.mWorkstepDocument = mWorkstepDocument;

			WebServiceCall sendOrSave = WebServiceCall.GetDocumentContent_v3;

			if( saveMode != DocumentContentNeeded4.SaveOnly )
			{
				sendOrSave = WebServiceCall.GetDocumentContent_v3_4Send;
			}

			DocumentImage.mAsyncWebServiceTask.execute(sendOrSave);
		}

		final Bundle bundle = new Bundle();

		bundle.putString( "progress_dialog_message", text1f );
		bundle.putString( "progress_dialog_title", text2f );
		bundle.putInt( "progress_dialog_style", progressDialogStyle );

		// 55: progress dialog id
		DialogHandler.refreshAlertDialog(55, false, bundle);		
	}

	/**
	 * The parameter names do not match what is passed: the first argument is the signed (original)
	 * copy and the second the flattened file; either may be null, but not both.
	 */
	private static void standaloneSendDocument(final File offlineSignedDocument, final File streamToOriginalSignedDocument, DocumentContentNeeded4 saveMode)
	{
		if( offlineSignedDocument == null && streamToOriginalSignedDocument == null )
		{
			SIGNificantLog.e("Significant", "DocumentImage, sendDocumentStandalone, No Signed Document to send. unable to find file", null );
			SIGNificantToast.makeText(AppContext.mContext, R.string.error_no_file_2_send, 1).show();

			return;
		}

		// Both present files must exist; if either is missing nothing is sent, the error is only
		// logged and no toast is shown.
		if( offlineSignedDocument != null && !offlineSignedDocument.exists() )
		{
			SIGNificantLog.e("Significant", "DocumentImage, SendDocument, can't find file " + offlineSignedDocument.getAbsolutePath() + ". unable to send file", null );

			return;
		}

		if( streamToOriginalSignedDocument != null && !streamToOriginalSignedDocument.exists() )
		{
			SIGNificantLog.e("Significant", "DocumentImage, SendDocument, can't find file " + streamToOriginalSignedDocument.getAbsolutePath() + ". unable to send file", null );

			return;
		}
		
		ArrayList<File> filesForSending = new ArrayList<File>();
		
		if( offlineSignedDocument != null )
		{
			filesForSending.add(offlineSignedDocument);
		}
		
		if( streamToOriginalSignedDocument != null )
		{
			filesForSending.add(streamToOriginalSignedDocument);
		}

		final Intent intent = new Intent();

		// The send chooser title gets a trailing colon; open-with and view-in replace the title
		// entirely.
		String chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_send_title) + ":";		//create sendto-dialog

		if( saveMode == DocumentContentNeeded4.Save4Send )
		{
			intent.setType("text/plain");
			// ACTION_SEND_MULTIPLE is used only when there are two files to share.
			intent.setAction( filesForSending.size() > 1 ? Intent.ACTION_SEND_MULTIPLE: Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, GeneralUtils.getEmailSubjectText());
			intent.putExtra(Intent.EXTRA_TEXT, GeneralUtils.getEmailBodyText());

			SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing send to ...!");
		}
		else if( saveMode == DocumentContentNeeded4.Save4OpenWith )
		{
			chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_open_with_title);
			intent.setType("application/pdf");

			intent.setAction( filesForSending.size() > 1 ? Intent.ACTION_SEND_MULTIPLE: Intent.ACTION_SEND);

			SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing open with ...!");
		}
		else if( saveMode == DocumentContentNeeded4.Save4ViewIn )
		{
			chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_view_in_title);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setType("application/pdf");

			SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing view in ...!");
		}
		
		if (saveMode == DocumentContentNeeded4.Save4ViewIn)
		{
			// A view intent can point at a single file, so only the first file is shown, which is
			// the signed copy when present.
			SIGNificantFileProvider.prepareViewIntentForShareFile(intent, filesForSending.get(0));
		}
		else
		{
			SIGNificantFileProvider.prepareSendIntentForShareFiles(intent, filesForSending);
		}
				
		// The SDK listener may handle the intent itself; only when it reports false does the app
		// start an activity.
		boolean callback_Successfull = saveMode == DocumentContentNeeded4.Save4Send ? SdkEventListenerWrapper.sharedInstance().onSendDocument( intent ) : ( saveMode == DocumentContentNeeded4.Save4OpenWith ? SdkEventListenerWrapper.sharedInstance().onOpenDocumentWith( intent ) : ( saveMode == DocumentContentNeeded4.Save4ViewIn ? SdkEventListenerWrapper.sharedInstance().onViewDocumentIn( intent ): false ) );

		if( !callback_Successfull )
		{	
			// Without an explicit package the user picks the target from a chooser; with a package
			// set by the listener, the intent is started directly and a missing activity is
			// reported as an SDK error instead of crashing.
			if( intent.getPackage() == null )
			{
				AppContext.mCurrentActivity.startActivity(Intent.createChooser(intent, chooserTitle));  	
			}
			else
			{
				try
				{
					AppContext.mCurrentActivity.startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					e.printStackTrace();

					SIGNificantLog.e("Significant", "DocumentImage, SendDocument, startActivity didn't find the Activity supplied by the Callback onSendDocument!", e );

					SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.ActivityNotFound, e, null);
				}
			}
		}
	}
}
