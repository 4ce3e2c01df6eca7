/*
 * Distinguishes four kinds of sync-state entry: workstep document, workstep link, URL and
 * template. The value is sent through a Parcel as its ordinal int.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public enum WorkstepSyncStateType implements Parcelable, Serializable 
{
    WorkstepDocument,
    WorkstepLink,
    URL,
    Template;
    
    @Override
    public final int describeContents() 
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<WorkstepSyncStateType> CREATOR = new Parcelable.Creator<WorkstepSyncStateType>()
    {
        public WorkstepSyncStateType createFromParcel(Parcel parcel)
        {
            // Indexes values() with the stored ordinal. Reordering or removing constants therefore
            // changes what a parcel decodes to, and an out-of-range int throws
            // ArrayIndexOutOfBoundsException.
            return WorkstepSyncStateType.values()[parcel.readInt()];
        }

        public WorkstepSyncStateType[] newArray(int size) 
        {
            return new WorkstepSyncStateType[size];
        }
    };
}
