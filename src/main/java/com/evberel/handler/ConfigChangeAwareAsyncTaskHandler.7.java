package com.evberel.handler;

import android.os.Bundle;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Map;

import org.jdom2.Element;

public class ConfigChangeAwareAsyncTaskHandler implements
		ConfigChangeAwareAsyncTaskListener
{

	/*
	 * functions to notify listener about task result
	 */
	@Override
	public void handleDocumentUploadAsyncTaskResult(
			final GenericWebServiceAsyncTaskReturnType pDocumentUploadResult)
	{
		try
		{
			// no result at all: clean up and report an upload error
			if (pDocumentUploadResult == null)
			{
				SIGNificantLog
						.d("Documentimage, handleDocumentUploadAsyncTaskResult, result war null!");
				DialogHelper.removeProgressDialog();
				DialogHandler.getInstance().mProgressDialog = null;
				ThreadPool.sharedInstance().removeTasksOfType(
						ConfigChangeAwareDocumentUploadAsyncTask.class);
				// Returns true when the SDK delegate handled the error, in which case no dialog is
				// shown.
				final boolean errorHandledContinue = SdkManager.sharedInstance()
						.onWebServiceResultError(null,
								WebServiceCall.UploadDocumentChunk_v3, null, null);
				if (!errorHandledContinue)
				{
					DialogHandler
							.getInstance()
							.showGenericDialog(
									GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
				}
				return;
			}

			// Locks on the result object so a second delivery of the same result cannot run this
			// handling concurrently.
			synchronized (pDocumentUploadResult)
			{
				// result of the web service call
				final WebServiceResult mResult = pDocumentUploadResult.getResult();

				// get the AsyncTask so we know about its properties that are
				// necessary here
				ConfigChangeAwareDocumentUploadAsyncTask uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) ThreadPool
						.sharedInstance().get(pDocumentUploadResult.getTaskID());

				if (uploadTask == null)
				{
					// the task is no longer known to the thread pool
					DialogHelper.removeProgressDialog();
					DialogHandler.getInstance().mProgressDialog = null;
					ThreadPool.sharedInstance().removeTasksOfType(
							ConfigChangeAwareDocumentUploadAsyncTask.class);
					final boolean errorHandledContinue = SdkManager.sharedInstance()
							.onWebServiceResultError(null,
									WebServiceCall.UploadDocumentChunk_v3, null,
									null);
					if (!errorHandledContinue)
					{
						DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
					}
					return;
				}

				final boolean showErrorDialogInCaseOfError = uploadTask
						.showErrorDialogInCaseOfError();
				final boolean displayWorkstepAfterCreation = uploadTask
						.showWorkstepAfterCreation();

				WorkstepDocument lWorkstepDocument = uploadTask.mWorkstepDocument;
				final String workstepIdOrNull;

				if (lWorkstepDocument != null)
				{
					workstepIdOrNull = lWorkstepDocument.getWorkstepId();
				} else
				{
					workstepIdOrNull = null;
				}

				PDFDocument pdfDocument;
				PDFDocument pdfDocumentForCreationOfWorkstep;

				boolean uploadingExistingWorkstepDocument;
				// Only workstep IDs starting with "template_" count as an existing workstep
				// document; a null document or ID takes the ad hoc path.
				if ((lWorkstepDocument == null) || (lWorkstepDocument.getWorkstepId() == null)
						|| !lWorkstepDocument.getWorkstepId().startsWith("template_"))
				{
					// upload of an ad hoc workstep document
					pdfDocument = null;

					for (Map.Entry<String, PDFDocument> entry : WorkstepDocumentHandler.sDocumentsToUpload
							.entrySet())
					{
						// Matching is by substring of the task ID, so the first map key contained
						// in the ID wins; keys that are substrings of each other can match the
						// wrong document.
						if (uploadTask.mTaskID.contains(entry.getKey()))
						{
							pdfDocument = WorkstepDocumentHandler.sDocumentsToUpload
									.get(entry.getKey());
							// Records the sync state ID only for the first chunk seen for this
							// document; later chunks keep the first mapping.
							if (!WorkstepDocumentHandler.sDocumentsToUploadIdRelations
									.containsKey(entry.getKey()))
							{
								WorkstepDocumentHandler.sDocumentsToUploadIdRelations
										.put(entry.getKey(),
												uploadTask.mSyncStateId);
							}
							break;
						}
					}

					// maybe it was a part of an envelope ...
					if ((pdfDocument == null)
							&& (WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null))
					{
						for (final PDFDocument doc : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
						{
							if (uploadTask.mTaskID.contains(doc.getFileNameOnly()))
							{
								pdfDocument = doc;
								break;
							}
						}
					}

					pdfDocumentForCreationOfWorkstep = pdfDocument;
					uploadingExistingWorkstepDocument = false;
				} else
				{
					// upload of an existing workstep-document
					if (lWorkstepDocument.hasEnvelopes()
							&& (WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null))
					{
						pdfDocument = null;
						pdfDocumentForCreationOfWorkstep = null;
						for (final PDFDocument doc : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
						{
							if (uploadTask.mTaskID.contains(doc.getFileNameOnly()))
							{
								pdfDocument = doc;
								pdfDocumentForCreationOfWorkstep = doc;
								break;
							}
						}

						// no matching envelope part found
						if (pdfDocument == null)
						{
							DialogHandler
									.getInstance()
									.showGenericDialog(
											GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
						}
					} else
					{
						pdfDocument = lWorkstepDocument.getDocument();
						File mCreationFile = AbsoluteFile
								.getAbsoluteInternalAppDirPath2WorkstepFile(lWorkstepDocument
										.getWorkstepId());
						// For existing workstep documents the workstep is created from the
						// internal app file of the workstep, not the document's own path.
						pdfDocumentForCreationOfWorkstep = new PDFDocument(
								mCreationFile.getAbsolutePath(),
								pdfDocument.getFileNameOnly());
						pdfDocumentForCreationOfWorkstep
								.setFilePathOnly(mCreationFile.getAbsolutePath());
					}
					uploadingExistingWorkstepDocument = true;
				}

				if (pdfDocument != null)
				{
					// store number of bytes processed in PDFDocument for later
					// updating live Progressbar in List
					final int bytesProcessedTemp = pdfDocument.getBytesProcessed();
					// Progress accumulates per chunk; it is reported in whole kilobytes, e.g. 2500
					// bytes gives 2.
					pdfDocument.setBytesProcessed(bytesProcessedTemp
							+ uploadTask.getChunkBytesLength());
					SyncStateManager.sharedInstance().updateProgressBySyncStateId(
							uploadTask.mSyncStateId,
							(pdfDocument.getBytesProcessed() / 1024));

					// The file ID from the first answering chunk becomes the document ID; later
					// chunks do not overwrite it.
					if (pdfDocument.getDocId() == null)
					{
						pdfDocument.setDocId(uploadTask.getFileId());
					}
				}

				// Stays -1 for existing workstep documents, whose task IDs are not parsed; it is
				// passed on to the next chunked upload.
				int chunkNrOfUploadedBytes = -1;
				if (!uploadingExistingWorkstepDocument)
				{
					try
					{
						String chunkNr;

						// The task ID is expected to end in "..._<chunkNr>_<suffix>": cutting at
						// the last underscore, then taking the text after the new last underscore,
						// gives the chunk number (e.g. "doc_3_x" yields 3). An ID without a number
						// leaves -1.
						chunkNr = uploadTask.mTaskID.substring(0,
								uploadTask.mTaskID.lastIndexOf("_"));

						chunkNr = chunkNr.substring(chunkNr.lastIndexOf("_") + 1,
								chunkNr.length());
						chunkNrOfUploadedBytes = Integer.valueOf(chunkNr);
					} catch (final NumberFormatException e)
					{
						chunkNrOfUploadedBytes = -1;
					}
				}

				// This sync state ID is the key used for the sync state list and for finding
				// sibling upload tasks of the same upload.
				String noSdkFunction = uploadTask.mSyncStateId;

				// result can be null if there is an exception or some error occured
				if (mResult == null)
				{
					// The task is removed from the pool before the remaining tasks of its type,
					// and the reference is replaced by whatever the removal helper returns.
					ThreadPool.sharedInstance().remove(uploadTask.mTaskID);
					uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils
							.removeAsyncWebServiceTask(uploadTask);

					SIGNificantLog
							.d("Documentimage, handleDocumentUploadAsyncTaskResult, webserviceresult war null!");
					DialogHelper.removeProgressDialog();
					DialogHandler.getInstance().mProgressDialog = null;

					ThreadPool.sharedInstance().removeTasksOfType(
							ConfigChangeAwareDocumentUploadAsyncTask.class);

					final boolean handledByDelegate = SdkManager.sharedInstance()
							.onWebServiceResultError(null,
									WebServiceCall.UploadDocumentChunk_v3,
									pDocumentUploadResult.getException(),
									workstepIdOrNull);

					if (showErrorDialogInCaseOfError && !handledByDelegate)
					{
						DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
					}
					if (pdfDocument != null)
					{
						pdfDocument.resetAfterUploadFailed();
					}
					return;
				}

				// cases are the ordinals of the web service result
				switch (mResult.ordinal()) {
				case 72:
				case 48:
					// network error: give up this upload
					WorkstepDocumentHandler.removeDocumentFromHashMaps(
							uploadTask.mTaskID, noSdkFunction);

					// Kept before the task reference is replaced, because the workstep may be
					// needed afterwards to finish the activity.
					final WorkstepDocument restoreWorkstepDocumentCopy = uploadTask.mWorkstepDocument;

					ThreadPool.sharedInstance().remove(uploadTask.mTaskID);
					uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils
							.removeAsyncWebServiceTask(uploadTask);

					SIGNificantLog
							.e("Significant",
									"ConfigChangeAwareAsyncTaskHandler, handleDocumentUploadAsyncTaskResult, irgend ein network generic error!",
									null);

					DialogHelper.removeProgressDialog();
					DialogHandler.getInstance().mProgressDialog = null;

					final boolean handledByDelegate = SdkManager.sharedInstance()
							.onWebServiceResultError(mResult,
									WebServiceCall.UploadDocumentChunk_v3,
									pDocumentUploadResult.getException(),
									workstepIdOrNull);

					if (showErrorDialogInCaseOfError && !handledByDelegate)
					{
						DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
					}

					// Ad hoc uploads are marked as failed in the sync state list; existing
					// workstep documents lose their upload entry and are set back to unsynced so
					// they can be uploaded again.
					if (!uploadingExistingWorkstepDocument)
					{
						ThreadPool.sharedInstance()
								.removeTasksOfTypeWithSyncstateId(
										ConfigChangeAwareDocumentUploadAsyncTask.class,
										noSdkFunction);
						SyncStateManager.sharedInstance()
								.updateSyncStateBySyncStateId(noSdkFunction,
										SyncState.error);
						// navigate back to syncstate list
						if (showErrorDialogInCaseOfError)
						{
							NavigationDrawerHandler.sharedInstance()
									.setCurrentNavigationDrawerMode(
											NavigationDrawerModes.SyncStateList);
						}
					} else
					{
						ThreadPool.sharedInstance()
								.removeTasksOfTypeOfWorkstep(
										ConfigChangeAwareDocumentUploadAsyncTask.class,
										lWorkstepDocument);
						SyncStateManager.sharedInstance()
								.removeItemBySyncStateId(noSdkFunction);
						SyncStateManager
								.sharedInstance()
								.updateSyncStateByWorkstepId(
										lWorkstepDocument.getWorkstepId(),
										SyncState.unsynced);
					}

					DocumentImage.updateGlobalSyncState();

					// When the app should close after an intent, a finished or rejected workstep
					// still closes its activity even though the upload failed.
					if (AppMembers.sFinishAfterIntentProcessed)
					{
						if ((restoreWorkstepDocumentCopy != null)
								&& (restoreWorkstepDocumentCopy.isFinished() || restoreWorkstepDocumentCopy
										.isRejected()))
						{
							DocumentImage.finishActivity(
									restoreWorkstepDocumentCopy.getWorkstepId(),
									restoreWorkstepDocumentCopy.isFinished());
						}
					}

					// Resets the document's upload state so a later attempt starts from the
					// beginning.
					if (pdfDocument != null)
					{
						pdfDocument.resetAfterUploadFailed();
					}

					return;
				case 61:
					// authentication failed: requeue a copy that waits for
					// new credentials
					DialogHelper.removeProgressDialog();
					DialogHandler.getInstance().mProgressDialog = null;
					// The clone is taken before the original is removed, so the retry keeps all
					// task properties; it waits in the pool until credentials arrive.
					ConfigChangeAwareAsyncTask retryFailedUpload = uploadTask
							.clone();
					retryFailedUpload.setWaitingForCredentials(true);
					ThreadPool.sharedInstance().remove(uploadTask.mTaskID);
					uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils
							.removeAsyncWebServiceTask(uploadTask);

					SIGNificantLog
							.e("Significant",
									"ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, authentication error!",
									null);

					ThreadPool.sharedInstance().enqueue(retryFailedUpload);
					// The delegate result is ignored here; the credentials dialog is always shown.
					SdkManager.sharedInstance().onWebServiceResultError(mResult,
							WebServiceCall.UploadDocumentChunk_v3,
							pDocumentUploadResult.getException(), workstepIdOrNull);

					final Bundle extras = new Bundle();
					// The dialog finds the waiting retry task through this ID.
					extras.putString("asyncTaskId", retryFailedUpload.mTaskID);
					if (pdfDocument != null)
					{
						extras.putParcelable("pdfDocument", pdfDocument);
					}

					// ask the user for credentials
					AppContext.mCurrentActivity
							.showDialog(68, extras);

					// if document could not be loaded yet
					// set title of nonloaded document to Filename
					if (WorkstepDocumentHandler.mWorkstepDocument == null)
					{
						AppContext
								.getDocumentImage()
								.refreshDocumentTitle();
					}
					return;

				case 57:
				case 47:
				case 49:
				case 59:
				case 54:
					// web service error: give up this upload
					WorkstepDocumentHandler.removeDocumentFromHashMaps(
							uploadTask.mTaskID, noSdkFunction);

					ThreadPool.sharedInstance().remove(uploadTask.mTaskID);
					uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils
							.removeAsyncWebServiceTask(uploadTask);

					SIGNificantLog
							.e("Significant",
									"ConfigChangeAwareAsyncTaskHandler, handleDocumentUploadAsyncTaskResult, irgend ein webservice error!",
									null);

					DialogHelper.removeProgressDialog();
					DialogHandler.getInstance().mProgressDialog = null;

					final boolean handledError = SdkManager.sharedInstance()
							.onWebServiceResultError(mResult,
									WebServiceCall.UploadDocumentChunk_v3,
									pDocumentUploadResult.getException(),
									workstepIdOrNull);

					if (showErrorDialogInCaseOfError && !handledError)
					{
						DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
					}

					if (!uploadingExistingWorkstepDocument)
					{
						ThreadPool.sharedInstance()
								.removeTasksOfTypeWithSyncstateId(
										ConfigChangeAwareDocumentUploadAsyncTask.class,
										noSdkFunction);
						SyncStateManager.sharedInstance()
								.updateSyncStateBySyncStateId(noSdkFunction,
										SyncState.error);
						// navigate back to syncstate list
						if (showErrorDialogInCaseOfError)
						{
							NavigationDrawerHandler.sharedInstance()
									.setCurrentNavigationDrawerMode(
											NavigationDrawerModes.SyncStateList);
						}
					} else
					{
						ThreadPool.sharedInstance()
								.removeTasksOfTypeOfWorkstep(
										ConfigChangeAwareDocumentUploadAsyncTask.class,
										lWorkstepDocument);
						SyncStateManager.sharedInstance()
								.removeItemBySyncStateId(noSdkFunction);
						SyncStateManager
								.sharedInstance()
								.updateSyncStateByWorkstepId(
										lWorkstepDocument.getWorkstepId(),
										SyncState.unsynced);
					}

					DocumentImage.updateGlobalSyncState();

					if (pdfDocument != null)
					{
						pdfDocument.resetAfterUploadFailed();
					}

					return;

				default:
					// remove the finished chunk task from the queue
					ThreadPool.sharedInstance().remove(uploadTask.mTaskID);
					uploadTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils
							.removeAsyncWebServiceTask(uploadTask);

					// number of upload tasks still running for this sync state
					final int mRunningTasksForEnvelope = ThreadPool
							.sharedInstance().runningTasksOfTypeWithSyncStateId(
									ConfigChangeAwareDocumentUploadAsyncTask.class,
									noSdkFunction);
					// if there are bytes left for the upload
					if ((pdfDocument != null)
							&& (pdfDocument.getBytes() != null)
							&& (pdfDocument.getBytePosition() < pdfDocument
									.getBytes().length))
					{
						WorkstepDocumentHandler
								.uploadDocumentParallelChunked(
										pdfDocumentForCreationOfWorkstep,
										noSdkFunction,
										chunkNrOfUploadedBytes,
										displayWorkstepAfterCreation,
										showErrorDialogInCaseOfError);
					} else
					{
						// all bytes are uploaded and no upload task is left
						if ((mRunningTasksForEnvelope == 0)
								&& (pdfDocument != null)
								&& (pdfDocument.getBytes() != null))
						{
							// create the workstep from the uploaded document(s)
							ConfigChangeAwareCreateWorkstepAsyncTask createAdhocEnvelopeWorkstep = new ConfigChangeAwareCreateWorkstepAsyncTask(
									this);
							createAdhocEnvelopeWorkstep.mDisplayWorkstep = displayWorkstepAfterCreation;
							createAdhocEnvelopeWorkstep.mSyncStateId = noSdkFunction;
							createAdhocEnvelopeWorkstep.mWebService = AppMembers.sWebService;
							final TransactionInformation tInf = new TransactionInformation(
									AppMembers.sWebService.getServer());
							createAdhocEnvelopeWorkstep
									.setTransactionInformationXMLString(tInf
											.toXMLString());
							createAdhocEnvelopeWorkstep.mPDFDocument = pdfDocument;
							createAdhocEnvelopeWorkstep.mWorkstepConfig = null;
							FileInputStream configIs = null;
							try
							{
								// Template worksteps reuse their stored original configuration
								// when the file exists; otherwise the default ad hoc configuration
								// below is used.
								if ((lWorkstepDocument != null)
										&& (lWorkstepDocument.getWorkstepId() != null)
										&& (lWorkstepDocument.getWorkstepId()
												.startsWith("template_")))
								{
									File zeConfigFile = new File(
											pdfDocumentForCreationOfWorkstep
													.getFilePathOnly()
													+ File.separator
													+ "originalWorkstepConfiguration.xml");
									if (zeConfigFile.exists())
									{
										configIs = new FileInputStream(zeConfigFile);
										createAdhocEnvelopeWorkstep.mWorkstepConfig = XmlHandling
												.LoadXmlConfigFromFile(configIs);
										createAdhocEnvelopeWorkstep.mWorkstepDocument = lWorkstepDocument;
									}
								}
							} catch (Exception e1)
							{
								SIGNificantLog
										.e("Significant",
												"UploadDocument, fehler beim laden der originalWorkstepConfiguration.xml: "
														+ e1.toString(), e1);
								// A failure loading the stored configuration aborts without
								// creating the workstep and without error feedback to the user.
								return;
							} finally
							{
								// The stream is closed on every path, including the early return.
								GeneralUtils.closeQuietly(configIs);
							}

							if (createAdhocEnvelopeWorkstep.mWorkstepConfig == null)
							{
								createAdhocEnvelopeWorkstep.mWorkstepConfig = XmlHandling
										.LoadXmlConfigFromFile(AppContext.mResources
												.openRawResource(R.raw.createadhocworkstep));
							}
							// reduce the time to live where the license requires it
							final Element mTimeToLiveElement = createAdhocEnvelopeWorkstep.mWorkstepConfig
									.getChild("WorkstepTimeToLiveInMinutes");

							if (mTimeToLiveElement != null)
							{
								// Throws NumberFormatException on non-numeric text, which leaves
								// this method through the outer handler.
								final int mTtlVal = Integer
										.valueOf(mTimeToLiveElement
												.getTextTrim());
								if (LicenseCombinationHandler.sharedInstance()
										.reduceTimeToLive())
								{

									final int newTTLValue = Integer
											.valueOf(AppContext.mResources
													.getString(R.string.pref_default_timetolive_non_paying_users));
									// The value is only lowered, never raised: e.g. a config TTL
									// of 100 with a limit of 60 becomes 60, while 30 stays 30.
									if (mTtlVal > newTTLValue)
									{
										mTimeToLiveElement.setText(Integer
												.toString(newTTLValue));
										SIGNificantLog
												.d("DocumentImage, handleDocumentUploadAsyncTaskResult, setting timetolive for nonPayingUser to "
														+ newTTLValue);
									}
								}
							}
							if (WorkstepDocumentHandler.mWorkstepDocumentList == null)
							{
								SIGNificantLog
										.d("UploadDocument, erzeuge neue leere mWorkstepDocumentList!");
								WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
							}
							// An envelope part only marks itself done; the workstep is created by
							// whichever part finishes last.
							if (pdfDocument.isPartOfEnvelope())
							{
								pdfDocument
										.setEnvelopePartFinishedUploading(true);
								// check here if all documents of the envelope have
								// *finished*
								// uploading and then kickoff the createWorkstep
								// AsyncTask
								boolean uploadingEnvelopeThatIsNowFinished = true;
								if ((WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null)
										&& (!WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload
												.isEmpty()))
								{
									// iterate through all parts of the current
									// envelope and check if all of them have
									// finished uploading
									for (final PDFDocument doc : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
									{
										if (!doc.isEnvelopePartFinishedUploading())
										{
											uploadingEnvelopeThatIsNowFinished = false;
											break;
										}
									}
								} else
								{
									// Without a current envelope list the envelope can't be
									// checked as complete, so no workstep is created.
									uploadingEnvelopeThatIsNowFinished = false;
								}

								if (uploadingEnvelopeThatIsNowFinished)
								{
									final ArrayList<PDFDocument> copyEnveloptePartsToUpload = WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload;
									// The shared list is cleared before enqueuing so a
									// late-finishing part can't start a second creation.
									WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload = null;
									WorkstepDocumentHandler.sDocumentsToUploadIdRelations
											.clear();
									SIGNificantLog
											.d("Uploading envelope: has now finished ... try to create it now!");
									// created a defensive copy of the elements
									createAdhocEnvelopeWorkstep.mPDFDocuments = new ArrayList<PDFDocument>(
											copyEnveloptePartsToUpload);
									boolean needPasswordFromAppUser = false;
									for (final PDFDocument singleDocument : createAdhocEnvelopeWorkstep.mPDFDocuments)
									{
										// A single document without a known password makes the
										// whole envelope ask for passwords first.
										if (singleDocument.mDocumentPassword == null)
										{
											needPasswordFromAppUser = true;
										}
									}

									// check if the user has to provide any
									// passwords before creating the adhoc workstep
									if (needPasswordFromAppUser)
									{
										createAdhocEnvelopeWorkstep.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
									} else
									{
										createAdhocEnvelopeWorkstep.mWebServiceToCall = WebServiceCall.CreateAdhocEnvelopeWorkstepAfterUpload;
									}
									ThreadPool.sharedInstance().enqueue(
											createAdhocEnvelopeWorkstep);
								} else
								{
									// other parts are still uploading: drop the
									// sync state entry of this part
									SyncStateManager.sharedInstance()
											.removeItemBySyncStateId(
													noSdkFunction);
									SIGNificantLog
											.d("Uploading envelope: "
													+ createAdhocEnvelopeWorkstep.mPDFDocument
															.getFileNameOnly()
													+ " is now finished uploading ... waiting for next document to be finished uploading");
								}
							} else
							{
								if (pdfDocument.mDocumentPassword == null)
								{
									// check if the user has to provide any passwords
									// before creating the adhoc workstep
									createAdhocEnvelopeWorkstep.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
								} else
								{
									// the password of the document is already known
									createAdhocEnvelopeWorkstep.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUpload;
								}
								ThreadPool.sharedInstance().enqueue(
										createAdhocEnvelopeWorkstep);
							}
						} else
						{
							// other upload tasks are still running, stop HERE!
							SIGNificantLog
									.d("Documentimage, handleDocumentUploadAsyncTaskResult, there are still upload tasks running, stopping HERE!");
						}
					}

					return;
				}
			}
		} catch (Throwable undeclared)
		{
			// passes checked exceptions on unchanged
			throw rethrow$(undeclared);
		}
	}

}
