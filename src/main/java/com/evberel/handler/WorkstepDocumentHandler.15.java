package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class WorkstepDocumentHandler
{
	private static int delete = 1;
	private static int deleteAll;

	public static WorkstepDocument mWorkstepDocument;

	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

	public static HashMap<String, String> mFaultyLoadedWorksteps;

	public static void tryRemoveWorkstep(WorkstepDocument workstepDocument)
	{
		deleteAll = (delete + 111) % 128;
		if (deleteAll % 2 != 0)
			throw null;
		// Nothing happens when there is no document or no list. Otherwise removal is left to
		// dialog 54, which receives the document in the bundle.
		if ((workstepDocument == null) || (mWorkstepDocumentList == null))
		{
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable("processingWorkstepDocument", workstepDocument);
		AppContext.mCurrentActivity.showDialog(54, bundle);
		deleteAll = (delete + 37) % 128;
		if (deleteAll % 2 != 0)
			throw null;
	}



	public static void saveRecentWorkstepDocumentLinkMap2File()
	{
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			int documentsListsLength;
			int faultyWorkstepsListLength;

			// Nothing is written only when both sources are null. An existing file is then left as
			// it is.
			if (mWorkstepDocumentList == null)
			{
				deleteAll = (delete + 87) % 128;
				if (mFaultyLoadedWorksteps == null)
				{
					return;
				}
			}

			if (mWorkstepDocumentList != null)
			{
				delete = (deleteAll + 77) % 128;
				if (delete % 2 == 0)
				{
					mWorkstepDocumentList.size();
					throw null;
				}

				documentsListsLength = mWorkstepDocumentList.size();
			}
			else
			{
				deleteAll = (delete + 99) % 128;
				documentsListsLength = 0;
			}

			if (mFaultyLoadedWorksteps != null)
			{
				faultyWorkstepsListLength = mFaultyLoadedWorksteps.size();
			}
			else
			{
				delete = (deleteAll + 3) % 128;
				faultyWorkstepsListLength = 0;
			}

			// Sized for both sources. Faulty entries are added after the document entries, so a
			// faulty entry with the same ID replaces the document's path.
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>(documentsListsLength + faultyWorkstepsListLength);

			if (mWorkstepDocumentList != null)
				for (int i = 0; i < mWorkstepDocumentList.size(); i++)
				{
					WorkstepDocument wsDoc = mWorkstepDocumentList.get(i);
					map.put(wsDoc.getWorkstepId(), wsDoc.getPath4Saving2Disk());
				}

			if (mFaultyLoadedWorksteps != null)
			{
				for (String docId : mFaultyLoadedWorksteps.keySet())
				{
					map.put(docId, mFaultyLoadedWorksteps.get(docId));
					SIGNificantLog.i("Faulty loaded workstep \"" + docId + "\" saved for next app start/onResume");
				}
			}

			// Mode 0 is MODE_PRIVATE, so the file is overwritten on each save. Any exception is
			// only printed, and both streams are always closed.
			fos = AppContext.mContext.openFileOutput("recentWorkstepDocLinks", 0);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(map);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			GeneralUtils.closeQuietly(fos);
			GeneralUtils.closeQuietly(oos);
		}

	}

	public static void removeRecentWorkstepDocumentLinkMapFile(boolean createNewWorkstep)
	{
		delete = (deleteAll + 29) % 128;

		if (mWorkstepDocumentList != null)
		{
			delete = (deleteAll + 11) % 128;

			for (WorkstepDocument workstepDocument : mWorkstepDocumentList)
			{
				deleteAll = (delete + 15) % 128;
				if (deleteAll % 2 != 0)
				{
					DocumentImage.deleteBitmapRefVector(workstepDocument.mBitmapRefVector);
					throw null;
				}
				DocumentImage.deleteBitmapRefVector(workstepDocument.mBitmapRefVector);
			}
		}

		// The cached bitmaps are released and the on-disk workstep directory and link file are
		// deleted before memory is cleared, so no stale link can point at deleted files.
		File recentWsDir = AppContext.mContext.getDir("recentWorkstepsDir", 0); // Context.MODE_PRIVATE = 0
		AbsoluteFile.deleteRecursive(recentWsDir);
		AppContext.mContext.deleteFile("recentWorkstepDocLinks");

		// Only when a new workstep is to be created are the in-memory list and selection cleared
		// and workstep mode set up again. The navigation drawer always switches to the workstep
		// list.
		if (createNewWorkstep)
		{
			delete = (deleteAll + 91) % 128;
			if (delete % 2 == 0)
			{
				WorkstepDocumentHandler.removeWorkstepDocumentsFromMemory();
				WorkstepDocumentHandler.setupWorkstepMode();
				throw null;
			}

			WorkstepDocumentHandler.removeWorkstepDocumentsFromMemory();
			WorkstepDocumentHandler.setupWorkstepMode();
			deleteAll = (delete + 3) % 128;
		}

		NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList);
	}

	public static void removeWorkstepDocumentsFromMemory()
	{
		deleteAll = (delete + 75) % 128;
		setWorkstepDocumentList(null, -1);
		deleteAll = (delete + 1) % 128;
	}

	public static void setWorkstepDocumentList(ArrayList<WorkstepDocument> workstepDocuments, int selectedWorkstepDocumentIndex)
	{
		// A null or empty list clears both the list and the selection. A non-empty list is stored
		// even when the index is out of range or points at a null entry; in that case only the
		// selection is cleared.
		if (workstepDocuments != null)
		{
			deleteAll = (delete + 99) % 128;

			if (deleteAll % 2 != 0)
			{
				workstepDocuments.isEmpty();
				throw null;
			}
			if (!workstepDocuments.isEmpty())
			{
				mWorkstepDocumentList = workstepDocuments;
				if ((selectedWorkstepDocumentIndex >= 0) && (selectedWorkstepDocumentIndex < workstepDocuments.size()) && (workstepDocuments.get(selectedWorkstepDocumentIndex) != null))
				{
					mWorkstepDocument = mWorkstepDocumentList.get(selectedWorkstepDocumentIndex);
					delete = (deleteAll + 27) % 128;
					if (delete % 2 == 0)
					{
						throw null;
					}
					return;
				}

				mWorkstepDocument = null;

				delete = (deleteAll + 103) % 128;
				return;
			}
		}
		mWorkstepDocumentList = null;
		mWorkstepDocument = null;
	}

	public static void selectWorkstepDocument(int newSelectedWorkstepDocumentIndex)
	{
		// The index is checked against zero only, not against the list size, so an index past the
		// end throws from get().
		if ((newSelectedWorkstepDocumentIndex >= 0) && (mWorkstepDocumentList != null) && (!mWorkstepDocumentList.isEmpty()))
		{
			delete = (deleteAll + 91) % 128;

			if (delete % 2 == 0)
			{
				mWorkstepDocumentList.get(newSelectedWorkstepDocumentIndex);
				throw new ArithmeticException("/ by zero");
			}
			if (mWorkstepDocumentList.get(newSelectedWorkstepDocumentIndex) == null)
			{
				delete = (deleteAll + 75) % 128;
				return;
			}

			// Open editors are closed and the post-sync actions cleared before the switch, so
			// nothing pending is applied to the newly selected document.
			closeAllEditors(EditMode.none, true);

			mWorkstepDocument = mWorkstepDocumentList.get(newSelectedWorkstepDocumentIndex);

			//
			// reset Action2CallAfter Hash
			//
			Action2CallAfterSyncHandler.clear();

			// The auth headers are set before the shared WebService is rebuilt, because the new
			// instance takes AppMembers.sRequestHeaderProperties.
			WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);

			AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

			loadWorkstepDocumentToScreen(false, false, true, true);
		}
		delete = (deleteAll + 75) % 128;
	}


	public static WorkstepDocument findWorkstepDocumentByIdOnServer(String workstepId)
	{
		// Standalone apps never return a match. Entries with no server ID are skipped, and the
		// first entry whose ID matches is returned.
		if (!AppContext.isStandaloneApp())
		{

			if (mWorkstepDocumentList == null)
			{
				delete = (deleteAll + 93) % 128;
				return null;
			}

			for (WorkstepDocument wsDoc : mWorkstepDocumentList)
			{
				delete = (deleteAll + 73) % 128;
				if (delete % 2 == 0)
				{
					wsDoc.getWorkstepIdOnServer();
					throw null;
				}
				if (wsDoc.getWorkstepIdOnServer() != null)
				{
					deleteAll = (delete + 51) % 128;
					if (wsDoc.getWorkstepIdOnServer().equals(workstepId))
					{
						deleteAll = (delete + 31) % 128;
						if (deleteAll % 2 != 0)
							throw new ArithmeticException("/ by zero");
						return wsDoc;
					}
				}
			}
			return null;
		}
		delete = (deleteAll + 59) % 128;
		if (delete % 2 == 0)
			throw null;
		return null;
	}

	public static void setWorkstepDocumentPdfFormsGroups2TouchImageView(WorkstepDocument wsDoc)
	{
		delete = (deleteAll + 71) % 128;
		if (delete % 2 == 0)
			throw null;

		if ((wsDoc != null) && (wsDoc.getWorkstepInfo() != null))
		{
			AppMembers.sDocumentView.setPdfFormsGroups(wsDoc.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
		}
		deleteAll = (delete + 107) % 128;
	}

	public static void setWorkstepDocumentPageAsPageBitmap(boolean setMatrix)
	{
		delete = (deleteAll + 27) % 128;

		// A saved non-identity matrix is restored with FullKeep only when setMatrix is true.
		// Otherwise the page is shown with FullPage. mWorkstepDocument must not be null.
		if ((mWorkstepDocument.mMatrix != null) && (!mWorkstepDocument.mMatrix.isIdentity()))
		{
			delete = (deleteAll + 119) % 128;
			if (setMatrix)
			{
				AppMembers.sDocumentView.setMatrix(mWorkstepDocument.mMatrix);
				AppContext.getDocumentImage().setPageBitmap(mWorkstepDocument.mPageIndex, mWorkstepDocument.mDocRefNumber, ZoomMode.FullKeep);
				return;
			}
		}
		AppContext.getDocumentImage().setPageBitmap(mWorkstepDocument.mPageIndex, mWorkstepDocument.mDocRefNumber, ZoomMode.FullPage);

	}

	public static void startNextGetPDFFileIdChunkAsyncTasks(WorkstepDocument wsDoc_param, Template template_param, WebServiceCall callback_param, SendOrExportFileMode sendOrExportFileMode_param, DocumentContentNeeded4 documentContentNeeded4_param)
	{
		ArrayList<ConfigChangeAwareAsyncTask> tasks = new ArrayList<ConfigChangeAwareAsyncTask>();
		PDFDocument pdfDoc;
		String workstepIdOnServer;
		String urlPre;
		// With neither a document nor a template, pdfDoc stays null and the byte position lookup
		// below throws.
		if (wsDoc_param == null)
		{
			pdfDoc = null;
			if (template_param == null)
			{
				workstepIdOnServer = null;
				urlPre = null;
			}
			else
			{
				deleteAll = (delete + 85) % 128;
				if (deleteAll % 2 != 0)
				{
					pdfDoc = template_param.getPDFDocument();
					workstepIdOnServer = template_param.getOriginalWorkstepId();
					urlPre = template_param.getUrlPre();

					WebService.setAuthInRequestHeaderProperties(template_param.getUrlPre(), template_param.getServerUsername(), template_param.getServerPassword(), null, true);
				}
				else
				{
					pdfDoc = template_param.getPDFDocument();
					workstepIdOnServer = template_param.getOriginalWorkstepId();
					urlPre = template_param.getUrlPre();

					WebService.setAuthInRequestHeaderProperties(template_param.getUrlPre(), template_param.getServerUsername(), template_param.getServerPassword(), null, false);
				}
			}
		}
		else
		{
			pdfDoc = wsDoc_param.getDocument();
			workstepIdOnServer = wsDoc_param.getWorkstepIdOnServer();
			urlPre = wsDoc_param.mURLpre;

			// Authentication is set from the selected document, not wsDoc_param, while the URL
			// prefix below comes from wsDoc_param.
			WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);
		}

		// fetch a byte-position at minimum zero
		int byteArrayPosition;
		// A negative position is clamped to zero, so one with no progress yet starts at the first
		// byte.
		if (pdfDoc.getBytePosition() < 0)
		{
			deleteAll = (delete + 47) % 128;
			byteArrayPosition = 0;
		}
		else
		{
			byteArrayPosition = pdfDoc.getBytePosition();
		}

		// The server response is written into this array, so its length is the total file size; it
		// has to be allocated at full size before any chunk is fetched.
		final int totalByteArrayLength = pdfDoc.getBytes().length;
		int maxBlockSizePerTask = 1024 * 256;

		final String fileId = pdfDoc.getDocId();

		WebService webService = new WebService(urlPre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

		// create and start the tasks fetching the file chunks from the server
		for (int i = 0; i < ThreadPool.sharedInstance().getMaxRunningTasks() && (byteArrayPosition < totalByteArrayLength); ++i)
		{
			//
			// prepare parameters
			//
			int fchunkLength = (totalByteArrayLength - byteArrayPosition < maxBlockSizePerTask ? totalByteArrayLength - byteArrayPosition : maxBlockSizePerTask);

			GetPDFFileWithIdChunk_v3_Parameters fchunkParam = new GetPDFFileWithIdChunk_v3_Parameters();
			fchunkParam.setWorkstepId(workstepIdOnServer);
			fchunkParam.setWebService(webService);
			if (wsDoc_param != null)
			{
				fchunkParam.setTransactionInformationXMLString(new TransactionInformation(wsDoc_param).toXMLString());
			}
			else
			{
				fchunkParam.setTransactionInformationXMLString(new TransactionInformation(template_param).toXMLString());
			}
			fchunkParam.setFileId(fileId);
			fchunkParam.setLength(fchunkLength);
			fchunkParam.setStartIdx(byteArrayPosition);
			fchunkParam.setSendOrSave(callback_param);
			fchunkParam.setSendOrExportFileMode(sendOrExportFileMode_param);
			fchunkParam.setSave4Mode(documentContentNeeded4_param);

			//
			// finally create and run AsyncTask
			//
			if (wsDoc_param != null)
			{
				ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask resendWebserviceCallsAsyncTask = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(fchunkParam, DocumentImage.sConfigChangeAwareAsyncTaskHandler);

				StringBuilder resendWebserviceCallsAsyncTaskIDSB = new StringBuilder();
				// The task ID joins the start index and the server workstep ID, so chunks of one
				// file get different IDs, and chunks of different worksteps at the same offset get
				// different IDs too.
				resendWebserviceCallsAsyncTaskIDSB.append("GetPDFFileWithIdChunk_v2_").append(fchunkParam.getStartIdx()).append("_");
				if (fchunkParam.getWorkstepId() != null)
				{
					resendWebserviceCallsAsyncTaskIDSB.append(fchunkParam.getWorkstepId());
				}
				else
				{
					resendWebserviceCallsAsyncTaskIDSB.append("null");
				}
				resendWebserviceCallsAsyncTask.mTaskID = resendWebserviceCallsAsyncTaskIDSB.toString();
				ThreadPool.sharedInstance().enqueue(resendWebserviceCallsAsyncTask);

				tasks.add(resendWebserviceCallsAsyncTask);
			}
			else
			{
				ConfigChangeAwareTemplateDownloadAsyncTask templateDownloadAsyncTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

				StringBuilder resendWebserviceCallsAsyncTaskIDSB = new StringBuilder();
				// Template chunk IDs join the template name and start index, so each chunk of one
				// template gets its own ID.
				resendWebserviceCallsAsyncTaskIDSB.append(template_param.getName()).append("_StartNextGetFileIdChunkAsyncTasks_").append(fchunkParam.getStartIdx());
				templateDownloadAsyncTask.mTaskID = resendWebserviceCallsAsyncTaskIDSB.toString();
				templateDownloadAsyncTask.mTransactionInformationXMLString = new TransactionInformation(template_param).toXMLString();

				templateDownloadAsyncTask.mTemplateDownloadParameters = new TemplateDownloadParameters();
				templateDownloadAsyncTask.mTemplateDownloadParameters.setGetFileWithIdChunkParameters(fchunkParam);
				templateDownloadAsyncTask.mTemplateDownloadParameters.setTemplate(template_param);
				templateDownloadAsyncTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetFileWithIdChunk_v3);

				ThreadPool.sharedInstance().enqueue(templateDownloadAsyncTask);

				tasks.add(templateDownloadAsyncTask);
			}

			// recalculate the new byteArrayPosition
			byteArrayPosition += fchunkLength;
		}

		// write new byteArrayPosition back to the PdfDocument
		pdfDoc.setBytePosition(byteArrayPosition);

	}
}
