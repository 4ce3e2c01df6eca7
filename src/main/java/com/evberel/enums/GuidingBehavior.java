package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Specifies the behavior of guiding the user through all parts of the document.
 */
public enum GuidingBehavior implements Parcelable, Serializable
{
  /**
   * Guide through all required and optional sign fields.
   */
  GuideRequiredAndOptionalTasks,
  /**
   * Guide only through the required sign fields.
   */
  GuideOnlyRequiredTasks;


  @Override
  public final void writeToParcel(
      final Parcel pDest,
      final int pFlags)
  {
    pDest.writeInt(ordinal());

  }

  @Override
  public final int describeContents()
  {
    return(0);
  }

  public static final Creator<GuidingBehavior> CREATOR = new Creator<GuidingBehavior>()
  {
    @Override
    public GuidingBehavior createFromParcel(final Parcel pSource)
    {
      return(GuidingBehavior.values()[pSource.readInt()]);
    }

    @Override
    public GuidingBehavior[] newArray(final int pSize)
    {
      return(new GuidingBehavior[pSize]);
    }

  };
}
