package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import java.io.Serializable;

public class FolderCategory implements Parcelable, Serializable
{
	private static final long serialVersionUID = -6112618218051765191L;

	public static final Parcelable.Creator<FolderCategory> CREATOR
    = new Parcelable.Creator<FolderCategory>()
    {
        public FolderCategory createFromParcel(Parcel in)
        {
            return new FolderCategory(in);
        }

        public FolderCategory[] newArray(int size)
        {
            return new FolderCategory[size];
        }
    };
    
	/**
     * Label to be used
     */
    private String mLabel;
    
    /**
     * Color of the category
     */
    private int mColor;
	
	/**
	 * Initiates a new FolderCategory with a given color and label. The category will not
	 * be declared as a custom category.
	 * @param color
	 * @param label
	 */
	public FolderCategory(int color, String label)
	{
		this(color, label, false);
	}
	
	/**
	 * Designated initialize of FolderCategory
	 * @param color the color to be used
	 * @param label the label to be used
	 * @param isCustomCategory whether the category is a custom category
	 */
	public FolderCategory(int color, String label, boolean isCustomCategory)
	{
		mColor = color;
		mLabel = label;
		mIsCustomCategory = isCustomCategory;
	}
	
	/**
	 * Field order must match writeToParcel: color, label, then the custom flag as a one-element
	 * boolean array.
	 */
	public FolderCategory(Parcel in)
	{
		mColor = in.readInt();
		mLabel = in.readString();
		boolean[] flags = new boolean[1];
		in.readBooleanArray(flags);
		mIsCustomCategory = flags[0];
	}

	public int getColor()
	{
		return mColor;
	}

	public void setColor(int color)
	{
		mColor = color;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public void setLabel(String label)
	{
		mLabel = label;
	}
	
	/**
	 * Indicates whether this category was created by the user.
	 */
	private boolean mIsCustomCategory;
	
	public boolean isCustomCategory()
	{
		return mIsCustomCategory;
	}
	
	public void setCustomCategory(boolean isCustomCategory)
	{
		mIsCustomCategory = isCustomCategory;
	}
	
	/**
	 * Two categories match by color alone, so categories with different labels but the same color
	 * are treated as equal. This overloads equals rather than overriding equals(Object).
	 */
	public boolean equals(FolderCategory category)
	{
		return category != null && this.mColor == category.mColor;
	}
	
	@Override
	public int describeContents()
    {
	    return 0;
    }
	@Override
    public void writeToParcel(Parcel dest, int flags)
    {
		dest.writeInt(mColor);
		dest.writeString(mLabel);
		boolean[] customFlags = new boolean[1];
		customFlags[0] = mIsCustomCategory;
		dest.writeBooleanArray(customFlags);
    }
	
	/**
	 * Returns the last entry of the default category arrays, or null when resources are
	 * unavailable. The description and color arrays are each indexed by their own last position.
	 */
	static FolderCategory getUnknownCategory() {
		if (AppContext.mResources != null) {
			String[] descriptions = AppContext.mResources
					.getStringArray(R.array.folder_categories_default);
			int[] colors = AppContext.mResources.getIntArray(R.array.folder_categories_default_colors);
			return new FolderCategory(colors[colors.length - 1],
					descriptions[descriptions.length - 1]);
		}
		return null;
	}
}
