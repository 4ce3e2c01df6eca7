package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum IBindingType implements Parcelable
{
  /**
   * Simple hash binding to protect the integrity of the document.
   */
  HashBinding,
  /**
   * The workstep policy binds to a specific SignOnPhone transaction.
   */
  SignOnPhoneTransactionBinding,
  /**
   * SignOnPhone with hash binding.
   */
  SignOnPhoneHashBinding,
  /**
   * Workstep policy allows any SignOnPhone transaction to be used.
   */
  SignOnPhoneMultiBinding,

  NONE;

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

  public static final Creator<IBindingType> CREATOR = new Creator<IBindingType>()
  {
    @Override
    public IBindingType createFromParcel(final Parcel pSource)
    {
      return(IBindingType.values()[pSource.readInt()]);
    }

    @Override
    public IBindingType[] newArray(final int pSize)
    {
      return(new IBindingType[pSize]);
    }

  };

}
