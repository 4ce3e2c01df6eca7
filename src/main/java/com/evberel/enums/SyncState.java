package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The different sync operation states of a signable document.
 */
public enum SyncState implements Parcelable, Serializable
{
  /**
   * Signable document is synced.
   */
  synced,

  /**
   * Signable document is unsynced.
   */
  unsynced,
  /**
   * Error on sync occured.
   */
  error,
  /**
   * GetDocumentContent operation in process.
   */
  downloading,
  /**
   * Synchronisation of document is in process.
   */
  syncing,
  /**
   * Images of the document are being loaded.
   */
  loadingImages;

  public static final Creator<SyncState> CREATOR = new Creator<SyncState>()
  {
    @Override
    public SyncState createFromParcel(final Parcel pSource)
    {
      return(SyncState.values()[pSource.readInt()]);
    }

    @Override
    public SyncState[] newArray(final int pSize)
    {
      return(new SyncState[pSize]);
    }
  };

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

}
