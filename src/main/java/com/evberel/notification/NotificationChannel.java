/*
 * Holds the settings of one notification channel as plain values, mostly resource ids, so they can
 * travel through a Parcel and later be turned into a platform channel by toAppChannel, which
 * resolves those ids against a Context. The constructors and setters fill the fields, and
 * writeToParcel and the Parcel constructor must write and read them in the same order. A zero id
 * for group, description, light color or sound means the setting is left out or the default is
 * used.
 */
package com.evberel.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

/**
 *  Parcelable description of a notification channel that can be converted into an
 *  {@link android.app.NotificationChannel}.
 */
public class NotificationChannel implements Parcelable {
    // region Static Variables
    //
    public static final int sVisibility = Notification.VISIBILITY_PUBLIC;

    /**
     * Rebuilds instances through the package-private Parcel constructor, so that constructor's
     * read order is the format.
     */
    public static final Creator<NotificationChannel> CREATOR = new Creator<NotificationChannel>() {
        public NotificationChannel createFromParcel(Parcel in) {
            return new NotificationChannel(in);
        }

        public NotificationChannel[] newArray(int size) {
            return new NotificationChannel[size];
        }
    };
    //
    // endregion

    // region Instance Variables
    //
    private String mChannelId;
    /**
     * String resource id that toAppChannel always resolves, so it must name an existing string.
     */
    private int mName;
    /**
     * String resource id; zero means no group is set on the platform channel.
     */
    private int mGroup;
    private int mDescription;
    /**
     * Null until setVibratePattern runs; after parceling it is never null, at worst an empty
     * array.
     */
    private long mVibratePattern[];
    /**
     * Color resource id, not a color value; toAppChannel resolves it with getColor, and zero turns
     * lights off.
     */
    private int mLightColorValue;
    private boolean mShowBadge;
    /**
     * Raw resource id of the sound file; zero selects the system default notification sound.
     */
    private int mSound;
    private int mImportance = NotificationManager.IMPORTANCE_HIGH;

    //
    // endregion

    // region Constructors
    //
    public NotificationChannel(String channelId, int name) {
        // Importance defaults to IMPORTANCE_HIGH when not given.
        this(channelId, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public NotificationChannel(String channelId, int name, int importance) {
        mChannelId = channelId;
        mName = name;
        mImportance = importance;
    }

    //
    // endregion

    // region Getter & Setter
    //
    public String getChannelId() {
        return mChannelId;
    }

    public int getName() {
        return mName;
    }

    public void setGroup(int group) {
        mGroup = group;
    }

    public int getGroup() {
        return mGroup;
    }

    public void setDescription(int description) {
        mDescription = description;
    }

    public int getDescription() {
        return mDescription;
    }

    public void setVibratePattern(long[] vibratePattern) {
        // Null becomes an empty array, which toAppChannel treats as no vibration; a non-null array
        // is stored by reference, so later changes by the caller show through.
        mVibratePattern = vibratePattern == null ? new long[0] : vibratePattern;
    }

    public long[] getVibratePattern() {
        return mVibratePattern;
    }

    public void setLightColorValue(int lightColorValue) {
        mLightColorValue = lightColorValue;
    }

    /**
     * Returns the boxed resource id, not a resolved color.
     */
    public Integer getLightColor() {
        return mLightColorValue;
    }

    public void setShowBadge(boolean showBadge) {
        mShowBadge = showBadge;
    }

    public boolean shouldShowBadge() {
        return mShowBadge;
    }

    public void setSound(int sound) {
        mSound = sound;
    }

    public Uri getSoundUri(Context context) {
        Uri soundUri = null;
        if (mSound != 0) {
            soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + mSound);
        } else {
            soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        return soundUri;
    }

    public int getImportance() {
        return mImportance;
    }

    //
    // endregion

    public android.app.NotificationChannel toAppChannel(Context context) {
        // getString on mName throws Resources.NotFoundException if the id is zero or missing.
        android.app.NotificationChannel channel = new android.app.NotificationChannel(mChannelId, context.getResources().getString(mName), mImportance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if (mGroup != 0) {
            // The group id combines the package name and the resolved group string, e.g. package p
            // with group text Uploads gives p_Uploads.
            channel.setGroup(context.getPackageName() + "_" + context.getResources().getString(mGroup));
        }
        if (mDescription != 0) {
            channel.setDescription(context.getResources().getString(mDescription));
        }
        // Vibration is switched on only for a non-empty pattern; otherwise an empty pattern is
        // passed so no stale one is kept.
        boolean hasVibration = (mVibratePattern != null && mVibratePattern.length > 0);
        channel.enableVibration(hasVibration);
        long[] vibratePattern = (hasVibration) ? mVibratePattern : new long[]{};
        channel.setVibrationPattern(vibratePattern);
        channel.enableLights(mLightColorValue != 0);
        if (mLightColorValue != 0) {
            channel.setLightColor(context.getColor(mLightColorValue));
        }
        Uri sound = getSoundUri(context);
        if (sound != null) {
            // The attributes mark the sound as a notification sonification.
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
        } else {
            channel.setSound(null, null);
        }
        channel.setShowBadge(mShowBadge);
        // Every channel built here asks to override Do Not Disturb, whatever its importance.
        channel.setBypassDnd(true);

        return channel;
    }

    // region Parcelable Implementation
    //
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mChannelId);
        dest.writeInt(mName);
        dest.writeInt(mGroup);
        dest.writeInt(mDescription);

        // The element count goes first so the reader can allocate an array of exactly that size
        // before readLongArray, which checks the length it finds against the array it is given; a
        // null pattern is written as an empty one.
        int numberOfVibratePatternElements = mVibratePattern != null ? mVibratePattern.length : 0;
        dest.writeInt(numberOfVibratePatternElements);
        dest.writeLongArray(mVibratePattern != null ? mVibratePattern : new long[0]);

        dest.writeInt(mLightColorValue);
        dest.writeByte((byte) (mShowBadge ? 1 : 0));
        dest.writeInt(mSound);
        dest.writeInt(mImportance);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them, so both must change together.
     */
    NotificationChannel(Parcel in) {
        mChannelId = in.readString();
        mName = in.readInt();
        mGroup = in.readInt();
        mDescription = in.readInt();
        mVibratePattern = new long[in.readInt()];
        in.readLongArray(mVibratePattern);
        mLightColorValue = in.readInt();
        mShowBadge = in.readByte() != 0;
        mSound = in.readInt();
        mImportance = in.readInt();
    }

    //
    // endregion
}
