package com.evberel.handler;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Basic Handler for getting document content once available
 */
public class WorkstepDocumentHandler {
	// state counters updated along the code paths
	private static int delete = 1;
	public static WorkstepDocument mWorkstepDocument;
	private static int deleteAll;

	/**
	 * Requests the attachment's file in chunks of 256 KiB and starts at most one chunk task per
	 * running-task slot in the thread pool. It resumes at the attachment's stored byte position
	 * and saves the next position at the end, so calling it again continues the download. For
	 * example, with a length of 600000, a start of 0 and two slots, it requests chunks starting at
	 * 0 and 262144 and stores 524288. A null document or null workstep info only logs a warning. A
	 * null attachment logs an error. In both cases no task is started.
	 */
	public static void startNextGetFileIdChunkAsyncTasks(WorkstepDocument workstepDocument, Attachment attachment) {
		List<ConfigChangeAwareAsyncTask> tasks = new ArrayList<>();

		// Both the document and its workstep info must be present, because the transaction
		// information and server credentials come from the document.
		if (!(workstepDocument == null || workstepDocument.mWorkstepInfo == null)) {
			if (attachment == null) {
				SIGNificantLog.e("Significant", "StartNextGetFileIdChunkAsyncTasks, Abbruch! attachment war null!", null);
				return;
			}

			String workstepID = workstepDocument.getWorkstepIdOnServer();
			String urlPre = workstepDocument.mURLpre;
			// Auth headers must be set before the WebService below is built, because it reads
			// AppMembers.sRequestHeaderProperties.
			WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername,
					workstepDocument.mServerPassword, workstepDocument, false);

			int byteposition = 0;

			// A negative stored position is treated as the start of the file.
			if (attachment.getBytePosition() >= 0)
				byteposition = attachment.getBytePosition();

			final int length = attachment.getBytes().length;
			String fileguid = attachment.getDocID();
			WebService webService = new WebService(urlPre, AppMembers.sRequestHeaderProperties,
					AppMembers.sCustomQueryParams);

			// request the file in chunks of 256 KiB, at most one task per running task slot
			int chunkSize = 262144;
			// The loop stops when the slots are used up or the position reaches the file length.
			// If the stored position is already at or past the length, no task is started.
			for (int counter = 0; counter < ThreadPool.sharedInstance().getMaxRunningTasks() && byteposition < length; counter++, byteposition += chunkSize) {
				int counterBase = delete;
				int counterValue = counterBase + 63;
				deleteAll = counterValue % 128;
				if (counterValue % 2 != 0 ? length % byteposition < chunkSize : length - byteposition < chunkSize) {
					chunkSize = length - byteposition;
					deleteAll = (counterBase + 113) % 128;
				}

				GetFileWithIdChunk_v3_Parameters parameters = new GetFileWithIdChunk_v3_Parameters();
				parameters.setWebService(webService);
				parameters.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
				parameters.setFileId(fileguid);
				parameters.setLength(chunkSize);
				parameters.setStartIdx(byteposition);

				ConfigChangeAwareAsyncTask task = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(parameters,
						DocumentImage.sConfigChangeAwareAsyncTaskHandler);
				// The start index and workstep ID make each chunk task's ID unique within one
				// workstep.
				task.mTaskID = "GetFileWithIdChunk_v2_" + parameters.getStartIdx() + "_" + workstepID;
				ThreadPool.sharedInstance().enqueue(task);
				tasks.add(task);
			}

			// The position stored here is the first byte not yet requested. It can exceed the
			// length once the last chunk has been queued.
			attachment.setBytePosition(byteposition);
			return;
		}

		SIGNificantLog.w("Significant", "StartNextGetFileIdChunkAsyncTasks, Abbruch! ein startparameter war null!");
		delete = (deleteAll + 81) % 128;
	}

	/**
	 * Saves the workstep document to the device storage, asking for a file name
	 * if none is given.
	 */
	public static void getDocumentContent_v1(String filename, EvberelBoolean overrideExistingFile) {
		int counter = delete + 95;
		deleteAll = counter % 128;
		if (counter % 2 != 0) {
			throw null;
		}
		// Without a current workstep document there is nothing to save.
		if (mWorkstepDocument == null)
			return;

		// Saving needs storage permission. Without it, only the hint dialog is shown.
		if (PermissionsHandler.sharedInstance().hasStoragePermission()) {
			delete = (deleteAll + 75) % 128;
			adhocDocument: {
				// Ad hoc documents without envelopes, saved in original mode, may already exist on
				// disk. In that case they are not produced again. Every break below leaves this
				// block and continues with the template check and the generic save.
				if (filename != null && mWorkstepDocument.isAdhocDocument() && !mWorkstepDocument.hasEnvelopes()
						&& SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
								AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
								AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode))) == SendOrExportFileMode.original) {
					delete = (deleteAll + 61) % 128;
					if (mWorkstepDocument.mWorkstepInfo != null) {
						if (mWorkstepDocument.mWorkstepInfo.getWorkstepModifications() != null) {
							counter = delete + 69;
							deleteAll = counter % 128;
							if (counter % 2 != 0) {
								mWorkstepDocument.mWorkstepInfo.getWorkstepModifications().isEmpty();
								throw new ArithmeticException("/ by zero");
							}
							// Pending workstep modifications mean the file on disk is outdated, so
							// the generic save path is used.
							if (!mWorkstepDocument.mWorkstepInfo.getWorkstepModifications().isEmpty()) {
								break adhocDocument;
							}
						}
						if (!AppContext.isClientApp()) {
							if (!AppContext.isStandaloneApp()) {
								break adhocDocument;
							}
							counter = delete + 47;
							deleteAll = counter % 128;
							// A standalone app takes this path only when the offline file names
							// hold exactly the one expected entry.
							if (counter % 2 != 0 ? mWorkstepDocument.mOfflineFilenames.size() != 0
									: mWorkstepDocument.mOfflineFilenames.size() != 1) {
								break adhocDocument;
							}
						}
						if (mWorkstepDocument != null) {
							deleteAll = (delete + 35) % 128;
							if (mWorkstepDocument.getDocument() != null) {
								File document = new File(mWorkstepDocument.getDocument().getFilewithAbsolutePath());
								// When the sigdata folder is not used and the file already exists,
								// the user is only shown its path and nothing is written.
								if (!AppContext.mPreferences.getBoolean(
										AppContext.mResources.getString(R.string.pref_key_use_sigdata_folder),
										AppContext.mResources.getBoolean(R.bool.pref_default_always_export_to_sigdata_folder))
										&& document.exists()) {
									Bundle dialogargs = new Bundle();
									dialogargs.putString("DOCUMENTSAVED_PATH", FilePathHelper
											.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilewithAbsolutePath()));
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTSAVED, dialogargs);
									return;
								}
								genericGetDocumentContent_v1(DocumentContentNeeded4.SaveOnly, overrideExistingFile);
								return;
							}
						}
						// Reached when the document has no file, and nothing is saved then.
						return;
					}
				}
			}

			if (mWorkstepDocument.isTemplateCreatedDocument()) {
				counter = deleteAll + 73;
				delete = counter % 128;
				if (counter % 2 == 0) {
					mWorkstepDocument.isTemplateCreatedDocumentOnServer();
					throw new ArithmeticException("/ by zero");
				}
				// A locally created template document in original mode is saved by copying the
				// stored template file, not by generating content.
				if (!mWorkstepDocument.isTemplateCreatedDocumentOnServer() && !mWorkstepDocument.hasEnvelopes() && SendOrExportFileMode
						.valueOf(AppContext.mPreferences.getString(
								AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
								AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode)))
						.equals(SendOrExportFileMode.original)) {
					File fromTemplate = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
							mWorkstepDocument.getWorkstepId()), mWorkstepDocument.getDocument().getFileNameOnly());
					// A blank file name keeps the document's current absolute path.
					String toBePath = filename != null && filename.trim().length() > 0
							? mWorkstepDocument.getDocument().getFilePathOnly() + File.separator + filename
							: mWorkstepDocument.getDocument().getFilewithAbsolutePath();
					File toBe = new File(toBePath);
					try {
						// A copy failure shows the error dialog and stops, so neither the saved
						// dialog nor the SDK saved event fires.
						FileHandler.copyUsingGoogleCommonLibrary(fromTemplate, toBe);
					} catch (Exception e) {
						SIGNificantLog.e("Significant",
								"DocumentImage, GetDocumentContent_v1: Error while copying pdf: " + e.toString(), e);
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
						return;
					}
					Bundle dialogargs = new Bundle();
					dialogargs.putString("DOCUMENTSAVED_PATH", toBePath);
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTSAVED, dialogargs);
					SdkEventListenerWrapper.sharedInstance()
							.onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), toBe);
					return;
				}
			}

			// With a usable file name the document is saved directly. Otherwise dialog 64 asks for
			// one, carrying the mode and override flag.
			if (filename != null && filename.trim().length() > 0) {
				deleteAll = (delete + 53) % 128;
				mWorkstepDocument.getDocument().setProcessedFilename(filename);
				genericGetDocumentContent_v1(DocumentContentNeeded4.SaveOnly, overrideExistingFile);
			} else {
				Bundle dialogargs = new Bundle();
				dialogargs.putSerializable("save4Mode", DocumentContentNeeded4.SaveOnly);
				dialogargs.putBoolean("isEnvelope", mWorkstepDocument.hasEnvelopes());
				dialogargs.putBoolean("isFromTemplate", mWorkstepDocument.isTemplateCreatedDocument());
				dialogargs.putSerializable("overrideExistingFile", overrideExistingFile);

				AppContext.mCurrentActivity.showDialog(64, dialogargs);
			}
		} else {
			PermissionsHandler.sharedInstance()
					.showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
		}

	}

	/**
	 * Prepares the workstep document for sending or viewing in another app,
	 * asking for a file name if none is given.
	 */
	public static void getDocumentContent_v1_4Send(DocumentContentNeeded4 save4Mode, String filepath) {
		if (mWorkstepDocument == null) {
			return;
		}
		// The export mode preference depends on the purpose: view-in or send. valueOf throws if
		// the stored preference is not an enum constant name.
		SendOrExportFileMode sendOrExportFileMode =
				save4Mode == DocumentContentNeeded4.Save4ViewIn?
						SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
								AppContext.mCurrentActivity.getString(R.string.pref_key_viewin_file_mode),
								AppContext.mCurrentActivity.getString(R.string.pref_default_viewin_file_mode))):
				SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
									AppContext.mCurrentActivity.getString(R.string.pref_key_send_file_mode),
									AppContext.mCurrentActivity.getString(R.string.pref_default_send_file_mode)));

		if (mWorkstepDocument.isTemplateCreatedDocument()) {
			int counter = delete + 27;
			deleteAll = counter % 128;
			if (counter % 2 != 0) {
				mWorkstepDocument.isTemplateCreatedDocumentOnServer();
				throw null;
			}
			if (!mWorkstepDocument.isTemplateCreatedDocumentOnServer()) {
				counter = deleteAll + 23;
				delete = counter % 128;
				if (counter % 2 == 0) {
					SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
							AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
							AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode)));
					throw null;
				}
				// This check reads the save-file mode preference, not the send or view mode chosen
				// above.
				if (SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
								AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
								AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode))).
												equals(SendOrExportFileMode.original)) {

                    File
                            fromTemplate =
                            new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
                                    mWorkstepDocument
				                            .getWorkstepId()),
                                    mWorkstepDocument.getDocument().
                                            getFileNameOnly());
					try {
						// The template copy goes to the given path through the file provider so
						// another app can open it.
						SIGNificantFileProvider.copySharedFile(fromTemplate, filepath);
					} catch (Exception e) {
						SIGNificantLog.e("Significant",
								"DocumentImage, GetDocumentContent_v1_4Send: Error while copying pdf: " + e.toString(), e);
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
						return;
					}
					delete = (deleteAll + 93) % 128;

					sendDocument(filepath, null, save4Mode);
					return;
				}
			}

		}

		if (filepath != null && filepath.trim().length() > 0) {
			mWorkstepDocument.getDocument().setProcessedFilename(filepath);
			// Sending or viewing always overwrites an existing processed file.
			genericGetDocumentContent_v1(save4Mode, EvberelBoolean.True);

		} else {
			Bundle dialogargs = new Bundle();
			dialogargs.putSerializable("save4Mode", save4Mode);
			dialogargs.putBoolean("isEnvelope", mWorkstepDocument.hasEnvelopes());
			dialogargs.putBoolean("isFromTemplate", mWorkstepDocument.isTemplateCreatedDocument());
			AppContext.mCurrentActivity.showDialog(64, dialogargs);
			int counter = delete + 105;
			deleteAll = counter % 128;
			if (counter % 2 != 0) {
				throw new ArithmeticException("/ by zero");
			}
		}
	}

	/**
	 * Saves the document in the export mode configured for the given purpose,
	 * asking before existing files are overwritten.
	 */
	public static void genericGetDocumentContent_v1(DocumentContentNeeded4 save4Mode,
			EvberelBoolean overrideExistingFile) {
		String fileName = "", flattenedFileName = "";
		SendOrExportFileMode
				docExportMode =
				save4Mode != DocumentContentNeeded4.SaveOnly ?
						save4Mode == DocumentContentNeeded4.Save4ViewIn ?
								SendOrExportFileMode
										.valueOf(AppContext.mPreferences.getString(
												AppContext.mCurrentActivity.getString(R.string.pref_key_viewin_file_mode),
												AppContext.mCurrentActivity.getString(R.string.pref_default_viewin_file_mode))):
								SendOrExportFileMode
										.valueOf(AppContext.mPreferences.getString(
												AppContext.mCurrentActivity.getString(R.string.pref_key_send_file_mode),
												AppContext.mCurrentActivity.getString(R.string.pref_default_send_file_mode))
												): SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
						AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
						AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode)));

		// Picks which processed file names will be written. Modes not listed leave both names
		// empty, so no collision is found and the save runs without asking.
		switch (docExportMode) {
		case original:
			fileName = mWorkstepDocument.getDocument().getProcessedFilename();
			break;
		case both:
		case flattenedAfterOriginal:
			fileName = mWorkstepDocument.getDocument().getProcessedFilename();
			flattenedFileName = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
			delete = (deleteAll + 15) % 128;
			break;
		case flattened:
			fileName = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
			delete = (deleteAll + 115) % 128;
			break;
		default:
			break;
		}

		final String pathDir = mWorkstepDocument.getDocument().getFilePathOnly();
		final DocumentContentNeeded4 finalSave4Mode = save4Mode;

		// A collision means any target file already exists in the document's directory. Empty
		// names never collide.
		boolean containsCollision =
						!fileName.isEmpty() && new File(pathDir, fileName).exists() ||
				!flattenedFileName.isEmpty() && new File(pathDir, flattenedFileName).exists()
		;
		if (containsCollision) {
			// A null override choice is treated as Default, which asks the user.
			if ((overrideExistingFile == null ?
					     1
					     : 0) == 1) {
				overrideExistingFile = EvberelBoolean.Default;
			}

			switch (overrideExistingFile) {
			case True:
				save(save4Mode, docExportMode);
				return;
			// False reports every existing file to the SDK listener and saves nothing, whichever
			// file exists.
			case False:
				if (!fileName.isEmpty() && new File(pathDir, fileName).exists())
					SdkEventListenerWrapper
						.sharedInstance()
						.onSDKError(ApplicationEventListener.SDKError.FileAlreadyExist, new Exception(pathDir + "/" + fileName + " already exist"),
								mWorkstepDocument.getWorkstepId());
				if (!flattenedFileName.isEmpty() && new File(pathDir, flattenedFileName).exists()) {
					SdkEventListenerWrapper
							.sharedInstance()
							.onSDKError(ApplicationEventListener.SDKError.FileAlreadyExist, new Exception(pathDir + "/" + flattenedFileName + " already exist"),
									mWorkstepDocument.getWorkstepId());
					return;
				}
				break;
			case Default:
				// Copies are taken for the dialog callbacks, which run later.
				DocumentContentNeeded4 currentSave4Mode = finalSave4Mode;
				SendOrExportFileMode currentMode = docExportMode;
				AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);
				List<String> filesToOverride = new ArrayList<>();
				if (!fileName.isEmpty() && new File(pathDir, fileName).exists())
					filesToOverride.add(FilePathHelper.removeEmulatedFromPath(pathDir + "/" + fileName));
				if (!flattenedFileName.isEmpty() && new File(pathDir, flattenedFileName).exists())
					filesToOverride.add(FilePathHelper.removeEmulatedFromPath(pathDir + "/" + flattenedFileName));
				builder.setTitle(AppContext.mResources
						.getQuantityString(R.plurals.error_file_for_saving_already_exist_title, filesToOverride.size()));
				builder.setMessage(
						AppContext.mResources
								.getQuantityString(R.plurals.error_file_for_saving_already_exist_message, filesToOverride.size(),
										filesToOverride.toArray(new String[filesToOverride.size()])));
				builder.setPositiveButton(AppContext.mResources.getString(R.string.overwrite_Text), (dialog, which) -> 	{
						int counter = deleteAll + 11;
						delete = counter % 128;
						dialog.dismiss();
						save(currentSave4Mode, currentMode);
						if (counter % 2 == 0) {
							throw null;
						}
				});
				builder.setNegativeButton(AppContext.mResources.getString(R.string.cancelText), (dialog, which) -> {
						deleteAll = (delete + 89) % 128;
						dialog.dismiss();
						int counter = deleteAll + 17;
						delete = counter % 128;
						if (counter % 2 == 0) {
							throw new ArithmeticException("/ by zero");
						}
				});
				// Saving continues only from the overwrite button. Cancel just closes the dialog.
				builder.create().show();
				return;
			default:
				return;
			}
		} else {
			save(save4Mode, docExportMode);
		}
		delete = (deleteAll + 109) % 128;
	}

	/**
	 * Standalone apps write the files locally. Other apps pass the chosen export mode on to the
	 * content call that takes it.
	 */
	private static void save(DocumentContentNeeded4 save4Mode, SendOrExportFileMode docExportMode){
		deleteAll = (delete + 89) % 128;

		if (AppContext.isStandaloneApp()) {
			int counter = deleteAll + 125;
			delete = counter % 128;
			standaloneSaveDocument(save4Mode, docExportMode);
			if (counter % 2 == 0) {
				throw null;
			}
			counter = delete + 123;
			deleteAll = counter % 128;
			if (counter % 2 != 0) {
				throw null;
			}
			return;
		}
		genericGetDocumentContent_v1(save4Mode, docExportMode);
	}
}
