package com.evberel.handler;
import android.app.ProgressDialog;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ThreadPool;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reacts to results of asynchronous web service tasks, here for chunked PDF document
 * downloads: checks the result, writes received chunks, saves or sends the document,
 * and shows the matching dialogs or errors.
 */
public class ConfigChangeAwareAsyncTaskHandler implements
		ConfigChangeAwareAsyncTaskListener {
	@Override
	public void handleGetPDFFileWithIdChunkAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
		try {
			if(result == null) {
				SIGNificantLog.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, result war null!");
				DialogHelper.removeProgressDialog();
				DialogHandler.getInstance().mProgressDialog = null;
				ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);

				if(SdkManager.sharedInstance().onWebServiceResultError(null, null, null, null) == false) {
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
				}
			} else {
				// Locking the result serializes handling of this reply. The task is looked up by
				// its ID, and if the task was already removed (for example after an error
				// cancelled all tasks of this type), the reply is ignored.
				synchronized (result) {
					WebServiceResult webServiceResult = result.getResult();

					ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)ThreadPool.sharedInstance().get(result.getTaskID());
					if(task == null) {
						return;
					}

					// A missing result value is treated as a failure: the task is removed, all
					// pending chunk tasks of this type are cancelled, and the error dialog is
					// shown only if the SDK listener did not handle the error.
					if(webServiceResult == null) {
						ThreadPool.sharedInstance().remove(task.mTaskID);
						task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);

						SIGNificantLog.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, webserviceresult war null!");
						DialogHelper.removeProgressDialog();
						DialogHandler.getInstance().mProgressDialog = null;
						ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
						if(SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), null) == false) {
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
						}

						return;
					}

					String workstepUid = null;
					if(task.mWorkstepDocument != null) {
						workstepUid = task.mWorkstepDocument.getWorkstepId();
					}

					// the cases are ordinals of WebServiceResult
					switch (webServiceResult.ordinal()) { //TODO wird einmal pro pdf-chunk aufgerufen!
						// Ordinals 5 and 6 are the save and the send variants of a chunk result.
						// The save variant is compared directly with FileWithIdChunk_v3 further
						// down.
						case 5:
						case 6: {
							// Only the exact chunk return type is accepted. Any other result class
							// cancels the download as a wrong-result error.
							if(result.getClass() == GetFileWithIdChunk_v3_ReturnType.class) {
								GetPDFFileWithIdChunk_v3_Parameters parameters = task.mGetPDFFileWithIdChunkParameters;

								GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult = (GetFileWithIdChunk_v3_ReturnType) result;
								ThreadPool.sharedInstance().remove(task.mTaskID);
								task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);
		
							    if(getFileWithIdChunkResult != null && getFileWithIdChunkResult.getDocumentId() != null) {
							    	// A non-negative file size marks the first reply of a
							    	// download: it sizes the buffer and the progress bar and
							    	// starts the chunk loop. Later replies carry a negative size
							    	// and one chunk each.
							    	if((int)getFileWithIdChunkResult.getFileSize() >= 0) {
								    	Bundle b = new Bundle();
								    	b.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogDefaultMessage));
								    	if(webServiceResult == WebServiceResult.FileWithIdChunk_v3) //save
								    		b.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogSaveTitle));
								    	else //send
								    		b.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogSendTitle));
								    	b.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
							    		// The bar's maximum is the file size in bytes, but
							    		// progress is later set in kilobytes (bytes processed /
							    		// 1024). For a 2,048,000-byte file the bar stops at 2,000
							    		// of 2,048,000.
							    		b.putInt("progress_dialog_max", (int)getFileWithIdChunkResult.getFileSize());
							    		DialogHandler.refreshAlertDialog(55, false, b);
							    		
							    		byte[] bytes;
							    		try {
							    			// The whole document is held in one array sized from
							    			// the reported file size, cast to int. A file of 5 MB
							    			// needs a 5,242,880-byte array up front. If that
							    			// allocation fails, the download stops with an
							    			// out-of-memory dialog and no further chunk is
							    			// requested.
							    			bytes = new byte[(int)getFileWithIdChunkResult.getFileSize()];
					        	        } catch(OutOfMemoryError oome) {
					        	        	oome.printStackTrace();
					        	        	SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, workstepUid);

					        	        	SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!", null);

					        	            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
						                    return;
					        	        }
							    		
							    		if(WorkstepDocumentHandler.mWorkstepDocument.getDocument() == null) {
							    			WorkstepDocumentHandler.mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);
							    		}

										// For a document that is not adhoc, the file name is
										// replaced by the server's source name, and any processed
										// file name set before is put back afterwards. This keeps
										// the name chosen earlier for the output file from being
										// lost.
										if(!WorkstepDocumentHandler.mWorkstepDocument.isAdhocDocument()) { //check if adhoc
											String originalProcessedFilename = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename();
								        	WorkstepDocumentHandler.mWorkstepDocument.getDocument().setFileNameOnly(getFileWithIdChunkResult.getSourceFileName());
								        	if(originalProcessedFilename != null && originalProcessedFilename.length() > 0) {
												WorkstepDocumentHandler.mWorkstepDocument.getDocument().setProcessedFilename(originalProcessedFilename);
											}									
										}
							    		
							    		// Resetting the position and processed count to zero here
							    		// is needed because completion is detected by comparing
							    		// bytes processed with the array length. A stale count
							    		// from an earlier download would end the loop too early.
							    		WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(bytes);
										WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytePosition(0);
										WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytesProcessed(0);
										WorkstepDocumentHandler.mWorkstepDocument.getDocument().setDocId(getFileWithIdChunkResult.getDocumentId());
										
										// The first chunk is requested before the typewriter
										// workstep result is applied below, so that update runs
										// while the download continues.
										WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(
												WorkstepDocumentHandler.mWorkstepDocument, 
												null, 
												parameters.getSendOrSave(), 
												parameters.getSendOrExportFileMode(),
												parameters.getSave4Mode());
										//Code to update typewriterworkstepcontroller result in local workstepdocument
										if(getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null && getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.ok) {
											try {
												WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(WorkstepDocumentHandler.mWorkstepDocument,
														webServiceResult, 
														getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult(), 
														null, true);
												WorkstepDocumentHandler.mWorkstepDocument.mGetAllImageDocIds = true;
												WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
											} catch (UnsupportedWorkstepinformationException e) {
												e.printStackTrace();
											} catch (InvalidWorkstepinformationException e) {
												e.printStackTrace();
											}
										} else if(getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null && getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.failed) {
											SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: " + getFileWithIdChunkResult.getSourceFileName() + ", getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorID: " + getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorID + ", getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorMessage: " + getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
										}
									
									} else {
										// a negative file size means a received chunk
										if(getFileWithIdChunkResult.getSourceFileContent() != null) {
											// A chunk is copied only if it fits inside the buffer:
											// start index plus length must not pass the array
											// length. For a 1000-byte buffer, a chunk starting at
											// 900 with length 200 is rejected, and the whole
											// download is cancelled with an error.
											if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes() != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes().length >= (int)getFileWithIdChunkResult.getChunkStartIndex() + getFileWithIdChunkResult.getChunkLength()) {
												System.arraycopy(getFileWithIdChunkResult.getSourceFileContent(), 
																 0, 
																 WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes(),
																 (int)getFileWithIdChunkResult.getChunkStartIndex(),
																 getFileWithIdChunkResult.getChunkLength());
												
												// The processed count is a running sum of chunk
												// lengths and not the highest index reached. A chunk
												// delivered twice is counted twice, which can end
												// the loop before every byte is filled.
												WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytesProcessed(
														WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed() + getFileWithIdChunkResult.getChunkLength());
											} else {
												DialogHelper.removeProgressDialog();
												DialogHandler.getInstance().mProgressDialog = null;
												ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
												if(SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepUid) == false) {
													DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
												}
											}
										}
										
										if(DialogHandler.getInstance().mProgressDialog != null) {
											DialogHandler.getInstance().mProgressDialog.setProgress(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed()/1024);
										}
										
										if(WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes() != null) {
											// Another chunk is requested until the processed count
											// reaches the buffer length. Only then is the file
											// written. This runs once per chunk reply.
											if(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed() < WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes().length) {
												WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(
														WorkstepDocumentHandler.mWorkstepDocument, 
														null, 
														parameters.getSendOrSave(), 
														parameters.getSendOrExportFileMode(),
														parameters.getSave4Mode());
											} else {
												DialogHelper.removeProgressDialog();
												DialogHandler.getInstance().mProgressDialog = null;

												String processedFilename = null;
												String processedBackupFilename = null;

												processedFilename = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename();
												
												//check if it is a flattened version which gets copied or saved, in which case we need to work with PDFDocuments latest version
												if(parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattened ||
												   parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal) {
													processedBackupFilename = processedFilename;
													processedFilename = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
												}
												
												File sendFile = null;
												// Files meant to be sent go to the provider's shared
												// folder. Saved files go to the document's own
												// folder, which is created if it is missing.
												if(webServiceResult == WebServiceResult.FileWithIdChunk_v3_Ready2Send) {			    
													sendFile = new File(SIGNificantFileProvider.getSharedFolder(), processedFilename);
												} else {
													if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null) {
														File dir = new File(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly());
														if (!dir.exists()) {
															dir.mkdirs();
														}			
														sendFile = new File(dir, processedFilename);
													}
												}
												
												FileOutputStream fileoutputstream = null;
												try {
													SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: " + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + processedFilename);
													fileoutputstream = new FileOutputStream(sendFile);
													fileoutputstream.write(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes());
												} catch (IOException e) {
													e.printStackTrace();

													SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, workstepUid);

									            	SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
													DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
													return;
							                	} catch (NullPointerException e) {
							                		e.printStackTrace();
													
													SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, workstepUid);

									            	SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
													DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
													return;
						                    	} finally {
						                    		GeneralUtils.closeQuietly(fileoutputstream);
						                    	}

												// The byte buffer is released right after writing so
												// the full document is not held in memory while the
												// next step runs.
												WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(null);

												//handle BOTH, perform flattened after original file
												if(parameters.getSendOrExportFileMode() == SendOrExportFileMode.both) {
													//we already saved the original file and now flatten it
													WorkstepDocumentHandler.genericGetDocumentContent_v1(parameters.getSave4Mode(), SendOrExportFileMode.flattenedAfterOriginal);
													return;
												}
												boolean flattenedAfterOriginal = parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal;
												
												if(webServiceResult == WebServiceResult.FileWithIdChunk_v3_Ready2Send) {
													if(flattenedAfterOriginal) {
														WorkstepDocumentHandler.sendDocument(processedBackupFilename, processedFilename, parameters.getSave4Mode());
													} else {
														WorkstepDocumentHandler.sendDocument(processedFilename, null, parameters.getSave4Mode());
													}
												} else {
													if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null) {
														Bundle b = new Bundle();
														if(!flattenedAfterOriginal) {
															if(parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattened) { //save flattened version
																b.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
																DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED, b);
															} else {
																b.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename());
																DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED, b);
															}
														} else {
															//TODO add translation
															b.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename() + " and " + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
															DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, b);
														}
													}
												}
											}
										}
									}
							    } else {
									DialogHelper.removeProgressDialog();
									DialogHandler.getInstance().mProgressDialog = null;
									ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
									if(SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepUid) == false) {
										DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
									}
							    }
							} else {
								DialogHelper.removeProgressDialog();
								DialogHandler.getInstance().mProgressDialog = null;
								ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
								if(SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepUid) == false) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
								}
							}
						} break;
						// Generic error results: pending sync actions are cleared, and the SDK
						// listener may suppress the error dialog by returning true.
						case 47:
						case 49:
						case 54:
						case 57: 
						case 59: {
							ThreadPool.sharedInstance().remove(task.mTaskID);
							task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);
							Action2CallAfterSyncHandler.clear();

							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any generic error!", null);
							
		        			DialogHelper.removeProgressDialog();
		        			DialogHandler.getInstance().mProgressDialog = null;
		        			ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
							
		        			if(SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), workstepUid)) {
		            			return;
		            		}
							
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
						} break;
						// Network errors show the network dialog. Unlike the generic errors above,
						// other queued chunk tasks of this type are not cancelled here.
						case 48:
						case 72: {
							ThreadPool.sharedInstance().remove(task.mTaskID);
							task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);
							
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any network error!", null);
							
		        			DialogHelper.removeProgressDialog();
		        			DialogHandler.getInstance().mProgressDialog = null;
		        			if(SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), workstepUid) == false) {
							    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
		        			}
		        			return;
						}
						default:
							break;
					}
				}
			}
		} catch (Throwable thrown) {
			// Any throwable, including checked ones, is passed on unchanged instead of being
			// wrapped or swallowed.
			throw rethrow$(thrown);
		}
	}
	
}
