/*
 * Posts app notifications through Android, or imitates them with a vibration, a ringtone and a
 * snackbar on the current activity when posting is ruled out. Posting is ruled out by lock-task
 * mode, disabled app notifications, a blocked channel group or too low an importance. A single
 * shared instance holds the registered action listeners and a map of app-side channel definitions.
 * showNotification asks getNotificationShownProperties for an enabled flag, a vibration pattern
 * and a sound, then posts or falls back, and schedules an automatic cancel for non-ongoing
 * notifications. The instance is itself a listener that forwards delete, tap and button intent
 * requests to the registered listeners, and onDestroy empties and drops it.
 */
package com.evberel.handler;

import android.app.ActivityManager;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.snackbar.Snackbar;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.notification.BaseNotification;
import com.evberel.notification.INotificationActionListener;
import com.evberel.notification.NotificationChannel;
import com.evberel.notification.ProgressNotification;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.javatuples.Triplet;

public class NotificationHandler implements INotificationActionListener {
    private static final String DEBUG_TAG = "NotificationHandler";

    /**
     * Registered listeners in insertion order; the intent getters below ask them in this order.
     * Set to null by onDestroy, after which add and remove do nothing on this instance.
     */
    private ArrayList<INotificationActionListener> mNotificationActionListener;
    /**
     * App-side channel definitions keyed by channel id, holding only the first definition per id.
     * Before API 26 they supply vibration and sound; onDestroy clears the map and sets it to null.
     */
    private HashMap<String, NotificationChannel> mNotificationChannels;

    private static NotificationHandler sNotificationHandler;
    /**
     * Lazily creates the instance on first use and again after onDestroy has dropped it.
     */
    public static NotificationHandler sharedInstance() {
        if (NotificationHandler.sNotificationHandler == null) {
            SIGNificantLog.i(DEBUG_TAG, "NotificationHandler singleton initializing ...");
            NotificationHandler.sNotificationHandler = new NotificationHandler();
        }

        return NotificationHandler.sNotificationHandler;
    }

    private NotificationHandler() {
        this.mNotificationActionListener = new ArrayList<>();
        this.mNotificationChannels = new HashMap<String, NotificationChannel>();
    }

    /**
     * Non-forced variant: the notification is posted only when its importance or priority reaches
     * the high level checked in getNotificationShownProperties.
     */
    public void showNotification(Context context, BaseNotification notification) {
        this.showNotification(context, notification, false);
    }

    /**
     * Shows the notification when notifications are enabled, otherwise
     *      falls back to vibration, sound and a snackbar hint
     *
     * @param context current context
     * @param notification the notification to show
     * @param force show the notification regardless of its importance
     */
    public void showNotification(Context context, BaseNotification notification, boolean force) {
        // Does nothing when either argument is null.
        if (context != null && notification != null) {
            boolean isProgressAndCompleted = (notification instanceof ProgressNotification)
                    && ((ProgressNotification) notification).isCompleted();
            // A notification counts as timed when getTimeShown() is zero or more. A completed
            // progress notification is always treated as untimed.
            boolean isTimeSet = (notification.getTimeShown() >= 0 && !isProgressAndCompleted);

            // Untimed notifications turn the screen on briefly. The lock is acquired with a 2500
            // ms timeout so it releases itself, and no reference is kept. A failure, for example a
            // missing WAKE_LOCK permission, is only logged and showing continues.
            if (!isTimeSet) {
                // The tag joins package name, notification id and a fixed suffix, e.g. id 7 gives
                // the package name followed by "_7:NotificationWakeLock".
                final String wakelockTag = context.getPackageName()
                        + "_" + notification.getNotificationId()
                        + ":NotificationWakeLock";

                try {
                    // The WAKE_LOCK requires the Manifest.permission.WAKE_LOCK permission.
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    int wakeLockFlag = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;

                    PowerManager.WakeLock wakelockReference = powerManager.newWakeLock(wakeLockFlag, wakelockTag);
                    wakelockReference.acquire(2500L);
                } catch (Exception e) {
                    SIGNificantLog.w(DEBUG_TAG, "Failed to acquire wake lock for showing notification:", e);
                }
            }

            // Value0 decides whether to post, value1 is the vibration pattern and value2 the sound
            // URI; each of the last two is null when the channel or importance does not allow it.
            // The builder is created even when the notification ends up not posted.
            Triplet<Boolean, long[], Uri> enabledProperties = this.getNotificationShownProperties(notification, force);
            NotificationCompat.Builder builder = notification.create(context);

            if (enabledProperties.getValue0()) {
                // Posting uses tag and id together, so a later notification with the same pair
                // replaces this one, and dismissNotification cancels it by the same pair.
                NotificationManagerCompat.from(context).notify(notification.getNotificationTag(), notification.getNotificationId(), builder.build());
            } else {
                // do not execute any of these stuff for progress notifications,
                //  e.g. because of false usage of vibration and notification sound or show in statusbar etc.
                if (!(notification instanceof ProgressNotification)
                        || isProgressAndCompleted) {

                    // simulate notification vibration if defined at all
                    if (enabledProperties.getValue1() != null) {
                        // The fallback covers non-progress notifications and completed progress
                        // ones, so running progress updates get no vibration, sound or snackbar.
                        // The pattern plays once, because a repeat index of -1 means no repeat.
                        try {
                            Vibrator vibrator = (Vibrator) AppContext.mContext.getSystemService(Context.VIBRATOR_SERVICE);
                            if (vibrator != null) {
                                // API 26 replaced the pattern-based vibrate call with
                                // VibrationEffect waveforms; both branches play the same pattern.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    // before API 26
                                    vibrator.vibrate(enabledProperties.getValue1(), -1);
                                } else {
                                    VibrationEffect vibration = VibrationEffect.createWaveform(enabledProperties.getValue1(), -1);
                                    vibrator.vibrate(vibration);
                                }
                            }
                        } catch (Exception e) {
                            SIGNificantLog.w(DEBUG_TAG, "failed to initialize vibration for disabled notification", e);
                        }
                    }

                    // simulate notification sound if defined at all
                    if (enabledProperties.getValue2() != null) {
                        try {
                            // Plays the sound URI once; a null ringtone or a playback error lands
                            // in the catch and is only logged.
                            Ringtone r = RingtoneManager.getRingtone(AppContext.mContext, enabledProperties.getValue2());
                            r.play();
                        } catch (Exception e) {
                            SIGNificantLog.w(DEBUG_TAG, "failed to initialize sound for disabled notification", e);
                        }
                    }

                    // show snackbar as fallback
                    try {
                        // The snackbar anchors to the current activity's content view with a
                        // resource-defined duration in milliseconds. When no activity is current,
                        // the resulting exception is caught and only logged.
                        Snackbar snackbar = Snackbar.make(
                                (ViewGroup) AppContext.mCurrentActivity.findViewById(android.R.id.content),
                                R.string.notification_snackbar_message,
                                AppContext.mResources.getInteger(R.integer.notification_fallback_snackbar_duration_in_millis)
                        );

                        if (snackbar != null) {
                            // The action button is added only when a registered listener supplies
                            // a tap intent for this notification id; otherwise the snackbar shows
                            // the message alone. Tapping the action sends that intent.
                            PendingIntent notificationTapAction = sharedInstance().getNotificationTapAction(notification.getNotificationId());
                            if (notificationTapAction != null) {
                                snackbar.setAction(R.string.notification_snackbar_action, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            notificationTapAction.send();
                                        } catch (Exception e) {
                                            SIGNificantLog.w(DEBUG_TAG, "failed to execute notification tap via snackbar action", e);
                                        }
                                    }
                                }).addCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onShown(Snackbar sb) {
                                        SIGNificantLog.i(DEBUG_TAG, "snackbar shown");
                                    }

                                    @Override
                                    public void onDismissed(Snackbar transientBottomBar, int event) {
                                        SIGNificantLog.i(DEBUG_TAG, "snackbar dismissed: " + event);
                                    }
                                });

                                snackbar.setActionTextColor(AppContext.mResources.getColor(R.color.snackbar_action_text_color));
                            }

                            snackbar.show();
                        }
                    } catch (Exception e) {
                        SIGNificantLog.w(DEBUG_TAG, "failed to show notification-hint in snackbar", e);
                    }
                }
            }

            // Ongoing notifications stay until cancelled elsewhere. Others are cancelled after the
            // resource-defined delay, posted on the main looper, and a delay of zero or less turns
            // this off. The cancel is scheduled whether or not the notification was posted.
            if (!notification.isOngoing()) {
                int desiredShownTime = context.getResources().getInteger(R.integer.notification_autoDismissInMillis);
                if (desiredShownTime > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> dismissNotification(context, notification), desiredShownTime);
                }
            }
        }
    }

    /**
     * Cancels by the same tag and id pair used for posting; only the notification is checked for
     * null.
     */
    public static void dismissNotification(Context context, BaseNotification notification) {
        if (notification != null) {
            NotificationManagerCompat.from(context).cancel(notification.getNotificationTag(), notification.getNotificationId());
        }
    }

    /**
     * Builds the triple used by showNotification: whether to post, and which vibration pattern and
     * sound to use. A null notification yields (false, null, null). Lock-task mode, disabled app
     * notifications or a blocked channel group prevent posting even when force is set.
     */
    private Triplet<Boolean, long[], Uri> getNotificationShownProperties(BaseNotification notification, boolean force) {
        if (notification != null) {
            ActivityManager manager = (ActivityManager) AppContext.mContext.getSystemService(Context.ACTIVITY_SERVICE);

            boolean isAppInLockTaskMode;
            // Lock-task state comes from getLockTaskModeState from API 23 and from the older
            // boolean call below that. It counts as off when the activity service is unavailable.
            if (manager != null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    isAppInLockTaskMode = manager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
                } else {
                    @SuppressWarnings("deprecation") boolean isDeprecatedOlder = manager.isInLockTaskMode();
                    isAppInLockTaskMode = isDeprecatedOlder;
                }
            } else {
                isAppInLockTaskMode = false;
            }

            NotificationManagerCompat compat = NotificationManagerCompat.from(AppContext.mContext);
            boolean isEnabled = false;

            long[] vibrationPattern = null;
            Uri soundPattern = null;

            // Before API 26 there are no system channels. Vibration and sound come from the app's
            // own channel map, and posting depends on the app-wide importance from
            // NotificationManagerCompat.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // API 19 - 25
                int priority = compat.getImportance();
                NotificationChannel channel = this.getNotificationChannel(notification.getNotificationChannelId());

                // When the importance equals -1000, the notification's own priority decides:
                // PRIORITY_HIGH (1) is above PRIORITY_DEFAULT (0) and posts, while
                // PRIORITY_DEFAULT does not. Otherwise the importance must be IMPORTANCE_HIGH or
                // more. force skips only this last check.
                isEnabled = !isAppInLockTaskMode
                                && compat.areNotificationsEnabled()
                                && (force || ((priority == -1000) ? notification.getPriority() > NotificationCompat.PRIORITY_DEFAULT : priority >= NotificationManager.IMPORTANCE_HIGH));

                // Vibration is allowed for every priority except PRIORITY_MIN, or from
                // IMPORTANCE_DEFAULT upward. The pattern stays null when the channel id is not in
                // the map.
                if ((priority == -1000) ? (notification.getPriority() != NotificationCompat.PRIORITY_MIN) : (priority >= NotificationManager.IMPORTANCE_DEFAULT)) {
                    vibrationPattern = channel != null ? channel.getVibratePattern() : null;
                }

                // Sound needs at least PRIORITY_DEFAULT or IMPORTANCE_DEFAULT, e.g. PRIORITY_LOW
                // (-1) vibrates but stays silent.
                if ((priority == -1000) ? (notification.getPriority() >= NotificationCompat.PRIORITY_DEFAULT) : (priority >= NotificationManager.IMPORTANCE_DEFAULT)) {
                    soundPattern = channel != null ? channel.getSoundUri(AppContext.mContext) : null;
                }
            } else {
                // API 26 - more
                NotificationManager notificationManager = (NotificationManager) AppContext.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // From API 26 the system channel with the notification's channel id decides; when
                // no such channel exists, the triple stays (false, null, null).
                android.app.NotificationChannel channel = notificationManager.getNotificationChannel(notification.getNotificationChannelId());

                if (channel != null) {
                    boolean isChannelGroupDisabled = false;
                    // Channel groups can only be queried from API 28. A blocked group stops
                    // posting but leaves vibration and sound as the channel defines them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !TextUtils.isEmpty(channel.getGroup())) {
                        try {
                            android.app.NotificationChannelGroup group = notificationManager.getNotificationChannelGroup(channel.getGroup());
                            if (group != null) {
                                isChannelGroupDisabled = group.isBlocked();
                            }
                        } catch (Exception e) {
                            SIGNificantLog.w(DEBUG_TAG, "Failed to ask for notification channel group", e);
                        }
                    }

                    int priority = channel.getImportance();

                    isEnabled = !isAppInLockTaskMode
                                    && compat.areNotificationsEnabled()
                                    && !isChannelGroupDisabled
                                    && (force || priority >= NotificationManager.IMPORTANCE_HIGH);

                    // Any importance other than IMPORTANCE_NONE keeps the channel's vibration
                    // pattern; sound additionally requires IMPORTANCE_DEFAULT or higher.
                    if (priority != NotificationManager.IMPORTANCE_NONE) {
                        vibrationPattern = channel.getVibrationPattern();
                    }

                    if (priority >= NotificationManager.IMPORTANCE_DEFAULT) {
                        soundPattern = channel.getSound();
                    }
                }
            }

            return new Triplet<>(isEnabled, vibrationPattern, soundPattern);
        }

        return new Triplet<>(false, null, null);
    }

    /**
     * Ignores null, duplicates and calls made after onDestroy has dropped the list.
     */
    public void addNotificationActionListener(INotificationActionListener listener) {
        if (    this.mNotificationActionListener != null
                && listener != null
                && !this.mNotificationActionListener.contains(listener)
        ) {
            this.mNotificationActionListener.add(listener);
        }
    }

    /**
     * True only when the listener was registered and has now been removed.
     */
    public boolean removeNotificationActionListener(INotificationActionListener listener) {
        return (    this.mNotificationActionListener != null
                    && listener != null
                    && this.mNotificationActionListener.remove(listener));
    }

    /**
     * The three intent getters share one rule: listeners are asked in registration order and the
     * first non-null intent wins. The result is null when no listener is registered or none
     * supplies an intent.
     */
    @Override
    public PendingIntent getDeleteIntent(int notificationId) {
        PendingIntent retVal = null;

        if (this.mNotificationActionListener != null) {
            for (INotificationActionListener listener : this.mNotificationActionListener) {
                if (listener != null) {
                    retVal = listener.getDeleteIntent(notificationId);

                    if (retVal != null) {
                        break;
                    }
                }
            }
        }

        return retVal;
    }

    @Override
    public PendingIntent getNotificationTapAction(int notificationId) {
        PendingIntent retVal = null;

        if (this.mNotificationActionListener != null) {
            for (INotificationActionListener listener : this.mNotificationActionListener) {
                if (listener != null) {
                    retVal = listener.getNotificationTapAction(notificationId);

                    if (retVal != null) {
                        break;
                    }
                }
            }
        }

        return retVal;
    }

    @Override
    public PendingIntent getNotificationButtonAction(int notificationId, int buttonId) {
        PendingIntent retVal = null;

        if (this.mNotificationActionListener != null) {
            for (INotificationActionListener listener : this.mNotificationActionListener) {
                if (listener != null) {
                    retVal = listener.getNotificationButtonAction(notificationId, buttonId);

                    if (retVal != null) {
                        break;
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Stores the app-side definition and, where system channels can be created, registers it with
     * the system. A repeated id keeps the first stored definition, but the system registration
     * still uses the object passed in this call.
     */
    public void addNotificationChannel(NotificationChannel notificationChannel) {
        if (notificationChannel != null
                && this.mNotificationChannels != null) {
            if (!this.mNotificationChannels.containsKey(notificationChannel.getChannelId())) {
                this.mNotificationChannels.put(notificationChannel.getChannelId(), notificationChannel);
            }

            // System registration runs only from API 26, and from API 33 only with
            // POST_NOTIFICATIONS declared and granted. Otherwise only the map entry exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && this.isNotificationChannelRunnable()) {
                android.app.NotificationChannel appChannel = notificationChannel.toAppChannel(AppContext.mContext);
                if (appChannel != null) {
                    NotificationManager notificationManager = (NotificationManager) AppContext.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // A group resource id of 0 means no group. Otherwise the group id is the
                        // package name, an underscore and the resolved group name, the display
                        // name is the group name, and the group is created before the channel.
                        if (notificationChannel.getGroup() != 0) {
                            String groupName = AppContext.mContext.getString(notificationChannel.getGroup());
                            NotificationChannelGroup groupChannel = new NotificationChannelGroup(AppContext.mContext.getPackageName() + "_" + groupName, groupName);

                            notificationManager.createNotificationChannelGroup(groupChannel);
                        }

                        notificationManager.createNotificationChannel(appChannel);
                    }
                }
            }
        }
    }

    /**
     * True on API 26 to 32. On API 33 and above it is true only when POST_NOTIFICATIONS is both
     * declared in the manifest and granted. Always false below API 26.
     */
    public boolean isNotificationChannelRunnable() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && PermissionsHandler.sharedInstance().isPermissionInManifest("android.permission.POST_NOTIFICATIONS")
                && PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, "android.permission.POST_NOTIFICATIONS"))
        );
    }

    /**
     * Returns null for unknown ids and after onDestroy has dropped the map.
     */
    public NotificationChannel getNotificationChannel(String channelId) {
        return (    this.mNotificationChannels != null
                    && this.mNotificationChannels.containsKey(channelId)) ?
                this.mNotificationChannels.get(channelId) : null;
    }

    /**
     * Clears the listener list and the channel map, then drops the instance so sharedInstance
     * builds a new empty one. Holders of the old reference keep an object whose add calls do
     * nothing and whose lookups return null. Posted notifications and system channels are left as
     * they are.
     */
    public static void onDestroy() {
        if (NotificationHandler.sNotificationHandler != null) {
            SIGNificantLog.i(DEBUG_TAG, "destroying singleton handler to avoid keeping instance ...");

            sNotificationHandler.mNotificationActionListener = null;
            if (sNotificationHandler.mNotificationChannels != null) {
                sNotificationHandler.mNotificationChannels.clear();
                sNotificationHandler.mNotificationChannels = null;
            }

            NotificationHandler.sNotificationHandler = null;
        }
    }
}
