/*
 * Keeps an ordered list of folder categories, built either from the default resource arrays or
 * around a list the caller supplies. Two categories count as the same when their colors match,
 * through FolderCategory.equals(FolderCategory), so lookups and duplicate checks ignore labels.
 * Most methods check ensureContent first, so a null or empty list behaves as having no entries.
 */
package com.evberel.signature;

import android.os.Parcelable;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;

public class FolderCategoryList
{
	private ArrayList<FolderCategory> mCategoryList;
	
	/**
	 * Creates a new FolderCategoryList with default categories
	 */
	public FolderCategoryList()
	{
		mCategoryList = new ArrayList<FolderCategory>();
		setUpDefaultCategories();
	}
	
	/**
	 * Creates a new FolderCategoryList with the given category array
	 */
	public FolderCategoryList(ArrayList<FolderCategory> categoryList)
	{
		// Wraps the given list without copying it, so changes show on both sides; null is
		// accepted.
		mCategoryList = categoryList;
	}
	
	/**
	 * Initializes the category list with a set of default categories
	 */
	private void setUpDefaultCategories()
	{
		// Needs AppContext.mResources to be set. Colors are indexed by the label position, so five
		// labels with four colors throw ArrayIndexOutOfBoundsException at index 4.
		String[] descriptions = AppContext.mResources.getStringArray(R.array.folder_categories_default);
		int[] colors = AppContext.mResources.getIntArray(R.array.folder_categories_default_colors);
		for(int i = 0; i < descriptions.length; i++)
		{
			mCategoryList.add(new FolderCategory(colors[i], descriptions[i]));
		}
	}
	
	public ArrayList<FolderCategory> getCategories()
	{
		// Returns the live list, which may be null.
		return mCategoryList;
	}
	
	public ArrayList<String> getCategoryLabels()
	{
		ArrayList<String> labels = new ArrayList<String>();
		
		if(ensureContent())
		{
			for(FolderCategory category : mCategoryList)
			{
				labels.add(category.getLabel());
			}
		}
		return labels;
	}
	
	public void addCategory(FolderCategory category)
	{
		// Nothing is added to an empty list, so an emptied list cannot be refilled through this
		// method.
		if(ensureContent())
		{
			// A category with an existing color but a different label is silently ignored.
			if(!hasCategory(category))
			{
				mCategoryList.add(category);
			}
		}
	}
	
	public FolderCategory get(int index)
	{
		if(ensureContent() && index >= 0 && index < getSize())
			return mCategoryList.get(index);
		else
			return null;
	}
	
	public int getIndex(FolderCategory category)
	{
		if(ensureContent() && category != null)
		{
			// Returns the first position whose color matches, or -1.
			for(int i = 0; i < mCategoryList.size(); i++)
				if(category.equals(mCategoryList.get(i)))
					return i;
		}
		return -1;
	}
	
	public void removeIndex(int index)
	{
		// getSize returns 0 for a null or empty list, so any index is ignored then.
		if(index >= 0 && index < getSize())
			mCategoryList.remove(index);
	}
	
	private boolean ensureContent()
	{
		return mCategoryList != null && !mCategoryList.isEmpty();
	}
	
	public boolean hasCategory(FolderCategory category)
	{
		if(ensureContent() && category != null)
		{
			for(FolderCategory cat : mCategoryList)
			{
				if(cat.equals(category))
					return true;
			}
		}
		return false;
	}

	public int getSize()
    {
		if(!ensureContent())
			return 0;
		else
			return mCategoryList.size();
    }
    
    public static ArrayList<FolderCategory> convertParcelableArrayArrayList2FolderArrayList(ArrayList<Parcelable> categoryArrayList)
    {
    	ArrayList<FolderCategory> ret = null;
    	
    	// Null or empty input yields null, not an empty list; any element that is not a
    	// FolderCategory throws ClassCastException.
    	if(categoryArrayList != null && categoryArrayList.size() > 0)
    	{
    		ret = new ArrayList<FolderCategory>();
    		for(Parcelable categoryAsParcelable : categoryArrayList)
    		{
    			ret.add((FolderCategory) categoryAsParcelable);
    		}
    	}
    	return ret;
    }
    
    public boolean isEmpty()
    {
    	return mCategoryList == null || mCategoryList.isEmpty();
    }
}
