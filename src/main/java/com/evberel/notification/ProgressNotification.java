/*
 * Extends BaseNotification with a progress bar that turns into a completion message. Callers push
 * progress through update, which stores it, clears the ongoing flag once progress reaches the
 * maximum and asks the shared NotificationHandler to show the notification again; create then
 * builds either a progress bar or the completed text. The completion time is kept so that showing
 * the notification again keeps the same timestamp and parceling preserves it. The parcel layout is
 * the base class fields followed by this class's five fields.
 */
package com.evberel.notification;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import com.evberel.handler.NotificationHandler;

import java.io.Serializable;
import java.util.Calendar;

public class ProgressNotification extends BaseNotification implements Parcelable, Serializable {
    // region Static Variables
    //
    public static final Creator<ProgressNotification> CREATOR = new Creator<ProgressNotification>() {
        public ProgressNotification createFromParcel(Parcel in) {
            return new ProgressNotification(in);
        }

        public ProgressNotification[] newArray(int size) {
            return new ProgressNotification[size];
        }
    };
    //
    // endregion

    // region Instance Variables
    //
    protected int mProgress;
    protected int mMaxProgress;
    private boolean mIsIndeterminate;
    private int mCompletedTextId;
    /**
     * -1 means no completion time yet; create or setTimeShown sets it once the notification counts
     * as completed.
     */
    private long mTimeCompleted = -1;
    //
    // endregion

    // region Constructors
    //
    public ProgressNotification(String tag, int iconId, String titleTextId, boolean isIndeterminate, int maxProgress, int completedTextId, boolean silent) {
        super(tag, iconId, titleTextId, silent);

        // While running, the notification stays ongoing and cannot be swiped away.
        mOngoing = true;
        mAutoCancellable = false;

        mIsIndeterminate = isIndeterminate;
        // A negative maximum is clamped to 0, and with maximum 0 any progress of 0 or more already
        // counts as complete.
        mMaxProgress = Math.max(0, maxProgress);
        mCompletedTextId = completedTextId;
    }

    public ProgressNotification(String tag, int iconId, String titleTextId) {
        this(tag, iconId, titleTextId, false);
    }

    public ProgressNotification(String tag, int iconId, String titleTextId, boolean silent) {
        // The short constructors make an indeterminate notification with maximum 0 and no
        // completed text; it never counts as complete, so that zero text id is never resolved.
        this(tag, iconId, titleTextId, true, 0, 0, silent);
    }

    public ProgressNotification(String tag, int iconId, String titleTextId, boolean isIndeterminate, int maxProgress, int completedTextId) {
        this(tag, iconId, titleTextId, isIndeterminate, maxProgress, completedTextId, false);
    }

    //
    // endregion

    // region Public Methods
    //
    public void update(Context context, int progress) {
        // For an indeterminate notification update ignores the value and shows nothing.
        if (!mIsIndeterminate) {
            mProgress = progress;
            // With maximum 100, update(ctx, 40) leaves it ongoing, and update(ctx, 100) clears the
            // flag; nothing here sets it back if progress later drops.
            if (mOngoing && mProgress >= mMaxProgress) {
                mOngoing = false;
            }
            NotificationHandler.sharedInstance().showNotification(context, this);
        }
    }

    public boolean isIndeterminate() {
        return mIsIndeterminate;
    }

    public int getProgress() {
        return mProgress;
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    public boolean isCompleted() {
        // An indeterminate notification never counts as complete.
        return !mIsIndeterminate && mProgress >= mMaxProgress;
    }

    public int getCompletedTextId() {
        return mCompletedTextId;
    }

    //
    // endregion

    // region Overrided Methods
    //
    public long getTimeShown() {
        // Once complete, reports the completion time so the shown timestamp stays fixed; it can
        // still be -1 if neither create nor setTimeShown has run since completion.
        if (isCompleted()) {
            return mTimeCompleted;
        } else {
            return super.getTimeShown();
        }
    }

    public void setTimeShown(long timeShown) {
        super.setTimeShown(timeShown);
        // The base time is always updated, but the completion time is only overwritten while
        // complete.
        if (isCompleted()) {
            mTimeCompleted = timeShown;
        }
    }

    public NotificationCompat.Builder create(Context context) {
        NotificationCompat.Builder builder = super.create(context);

        if (isCompleted()) {
            // The completed state removes the bar with setProgress(0, 0, false) and shows the
            // completed text, so mCompletedTextId must name an existing string here.
            builder
                    .setContentText(context.getResources().getString(mCompletedTextId))
                    .setProgress(0, 0, false);
            // Completion alerts the user again, while progress updates use setOnlyAlertOnce(true)
            // so each one does not alert anew.
            builder.setOnlyAlertOnce(false);
            // The completion time is recorded only the first time a completed notification is
            // built.
            if (mTimeCompleted < 0) {
                mTimeCompleted = Calendar.getInstance().getTimeInMillis();
            }
        } else {
            builder
                    .setProgress(mMaxProgress, mProgress, mIsIndeterminate)
                    .setContentText(null);
            builder.setOnlyAlertOnce(true);
        }

        return builder;
    }

    //
    // endregion

    // region Parcelable Implementation
    //
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first; the Parcel constructor reads super first, then these five fields
        // in this order.
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (mIsIndeterminate ? 1 : 0));
        dest.writeInt(mProgress);
        dest.writeInt(mMaxProgress);
        dest.writeInt(mCompletedTextId);
        dest.writeLong(mTimeCompleted);
    }

    protected ProgressNotification(Parcel in) {
        super(in);
        mIsIndeterminate = in.readByte() != 0;
        mProgress = in.readInt();
        mMaxProgress = in.readInt();
        mCompletedTextId = in.readInt();
        mTimeCompleted = in.readLong();
    }


    //
    // endregion
}
