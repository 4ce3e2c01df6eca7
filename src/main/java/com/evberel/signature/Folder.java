package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import java.io.Serializable;
import java.util.UUID;

/**
 * A folder of the workstep list. Each WorkstepDocument keeps the folder it is in (mFolder), and
 * FolderList keeps all folders, the inbox first. Documents keep their own copies of the folder
 * (saved and parcelled with them), so two folders are the same folder when they have the same name
 * (no two folders of the list do), or when one is a copy of the other: a copy still matches after
 * the folder was renamed, until FolderHandler gives it the new name too.
 */
public class Folder implements Parcelable, Serializable
{
	private static final long serialVersionUID = 4521086239427611170L;

	/**
	 * Name of the folder that documents without another folder are in.
	 */
	static final String INBOX_NAME = "Inbox";

	/**
	 * Shared instance; WorkstepDocumentList() puts placeholder groups in it, and any folder named
	 * Inbox equals it.
	 */
	public static Folder inboxFolder = new Folder(INBOX_NAME);

	public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator<Folder>()
	{
		public Folder createFromParcel(Parcel in)
		{
			return new Folder(in);
		}

		public Folder[] newArray(int size)
		{
			return new Folder[size];
		}
	};

	/**
	 * Identity of the folder, the same in all its copies.
	 */
	private final String mId;
	private String mName;
	private FolderCategory mCategory;
	/**
	 * Whether the folder is removed once all its worksteps are finished or rejected.
	 */
	private boolean mDeleteAfterFinish;

	public Folder(String name)
	{
		this(name, false);
	}

	public Folder(String name, boolean deleteAfterFinish)
	{
		// Each new folder gets a fresh id; parcelled copies keep it, which equals relies on.
		mId = UUID.randomUUID().toString();
		mName = name;
		mDeleteAfterFinish = deleteAfterFinish;
	}

	public Folder(String name, FolderCategory category)
	{
		mId = UUID.randomUUID().toString();
		mName = name;
		// This constructor leaves mDeleteAfterFinish false.
		mCategory = category;
	}

	/**
	 * Field order must match writeToParcel: id, name, category, delete flag.
	 */
	public Folder(Parcel in)
	{
		mId = in.readString();
		mName = in.readString();
		// Category may be null; writeParcelable writes null and readParcelable reads it back as
		// null.
		mCategory = in.readParcelable(FolderCategory.class.getClassLoader());
		mDeleteAfterFinish = in.readInt() != 0;
	}

	/**
	 * The name the inbox is shown under; the SDK's user may change it through the string
	 * resource. No other folder may take this name.
	 */
	public static String getCustomizedInboxName()
	{
		// Falls back to INBOX_NAME while AppContext.mResources is not set.
		return AppContext.mResources != null ? AppContext.mResources.getString(R.string.folder_inbox_name) : INBOX_NAME;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	/**
	 * A folder that was given no category is in the "unknown" category, the last of the default
	 * categories.
	 */
	public FolderCategory getCategory()
	{
		if (mCategory == null)
		{
			// Set lazily and kept, so a parcel written after this call carries the unknown
			// category.
			mCategory = FolderCategory.getUnknownCategory();
		}
		return mCategory;
	}

	public void setCategory(FolderCategory category)
	{
		mCategory = category;
	}

	public boolean isDeletedAfterFinish()
	{
		return mDeleteAfterFinish;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof Folder))
		{
			return false;
		}
		Folder otherFolder = (Folder) other;
		// Matching on id or on name means two folders with different ids but the same name are
		// equal.
		return mId.equals(otherFolder.mId) || (mName != null && mName.equals(otherFolder.mName));
	}

	/**
	 * Equal folders may differ in both name and identity, so all folders share one hash code;
	 * folders are kept in lists.
	 */
	@Override
	public int hashCode()
	{
		// Hash-based sets and maps still work with this but search every entry.
		return 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeParcelable(mCategory, flags);
		// Written as 1 or 0; the Parcel constructor reads any nonzero value as true.
		dest.writeInt(mDeleteAfterFinish ? 1 : 0);
	}
}
