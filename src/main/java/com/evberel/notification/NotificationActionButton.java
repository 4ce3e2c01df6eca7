/*
 * Describes one notification action button by its id, its icon resource id and its text resource
 * id. An enabled flag starts true and can be switched off. BaseNotification.create adds only
 * enabled buttons, using the id to ask for each button's PendingIntent. A button can be passed by
 * Parcel or by Java serialization.
 */
package com.evberel.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class NotificationActionButton implements Parcelable, Serializable {
    private int mId;
    private int mActionIcon;
    private int mActionText;
    private boolean mIsEnabled;

    public NotificationActionButton(int id, int actionIcon, int actionText) {
        mId = id;
        mActionIcon = actionIcon;
        mActionText = actionText;
        mIsEnabled = true;
    }

    public int getId() {
        return mId;
    }

    public int getActionIconId() {
        return mActionIcon;
    }

    public int getActionTextId() {
        return mActionText;
    }

    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the id, so BaseNotification.addActionButton skips a second button
        // with the same id even if its icon or text differ.
        return obj instanceof NotificationActionButton &&
                this.mId == ((NotificationActionButton) obj).mId;
    }

    // Parcelable requires a constructor taking a Parcel and an object creator
    NotificationActionButton(Parcel in) {
        // Reads the values in the same order writeToParcel writes them.
        mId = in.readInt();
        mActionIcon = in.readInt();
        mActionText = in.readInt();
        // The flag is stored as byte 1 or 0; any nonzero byte reads back as true.
        mIsEnabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotificationActionButton> CREATOR = new Creator<NotificationActionButton>() {
        @Override
        public NotificationActionButton createFromParcel(Parcel in) {
            return new NotificationActionButton(in);
        }

        @Override
        public NotificationActionButton[] newArray(int size) {
            return new NotificationActionButton[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mActionIcon);
        dest.writeInt(mActionText);
        dest.writeByte((byte) (mIsEnabled ? 1 : 0));
    }
}
