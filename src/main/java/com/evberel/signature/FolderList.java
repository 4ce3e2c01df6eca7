package com.evberel.signature;

import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.enums.FileCreationResult;
import com.evberel.helper.CheckString;
import com.evberel.helper.FolderComparator;

import java.util.ArrayList;
import java.util.Collections;

public class FolderList
{
	private ArrayList<Folder> mFolders;
	
	public FolderList()
	{
		initializeFolderList();
	}
	
	public FolderList(ArrayList<Folder> folders)
	{
		mFolders = folders;
	}
	
	/**
	 * Index 0 always holds the Inbox folder; sorting, lookup and removal skip that slot.
	 */
	private void initializeFolderList()
	{
		mFolders = new ArrayList<Folder>();
		mFolders.add(new Folder("Inbox"));
	}
	
	/**
	 * Adds a new folder with the given name to the folder list.
	 * @param folderName
	 * @return true if the folder was added
	 */
	public boolean addFolder(String folderName)
	{
		// Fails on a list that has lost its Inbox entry, on a null name and on an existing name.
		if(ensureContent() && !hasFolder(folderName) && folderName != null)
		{
			mFolders.add(new Folder(folderName));
			sortFolderList();
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Adds a folder to the folder list.
	 * @param folder
	 * @return Returns a {@link FileCreationResult} indicating success or failure of the
	 * 			operation and the reason if operation failed.
	 */
	public FileCreationResult addFolder(Folder folder)
	{
		// A folder with a null name throws here rather than returning a result.
		if(folder == null || TextUtils.isEmpty(folder.getName().trim()))
			return FileCreationResult.failed_because_name_empty;
		// An empty or null list is reported as no space, so nothing can be added once the Inbox
		// entry is gone.
		if(!ensureContent())
			return FileCreationResult.failed_because_no_space;
		else if(hasFolder(folder))
			return FileCreationResult.failed_because_already_exists;
		else
		{
			mFolders.add(folder);
			sortFolderList();
			return FileCreationResult.succeeded;
		}
	}
	
	/**
	 * Removes a folder from the folder list if the list contains content and if there was
	 * a folder with the name folderName
	 * @param folderName
	 */
	public void removeFolder(String folderName)
	{
		if(ensureContent())
		{
			int folderIndex = getFolderIndex(folderName);
			// Index 0 is also the not-found result, so the Inbox at index 0 can never be removed
			// by this method.
			if(folderIndex > 0)
				mFolders.remove(folderIndex);
		}
	}
	
	/**
	 * Removes a folder from the folder list if the list contains content and if there was
	 * a folder with the same name
	 * @param folder
	 */
	public void removeFolder(Folder folder)
	{
		if(ensureContent())
		{
			int folderIndex = getFolderIndex(folder);
			if(folderIndex > 0)
				mFolders.remove(folderIndex);
		}
	}
	
	public boolean hasFolder(Folder folder)
	{
		if(ensureContent() && folder != null)
		{
			for(Folder folderFromList : mFolders)
			{
				if(folder.equals(folderFromList))
					return true;
			}
		}
		return false;
	}
	
	public boolean hasFolder(String folderName)
	{
		// Finds the folder by exact name, then checks it with Folder.equals; a name that is not
		// present gives null and so false.
		return hasFolder(getFolder(folderName));
	}
	
	public int getFolderIndex(Folder folder)
	{
		return getFolderIndex(folder.getName());
	}
	
	/**
	 * Returns 0 both for the Inbox and for a name that is not present; callers treat a value > 0
	 * as found.
	 */
	public int getFolderIndex(String folderName)
	{
		if(!ensureContent())
			return 0;
		
		if(hasFolder(folderName) && !folderName.equals("Inbox"))
		{
			if(mFolders.size() > 0)
			{
				// Starts at 1 to skip the Inbox slot.
				for(int i = 1; i < mFolders.size(); i++)
				{
					if(mFolders.get(i).getName().equals(folderName))
						return i;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Sorts only the range after index 0 by name, so the Inbox stays first.
	 */
	public void sortFolderList()
	{
		if(ensureContent())
		{
			if(mFolders.size() > 0)
				Collections.sort(mFolders.subList(1, mFolders.size()), FolderComparator.NAME);
		}
	}
	
	public int getSize()
	{
		return mFolders != null ? mFolders.size() : 0;
	}

	public ArrayList<Folder> getContent()
    {
	    return mFolders;
    }
	
	public boolean isEmpty()
	{
		return mFolders == null || mFolders.isEmpty();
	}
	
	private boolean ensureContent()
	{
		return mFolders != null && !mFolders.isEmpty();
	}
    
    public ArrayList<String> getFolderNames()
    {
    	// Returns null, not an empty list, when there are no folders.
    	if(!ensureContent())
    		return null;
    	ArrayList<String> names = new ArrayList<String>();
    	for(Folder folder : mFolders)
    	{
    		names.add(folder.getName());
    	}
    	return names;
    }
    
    public Folder getFolder(String folderName)
    {
    	if(ensureContent())
    	{
    		for(Folder folder : mFolders)
    		{
    			// A null folder name throws here; the match is exact and case-sensitive.
    			if(folder.getName().equals(folderName))
    				return folder;
    		}
    	}
    	return null;
    }
    
    public Folder get(int index)
    {
    	if(ensureContent() && index >= 0 && index < getSize())
    		return mFolders.get(index);
    	else
    		return null;
    }
    
    public String getFolderName(int index)
    {
    	if(ensureContent() && index >= 0 && index < getSize())
    		return mFolders.get(index).getName();
    	else
    		return null;
    }
    
    /**
     * Updates the folder name with the provided new name
     * @param folder The folder to update
     * @param newFolderName The new name
     * @return Returns a {@link FileCreationResult} indicating success or failure of the
	 * 			operation and the reason if operation failed.
     */
    public FileCreationResult renameFolder(Folder folder, String newFolderName)
    {
    	// The checks run in order: missing folder, blank name, unchanged name, then whether the
    	// folder is in the list below index 0.
    	if(folder == null)
    		return FileCreationResult.failed_unknown;
    	else if(CheckString.isNullOrEmptyOrOnlyWhiteSpace(newFolderName))
    		return FileCreationResult.failed_because_name_empty;
    	else if(folder.getName().equals(newFolderName))
    		return FileCreationResult.failed_because_already_exists;
    	else if(getFolderIndex(folder) > 0)
    	{
    		// The reserved Inbox name and its customized display name are rejected so that no
    		// second inbox can exist.
    		if(hasFolder(newFolderName)
    				|| newFolderName.equals("Inbox")
    				|| newFolderName.equals(Folder.getCustomizedInboxName()))
    		{
    			return FileCreationResult.failed_because_already_exists;
    		}
    		else
    		{
    			folder.setName(newFolderName);
    			// Renaming can change the sort position, so the list is sorted again.
    			sortFolderList();
    			return FileCreationResult.succeeded;
    		}
    	}
    	else
    		return FileCreationResult.failed_unknown;
    }
    
    /**
     * Retrieves the folder with the provided currentFolderName from the list and updates it
     * with the provided newFolderName
     * @param currentFolderName
     * @param newFolderName
     * @return Returns a {@link FileCreationResult} indicating success or failure of the
	 * 			operation and the reason if operation failed.
     */
    public FileCreationResult renameFolder(String currentFolderName, String newFolderName)
    {
    	return renameFolder(getFolder(currentFolderName), newFolderName);
    }
    
    /**
     * Returns null for null or empty input; elements that are not Folder throw ClassCastException.
     */
    public static ArrayList<Folder> convertParcelableArrayArrayList2FolderArrayList(ArrayList<Parcelable> folderArrayList)
    {
    	ArrayList<Folder> ret = null;
    	
    	if(folderArrayList != null && folderArrayList.size() > 0)
    	{
    		ret = new ArrayList<Folder>();
    		for(Parcelable folderAsParcelable : folderArrayList)
    		{
    			ret.add((Folder) folderAsParcelable);
    		}
    	}
    	return ret;
    }
}
