/*
 * Supplies the PendingIntents for a notification's tap, dismissal and action buttons, looked up by
 * notification id.
 */
package com.evberel.notification;

import android.app.PendingIntent;

public interface INotificationActionListener {
    PendingIntent getNotificationTapAction(int notificationId);
    PendingIntent getDeleteIntent(int notificationId);
    PendingIntent getNotificationButtonAction(int notificationId, int buttonId);
}
