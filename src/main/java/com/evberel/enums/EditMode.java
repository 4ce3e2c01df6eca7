package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The possible edit modes, each one identified by a bit flag number.
 */
public enum EditMode implements Parcelable, Serializable
{
  /**
   * User fills a form
   */
  Formfilling(0x1),
  /**
   * User enters text annotations
   */
  Textannotation(0x2),
  /**
   * Steps are started automatically
   */
  Autostep(0x4),
  /**
   * Draw area on document to sign it
   */
  CreateNewSignRect(0x8),
  /**
   * User enters free-hand annotation
   */
  FreehandAnnotation(0x10),
  /**
   * User adds a picture as annotation
   */
  PictureAnnotation(0x20),
  /**
   * Show the pages as thumbnails
   */
  ThumbnailShow(0x40),
  /**
   * Keine edit mode
   */
  none(0x0);

  /**
   * Der Konstruktor für das Enum
   */
  @SuppressWarnings("hiding")
  EditMode(int Number)
  {
    mNumber = Number;
    }

  /**
   * Liefert die Nummer des Enums.
   * @return Die Nummer des Enums
   */
  public final int getNumber()
  {
    return mNumber;
    }

  private int mNumber;

  /* (non-Javadoc)
   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
   */
  @Override
  public final void writeToParcel(
      final Parcel pDest,
      final int pFlags)
  {
    pDest.writeInt(ordinal());
  }

  /* (non-Javadoc)
   * @see android.os.Parcelable#describeContents()
   */
  @Override
  public final int describeContents()
  {
    return 0;
  }

  public static final Creator<EditMode> CREATOR = new Creator<EditMode>()
  {
    @Override
    public EditMode createFromParcel(final Parcel pSource)
    {
      return EditMode.values()[pSource.readInt()];
    }

    @Override
    public EditMode[] newArray(final int pSize)
    {
      return new EditMode[pSize];
    }
  };

}
