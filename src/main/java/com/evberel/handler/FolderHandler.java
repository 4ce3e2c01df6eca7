/*
 * Holds the app-wide folder list and folder category list in static fields, saves them with Java
 * serialization to two private internal-storage files, and keeps the folder references of workstep
 * documents in line with them. Changing methods such as remove, rename, move, recategorize and
 * integrate update documents in WorkstepDocumentHandler's shared list, save the changed documents
 * and the folder list, refresh the navigation drawer, and can show a dialog through DialogHandler.
 * The lists must first be built by createFolderList/createFolderCategoryList, restoreInstanceState
 * or onLastDocumentViewData, because most methods return without effect while sFolderList is null.
 * deleteFolderAfterFinish drops a flagged folder once its worksteps are all finished or rejected,
 * and the move and integrate methods call it. Bulk loading reads a JDOM element tree, adds its
 * folders and requests downloads of the worksteps it lists.
 */
package com.evberel.handler;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ExpandableListView;

import com.evberel.enums.FileCreationResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.FolderList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Element;

public class FolderHandler
{
	/**
	* static members
	*/
	public static FolderList sFolderList = null;
	/**
	 * Both lists stay null until one of the setup methods builds them, and onDestroy sets them
	 * back to null.
	 */
	public static FolderCategoryList sFolderCategories = null;
	
	/**
	 * static keys
	 */
	private static final String RECENT_FOLDER_LIST_NAMES = "folderList";
	/**
	 * These two keys are used as file names for openFileOutput and openFileInput, one file for
	 * folders and one for categories.
	 */
	private static final String RECENT_FOLDER_CATEGORIES = "folderCategories";
	
	/**
	 * static: lock for only deleting one folder at a time
	 */
	private static boolean sDeleteFolderAlreadyCalled = false;
	
	/**
	 * removes all worksteps of a folder and optionally the folder itself
	 * @param folder
	 * @param removeFolderFromList
	 */
	public static void removeFolder(Folder folder, boolean removeFolderFromList, boolean showDialogs)
	{
		// Does nothing, and saves nothing, when the folder list has not been built yet or no
		// folder is given.
		if(sFolderList == null || folder == null)
		{
			return;
		}

		// The list is built before anything is removed, so its size can still give the count shown
		// in the dialog below.
		ArrayList<WorkstepDocument> workstepDocumentsInFolder = getWorkstepsInFolder(folder);

		// iterate over all workstep documents in the given folder
		for(WorkstepDocument workstepDocumentInFolder : workstepDocumentsInFolder)
		{
			if(workstepDocumentInFolder.mFolder.equals(folder))
			{
				WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocumentInFolder);
			}
		}

		if(removeFolderFromList)
		{
			sFolderList.removeFolder(folder);
		}

		// The folder list is saved even when the folder itself stays, because the documents in it
		// were removed.
		saveFolderList2File();
		
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
		
		if(showDialogs)
		{
			Bundle args = new Bundle();
			int numberOfWorkstepDocuments = workstepDocumentsInFolder.size();
			
			// Example: with 3 documents and removeFolderFromList false, the count is 3 and no name
			// is passed; with 1 document, that document's name is passed. With 0 documents and the
			// folder kept, no dialog is shown.
			if(numberOfWorkstepDocuments == 0 && removeFolderFromList) //folder has no worksteps, just the folder and the dialog has to be shown
			{
				args.putInt("HANDLED_OBJECT_COUNT", 1);
				args.putString("HANDLED_OBJECT_NAME", folder.getName());
				
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DELETED_OBJECTS, args);
			}
			else if(numberOfWorkstepDocuments > 0)
			{
				if(removeFolderFromList) //folder has worksteps and has to be deleted => dialog to say that folder has been deleted
				{
					args.putInt("HANDLED_OBJECT_COUNT", 1);
					args.putString("HANDLED_OBJECT_NAME", folder.getName());
					args.putString("HANDLED_OBJECT_EXTRA_STRING", AppContext.mResources.getString(R.string.dialog_deleted_objects_extra));
					
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DELETED_OBJECTS, args);
				}
				else //just delete worksteps, not the folder
				{
					args.putInt("HANDLED_OBJECT_COUNT", numberOfWorkstepDocuments);
					
					if(numberOfWorkstepDocuments == 1)
					{
						args.putString("HANDLED_OBJECT_NAME", workstepDocumentsInFolder.get(0).mWorkstepName);
					}
					
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DELETED_OBJECTS, args);
				}
			}
		}
	}
	
	/**
	 * set a folder's category
	 * @param folder
	 * @param folderCategory
	 */
	public static void setFolderCategory(Folder folder, FolderCategory folderCategory)
	{
		if(sFolderList == null || folder == null)
		{
			return;
		}
		
		if(sFolderCategories == null || folderCategory == null)
		{
			return;
		}
		
		// The category changes only when it differs from the current one and is known to
		// sFolderCategories, and the folder is not the inbox folder. Otherwise nothing is set,
		// saved or refreshed.
		if(!folderCategory.equals(folder.getCategory())
			&& sFolderCategories.hasCategory(folderCategory)
			&& !folder.equals(Folder.inboxFolder))
		{
			folder.setCategory(folderCategory);
			
			// set category for all workstep belonging to this folder
			final ArrayList<WorkstepDocument> workstepDocumentsInFolder = getWorkstepsInFolder(folder);
			
			for(WorkstepDocument workstepDocumentInFolder : workstepDocumentsInFolder)
			{
				// The category is also set on each document's own mFolder, because documents are
				// matched by equals and not by identity, so they may hold separate Folder objects.
				workstepDocumentInFolder.mFolder.setCategory(folderCategory);
			}
			
			NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
			
			saveFolderList2File();
		}
		else
		{
			return;
		}
	}
	
	public static void renameFolderCategory(FolderCategory folderCategory, String newLabel)
	{
		// newLabel is checked for null before it is compared, and an empty label is rejected, so
		// only a real change to a known category goes on.
		if((sFolderCategories == null)
			|| (folderCategory == null)
			|| (newLabel == null)
			|| (!sFolderCategories.hasCategory(folderCategory))
			|| (newLabel.equals(folderCategory.getLabel()))
			|| (TextUtils.isEmpty(newLabel)))
		{
			return;
		}
		
		// The label is changed in place on the given category object, so every holder of that
		// object sees the new label.
		folderCategory.setLabel(newLabel);
		
		if(sFolderList != null)
		{
			for(Folder folder : sFolderList.getContent())
			{
				if(folderCategory.equals(folder.getCategory()))
				{
					for(WorkstepDocument doc : getWorkstepsInFolder(folder))
					{
						doc.mFolder.setCategory(folderCategory);
					}
				}
			}
		}
		
		// Only the category file is saved here. The folder list is not saved and the drawer is not
		// refreshed.
		saveFolderCategoryList2File();
	}
	
	/**
	 * renames a folder
	 * @param folder
	 * @param newName
	 */
	public static void renameFolder(Folder folder, String newName)
	{
		if(sFolderList == null || folder == null)
		{
			return;
		}
		
		// The old name is kept before the rename because the success dialog shows both the old
		// name and the folder.
		String oldName = folder.getName();
		
		// FolderList.renameFolder decides the outcome. Each case below handles one result; any
		// other result falls through the switch and shows nothing.
		FileCreationResult result = sFolderList.renameFolder(folder, newName);
		
		switch(result)
		{
			case succeeded:
				if(WorkstepDocumentHandler.mWorkstepDocumentList != null)
				{
					for(WorkstepDocument workstepDocument : WorkstepDocumentHandler.mWorkstepDocumentList)
					{					
						if(workstepDocument.mFolder.equals(folder))
						{
							// Each matching document gets the new name on its own folder reference
							// and is saved to its own file, one file per document.
							workstepDocument.mFolder.setName(newName);
							WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument);
						}
					}
				}
				
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
				saveFolderList2File();
				
				Bundle args = new Bundle();
				
				args.putParcelable("folder", folder);
				args.putString("folderName", oldName);
				
				AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_FOLDER_SUCCESSFULLY_RENAMED, args);
				break;
				
			case failed_because_already_exists:
				// The args variable declared in the succeeded case is reused here, because all
				// cases of a switch share one scope.
				args = new Bundle();
				
				args.putString("HANDLED_OBJECT_NAME", folder.getName());
				args.putString("HANDLED_OBJECT_EXTRA_STRING", newName);
				
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FOLDER_RENAME_FAILED, args);
				break;
				
			case failed_because_name_empty:
				args = new Bundle();
				
				args.putString("TITLETEXT", AppContext.mResources.getString(R.string.title_folder_rename_failed));
				args.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.dialog_folder_added_failed_no_name));
				
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, args);
		}
	}
	
	/**
	 * moves the content of a folder into another folder by assigning all worksteps of the parent folder to the
	 * container folder; the parent folder is then deleted if it is set to be deleted after finish
	 * @param parentFolder
	 * @param containerFolder
	 */
	public static void integrateFolderInFolder(Folder parentFolder, Folder containerFolder, boolean showDialog)
	{
		// Merging a folder into itself, or with a missing argument, is ignored.
		if(parentFolder == null || containerFolder == null || parentFolder.equals(containerFolder) || sFolderList == null)
		{
			return;
		}

		if(WorkstepDocumentHandler.mWorkstepDocumentList != null)
		{
			if(!WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty())
			{
				// Documents are moved only when both folders are known to the folder list.
				if(sFolderList.hasFolder(parentFolder) && sFolderList.hasFolder(containerFolder))
				{
					for(WorkstepDocument workstepDocument : WorkstepDocumentHandler.mWorkstepDocumentList)
					{
						if(workstepDocument.mFolder.equals(parentFolder))
						{
							// The document now points to the container's Folder object itself, not
							// to a copy.
							workstepDocument.mFolder = containerFolder;
							WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument);
						}
					}
					
					saveFolderList2File();
					NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
					
					if(showDialog)
					{
						Bundle args = new Bundle();
						args.putInt("HANDLED_OBJECT_COUNT", 1);
						args.putString("HANDLED_OBJECT_NAME", parentFolder.getName());
						args.putString("HANDLED_OBJECT_EXTRA_STRING", containerFolder.getName());
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.MOVED_OBJECT_TO, args);
					}
				}
			}
		}
		
		// This check also runs when nothing was moved, for example with an empty document list. A
		// flagged parent folder with no unfinished documents left is then deleted.
		deleteFolderAfterFinish(parentFolder);
	}
	
	/**
	 * returns all worksteps that are in the specific folder
	 * @param folder
	 * @return
	 */
	public static ArrayList<WorkstepDocument> getWorkstepsInFolder(Folder folder)
	{
		// Uses the shared document list from WorkstepDocumentHandler.
		return getWorkstepsInFolder(folder, WorkstepDocumentHandler.mWorkstepDocumentList);
	}
	
	/**
	 * returns all worksteps that are in a specific folder and contained in the specified workstep list
	 * @param folder
	 * @return
	 */
	public static ArrayList<WorkstepDocument> getWorkstepsInFolder(Folder folder, ArrayList<WorkstepDocument> workstepDocumentList)
	{
		ArrayList<WorkstepDocument> workstepsInFolder = new ArrayList<WorkstepDocument>();
		
		// Returns an empty list, never null, when the folder is unknown or either list is missing.
		if((sFolderList != null) && (workstepDocumentList != null) && (sFolderList.hasFolder(folder)))
		{
			for(WorkstepDocument currentWorkstepDocument : workstepDocumentList)
			{
				// As a side effect, this permanently gives documents without a folder the inbox
				// folder, so later inbox queries include them.
				if(currentWorkstepDocument.mFolder == null)
				{
					currentWorkstepDocument.mFolder = Folder.inboxFolder;
				}
				
				if(currentWorkstepDocument.mFolder.equals(folder))
				{
					workstepsInFolder.add(currentWorkstepDocument);
				}
			}
		}
		
		return workstepsInFolder;
	}
	
	/**
	 * returns all worksteps ids that are in a given folder
	 * @param folder
	 * @return
	 */
	private static ArrayList<String> getWorkstepIdsInFolder(Folder folder)
	{
		// The ids come in the same order as the documents in the shared list.
		ArrayList<WorkstepDocument> workstepsInFolder = getWorkstepsInFolder(folder);
		ArrayList<String> workstepIdsInFolder = new ArrayList<String>();
		
		if(workstepsInFolder != null && !workstepsInFolder.isEmpty())
		{
			for(WorkstepDocument workstepDocument : workstepsInFolder)
			{
				workstepIdsInFolder.add(workstepDocument.getWorkstepId());
			}
		}
		
		return workstepIdsInFolder;
	}
	
	/**
	 * returns the number of documents in a folder
	 * @param folder
	 */
	public static int getNumberOfDocumentsInFolder(Folder folder)
	{
		int documentCounter = 0;
		
		if(sFolderList != null && WorkstepDocumentHandler.mWorkstepDocumentList != null)
		{
			if(sFolderList.hasFolder(folder))
			{
				for(WorkstepDocument currentDocument : WorkstepDocumentHandler.mWorkstepDocumentList)
				{
					// Unlike getWorkstepsInFolder, this skips documents with a null folder and
					// does not assign them to the inbox, so those documents are not counted.
					if(currentDocument != null && currentDocument.mFolder != null && currentDocument.mFolder.equals(folder))
					{
						documentCounter++;
					}
				}
			}
		}
		
		return documentCounter;
	}
	
	/**
	 * returns the number of documents in a folder
	 * @param folderName
	 */
	public static int getNumberOfDocumentsInFolder(String folderName)
	{
		if(sFolderList != null)
		{
			// The title is looked up in the folder list, and the count comes from the Folder
			// overload. The result is 0 when the folder list has not been built.
			return getNumberOfDocumentsInFolder(sFolderList.getFolder(folderName));
		}

		return 0;
	}
	
	/**
	 * add folder
	 * @param folder
	 */
	public static void addFolder(Folder folder, boolean showDialog)
	{
		// result stays null when the list or the folder is missing. The list is still saved and
		// the drawer refreshed afterwards.
		FileCreationResult result = null;
		
		if(sFolderList != null && folder != null)
		{
			result = sFolderList.addFolder(folder);
		}

		saveFolderList2File();
		
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
		
		if(showDialog)
		{
			Bundle args;
			
			switch(result)
			{
			case succeeded:
				args = new Bundle();
				args.putParcelable("folder", folder);
				AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_FOLDER_SUCCESSFULLY_ADDED, args);
				break;
				
				case failed_because_already_exists:
					args = new Bundle();
					args.putString("HANDLED_OBJECT_NAME", folder.getName());
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FOLDER_ADDED_FAILED, args);
					break;
					
				case failed_because_name_empty:
					args = new Bundle();
					
					args.putString("TITLETEXT", AppContext.mResources.getString(R.string.title_folder_added_failed));
					args.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.dialog_folder_added_failed_no_name));
					
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, args);
					break;
				
				// Any other outcome is reported with the no-space message.
				default:
					args = new Bundle();
					
					args.putString("TITLETEXT", AppContext.mResources.getString(R.string.title_folder_added_failed));
					args.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.dialog_folder_added_failed_no_space));
					
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, args);
					break;
			}
		}
	}
	
	/**
	 * move workstep from old to new folder
	 * @param existingWorkstepDocument
	 * @param destinationFolder
	 */
	private static void moveWorkstepToFolder(WorkstepDocument existingWorkstepDocument, Folder destinationFolder, boolean showDialog)
	{
		if(existingWorkstepDocument == null || destinationFolder == null)
		{
			return;
		}

		// If the destination is not in the folder list yet, it is added first without a dialog.
		if(sFolderList != null)
		{
			if(!sFolderList.hasFolder(destinationFolder))
			{
				addFolder(destinationFolder, false);
			}
		}
		
		// Documents without a folder, or already in the destination, are left as they are, and no
		// dialog, deletion check or refresh happens.
		if(existingWorkstepDocument.mFolder != null && !existingWorkstepDocument.mFolder.equals(destinationFolder))
		{			
			Folder oldFolder = existingWorkstepDocument.mFolder;
			
			existingWorkstepDocument.mFolder = destinationFolder;
			WorkstepDocumentHandler.saveWorkstepDocument2File(existingWorkstepDocument);
			
			if(showDialog)
			{
				Bundle args = new Bundle();
				args.putInt("HANDLED_OBJECT_COUNT", 1);
				args.putString("HANDLED_OBJECT_NAME", existingWorkstepDocument.mWorkstepName);
				args.putString("HANDLED_OBJECT_EXTRA_STRING", destinationFolder.getName());
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.MOVED_OBJECT_TO, args);
			}

			// The old folder is checked for auto-deletion only after the document has left it, so
			// its finished state no longer counts this document.
			deleteFolderAfterFinish(oldFolder);
			
			NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
		}
	}

	
	/**
	 * move workstep to folder
	 * @param workstepId
	 * @param destinationFolder
	 */
	private static void moveWorkstepToFolder(String workstepId, Folder destinationFolder, boolean showDialog)
	{
		// An unknown id does nothing.
		WorkstepDocument existingWorkstepDocument = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);
		
		if(existingWorkstepDocument != null)
		{
			moveWorkstepToFolder(existingWorkstepDocument, destinationFolder, showDialog);
		}
	}
	
	/**
	 * move a workstep to a new folder
	 * @param workstepId
	 * @param folderTitle
	 */
	public void moveWorkstepToFolder(String workstepId, String folderTitle, boolean showDialog)
	{
		// This is an instance method, unlike the static overloads. Nothing happens if no folder
		// has the given title.
		if(sFolderList != null)
		{
			Folder correctFolder = sFolderList.getFolder(folderTitle);
			
			if(correctFolder != null)
			{
				moveWorkstepToFolder(workstepId, correctFolder, showDialog);
			}
		}
	}
	
	/**
	 * move one or many documents from one folder to another
	 * @param workstepDocumentsToMove - the worksteps to move
	 * @param destinationFolder - the destination it should be moved to
	 */
	public static void moveWorkstepsToFolder(ArrayList<WorkstepDocument> workstepDocumentsToMove, Folder destinationFolder, boolean showDialog)
	{
		if(workstepDocumentsToMove == null || destinationFolder == null)
		{
			return;
		}

		if(sFolderList != null)
		{
			if(!sFolderList.hasFolder(destinationFolder))
			{
				addFolder(destinationFolder, false);
			}
		}

		// A temporary FolderList collects the source folder of each document. How duplicate or
		// null entries are treated is up to FolderList.addFolder.
		FolderList oldFoldersToDelete = new FolderList();

		for(WorkstepDocument workstepDocument : workstepDocumentsToMove)
		{
			oldFoldersToDelete.addFolder(workstepDocument.mFolder);
			
			// Documents already in the destination, or without a folder, are not saved again.
			if(workstepDocument.mFolder != null && !workstepDocument.mFolder.equals(destinationFolder))
			{
				workstepDocument.mFolder = destinationFolder;
				WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument);
			}
		}

		if(showDialog)
		{
			Bundle args = new Bundle();
			// The count is the size of the given list, so it includes documents that did not
			// actually move.
			int numberOfItems = workstepDocumentsToMove.size();
			
			args.putInt("HANDLED_OBJECT_COUNT", numberOfItems);
			args.putString("HANDLED_OBJECT_EXTRA_STRING", destinationFolder.getName());
			
			if(numberOfItems == 1)
			{
				args.putString("HANDLED_OBJECT_NAME", workstepDocumentsToMove.get(0).mWorkstepName);
			}
			
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.MOVED_OBJECT_TO, args);
		}
		
		// Source folders are checked only after every document has moved, so each check sees the
		// folder without the moved documents.
		for(Folder oldFolder : oldFoldersToDelete.getContent())
		{
			deleteFolderAfterFinish(oldFolder);
		}
		
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
	}
	
	/**
	 * either create a new folder category list or load the saved one
	 */
	public static void createFolderCategoryList()
	{
		// null means the file was missing or could not be read. A new empty list is then created
		// and saved at once, so the file exists on the next load.
		ArrayList<FolderCategory> oldRecentFolderCategories = loadFolderCategoryListfromFile();
		boolean elementsNeedToBeSaved = false;
		
		if(oldRecentFolderCategories == null)
		{
			sFolderCategories = new FolderCategoryList();
			elementsNeedToBeSaved = true;
		}
		else
		{
			sFolderCategories = new FolderCategoryList(oldRecentFolderCategories);
		}
		
		if(elementsNeedToBeSaved)
		{
			saveFolderCategoryList2File();
		}
	}
	
	/**
	 * either create a new folder list or fill up an existing one with the folders of the current worksteps
	 */
	public static void createFolderList()
	{
		ArrayList<Folder> oldRecentFolders = loadFolderListfromFile();
		boolean elementsNeedToBeSaved = false;
		
		if(oldRecentFolders == null)
		{
			// With no saved list, the list is seeded with the folder of each current document and
			// then saved.
			sFolderList = new FolderList();
			
			if(WorkstepDocumentHandler.mWorkstepDocumentList == null)
			{
				// With no documents, this returns before the save below, so no file is written.
				return;
			}
			
			for(WorkstepDocument workstepDocument : WorkstepDocumentHandler.mWorkstepDocumentList)
			{
				sFolderList.addFolder(workstepDocument.mFolder);
			}

			elementsNeedToBeSaved = true;
		}
		else
		{
			// A saved list is loaded, and folders used by documents but missing from it are added.
			// elementsNeedToBeSaved stays false on this path, so these additions are not written
			// to the file here.
			sFolderList = new FolderList(oldRecentFolders);

			if(WorkstepDocumentHandler.mWorkstepDocumentList == null)
			{
				return;
			}
			
			for(WorkstepDocument workstepDocument : WorkstepDocumentHandler.mWorkstepDocumentList)
			{					
				// workstepDocument has a folder that isn't in the folderList
				if(!sFolderList.hasFolder(workstepDocument.mFolder))
				{
					sFolderList.addFolder(workstepDocument.mFolder);
				}
			}
		}
		
		// ensure that folderarray and workstepdocuments are not out of synch
		if(elementsNeedToBeSaved)
		{
			saveFolderList2File();
		}
	}
	
	/**
	 * delete folder (from Flash memory and Folderlist) if it is set to deleteFolderAfterFinish and all of it's
	 * containing worksteps have been finished
	 */
	public static void deleteFolderAfterFinish(Folder folderToCheckForDeletion)
	{
		// Returns early for a missing or unflagged folder, a folder not in the list, or while
		// another deletion holds the lock.
		if(folderToCheckForDeletion == null || !folderToCheckForDeletion.isDeletedAfterFinish() || sDeleteFolderAlreadyCalled
				|| sFolderList == null || !sFolderList.hasFolder(folderToCheckForDeletion))
		{
			return;
		}
		
		ArrayList<WorkstepDocument> workstepsInFolder = getWorkstepsInFolder(folderToCheckForDeletion);
		
		if(workstepsInFolder != null)
		{
			boolean allWorkstepsFinished = true;
			
			for(int i = 0; i < workstepsInFolder.size(); i++)
			{
				WorkstepDocument currentWorkstep = workstepsInFolder.get(i);

				// A rejected workstep counts as finished. An empty folder passes this loop and is
				// deleted.
				if(!currentWorkstep.isFinished() && !currentWorkstep.isRejected())
				{
					allWorkstepsFinished = false;
					break;
				}
			}
			
			// The lock is set before removeFolder runs, so any call to this method made during the
			// removal returns at the first check. It is cleared once the dialog has been
			// requested.
			if(allWorkstepsFinished)
			{
				//sequential lock
				sDeleteFolderAlreadyCalled = true;
				
				// Before removal, the first drawer tab collapses all groups when its adapter is in
				// workstep mode and the combine-folder preference is off.
				if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null && NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView != null)
				{
					NavigationDrawerTabPagerAdapter navigationDrawerTabPagerAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter();

					if(navigationDrawerTabPagerAdapter != null)
					{
						// The pager item at position 0 is cast to the workstep list tab.
						WorkstepDocumentTabFragment myWorkstepListTab = ((WorkstepDocumentTabFragment) navigationDrawerTabPagerAdapter.getItem(0));
						NavigationDrawerWorkstepAdapter workstepDocumentAdapter = null;

						if(myWorkstepListTab != null)
						{
							workstepDocumentAdapter = (NavigationDrawerWorkstepAdapter) myWorkstepListTab.getListAdapter();

							if(workstepDocumentAdapter != null && workstepDocumentAdapter.isModeWorkstep())
							{
								final Resources resources = AppContext.mResources;
								
								if(!AppContext.mPreferences.getBoolean(resources.getString(R.string.pref_key_combine_folder), resources.getBoolean(R.bool.pref_default_combine_folder)))
								{
									myWorkstepListTab.onCollapseAllGroups();
								}
							}
						}
					}
				}	
				
				// removeFolder is called with dialogs off, so only the FOLDER_DELETED_AFTER_FINISH
				// dialog below is shown.
				removeFolder(folderToCheckForDeletion, true, false);
				
				Bundle args = new Bundle();
				
				args.putString("HANDLED_OBJECT_NAME", folderToCheckForDeletion.getName());
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FOLDER_DELETED_AFTER_FINISH, args);
				
				sDeleteFolderAlreadyCalled = false;
				
				NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList);
			}
		}
	}
	
	/**
	 * returns all worksteps ids that are in a given folder
	 * @param folderTitle
	 * @return
	 */
	public static ArrayList<String> getWorkstepIdsInFolder(String folderTitle)
	{
		// Returns an empty list when the folder list has not been built.
		if(sFolderList != null)
		{
			return getWorkstepIdsInFolder(sFolderList.getFolder(folderTitle));
		}
		else
		{
			return new ArrayList<String>();
		}
	}
	
	/**
	* save folder category to internal storage
	*/	
	public static void saveFolderCategoryList2File()
	{
		// Serializes the category collection into the private file and replaces its old content. A
		// FileNotFoundException is ignored without output, and other IO errors are printed. The
		// object stream is closed before the file stream.
		if(FolderHandler.sFolderCategories != null)
		{
			FileOutputStream fos = null;
			ObjectOutputStream out = null;

			try
			{
				fos = AppContext.mContext.openFileOutput(RECENT_FOLDER_CATEGORIES, Context.MODE_PRIVATE);
				out = new ObjectOutputStream(fos);
				out.writeObject(sFolderCategories.getCategories());
			}
			catch(FileNotFoundException e)
			{

			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				GeneralUtils.closeQuietly(out);
				GeneralUtils.closeQuietly(fos);
			}
		}
	}
	
	/**
	 * load folder category from internal storage
	 */	
	private static ArrayList<FolderCategory> loadFolderCategoryListfromFile()
	{
		ArrayList<FolderCategory> recentFolderCategories = null;

		FileInputStream fis = null;
		ObjectInputStream in = null;
		
		try
		{
			fis = AppContext.mContext.openFileInput(RECENT_FOLDER_CATEGORIES);
			in = new ObjectInputStream(fis);
			// This cast is unchecked. Any read or class failure leaves the result null, which
			// createFolderCategoryList treats as no saved file.
			recentFolderCategories = (ArrayList<FolderCategory>) in.readObject();
		}
		catch(FileNotFoundException e)
		{

		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			GeneralUtils.closeQuietly(in);
			GeneralUtils.closeQuietly(fis);
		}

		return recentFolderCategories;
	}
	
	/**
	* save folder list to internal storage
	*/	
	public static void saveFolderList2File()
	{
		if(sFolderList != null && sFolderList.getContent() != null)
		{
			FileOutputStream fos = null;
			ObjectOutputStream out = null;

			try
			{
				fos = AppContext.mContext.openFileOutput(RECENT_FOLDER_LIST_NAMES, Context.MODE_PRIVATE);
				out = new ObjectOutputStream(fos);
				// Only the folder collection is written, and loadFolderListfromFile reads it back
				// as an ArrayList of Folder.
				out.writeObject(sFolderList.getContent());
			}
			catch(FileNotFoundException e)
			{

			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				GeneralUtils.closeQuietly(out);
				GeneralUtils.closeQuietly(fos);
			}
		}
	}
	
	/**
	 * load folder list from internal storage
	 */
	private static ArrayList<Folder> loadFolderListfromFile()
	{
		ArrayList<Folder> recentFolderNames = null;

		FileInputStream fis = null;
		ObjectInputStream in = null;
		
		try
		{
			fis = AppContext.mContext.openFileInput(RECENT_FOLDER_LIST_NAMES);
			in = new ObjectInputStream(fis);
			// As with categories, any failure returns null, and createFolderList then rebuilds the
			// list from the documents.
			recentFolderNames = (ArrayList<Folder>) in.readObject();
		}
		catch(FileNotFoundException e)
		{

		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			GeneralUtils.closeQuietly(in);
			GeneralUtils.closeQuietly(fis);
		}

		return recentFolderNames;
	}

	/**
	 * restores the folder list and category list from the saved instance state, or creates them if none are saved
	 * @param savedInstanceState
	 */
	public static void restoreInstanceState(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			// An empty or missing saved list counts as absent, and createFolderList then loads
			// from the file or rebuilds.
			ArrayList<Parcelable> savedFolderList = savedInstanceState.getParcelableArrayList("FolderList");
			
			if(savedFolderList != null && savedFolderList.size() > 0)
			{
				sFolderList = new FolderList(FolderList.convertParcelableArrayArrayList2FolderArrayList(savedFolderList));
			}
			else
			{
				FolderHandler.createFolderList();
			}

			ArrayList<Parcelable> savedCategoryList = savedInstanceState.getParcelableArrayList("FolderCategoryList");
			
			if(savedCategoryList != null && savedCategoryList.size() > 0)
			{
				// The same fallback applies to categories, which go through
				// createFolderCategoryList.
				sFolderCategories = new FolderCategoryList(FolderCategoryList.convertParcelableArrayArrayList2FolderArrayList(savedCategoryList));
			}
			else
			{
				FolderHandler.createFolderCategoryList();
			}
		}
		else
		{
			FolderHandler.createFolderList();
			FolderHandler.createFolderCategoryList();
		}
	}
	
	/**
	 * retrieves the last folder list and folder category list from the retained document view data, or creates them
	 * if they are not available
	 * @param lastHashedDocumentViewData
	 */
	public static void onLastDocumentViewData(HashMap<String, Object> lastHashedDocumentViewData)
	{
		ArrayList<Folder> oldRecentFolders = null;

		try
		{
			// A null map or a value that is not an ArrayList throws inside the try and is only
			// logged, so the code falls back to createFolderList below.
			oldRecentFolders = (ArrayList<Folder>) lastHashedDocumentViewData.get("FolderList");
		}
		catch(Exception e)
		{
			SIGNificantLog.w("Cannot resolve folder list of RetainCustomNonConfigurationInstance ...");
		}

		// An empty retained list is treated like a missing one.
		if(oldRecentFolders != null && oldRecentFolders.size() > 0)
		{
			sFolderList = new FolderList(oldRecentFolders);
		}
		else
		{
			FolderHandler.createFolderList();
		}

		ArrayList<FolderCategory> oldRecentFolderCategories = null;

		try
		{
			oldRecentFolderCategories = (ArrayList<FolderCategory>) lastHashedDocumentViewData.get("FolderCategoryList");
		}
		catch(Exception e)
		{
			SIGNificantLog.w("Cannot resolve folder category list of RetainCustomNonConfigurationInstance ...");
		}

		if(oldRecentFolderCategories != null && oldRecentFolderCategories.size() > 0)
		{
			sFolderCategories = new FolderCategoryList(oldRecentFolderCategories);
		}
		else
		{
			FolderHandler.createFolderCategoryList();
		}
	}
	
	/**
	 * scrolls to a specific folder
	 * @param folderToScrollTo
	 */
	public static void scrollToFolder(Folder folderToScrollTo)
	{
		WorkstepDocumentTabFragment myWorkstepListTab;

		try
		{
			// Any failure to reach the first drawer tab, such as a missing drawer or adapter or an
			// unexpected type, prints the trace and gives up.
			NavigationDrawerTabPagerAdapter navigationDrawerTabPagerAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter();
			myWorkstepListTab = ((WorkstepDocumentTabFragment) navigationDrawerTabPagerAdapter.getItem(0));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}
	
		NavigationDrawerWorkstepAdapter workstepDocumentAdapter = null;

		final Resources resources = AppContext.mResources;
		final boolean combineFolders = AppContext.mPreferences.getBoolean(resources.getString(R.string.pref_key_combine_folder),
				resources.getBoolean(R.bool.pref_default_combine_folder));
		
		// Without combined folders, all groups are collapsed first, so the folder's group index
		// equals its list position.
		if(!combineFolders)
		{
			myWorkstepListTab.onCollapseAllGroups();
		}

		ExpandableListView listView = myWorkstepListTab.getListView();

		if(listView != null && sFolderList != null)
		{
			// The folder's position in sFolderList is used as its group position in the list view.
			int indexOfFolderToScrollTo = sFolderList.getFolderIndex(folderToScrollTo);

			// With combined folders, expanded groups take extra rows. Example: target group 2,
			// group 0 expanded with 3 children and group 1 collapsed gives an offset of (3+1)+1 =
			// 5.
			if(combineFolders)
			{
				workstepDocumentAdapter = (NavigationDrawerWorkstepAdapter) myWorkstepListTab.getListAdapter();

				if(workstepDocumentAdapter != null)
				{
					int indexOffset = 0;
					
					for(int i = 0; i < indexOfFolderToScrollTo; i++)
					{
						//if the current group is expanded, add the number of it's entries to the offset 
						if(listView.isGroupExpanded(i))
						{
							indexOffset = indexOffset + workstepDocumentAdapter.getChildrenCount(i);
						}
						
						indexOffset++; //add 1 for the indexing of every group
					}

					indexOfFolderToScrollTo = indexOffset;
				}
			}

			SIGNificantLog.d("scrollToFolder(" + folderToScrollTo.getName() + ") -> now smoothly scroll to position: " + indexOfFolderToScrollTo);
			listView.smoothScrollToPosition(indexOfFolderToScrollTo);
		}
	}

	/**
	 * clears the folder list, the category list and the deletion lock
	 */
	public static void onDestroy()
	{
		// Resets all static state, so the setup methods must run again before other calls have any
		// effect.
		sFolderCategories = null;
		sFolderList = null;
		sDeleteFolderAlreadyCalled = false;
	}
	
	// ==========================================================================
	// = Bulkloading
	// ==========================================================================

	static final String XmlRootNode = "SIGNificantControl";
	/**
	 * These are the element and attribute names read by bulk loading. The root must be
	 * SIGNificantControl and hold Bulkloading elements. Folder elements sit either directly under
	 * Bulkloading or inside a Folders element, and each holds Workstep elements with an id
	 * attribute.
	 */
	static final String XmlBulkloading = "Bulkloading";
	static final String XmlFolders = "Folders";
	static final String XmlFolder = "Folder";
	static final String XmlFolderName = "name";
	static final String XmlRemoveFolderAfterFinish = "removeFolderAfterFinish";
	static final String XmlWorkstep = "Workstep";
	static final String XMLWorkstepId = "id";

	public static Pair<Integer, Integer> getFoldersFromBulkLoadXML(Element root)
	{
		// Returns null when the root name is wrong or the root has no children. Otherwise it
		// returns a pair of the folder count and the requested workstep count.
		if(!root.getName().equals(XmlRootNode))
		{
			SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, falscher root node " + root.getName() + "!", null);
			return null;
		}

		if(root.getChildren().isEmpty())
		{
			SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, empty root node " + root.getName() + "!", null);
			return null;
		}

		List<Element> childrempte = root.getChildren(XmlBulkloading);

		if(childrempte == null)
		{
			return null;
		}

		int allLoadedWorksteps = 0;
		int totalNumberOfFolders = 0;

		for(Element child : childrempte)
		{
			Element folders = child.getChild(XmlFolders);
			
			List<Element> foldersInFolders = null;

			if(folders != null)
			{
				foldersInFolders = folders.getChildren(XmlFolder);
			}

			List<Element> folderInRoot = child.getChildren(XmlFolder);

			// Folder elements without Workstep children still add to the folder count. Example:
			// Folders holding two Folder elements with 3 worksteps each, plus one direct Folder
			// with none, gives the pair (3, 6).
			if((foldersInFolders != null && !foldersInFolders.isEmpty()) || (folderInRoot != null && !folderInRoot.isEmpty()))
			{
				// foldersInFolders may be null when there is no Folders element, and
				// processFolderElements then returns 0.
				allLoadedWorksteps = allLoadedWorksteps + processFolderElements(foldersInFolders, child) + processFolderElements(folderInRoot, child);

				if(foldersInFolders != null)
				{
					totalNumberOfFolders = totalNumberOfFolders + foldersInFolders.size();
				}
				
				if(folderInRoot != null)
				{
					totalNumberOfFolders = totalNumberOfFolders + folderInRoot.size();
				}
			}
		}

		return new Pair<Integer, Integer>(totalNumberOfFolders, allLoadedWorksteps);
	}
	
	/**
	 * add folders to the folder list and downloads the worksteps
	 * @param folders
	 * @return
	 */
	static int processFolderElements(List<Element> folders, Element bulkload)
	{
		if(folders == null)
		{
			return 0;
		}
		
		int counter = 0;
		
		for(Element folder : folders)
		{
			// add folder //
			String name = folder.getAttributeValue(XmlFolderName);
			String deleteString = folder.getAttributeValue(XmlRemoveFolderAfterFinish);
			boolean deleteBool = false;
			
			try
			{
				// Boolean.valueOf(String) gives true only for "true", ignoring case, and false for
				// null or any other text.
				deleteBool = Boolean.valueOf(deleteString);
			}
			catch(Exception e)
			{
				// do nothing
			}
			// The name is null when the attribute is missing. The folder goes into the in-memory
			// list but is not saved to a file here.
			Folder tempFolder = new Folder(name, deleteBool);
			if(FolderHandler.sFolderList != null)
			{
				FolderHandler.sFolderList.addFolder(tempFolder);
			}
			// with every folder there is a list of files //
			List<Element> files = folder.getChildren(XmlWorkstep);
			if(files == null || files.isEmpty())
			{							
				continue;
			}

			// The server, protocol, port and path are read from the enclosing Bulkloading element
			// again for each folder. A port that cannot be parsed becomes 0.
			String server = bulkload.getAttributeValue("server");
			String protocol = bulkload.getAttributeValue("protocol");
			String portstring = bulkload.getAttributeValue("port");
			int port = 0;
			
			if(portstring != null && !portstring.isEmpty())
			{
				try
				{
					port = Integer.parseInt(portstring);
				}
				catch(Exception ex)
				{
					port = 0;
				}
			}

			String path = bulkload.getAttributeValue("path");
			
			ArrayList<String> workstepIds = new ArrayList<String>();
			ArrayList<Folder> loadedWorkstepsFolder = new ArrayList<Folder>();
			
			// The two lists are built side by side, so each id at index i is paired with this
			// folder at index i. An id is null when its attribute is missing.
			for(int i = 0; i < files.size(); ++i)
			{
				workstepIds.add(files.get(i).getAttributeValue(XMLWorkstepId));
				loadedWorkstepsFolder.add(tempFolder);
			}
			
			WorkstepDocumentHandler.loadWorkstepsFromNewWorkstepList(workstepIds, loadedWorkstepsFolder, server, port, protocol, path, true);
			
			// The counter adds the number of ids requested, not the number of downloads that
			// succeeded.
			counter += workstepIds.size();
		}

		return counter;
	}
	
}
