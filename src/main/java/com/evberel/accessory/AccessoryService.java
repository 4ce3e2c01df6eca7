/*
 * Runs a started, optionally foreground service that tracks one attached USB accessory and passes
 * its events on to registered setup listeners. onCreate builds the notification channel and
 * foreground notification, registers an AccessoryBroadcastReceiver whose callbacks come back to
 * this class, and replays any accessory already present. The attach, detach and permission
 * callbacks update mAttachedAccessory and then call every listener in list order, and
 * addAccessorySetupListener replays the current state to each new listener. Bound clients reach
 * the service through ServiceBinder. deinit runs on task removal or destruction: it reports a
 * detach, tears down the receiver, accessory link and notification, and stops the service.
 */
package com.evberel.accessory;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.evberel.extensions.ContextKt;
import com.evberel.handler.NotificationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.notification.INotificationActionListener;
import com.evberel.notification.NotificationChannel;
import com.evberel.notification.ProgressNotification;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.local.SOPAccessoryCommunication;
import com.evberel.ui.AbstractSOPCaptureSignature;
import com.evberel.ui.SOPDesktopActivity;

import java.util.ArrayList;

public class AccessoryService extends Service implements IAccessoryRegisterListener, IAccessorySetupListener,
                                                          INotificationActionListener {

    /**
     * Returned from onBind; clients cast the IBinder to this class to reach the service's
     * registration methods and its foreground notification.
     */
    public class ServiceBinder extends Binder {
        public IAccessoryRegisterListener getAccessoryRegisterListener() {
            return AccessoryService.this;
        }

        public ProgressNotification getForegroundServiceNotification(){
            return mForegroundNotification;
        }
    }

    private ServiceBinder mBinder;
    private UsbManager mUsbManager;
    /**
     * Last accessory reported by an attach or permission callback. It is cleared on detach and in
     * deinit, and replayed to listeners added later.
     */
    private UsbAccessory mAttachedAccessory;
    private AccessoryBroadcastReceiver mAccessoryBroadcastReceiver;
    /**
     * Null after deinit, which turns later registrations and listener calls into no-ops.
     */
    private ArrayList<IAccessorySetupListener> mAccessoryListener;
    /**
     * Package-visible so the binder can expose it. It stays null when notification channels are
     * not runnable, which also keeps onStartCommand from going foreground.
     */
    ProgressNotification mForegroundNotification;
    private NotificationChannel mAccessoryForegroundNotificationChannel;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public synchronized void onCreate() {
        super.onCreate();

        // Set first because the channel id below is built from AppContext.mContext.
        AppContext.mContext = this.getApplicationContext();

        mBinder = new ServiceBinder();
        NotificationHandler.sharedInstance().addNotificationActionListener(this);

        // The channel, and with it the foreground notification, is only created when
        // NotificationHandler reports channels as runnable.
        if(NotificationHandler.sharedInstance().isNotificationChannelRunnable()) {
            String notificationChannelId = AppContext.mContext.getPackageName() + "_AccesoryForegroundNotificationChannel";
            mAccessoryForegroundNotificationChannel = new NotificationChannel(notificationChannelId,
                                                                              R.string.accessory_foregroundservice_notification_channel_name,
                                                                              NotificationManager.IMPORTANCE_LOW);
            mAccessoryForegroundNotificationChannel.setDescription(R.string.accessory_foregroundservice_notification_channel_description);

            NotificationHandler.sharedInstance().addNotificationChannel(mAccessoryForegroundNotificationChannel);

            mForegroundNotification = new ProgressNotification(null,
                                                               R.id.accessory_foregroundservice_notificationid,
                                                               mAccessoryForegroundNotificationChannel.getChannelId(),
                                                               true);
            mForegroundNotification.setPriority(Notification.PRIORITY_LOW);
            mForegroundNotification.setCategory(Notification.CATEGORY_SERVICE);
            mForegroundNotification.setContentTitleId(R.string.accessory_foregroundservice_notification_connection_waiting);

        }

        mAccessoryListener = new ArrayList<>();
        mAccessoryBroadcastReceiver = new AccessoryBroadcastReceiver(this);

        // The receiver is registered before the attached-accessory check below, so a permission or
        // attach broadcast sent during that check still reaches this service.
        IntentFilter filter = new IntentFilter(AccessoryBroadcastReceiver.ACTION_USB_ACCESSORY_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(AccessoryBroadcastReceiver.ACTION_USB_ACCESSORY_ATTACHED_WORKAROUND);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        registerReceiver(mAccessoryBroadcastReceiver, filter);

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbAccessory[] attachedAccessories = getAttachedAccessories(this);
        // Only the first listed accessory is taken. getAccessoryList may return null when none is
        // attached, so both null and an empty array mean no accessory.
        UsbAccessory accessory = (attachedAccessories != null && attachedAccessories.length > 0) ? attachedAccessories[0] : null;
        if (accessory != null) {
            // attachedAtRuntime is false because the accessory was already present at start. The
            // listener list is still empty here, so this call mainly triggers the permission
            // check.
            this.onAccessoryAttached(accessory, false);
        }
    }

    /**
     * False for a null context or when the device lacks the USB accessory feature.
     */
    public static boolean supportsUSBAccessory(Context context) {
        PackageManager packageManager = context != null ? context.getPackageManager() : null;
        return (packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY));
    }

    /**
     * Requires the feature, then reads the user's enable flag from the encrypted default
     * preferences and falls back to the resource default. A null preference store yields false.
     */
    public static boolean supportsUSBAccessoryAndIsItEnabled(Context context){
        if(supportsUSBAccessory(context)){
            SharedPreferences encrypted = ContextKt.getDefaultEncryptedSharedPreferences(context);
            if(encrypted != null) {
                return encrypted.getBoolean(context.getString(R.string.pref_key_enable_accessorysigning),
                                            context.getResources().getBoolean(R.bool.pref_default_enable_accessorysigning));
            }
        }
        return false;
    }

    /**
     * Returns an empty array when no context or UsbManager is available, but may pass through null
     * from getAccessoryList.
     */
    public static UsbAccessory[] getAttachedAccessories(Context context) {
        if (context != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                return usbManager.getAccessoryList();
            }
        }
        return new UsbAccessory[0];
    }

    public static boolean isAccessoryAttached(Context context) {
        UsbAccessory[] attachedAccessories = getAttachedAccessories(context);
        return (attachedAccessories != null && attachedAccessories.length > 0);
    }

    public static boolean accessoryHasPermission(Context context, UsbAccessory usbAccessory) {
        if (context != null && usbAccessory != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                return usbManager.hasPermission(usbAccessory);
            }
        }
        return false;
    }

    /**
     * Does nothing when permission is already held. The result arrives later as
     * ACTION_USB_ACCESSORY_PERMISSION, limited to this package, and reaches any registered
     * AccessoryBroadcastReceiver.
     */
    public static void requestAccessoryPermission(Context context, UsbAccessory usbAccessory) {
        if (context != null && usbAccessory != null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null && !usbManager.hasPermission(usbAccessory)) {
                int flags = 0;
                // FLAG_MUTABLE only exists from API 31. The system must add the result extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                final PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(AccessoryBroadcastReceiver.ACTION_USB_ACCESSORY_PERMISSION).setPackage(context.getPackageName()), flags);
                usbManager.requestPermission(usbAccessory, mPermissionIntent);
            }
        }
    }

    /**
     * From Android O the service promotes itself to foreground with the notification, and from Q
     * it declares the connected-device type. Without a notification it stays a plain started
     * service; the default start result is returned either way.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mForegroundNotification != null) {
            NotificationHandler.sharedInstance().showNotification(getApplicationContext(), mForegroundNotification);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(mForegroundNotification.getNotificationId(),
                                mForegroundNotification.create(getApplicationContext()).build(),
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(mForegroundNotification.getNotificationId(),
                                mForegroundNotification.create(getApplicationContext()).build());
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public synchronized void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // deinit may run twice, from here and from onDestroy. Its null checks skip the listener,
        // receiver and notification steps the second time.
        deinit();
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        deinit();
    }

    /**
     * Order matters. Listeners first get onAccessoryDetached with the last accessory before the
     * list is dropped. Then the shared SOPAccessoryCommunication is disconnected if connected, the
     * receiver is unregistered, the foreground state and notification are removed, and finally the
     * service stops itself.
     */
    private synchronized void deinit() {
        if (mAccessoryListener != null) {
            for (IAccessorySetupListener accessorySetupListener : mAccessoryListener) {
                if (accessorySetupListener != null) {
                    accessorySetupListener.onAccessoryDetached(mAttachedAccessory);
                }
            }
            mAccessoryListener.clear();
            mAccessoryListener = null;
        }

        mAttachedAccessory = null;
        mUsbManager = null;

        if(SOPAccessoryCommunication.sharedInstance().isConnected()){
            SOPAccessoryCommunication.sharedInstance().disconnect();
        }

        if (mAccessoryBroadcastReceiver != null) {
            unregisterReceiver(mAccessoryBroadcastReceiver);
            mAccessoryBroadcastReceiver = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the notification tied to the foreground state.
            stopForeground(true);
        }
        if(mForegroundNotification != null) {
            NotificationHandler.dismissNotification(getApplicationContext(), mForegroundNotification);
        }
        mForegroundNotification = null;
        mAccessoryForegroundNotificationChannel = null;

        stopSelf();
    }

    /**
     * Stores the accessory, notifies listeners, then reports the current permission state right
     * away. If permission is missing, a request is sent, and its answer returns through the
     * receiver as a second onAccessoryPermissionGranted call.
     */
    @Override
    public synchronized void onAccessoryAttached(UsbAccessory accessory, boolean attachedAtRuntime) {

        SIGNificantLog.i(getClass().getName(), "Accessory attached!");

        mAttachedAccessory = accessory;
        if (mAccessoryListener != null) {
            for (IAccessorySetupListener accessorySetupListener : mAccessoryListener) {
                if (accessorySetupListener != null) {
                    accessorySetupListener.onAccessoryAttached(accessory, attachedAtRuntime);
                }
            }
        }

        // Skipped when no accessory was given or after deinit has cleared mUsbManager.
        if (mAttachedAccessory != null && mUsbManager != null) {
            boolean hasPermission = mUsbManager.hasPermission(mAttachedAccessory);
            this.onAccessoryPermissionGranted(mAttachedAccessory, hasPermission);
            if(!hasPermission){
                int flags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                final PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(AccessoryBroadcastReceiver.ACTION_USB_ACCESSORY_PERMISSION).setPackage(getPackageName()), flags);
                mUsbManager.requestPermission(mAttachedAccessory, mPermissionIntent);
            }
        }
    }

    /**
     * Clears the stored accessory whatever accessory is passed in, then forwards the event as
     * received.
     */
    @Override
    public synchronized void onAccessoryDetached(UsbAccessory accessory) {

        SIGNificantLog.i(getClass().getName(), "Accessory detached!");

        mAttachedAccessory = null;

        if (mAccessoryListener != null) {
            for (IAccessorySetupListener accessorySetupListener : mAccessoryListener) {
                if (accessorySetupListener != null) {
                    accessorySetupListener.onAccessoryDetached(accessory);
                }
            }
        }
    }

    /**
     * Stores the accessory even when granted is false, so a denied accessory is still replayed to
     * new listeners as attached.
     */
    @Override
    public synchronized void onAccessoryPermissionGranted(UsbAccessory accessory, boolean granted) {

        SIGNificantLog.i(getClass().getName(), "Accessory permission granted: " + granted);
        mAttachedAccessory = accessory;

        if (mAccessoryListener != null) {
            for (IAccessorySetupListener accessorySetupListener : mAccessoryListener) {
                if (accessorySetupListener != null) {
                    accessorySetupListener.onAccessoryPermissionGranted(accessory, granted);
                }
            }
        }
    }

    /**
     * Null, duplicate and post-deinit registrations are ignored. A new listener at once gets the
     * current state: an attach flagged false followed by the live permission state, or a detach
     * with null when nothing is attached.
     */
    @Override
    public synchronized void addAccessorySetupListener(IAccessorySetupListener accessorySetupListener) {
        if (mAccessoryListener != null && accessorySetupListener != null && !mAccessoryListener.contains(accessorySetupListener)) {
            mAccessoryListener.add(accessorySetupListener);
            if (mAttachedAccessory != null) {
                accessorySetupListener.onAccessoryAttached(mAttachedAccessory, false);
                accessorySetupListener.onAccessoryPermissionGranted(mAttachedAccessory, accessoryHasPermission(getApplicationContext(), mAttachedAccessory));
            } else {
                accessorySetupListener.onAccessoryDetached(mAttachedAccessory);
            }
        }
    }

    /**
     * Returns false for null, for unknown listeners, or after deinit.
     */
    @Override
    public synchronized boolean removeAccessorySetupListener(IAccessorySetupListener accessorySetupListener) {
        boolean result = false;
        if (mAccessoryListener != null && accessorySetupListener != null) {
            result = mAccessoryListener.remove(accessorySetupListener);
        }
        return result;
    }


    /**
     * Only the service's own notification gets a tap action, and not while the current activity is
     * a signature capture screen. The launch intent carries the stored accessory, and
     * FLAG_UPDATE_CURRENT refreshes that extra on the existing PendingIntent with request code 0.
     */
    @Override
    public PendingIntent getNotificationTapAction(int notificationId) {
        if(notificationId == R.id.accessory_foregroundservice_notificationid && !(AppContext.mCurrentActivity instanceof AbstractSOPCaptureSignature)) {
            Intent launchIntent = new Intent(this, SOPDesktopActivity.class);
            launchIntent.putExtra("bundle_already_attached_accessory", mAttachedAccessory);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists from API 23.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);
            return pendingIntent;
        }

        return null;
    }

    /**
     * No delete or button actions are provided for any notification.
     */
    @Override
    public PendingIntent getDeleteIntent(int notificationId) {
        return null;
    }

    @Override
    public PendingIntent getNotificationButtonAction(int notificationId, int buttonId) {
        return null;
    }
}
