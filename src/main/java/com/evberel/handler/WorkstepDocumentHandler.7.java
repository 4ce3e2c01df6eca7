package com.evberel.handler;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WorkstepDocumentHandler {
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList = null;
	public static WorkstepDocument mWorkstepDocument;
	private static int delete = 1, deleteAll;
	public static HashMap<String, PDFDocument> sDocumentsToUpload;
	public static HashMap<String, String> sDocumentsToUploadIdRelations;
	
	/**
	 * Both maps must be non-null before this is called; an empty upload map leaves both maps
	 * untouched.
	 */
	public static void removeDocumentFromHashMaps(String resumeAllUploads_ActiveWorkstepDocumentTaskID, String fileId) {
		Map.Entry<String, PDFDocument> entry = null;

		for (Iterator<Map.Entry<String, PDFDocument>> it = sDocumentsToUpload.entrySet().iterator(); it.hasNext();) {
            entry = it.next();
            // A key matches when either string contains the other, so a task id that embeds the
            // document key, or the reverse, selects the entry.
            if (!resumeAllUploads_ActiveWorkstepDocumentTaskID.contains(entry.getKey()) && !entry.getKey().contains(resumeAllUploads_ActiveWorkstepDocumentTaskID)) {
                continue;
            }
            boolean found = false;
            // Once any relation has the given file id as its value, the current upload entry and
            // its relation are dropped and the method returns; only one entry is ever removed per
            // call.
            for (Map.Entry<String, String> entry2 : sDocumentsToUploadIdRelations.entrySet()) {
                if (entry2.getValue().equals(fileId)) {
                    // Removing by key while the outer iterator is open changes the map under it;
                    // the immediate return afterwards keeps the iterator from being advanced
                    // again.
                    sDocumentsToUpload.remove(entry.getKey());
                    sDocumentsToUploadIdRelations.remove(entry.getKey());
                    found = true;
                    break;
                }
            }
            if (found) {
                return;
            }
		}
	}

	public static void uploadDocumentParallelChunked(PDFDocument documentToGetBytes, String syncStateId, int inGroupId, boolean showWorkstepAfterCreation, boolean showErrorDialogInCaseOfError) {
		try {
        // The standalone app and a null document upload nothing and leave the byte position as it
        // was.
        if (AppContext.isStandaloneApp()) {
            return;
        }
        if (documentToGetBytes == null) {
            return;
        }

        String temp = "";
        PDFDocument envelope = documentToGetBytes;
        WorkstepDocument workstepDocumentOfDocument = findTemplateBasedWorkstep(documentToGetBytes);
        if (workstepDocumentOfDocument != null) {
            // a workstep with envelopes uploads the given document, otherwise the workstep's own document is uploaded
			if (!workstepDocumentOfDocument.hasEnvelopes()) {
				envelope = workstepDocumentOfDocument.getDocument();
			}
            temp = workstepDocumentOfDocument.getWorkstepId();
            // The shared web service is pointed at the workstep's server before any task copies
            // it, so every chunk of this call targets that server.
            AppMembers.sWebService.setURLpre(workstepDocumentOfDocument.mURLpre);
        }

		SIGNificantLog.d("uploadDocumentParallelChunked: " + syncStateId);
        byte[] chunk;
		// offset marks where this call starts reading and is stored back as the byte position at
		// the end, so the next call resumes after the last enqueued chunk.
		int length = envelope.getBytes().length;
		int offset = envelope.getBytePosition();
		int position = offset;
	    SIGNificantLog.d("uploadDocumentParallelChunked - documentToGetBytes.getDocId() = " + envelope.getDocId());

	    // Now we upload the document in chunks
	    if (envelope.getDocId() == null) {
            // 65536 shifted left by 2 gives 262144 bytes (256 KB), the largest chunk; a shorter
            // remainder, e.g. 100000 bytes left, gets a chunk of exactly that size.
            int value = 65536;
            value <<= 2;
            if (length - offset < value) {
                chunk = new byte[length - offset];
            } else {
                chunk = new byte[value];
            }
            System.arraycopy(envelope.getBytes(), offset, chunk, 0, chunk.length);

            int timeToLive;
            if (workstepDocumentOfDocument != null) {
                FileInputStream stream = null;
                try {
                    // The time to live comes from the workstep's stored configuration; if the file
                    // is missing or unreadable the string resource default is used instead.
                    File file = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocumentOfDocument.getWorkstepId()) + File.separator + "originalWorkstepConfiguration.xml");
                    stream = new FileInputStream(file);
                    timeToLive = XmlHandling.getTimeToLiveFromConfigXML(stream, Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)).intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    timeToLive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)).intValue();
                } finally {
                    GeneralUtils.closeQuietly(stream);
                }
            } else {
                // Without a workstep the ad hoc workstep resource supplies the time to live, with
                // the same string resource default.
                timeToLive = XmlHandling.getTimeToLiveFromConfigXML(AppContext.mResources.openRawResource(R.raw.createadhocworkstep), Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)).intValue());
            }
            // When the license calls for it, the time to live is capped at the non-paying limit;
            // smaller values stay as they are.
            if (LicenseCombinationHandler.sharedInstance().reduceTimeToLive()) {
                int maxTimeToLive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive_non_paying_users)).intValue();
                if (timeToLive > maxTimeToLive) {
                    SIGNificantLog.d("DocumentImage, uploadDocumentParallelChunked, setting timetolive for nonPayingUser to " + maxTimeToLive);
                    timeToLive = maxTimeToLive;
                }
            }

            ConfigChangeAwareDocumentUploadAsyncTask uploadTask = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            if (inGroupId == -1) {
                // The task id joins workstep id, doc id, file path, optional group id and byte
                // offset, so each chunk of the same document gets a distinct id.
                uploadTask.mTaskID = "UploadTask_" + temp + "_" + envelope.getDocId() + "_" + documentToGetBytes.getFilewithAbsolutePath() + "_" + Integer.toString(offset);
            } else {
                uploadTask.mTaskID = "UploadTask_" + temp + "_" + envelope.getDocId() + "_" + documentToGetBytes.getFilewithAbsolutePath() + "_" + inGroupId + "_" + Integer.toString(offset);
            }
            // The first chunk creates its own sync state; later chunks reuse the id passed in as
            // syncStateId.
            WorkstepSyncState syncState = SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.URL, null, Uri.parse("file:///" + documentToGetBytes.getFilewithAbsolutePath()), SyncState.downloading);
            // Progress is counted in whole kilobytes, so a 1,500,000 byte document has a maximum
            // of 1464.
            syncState.setProgressMax(length / 1024);
            DocumentImage.updateGlobalSyncState();
            uploadTask.mSyncStateId = syncState.getSyncStateId();
            uploadTask.setOffset(offset);
            uploadTask.setFileId(envelope.getDocId());
            uploadTask.setChunkBytes(chunk);
            uploadTask.setTimetolive(timeToLive);
            uploadTask.setWebService(AppMembers.sWebService);
            uploadTask.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
            uploadTask.setShowErrorDialogInCaseOfError(showErrorDialogInCaseOfError);
            uploadTask.setShowWorkstepAfterCreation(showWorkstepAfterCreation);
            uploadTask.setDocumentByteSize(length);
            uploadTask.setDocumentName(envelope.getFileNameOnly());
            uploadTask.mWorkstepDocument = workstepDocumentOfDocument;
            ThreadPool.sharedInstance().enqueue(uploadTask);
            offset += chunk.length;
	    } else {
		    // enqueue at most getMaxRunningTasks() chunks of up to 256 KB each
	        for (int i = 0; i < ThreadPool.sharedInstance().getMaxRunningTasks(); i ++) {
				// The loop stops once position reaches the end of the bytes, so the last chunk may
				// be shorter than 256 KB.
				if (position < length) {
					int newUploadChunkSize = 65536;
					newUploadChunkSize <<= 2;
					if (length - offset < newUploadChunkSize) {
						chunk = new byte[length - offset];
					} else {
						chunk = new byte[newUploadChunkSize];
					}
					System.arraycopy(envelope.getBytes(), offset, chunk, 0, chunk.length);
					ConfigChangeAwareDocumentUploadAsyncTask uploadTask = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
					if (inGroupId == -1) {
						uploadTask.mTaskID = "UploadTask_" + temp + "_" + envelope.getDocId() + "_" + documentToGetBytes.getFilewithAbsolutePath() + "_" + Integer.toString(position);
					} else {
						uploadTask.mTaskID = "UploadTask_" + temp + "_" + envelope.getDocId() + "_" + documentToGetBytes.getFilewithAbsolutePath() + "_" + inGroupId + "_" + Integer.toString(position);
					}
					uploadTask.mSyncStateId = syncStateId;
					uploadTask.setOffset(position);
					uploadTask.setFileId(envelope.getDocId());
					uploadTask.setChunkBytes(chunk);
					uploadTask.setWebService(AppMembers.sWebService);
					uploadTask.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
					uploadTask.setShowErrorDialogInCaseOfError(showErrorDialogInCaseOfError);
					uploadTask.setShowWorkstepAfterCreation(showWorkstepAfterCreation);
					uploadTask.mWorkstepDocument = workstepDocumentOfDocument;
					ThreadPool.sharedInstance().enqueue(uploadTask); 
					offset += chunk.length;
					position += chunk.length;
				} else {
					break;
				}
	        }
	    }	
	    envelope.setBytePosition(offset);	
		} catch (Throwable thrown) {
			// Any throwable, checked ones included, is passed on unchanged to the caller.
			throw rethrow$(thrown);
		}
	}

    public static void loadPreservedDocumentToScreen() {
        Resources res = AppContext.mResources;

        SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, es wird das letzte dokument angezeigt, wenn erwünscht!)");

        boolean preserveDocument = AppContext.mPreferences.getBoolean(res.getString(R.string.pref_key_preserve_active_document), res.getBoolean(R.bool.pref_default_preserve_active_document));
        long docTime = AppContext.mPreferences.getLong(res.getString(R.string.pref_key_preserved_document_locking_ended), -1L);
        long now = (Calendar.getInstance().getTimeInMillis());

        // A locked document counts only while locking is enabled and the stored end time is still
        // in the future; the default of -1 never locks.
        boolean lockPreservedDocument = LockPatternHandler.sDocumentLockingEnabled && (now < docTime);

        SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, setting preserve document (=" + preserveDocument + ") | preserve locked document (=" + lockPreservedDocument + ")");
        // The compound assignment makes a locked document load even when preserving is switched
        // off in the preferences.
        if (preserveDocument |= lockPreservedDocument) {
            String preservedDocumentWorkstepID = AppContext.mPreferences.getString(res.getString(R.string.pref_key_preserved_document), null);

            // case 1: the preserved value names a background image type
            try {
                if (AppMembers.sDocumentView != null) {
                    // If the preserved value is a background image type name, that type is applied
                    // and nothing else is loaded; valueOf throws for a workstep id, and for null,
                    // which sends the code to the catch block.
                    AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf(preservedDocumentWorkstepID);
                }
                return;
            } catch (Exception e) {
                if (AppMembers.sDocumentView != null) {
                    // Any value that is not a type name resets the view to Idle before trying it
                    // as a workstep id.
                    AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Idle;
                }

                // case 2: the preserved value is the id of the workstep that was active last
                WorkstepDocument workstepDocument = null;
                if (preservedDocumentWorkstepID != null && mWorkstepDocumentList != null && mWorkstepDocumentList.size() > 0) {
                    for (WorkstepDocument workstepDocument2 : mWorkstepDocumentList) {
                        if (!workstepDocument2.getWorkstepId().equals(preservedDocumentWorkstepID)) {
                            continue;
                        }
                        workstepDocument = workstepDocument2;
                        break;
                    }
                    if (workstepDocument != null) {
                        mWorkstepDocument = workstepDocument;
                        // Authentication headers must be set before the web service is rebuilt,
                        // because the new instance takes the current request header properties.
                        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);
                        AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

                        SIGNificantLog.i("Significant", "DocumentImage, loadPreservedDocumentToScreen, habe workstepdocument mit id " + preservedDocumentWorkstepID + " aus den prefs gelesen und gefunden und aktiviert!");
                        loadWorkstepDocumentToScreen(false, false, true, true);

                        if (lockPreservedDocument) {
                            DateFormat dateFormat = DateFormat.getTimeInstance();
                            Date date = new Date(docTime);

                            Bundle arguments = new Bundle();
                            if (dateFormat != null) {
                                arguments.putString("SPECTATOR_MODE_END_TIME", dateFormat.format(date));
                            } else {
                                arguments.putString("SPECTATOR_MODE_END_TIME", date.toLocaleString());
                            }
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED, arguments);

                            // The workstep stays locked until the stored end time, which the
                            // dialog above shows in the local time format.
                            LockPatternHandler.lockCurrentWorkstepDocument(docTime);
                        }
                    }
                }

                // also update the thumbnail and navigation drawer after loading the preserved document
                if (mWorkstepDocument != null) {
                    if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
                        NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(mWorkstepDocument);
                    }

                    if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                        ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(mWorkstepDocument);
                    }
                }
            }
        }
    }
}
