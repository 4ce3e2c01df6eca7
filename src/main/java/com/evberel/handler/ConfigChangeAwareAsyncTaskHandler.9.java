package com.evberel.handler;
import android.app.ProgressDialog;
import android.os.Bundle;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.ApplicationEventListener.SDKError;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
	 * test. Appending the separator keeps a sibling such as "/data/ws12" from matching the folder
	 * "/data/ws1".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
	
	@Override
	public void handleGetFileWithIdChunkAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result)
	{
		try
			{
				if (result == null)
					{
						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, result war null!");
						DialogHelper.removeProgressDialog();
						DialogHandler.getInstance().mProgressDialog = null;
						ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
						// When the SDK reports that it handled the error itself, the generic error
						// dialog is skipped. The same pattern is used in every error branch.
						if (!SdkManager.sharedInstance().onWebServiceResultError(null, null, null, null))
							{
								DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
							}
						return;
					}
				else
					{
						// Locking on the result object serializes handling of one result. Results
						// of different chunks are not serialized against each other.
						synchronized (result)
							{
								WebServiceResult res = result.getResult();
								final ConfigChangeAwareAsyncTask task;
								// A result whose task is no longer in the pool is dropped without
								// any user feedback. The cast assumes every registered task with
								// this ID is a chunk-download task.
								if ((task = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) ThreadPool.sharedInstance().get(result.getTaskID())) == null)
									{
										return;
									}
								
								if (res == null)
									{
										// The task is removed from the pool and from the
										// running-task list before the error is reported, so it
										// cannot deliver another result.
										ThreadPool.sharedInstance().remove(task.mTaskID);
										GeneralUtils.removeAsyncWebServiceTask(task);
										SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, webserviceresult war null!");
										DialogHelper.removeProgressDialog();
										DialogHandler.getInstance().mProgressDialog = null;
										ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
										if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetFileWithIdChunk_v3,
												result.getException(), null))
											{
												DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
											}
										return;
									}
								
								String workstepId = null;
								if (task.mWorkstepDocument != null)
									{
										workstepId = task.mWorkstepDocument.getWorkstepId();
									}
								
								// Verzweigung nach dem Ordinalwert des WebServiceResult
								switch (res.ordinal())
									{
										case 5:
											if (result.getClass() == GetFileWithIdChunk_v3_ReturnType.class)
												{
													final GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult = (GetFileWithIdChunk_v3_ReturnType) result;
													
													ThreadPool.sharedInstance().remove(task.mTaskID);
													GeneralUtils.removeAsyncWebServiceTask(task);
													
													final Attachment attachment;
													
													// The lookup uses the shared workstep document
													// rather than the task's own document, and it runs
													// before the document ID is checked for null.
													attachment = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.getAttachmentById(getFileWithIdChunkResult.getDocumentId());
													
													if (getFileWithIdChunkResult.getDocumentId() != null)
														{
															
															// A negative size marks a chunk response; a
															// non-negative size is the first reply, which only
															// announces the total length and triggers buffer
															// allocation below.
															final int fileSize = (int) getFileWithIdChunkResult.getFileSize();
															if (fileSize < 0)
																{
																	if (getFileWithIdChunkResult.getSourceFileContent() != null)
																		{
																			if (attachment != null)
																				{
																					// The chunk is copied only if start plus length fits
																					// in the preallocated buffer. For example, with a
																					// 10240-byte buffer, a chunk at 8192 with length
																					// 2048 ends exactly at 10240 and is accepted, while
																					// length 4096 is rejected. Both operands are cast to
																					// int, so very large values could overflow before
																					// the comparison.
																					if (attachment.getBytes().length >= (int) getFileWithIdChunkResult.getChunkStartIndex()
																							+ (int) getFileWithIdChunkResult.getChunkLength())
																						{
																							System.arraycopy(
																									getFileWithIdChunkResult.getSourceFileContent(),
																									0,
																									attachment.getBytes(),
																									(int) getFileWithIdChunkResult.getChunkStartIndex(),
																									getFileWithIdChunkResult.getChunkLength());
																							// Bytes processed is the sum of chunk lengths, not
																							// the highest offset reached. A chunk that arrives
																							// twice is counted twice and can make the download
																							// look complete too early.
																							attachment.setBytesProcessed(attachment.getBytesProcessed()
																									+ getFileWithIdChunkResult.getChunkLength());
																						}
																					else
																						{
																							DialogHelper.removeProgressDialog();
																							DialogHandler.getInstance().mProgressDialog = null;
																							ThreadPool.sharedInstance().removeTasksOfType(
																									ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
																							if (!SdkManager.sharedInstance().onWebServiceResultError(
																									WebServiceResult.WebService_Wrong_Result_Error,
																									WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
																								{
																									DialogHandler.getInstance().showGenericDialog(
																											DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																								}
																						}
																				}
																			else
																				{
																					DialogHelper.removeProgressDialog();
																					DialogHandler.getInstance().mProgressDialog = null;
																					ThreadPool.sharedInstance().removeTasksOfType(
																							ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
																					if (!SdkManager.sharedInstance()
																							.onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error,
																									WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
																						{
																							DialogHandler.getInstance().showGenericDialog(
																									DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																						}
																					return;
																				}
																		}
																	
																	// If the response had no content, this point is
																	// reached without a null check on the attachment,
																	// and it is dereferenced here and below.
																	if (DialogHandler.getInstance().mProgressDialog != null)
																		{
																			// The dialog maximum was set from the total byte
																			// count, while progress is reported here in KiB. For
																			// example, 204800 bytes processed is shown as 200.
																			DialogHandler.getInstance().mProgressDialog.setProgress(attachment.getBytesProcessed() / 1024);
																		}
																	/**
																	 * Hat man schon alles
																	 * bekommen?
																	 * */
																	if (attachment.getBytesProcessed() < attachment.getBytes().length)
																		{
																			WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument,
																					attachment);
																		}
																	else
																		{
																			DialogHelper.removeProgressDialog();
																			DialogHandler.getInstance().mProgressDialog = null;
																			
																			// alles
																			// erhalten
																			// ->
																			// Datei
																			// schreiben
																			// &
																			// aufmachen
																			final String filename = attachment.getFilename();
																			
																			File file = new File(
																					AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId()),
																					filename);
																			
																			File workstepFolder = new File(
																					AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId()),
																					".");
																			
																			OutputStream fos = null;
																			try
																				{
																					SIGNificantLog.i("Significant",
																							"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: "
																									+ file);
																					// The file name comes from the attachment data, so a
																					// name like "../x" would resolve outside the
																					// workstep folder. The write is refused before the
																					// stream is opened, so nothing is created outside.
																					if (!isInsideFolder(workstepFolder, file))
																						{
																							throw new IOException("attachment file is outside of the workstep folder: " + filename);
																						}
																					fos = new FileOutputStream(file);
																					fos.write(attachment.getBytes());
																					attachment.setCached2Disk(true);
																					attachment.setPath2File(file.getAbsolutePath());
																					// The buffer is released only after a successful
																					// write and after the path is recorded. Releasing it
																					// earlier would lose the data if the write failed.
																					attachment.setBytes(null);
																				}
																			catch (IOException e)
																				{
																					e.printStackTrace();
																					SdkEventListenerWrapper.sharedInstance().onSDKError(
																							SDKError.FileWriteError, e, workstepId);
																					SIGNificantLog
																							.e("Significant",
																									"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!",
																									e);
																					
																					DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																					return;
																				}
																			catch (NullPointerException e)
																				{
																					e.printStackTrace();
																					SdkEventListenerWrapper.sharedInstance().onSDKError(
																							SDKError.FileWriteError, e, workstepId);
																					SIGNificantLog
																							.e("Significant",
																									"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!",
																									e);
																					
																					DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																					return;
																				}
																			finally
																				{
																					// Runs on every path, including the early returns
																					// from the catch blocks, so the stream is never left
																					// open.
																					GeneralUtils.closeQuietly(fos);
																				}
																			
																			NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(
																					NavigationDrawerModes.AttachmentList);
																			
																			AttachAndAppendHandler.showAttachmentFile(file);
																		}
																}
															else
																{
																	Bundle progressBundle = new Bundle();
																	
																	progressBundle.putString("progress_dialog_message",
																			AppContext.mResources.getString(R.string.progressDialogDefaultMessage));
																	progressBundle.putString("progress_dialog_title",
																			AppContext.mResources.getString(R.string.progressDialogDownloadAttachmentTitle));
																	progressBundle.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
																	progressBundle.putInt("progress_dialog_max", fileSize);
																	
																	// The progress dialog is reopened with the total
																	// byte count as its maximum before any chunk is
																	// requested.
																	DialogHandler.refreshAlertDialog(55,
																			false, progressBundle);
																	
																	/**
																	 * initialisiere
																	 * array der
																	 * attachment
																	 * grösse
																	 * */
																	byte[] dummy;
																	try
																		{
																			// The whole attachment is held in memory, so a large
																			// announced size can fail here. That failure is
																			// reported as out of memory rather than as a
																			// download error.
																			dummy = new byte[fileSize];
																			
																		}
																	catch (OutOfMemoryError e)
																		{
																			e.printStackTrace();
																			DialogHelper.removeProgressDialog();
																			DialogHandler.getInstance().mProgressDialog = null;
																			
																			SdkEventListenerWrapper.sharedInstance().onSDKError(SDKError.OutOfMemoryError, null,
																					workstepId);
																			SIGNificantLog
																					.e("Significant",
																							"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetFileInformation_v2, OutOfMemoryError, konnte bytearray nicht anlegen!",
																							null);
																			
																			DialogHandler.getInstance().showGenericDialog(DialogType.OUT_OF_MAINMEMORY);
																			return;
																			
																		}
																	
																	if (attachment != null)
																		{
																			
																			// The buffer, position and counter are reset
																			// together before the first chunk request, so a
																			// repeated download starts again from zero.
																			attachment.setBytes(dummy);
																			attachment.setBytePosition(0);
																			attachment.setBytesProcessed(0);
																			
																			WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument,
																					attachment);
																		}
																	else
																		{
																			DialogHelper.removeProgressDialog();
																			DialogHandler.getInstance().mProgressDialog = null;
																			ThreadPool.sharedInstance().removeTasksOfType(
																					ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
																			if (!SdkManager.sharedInstance()
																					.onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error,
																							WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
																				{
																					DialogHandler.getInstance().showGenericDialog(
																							DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																				}
																			return;
																		}
																}
														}
													else
														{
															DialogHelper.removeProgressDialog();
															DialogHandler.getInstance().mProgressDialog = null;
															ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
															if (!SdkManager.sharedInstance().onWebServiceResultError(
																	WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null,
																	workstepId))
																{
																	DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
																}
														}
												}
											else
												{
													// falscher returntyp
													DialogHelper.removeProgressDialog();
													DialogHandler.getInstance().mProgressDialog = null;
													ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
													if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error,
															WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
														{
															DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
														}
												}
											break;
										case 72:
										case 48:
											// Netzwerkfehler
											ThreadPool.sharedInstance().remove(task.mTaskID);
											GeneralUtils.removeAsyncWebServiceTask(task);
											
											SIGNificantLog
													.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any network error!",
															null);
											DialogHelper.removeProgressDialog();
											DialogHandler.getInstance().mProgressDialog = null;
											
											if (!SdkManager.sharedInstance().onWebServiceResultError(res, WebServiceCall.GetFileWithIdChunk_v3, result.getException(),
													workstepId))
												{
													DialogHandler.getInstance().showGenericDialog(DialogType.NETWORK_ERROR_GENERIC);
												}
											break;
										case 57:
										case 47:
										case 49:
										case 59:
										case 54:
											// allgemeine Fehler
											ThreadPool.sharedInstance().remove(task.mTaskID);
											GeneralUtils.removeAsyncWebServiceTask(task);
											
											// Pending post-sync actions are discarded on generic
											// errors, so they do not run after a failed download.
											Action2CallAfterSyncHandler.clear();
											
											SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any generic error!",
													null);
											DialogHelper.removeProgressDialog();
											DialogHandler.getInstance().mProgressDialog = null;
											ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
											
											if (!SdkManager.sharedInstance().onWebServiceResultError(res, WebServiceCall.GetFileWithIdChunk_v3, result.getException(),
													workstepId))
												{
													DialogHandler.getInstance().showGenericDialog(DialogType.ATTACHMENT_DOWNLOAD_ERROR);
												}
											break;
										// Other result values leave the task registered and the
										// dialog open.
										default:
											break;
									}
							}
					}
			}
		catch (Throwable undeclared)
			{
				// Any Throwable, checked or not, is passed on unchanged by this helper instead of
				// being wrapped.
				throw rethrow$(undeclared);
			}
	}
}
