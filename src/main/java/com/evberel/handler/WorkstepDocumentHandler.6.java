package com.evberel.handler;

import android.content.Intent;
import android.os.Bundle;
import com.evberel.crypto.EncryptedSerialization;
import com.evberel.dataTypes.WorkstepDocumentLoaded;
import com.evberel.dataTypes.WorkstepDocumentLoadedList;
import com.evberel.enums.EditMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class WorkstepDocumentHandler {

	private static int delete = 1;
	public static HashMap<String, String> mFaultyLoadedWorksteps;
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
	public static WorkstepDocument mWorkstepDocument;
	private static int deleteAll;
	
	/**
	 * Loads each path of the map; worksteps that load go into the loaded list, and those that fail
	 * while their file exists go into the faulty map under the same key.
	 */
	public static WorkstepDocumentLoadedList loadWorkstepDocumentFromHashMap (final HashMap<String, String> mapOfWorkstepsPath, final boolean pPerformMemoryCleanDalvikAndRetry,
            final boolean pHaveAllocateNewByteCodeAvailableAtLoad)
	{
        WorkstepDocumentLoadedList wSDocLoadedList = new WorkstepDocumentLoadedList();

        for (String key : mapOfWorkstepsPath.keySet())
        {
            // hinzufuegen von geladenen worksteps in liste
            WorkstepDocumentLoaded workstepLoaded = WorkstepDocumentHandler.loadWorkstepDocumentfromFile(mapOfWorkstepsPath.get(key), pPerformMemoryCleanDalvikAndRetry, pHaveAllocateNewByteCodeAvailableAtLoad);
            if (workstepLoaded.getLoadedWorkstep() != null)
            {
                wSDocLoadedList.addLoadedWorksteps(workstepLoaded.getLoadedWorkstep());
            }
            else
            {
            	// A failed load counts as faulty only when its file still exists; entries whose
            	// path is blank or whose file is gone are dropped silently and never retried.
            	String strPathWS = mapOfWorkstepsPath.get(key);
            	boolean blFileExistsInFileSystem = !CheckString.isNullOrEmptyOrOnlyWhiteSpace(strPathWS)
            			&& AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(strPathWS).exists();
            	
            	if (blFileExistsInFileSystem)
            	{
            		wSDocLoadedList.addFaultyLoadedWorkstep(key, strPathWS);
	                // out of memory error happened during workstep loading
	                if (workstepLoaded.happenedOutOfMemoryError())
	                {
	                    wSDocLoadedList.outOfMemoryHappened();					
	                }
	                SIGNificantLog.w("Workstep \""+key+"\" failed to load, but exist in file system");
            	}
            }
        }

        return wSDocLoadedList;
	}

	/**
	 * Loads without memory cleanup or retry; gives null on any failure, including out of memory.
	 */
	public static WorkstepDocument loadWorkstepDocumentfromFile(String filename)
	{
        WorkstepDocument document = null;

        try {
            document = loadWorkstepDocumentfromFile(filename, false, false).getLoadedWorkstep();
        } catch (OutOfMemoryError e) {
            SIGNificantLog.w("loadWorkstepDocumentfromFile - failed with out of memory error", e);
        }

		return document;
	}

	public static WorkstepDocumentLoaded loadWorkstepDocumentfromFile(String filename, boolean pPerformMemoryCleanDalvikAndRetry,
            boolean pHaveAllocateNewByteCodeAvailableAtLoad)
	{
		// A null filename gives an empty result without the out of memory flag.
		if (filename == null)
		{
			return new WorkstepDocumentLoaded(null, false);
		}
		
		WorkstepDocument mWorkstepDocumentLoaded = null;

        File fWorkstepDoc = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(filename);

        try
        {
            // the name of the parent folder is passed along with the file
            mWorkstepDocumentLoaded = (WorkstepDocument) EncryptedSerialization.readObject(fWorkstepDoc,
                    fWorkstepDoc.getParentFile().getName(), pPerformMemoryCleanDalvikAndRetry,
                    pHaveAllocateNewByteCodeAvailableAtLoad);
        }
        catch (OutOfMemoryError outOfMemoryError)
        {
            return new WorkstepDocumentLoaded(null, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new WorkstepDocumentLoaded(null, false);
        }

        // Documents saved before bitmap refs carried a dpi get the default dpi here.
        if (mWorkstepDocumentLoaded != null)
		{
			// set default setting for bitmapref dpi for old saved bitmaprefs
			mWorkstepDocumentLoaded.setDefaultDPIinBitmapRefsWithoutDPI();
		}

		return new WorkstepDocumentLoaded(mWorkstepDocumentLoaded, false);
	}
	
	public static void loadWorkstepDocumentFromIntent()
	{
		Intent intent = AppContext.mCurrentActivity.getIntent();
		
		Action2CallAfterSyncHandler.clear();

		SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, Intent daten zum starten "
				+ "intent type: " + intent.getType()
				+ ", intent package: " + intent.getPackage()
				+ ", intent action: " + intent.getAction()
				+ ", intent schema: " + intent.getScheme()
				+ ", intent class: " + intent.getClass()
                + ", intent component: " + intent.getComponent());
		SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, daten zum starten erhalten: " + intent.getDataString());

		// no action or the launcher's main action: show the last document, otherwise load the intent's uri
		if (intent.getAction() == null || intent.getAction().equals(Intent.ACTION_MAIN))
		{
			SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, keine Intent daten zum starten erhalten, "
					+ "Start vom Launcher es wird das letzte dokument angezeigt, wenn erwünscht!");

			// handle loading and showing last edited workstep regarding to user setting/choice!
			loadPreservedDocumentToScreen();
		}
		else
		{
			closeAllEditors(EditMode.none, true);
			loadWorkstepDocumentFromUri(intent, intent.getData(), true, true);
		}
	}

	/**
	 * Saves under a newly generated name that replaces the current one.
	 */
	public static void saveWorkstepDocument2File(WorkstepDocument pDocument)
	{
			saveWorkstepDocument2File(pDocument, null, true, true);
	}

	/**
	 * Saves under a newly generated name that is added to the document's names.
	 */
	public static void saveWorkstepDocument2FileWithNewName(WorkstepDocument pDocument)
	{
			saveWorkstepDocument2File(pDocument, null, true, false);
	}
	/**
	 * Saves under the given name, which is added to the document's names; a blank name means
	 * nothing is saved.
	 */
	public static void saveWorkstepDocument2File(WorkstepDocument pDocument, String fileNameWhenSaveWithSameName)
	{
			saveWorkstepDocument2File(pDocument, fileNameWhenSaveWithSameName, false, false);
	}

	private static void saveWorkstepDocument2File(WorkstepDocument pDocument, String fileNameWhenSaveWithSameName, boolean blSaveWithNewFiledName, boolean blWorkstepChangedAction)
	{
		if (pDocument == null)
		{
			return;
		}

		// without a new filename a filename must be given
		if (!blSaveWithNewFiledName && CheckString.isNullOrEmptyOrOnlyWhiteSpace(fileNameWhenSaveWithSameName))
		{
			return;
		}
		
		// Help demo documents are never written to disk.
		if (!pDocument.isOnlyHelpDemoDocument())
		{
			String strTmpFilename = fileNameWhenSaveWithSameName;
			if (blSaveWithNewFiledName)
			{
				strTmpFilename = pDocument.generateNewOfflineFilename();
			}
			String strTmpSavedFilenameBeforeReplace = null;
			if (blWorkstepChangedAction)
			{
				// replaceOfflineFilename returns the previous name; keep it so the old file can be
				// deleted on success and the name restored on failure.
				strTmpSavedFilenameBeforeReplace = pDocument.replaceOfflineFilename(strTmpFilename);
			}
			else
			{
				pDocument.addNewOfflineFilename(strTmpFilename);
			}

			boolean blSaveSuccessfull = saveWorkstepDocumentEncrypted2File(pDocument, pDocument.getPath4Saving2Disk(strTmpFilename));
			if (blSaveSuccessfull)
			{
				// the filename was replaced: save the link map and remove the file saved under the previous name
				if (!CheckString.isNullOrEmptyOrOnlyWhiteSpace(strTmpSavedFilenameBeforeReplace))
				{
					saveRecentWorkstepDocumentLinkMap2File();

					// The old file is deleted only after the new one is saved, so a failed save
					// never loses the stored workstep.
					File fileWorkstep = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(pDocument.getPath4Saving2Disk(strTmpSavedFilenameBeforeReplace));
					if (fileWorkstep != null)
					{
						if (fileWorkstep.exists())
						{
							fileWorkstep.delete();
						}
					}

					
					if (AppContext.isStandaloneApp())
					{
						// rename the standalone pdf to the new filename
						renameFile(AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId()),
								strTmpSavedFilenameBeforeReplace, strTmpFilename, ".pdf");
					}
				}
			}
			else
			{
				// Roll back the filename change so the document's names match what is on disk:
				// drop the added name, or put the previous name back.
				if (!blWorkstepChangedAction)
				{
					pDocument.removeLastAddedOfflineFilename();
				}
				else
				{
					pDocument.replaceOfflineFilename(strTmpSavedFilenameBeforeReplace);
				}
			}
		}
	}

	/**
	 * Renames only when the folder and source file exist; the renameTo result is ignored.
	 */
	private static void renameFile(File fileFolder, String strFilenameSrc, String strFilenameDst, String strAddFileExtension)
	{
		if (fileFolder.exists())
		{
			File file = new File(fileFolder, strFilenameSrc + strAddFileExtension);
			File file2 = new File(fileFolder, strFilenameDst + strAddFileExtension);

			if (file.exists())
			{
				file.renameTo(file2);
			}
		}
	}

	// WorkstepDocumentVerwaltung - Methoden!
	private static boolean saveWorkstepDocumentEncrypted2File(WorkstepDocument pDocument, String path4SavingInternal2Disk)
	{
		// Returns false when the document or path is null; the workstep id is passed to the
		// encrypted save along with the document.
		if (pDocument != null && path4SavingInternal2Disk != null)
		{
			final String fileFullPath = AbsoluteFile
					.getAbsoluteInternalAppDirPath2WorkstepFile(path4SavingInternal2Disk)
					.getAbsolutePath();

			return FileHandler.saveObject2EncryptedFile(pDocument, fileFullPath, pDocument.getWorkstepId());
		}
		
		return false;
	}

	/**
	 * Matches the local id first, then the server id; getWorkstepId must not be null here.
	 */
	public static WorkstepDocument findWorkstepDocumentById(String workstepId)
	{
		if (mWorkstepDocumentList == null)
		{
			return null;
		}
		
		for (WorkstepDocument wsDoc : mWorkstepDocumentList)
		{
			if (wsDoc.getWorkstepId().equals(workstepId))
			{
				return  wsDoc;
			}
			else if (wsDoc.getWorkstepIdOnServer() != null && wsDoc.getWorkstepIdOnServer().equals(workstepId))
			{
				return wsDoc;
			}
		}
		
		return null;
	}

	/**
	 * Matches the server id first, then the local id; a document with either id null is skipped
	 * for that test.
	 */
	public static WorkstepDocument findWorkstepDocumentByWorkstepIdOnServerOrLocal(String pWorkstepIdOnServerOrLocal)
	{
		if (mWorkstepDocumentList == null)
		{
			return null;
		}

		for (WorkstepDocument wsDoc : mWorkstepDocumentList)
		{
			if (wsDoc.getWorkstepIdOnServer() != null && wsDoc.getWorkstepIdOnServer().equals(pWorkstepIdOnServerOrLocal))
			{
				return wsDoc;
			}
			// otherwise compare with the local workstep id
			else if (wsDoc.getWorkstepId() != null && wsDoc.getWorkstepId().equals(pWorkstepIdOnServerOrLocal))
			{
				return wsDoc;
			}
		}

		return null;
	}
	
	/**
	 * Returns null when no link map could be read, otherwise a sorted list that may be empty.
	 */
	public static ArrayList<WorkstepDocument> createWorkstepDocumentListFromLinkMap()
	{
		ArrayList<WorkstepDocument> mWorkstepDocumentList = null;
		
		HashMap<String, String> mapOfWorkstepsPath = loadRecentWorkstepDocumentLinkMapfromFile();

		// Es befinden sich worksteps im speicher!
		if (mapOfWorkstepsPath != null)
		{
			mWorkstepDocumentList = new ArrayList<WorkstepDocument>(mapOfWorkstepsPath.size());
			
			WorkstepDocumentLoadedList wSDocLoadedList = WorkstepDocumentHandler.loadWorkstepDocumentFromHashMap(mapOfWorkstepsPath,
	                false, false);

	        if (wSDocLoadedList.hasLoadedWorksteps())
	        {
	            mWorkstepDocumentList.addAll(wSDocLoadedList.getLoadedWorksteps());
	        }
	
	        // some workstep failed to load but existing in file system!
	        if (wSDocLoadedList.hasFaultyLoadedWorksteps())
	        {
	        	// retry the faulty worksteps with memory cleanup
	        	boolean blFreeDalvikMemoryAndRetry = true;
	        	// Second pass only over the files that failed but exist on disk, now with memory
	        	// cleanup and retry enabled; the result replaces the first list, so its loaded
	        	// worksteps are not added to mWorkstepDocumentList.
	        	wSDocLoadedList = WorkstepDocumentHandler.loadWorkstepDocumentFromHashMap(wSDocLoadedList.getFaultyLoadedWorkstepsHashMap(),
	        			blFreeDalvikMemoryAndRetry, blFreeDalvikMemoryAndRetry);
	        }
	
	        if (wSDocLoadedList.hasFaultyLoadedWorksteps())
	        {
				// temp store workstep hashmap
	        	mFaultyLoadedWorksteps = wSDocLoadedList.getFaultyLoadedWorkstepsHashMap();
	        	
	        	if (wSDocLoadedList.happenedOutOfMemoryError())
	        	{
	        		// dialog zeigen, bundle und identifier werden übergeben
	        		Bundle bundle = new Bundle();
	        		bundle.putInt("DialogParameter_FaultyLoadedWorksteps", mFaultyLoadedWorksteps.size());
	        		DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FAULTY_LOADED_WORKSTEPS, bundle);       
	        	}	        	
		        SIGNificantLog.w("createWorkstepDocumentListFromLinkMap - " + mFaultyLoadedWorksteps.size() + " workstep(s) could not be loaded");
	        }

			// sort the workstep list with the defined comparator
			Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());
		}

		return mWorkstepDocumentList;
	}
	
	/**
	 * Returns null when the file is missing or cannot be read or cast; a missing file means
	 * nothing saved yet.
	 */
	public static HashMap<String, String> loadRecentWorkstepDocumentLinkMapfromFile()
	{
		HashMap<String, String> fileMap = null;
		// restore workstep link hashmap from file:
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try
		{
			fis = AppContext.mContext.openFileInput("recentWorkstepDocLinks");

			ois = new ObjectInputStream(fis);

			fileMap = (HashMap<String, String>) ois.readObject();
		}
		catch (FileNotFoundException e)
		{
			// no worksteps saved yet
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			GeneralUtils.closeQuietly(fis);
			GeneralUtils.closeQuietly(ois);
		}
		
		return fileMap;
	}

}
