/*
 * Pairs a Folder with the list of worksteps in it and derives the drawer's counters (finished,
 * rejected, unread) by walking that list on every call. The list passed in is stored as given, and
 * getWorksteps returns that same list, so an add made through either one shows up in both.
 * Equality uses only the folder, through Folder.equals, which matches folders by id or by name.
 */
package com.evberel.signature;

import com.evberel.ui.NavigationDrawerItem;

import java.util.ArrayList;

/**
 * One group of the workstep list in the navigation drawer: a folder and the worksteps in it.
 * Two groups are the same group when their folders are the same, whatever worksteps a search
 * left in them.
 */
public class WorkstepDocumentList
{
	private final Folder mFolder;
	private final ArrayList<WorkstepDocument> mWorksteps;

	/**
	 * An empty placeholder group in the inbox.
	 */
	public WorkstepDocumentList()
	{
		this(Folder.inboxFolder);
	}

	public WorkstepDocumentList(Folder folder)
	{
		this(folder, new ArrayList<WorkstepDocument>());
	}

	public WorkstepDocumentList(Folder folder, ArrayList<WorkstepDocument> worksteps)
	{
		mFolder = folder;
		// A null list becomes an empty one, so the other methods need no null checks.
		mWorksteps = worksteps != null ? worksteps : new ArrayList<WorkstepDocument>();
	}

	public Folder getFolder()
	{
		return mFolder;
	}

	public ArrayList<WorkstepDocument> getWorksteps()
	{
		return mWorksteps;
	}

	public int getSize()
	{
		return mWorksteps.size();
	}

	public boolean isEmpty()
	{
		return mWorksteps.isEmpty();
	}

	public WorkstepDocument get(int index)
	{
		return mWorksteps.get(index);
	}

	public boolean add(WorkstepDocument workstep)
	{
		return mWorksteps.add(workstep);
	}

	public boolean contains(WorkstepDocument workstep)
	{
		// A null workstep gives false without a search; otherwise ArrayList.contains compares with
		// WorkstepDocument.equals.
		return workstep != null && mWorksteps.contains(workstep);
	}

	public NavigationDrawerItem getWorkstepNavDrawerItem(int index)
	{
		// The index must lie in 0 to getSize() - 1, or ArrayList.get throws
		// IndexOutOfBoundsException.
		return new NavigationDrawerItem(mWorksteps.get(index));
	}

	public int getNumberOfFinishedWorksteps()
	{
		int count = 0;
		for (WorkstepDocument workstep : mWorksteps)
		{
			if (workstep.isFinished())
				count++;
		}
		return count;
	}

	public int getNumberOfRejectedWorksteps()
	{
		int count = 0;
		for (WorkstepDocument workstep : mWorksteps)
		{
			if (workstep.isRejected())
				count++;
		}
		return count;
	}

	public int getNumberOfUnreadWorksteps()
	{
		int count = 0;
		for (WorkstepDocument workstep : mWorksteps)
		{
			// Counts the worksteps whose mHasNotBeenViewedAlready flag is still set.
			if (workstep.mHasNotBeenViewedAlready)
				count++;
		}
		return count;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof WorkstepDocumentList))
		{
			return false;
		}
		Folder otherFolder = ((WorkstepDocumentList) other).mFolder;
		// A group with a null folder equals only another group whose folder is also null.
		return mFolder == null ? otherFolder == null : mFolder.equals(otherFolder);
	}

	@Override
	public int hashCode()
	{
		// Folder.hashCode returns 0, so every group hashes to 0 and equal groups always share a
		// hash code.
		return mFolder == null ? 0 : mFolder.hashCode();
	}
}
