package com.evberel.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.evberel.handler.NotificationHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Notification description that builds a NotificationCompat.Builder. Equality depends only on
 * mNotificationId, so two instances with the same id count as the same notification.
 */
public class BaseNotification implements Parcelable, Serializable {
    private static int sLastGeneratedId;

    protected String mNotificationTag;
    protected int mNotificationId;

    protected String mNotificationChannel;
    /**
     * AppContext.mContext must be initialized before any instance is created, including before the
     * Parcel constructor runs.
     */
    protected String mNotificationGroup = AppContext.mContext.getPackageName();

    protected int mSmallIconId = R.drawable.ic_notification_default;

    protected int mContentTitleId;
    protected String mContentTitleText;
    protected int mContentTextId;

    protected int mLargeIconId;
    protected transient Bitmap mLargeIcon;

    protected boolean mAutoCancellable = true;
    protected boolean mOngoing;

    protected int mPriority = NotificationCompat.PRIORITY_HIGH;

    protected String mCategory = NotificationCompat.CATEGORY_MESSAGE;
    protected ArrayList<NotificationActionButton> mActionButtons;

    protected int mColorId = R.color.dalnedor_primary_color;

    // Time at which notification was shown in epoch milliseconds
    protected long mTimeShown = -1;

    /**
     * Creates a new Evberel Notification object
     * @param tag                   String to identifier of the notification. Set null or empty to
     * auto generate this
     * @param notificationId        Integer identifier value of the notification. Set zero or a
     * negative value to auto generate this. Set positive value when explicitly referencing between
     * notifications.
     * (Example: You have two notifications, which should only be shown together on a notification
     * stack)
     * @param notificationChannel   String defining the channel on which the notification will be
     * shown
     * @param tagless               If true, the notification gets no tag
     */
    public BaseNotification(String tag, int notificationId, String notificationChannel, boolean tagless) {
        // A tagless notification always gets a null tag even if one is passed in. Otherwise an
        // empty tag is replaced by a random UUID.
        if (!tagless) {
            if (TextUtils.isEmpty(tag)) {
                tag = UUID.randomUUID().toString();
            }
        } else {
            tag = null;
        }

        mNotificationTag = tag;

        // Generated ids come from the local time as HHmmss, for example 14:03:07 becomes 140307,
        // and are at least one higher than the last generated id, so they are positive and
        // distinct even within the same second or at midnight.
        if (notificationId <= 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
            String notificationIdentifier = sdf.format(new Date());
            mNotificationId = sLastGeneratedId = Math.max(Integer.parseInt(notificationIdentifier.trim()), sLastGeneratedId + 1);
        } else {
            mNotificationId = notificationId;
        }

        mNotificationChannel = notificationChannel;
        mNotificationGroup = AppContext.mContext.getPackageName();

        mActionButtons = new ArrayList<>();
    }

    public BaseNotification(String tag, int notificationId, String notificationChannel) {
        this(tag, notificationId, notificationChannel, false);
    }

    public String getNotificationTag() {
        return mNotificationTag;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    /**
     * Sets the notification group
     *
     * @param notificationGroup The group to be set
     */
    public void setNotificationGroup(String notificationGroup) {
        if (!TextUtils.isEmpty(notificationGroup)) {
            mNotificationGroup = notificationGroup;
        }
    }

    /**
     * @return The notification group
     */
    public String getNotificationGroup() {
        return mNotificationGroup;
    }

    /**
     * Sets the small icon resource id of the icon that is shown in the status bar/drawer
     *
     * @param smallIconId The appropriate drawable id
     */
    public void setSmallIconId(int smallIconId) {
        if (smallIconId != 0) {
            mSmallIconId = smallIconId;
        }
    }

    /**
     * @return Returns the smallIconId
     */
    public int getSmallIconId() {
        return mSmallIconId;
    }


    /**
     * Sets the content title string resource id of the notification
     *
     * @param contentTitleId The appropriate string id
     */
    public void setContentTitleId(int contentTitleId) {
        if (contentTitleId != 0) {
            mContentTitleId = contentTitleId;
        }
    }

    /**
     * @return The content title id
     */
    public int getContentTitleId() {
        return mContentTitleId;
    }

    /**
     * Sets the content text string resource id of the notification
     *
     * @param contentTextId The appropriate string id
     */
    public void setContentTextId(int contentTextId) {
        if (contentTextId != 0) {
            mContentTextId = contentTextId;
        }
    }

    /**
     * @return The content text string resource id
     */
    public int getContentTextId() {
        return mContentTextId;
    }

    /**
     * Sets the resource id of the icon to show on the expanded notification
     *
     * @param largeIconId The drawable resource id
     */
    public void setLargeIconId(int largeIconId) {
        // Zero is ignored rather than clearing the icon. The same rule applies to the other
        // resource-id setters, so a value cannot be reset to 0 through them.
        if (largeIconId != 0) {
            // someone is trying to set a different drawable than the one the large icon is built
            // upon, so clear it since it isn't relevant
            if (mLargeIconId != largeIconId && mLargeIcon != null && !mLargeIcon.isRecycled()) {
                mLargeIcon.recycle();
                mLargeIcon = null;
            }

            mLargeIconId = largeIconId;
        }
    }

    /**
     * @return The large icon id
     */
    public int getLargeIconId() {
        return mLargeIconId;
    }

    /**
     * Sets the bitmap to show on the expanded notification
     *
     * @param largeIcon The bitmap
     */
    public void setLargeIcon(Bitmap largeIcon) {
        if (largeIcon != null &&
                !largeIcon.isRecycled()) {
            mLargeIcon = largeIcon;
        }
    }

    /**
     * @return The large icon
     */
    public Bitmap getLargeIcon() {
        return mLargeIcon;
    }

    /**
     * Defines whether the notification is automatically cancellable. If not, the notification
     * will not be cancelled when user clicks on the notification
     */
    public void setAutoCancellable(boolean autoCancellable) {
        mAutoCancellable = autoCancellable;
    }

    /***
     * @return True is notification is auto cancellable when user taps on it
     */
    public boolean isAutoCancellable() {
        return mAutoCancellable;
    }

    /**
     * Defines whether the notification is ongoing i.e. whether the notification can not be
     * swiped away by the user
     */
    public void setOngoing(boolean ongoing) {
        mOngoing = ongoing;
    }

    /***
     * @return True is notification is ongoing
     */
    public boolean isOngoing() {
        return mOngoing;
    }

    /**
     * Sets the notification priority. The value is clipped to the range
     * NotificationCompat.PRIORITY_MIN to NotificationCompat.PRIORITY_MAX
     */
    public void setPriority(int priority) {
        // Clip the value to the maximum range
        priority = Math.max(NotificationCompat.PRIORITY_MIN, priority);
        priority = Math.min(NotificationCompat.PRIORITY_MAX, priority);

        mPriority = priority;
    }

    /**
     * @return The notification priority
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * Sets the notification category. Valid values:
     * NotificationCompat.CATEGORY_MESSAGE
     * NotificationCompat.CATEGORY_RECOMMENDATION
     * etc.
     *
     * @param category The category to be set
     */
    public void setCategory(String category) {
        if (!TextUtils.isEmpty(category)) {
            mCategory = category;
        }
    }

    /**
     * @return The notification category
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * Adds an action button to the notification stream
     *
     * @param id         The action button id, which is returned on the
     *                   INotificationActionListener.getNotificationButtonAction
     * @param actionIcon The icon id
     * @param actionText The action string id
     */
    public void addActionButton(int id, int actionIcon, int actionText) {
        addActionButton(new NotificationActionButton(id, actionIcon, actionText));
    }

    /**
     * Adds an action button to the notification stream
     *
     * @param actionButton The notification action button
     */
    public void addActionButton(NotificationActionButton actionButton) {
        if (actionButton != null &&
                mActionButtons != null &&
                !mActionButtons.contains(actionButton)) {
            mActionButtons.add(actionButton);
        }
    }

    /**
     * @return The color id for the small icon (and for the action text)
     */
    public int getColorId() {
        return mColorId;
    }

    /**
     * Sets the color id for the small icon (and for the action text)
     */
    public void setColorId(int colorId) {
        mColorId = colorId;
    }

    /**
     * Sets the time when the notification has been shown
     *
     * @param timeShown The time in epoch milliseconds
     */
    public void setTimeShown(long timeShown) {
        mTimeShown = timeShown;
    }

    /**
     * @return The time in epoch milliseconds when the notification was shown
     */
    public long getTimeShown() {
        return mTimeShown;
    }

    /**
     * @return notification channel id of the channel that should be used to show the notification
     */
    public String getNotificationChannelId() {
        return mNotificationChannel;
    }

    public NotificationCompat.Builder create(Context context) {
        // The channel must already be registered with NotificationHandler, or the calls to
        // getChannelId() below fail with a NullPointerException.
        NotificationChannel notificationChannel = NotificationHandler.sharedInstance().
                getNotificationChannel(mNotificationChannel);

        // Builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                notificationChannel.getChannelId());
        notificationBuilder.setGroup(mNotificationGroup)
                .setPriority(mPriority)
                .setCategory(mCategory)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(mAutoCancellable)
                .setOngoing(mOngoing)
                .setOnlyAlertOnce(false)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);

        // Small icon
        if (mSmallIconId != 0) {
            notificationBuilder.setSmallIcon(mSmallIconId);
        }

        // Color
        if (mColorId != 0) {
            notificationBuilder.setColor(context.getResources().getColor(mColorId));
        }

        // Check if notification channel supports vibration
        long[] vibrationPattern = notificationChannel.getVibratePattern();
        boolean hasVibrationPattern = vibrationPattern != null && vibrationPattern.length > 0;

        // Vibration
        if (hasVibrationPattern) {
            notificationBuilder.setVibrate(vibrationPattern);
        } else {
            // An empty pattern is passed explicitly when the channel has no vibration pattern, so
            // the builder is never left without a vibration setting.
            notificationBuilder.setVibrate(new long[0]);
        }

        // Title
        if (mContentTitleId != 0) {
            // A title resource id takes precedence over mContentTitleText. The text is used only
            // when no id is set.
            notificationBuilder.setContentTitle(context.getResources().getString(mContentTitleId));
        } else if (!TextUtils.isEmpty(mContentTitleText)) {
            notificationBuilder.setContentTitle(mContentTitleText);
        }

        // Text
        if (mContentTextId != 0) {
            notificationBuilder.setContentText(context.getResources().getString(mContentTextId));
        }

        // Large icon
        if (mLargeIcon != null && !mLargeIcon.isRecycled()) {
            notificationBuilder.setLargeIcon(mLargeIcon);
        } else if (mLargeIconId != 0) {
            // The decoded bitmap is cached in mLargeIcon, so later calls to create() reuse it
            // instead of decoding again.
            mLargeIcon = BitmapFactory.decodeResource(context.getResources(), mLargeIconId);
            notificationBuilder.setLargeIcon(mLargeIcon);
        }

        // Sound
        Uri sound = notificationChannel.getSoundUri(context);
        if (sound != null) {
            notificationBuilder.setSound(sound);
        }

        // Content intent for when the notification is tapped
        PendingIntent pendingSelfIntent = NotificationHandler.sharedInstance().
                getNotificationTapAction(mNotificationId);

        if (pendingSelfIntent != null) {
            notificationBuilder.setContentIntent(pendingSelfIntent);
        }

        // Delete intent for when the notification is cancelled
        PendingIntent pendingDeletionIntent = NotificationHandler.sharedInstance().
                getDeleteIntent(mNotificationId);
        if (pendingDeletionIntent != null) {
            notificationBuilder.setDeleteIntent(pendingDeletionIntent);
        }

        // Add action buttons
        if (mActionButtons != null && !mActionButtons.isEmpty()) {
            for (NotificationActionButton actionButton : mActionButtons) {
                if (actionButton.isEnabled()) {
                    PendingIntent pendingAction = NotificationHandler.sharedInstance().
                            getNotificationButtonAction(mNotificationId, actionButton.getId());

                    if (pendingAction != null) {
                        int actionIcon = actionButton.getActionIconId();
                        // getString throws if the button's text id is 0 or invalid, so every
                        // enabled button needs a valid text resource.
                        String actionText = context.getResources().
                                getString(actionButton.getActionTextId());

                        // Only add the button if it has an icon or a text
                        if (actionIcon != 0 || !TextUtils.isEmpty(actionText)) {
                            notificationBuilder.addAction(actionIcon, actionText, pendingAction);
                        }
                    }
                }
            }
        }

        // The shown time is fixed on the first create() call. Rebuilding keeps the original
        // timestamp unless setTimeShown is used.
        if (mTimeShown < 0) {
            mTimeShown = Calendar.getInstance().getTimeInMillis();
        }

        notificationBuilder.setWhen(getTimeShown());

        return notificationBuilder;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseNotification &&
                mNotificationId == ((BaseNotification) o).mNotificationId;
    }

    @Override
    public int hashCode() {
        return mNotificationId;
    }

    // Parcelable requires a constructor taking a Parcel and an object creator
    protected BaseNotification(Parcel in) {
        mNotificationTag = in.readString();
        mNotificationId = in.readInt();
        mNotificationChannel = in.readString();
        mNotificationGroup = in.readString();

        mSmallIconId = in.readInt();

        mContentTitleId = in.readInt();
        mContentTitleText = in.readString();

        mContentTextId = in.readInt();

        mLargeIconId = in.readInt();
        // The order of reads and writes must match writeToParcel field for field. Java
        // serialization skips mLargeIcon because it is transient, but Parcel transfer includes it.
        mLargeIcon = in.readParcelable(Bitmap.class.getClassLoader());

        mAutoCancellable = in.readByte() != 0;
        mOngoing = in.readByte() != 0;

        mPriority = in.readInt();

        mCategory = in.readString();
        mActionButtons = new ArrayList<>();
        // Buttons are read back with NotificationActionButton.CREATOR, so subclasses of the button
        // lose their type when passed through a Parcel.
        in.readTypedList(mActionButtons, NotificationActionButton.CREATOR);

        mColorId = in.readInt();

        mTimeShown = in.readLong();
    }

    public static final Creator<BaseNotification> CREATOR = new Creator<BaseNotification>() {
        @Override
        public BaseNotification createFromParcel(Parcel in) {
            return new BaseNotification(in);
        }

        @Override
        public BaseNotification[] newArray(int size) {
            return new BaseNotification[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNotificationTag);
        dest.writeInt(mNotificationId);
        dest.writeString(mNotificationChannel);
        dest.writeString(mNotificationGroup);

        dest.writeInt(mSmallIconId);

        dest.writeInt(mContentTitleId);
        dest.writeString(mContentTitleText);

        dest.writeInt(mContentTextId);

        dest.writeInt(mLargeIconId);
        dest.writeParcelable(mLargeIcon, flags);

        dest.writeByte((byte) (mAutoCancellable ? 1 : 0));
        dest.writeByte((byte) (mOngoing ? 1 : 0));

        dest.writeInt(mPriority);
        dest.writeString(mCategory);
        // writeTypedList accepts a null list, but the reading side always creates a new non-null
        // list.
        dest.writeTypedList(mActionButtons);

        dest.writeInt(mColorId);
        dest.writeLong(mTimeShown);
    }
}
