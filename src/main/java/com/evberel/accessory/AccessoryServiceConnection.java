/*
 * Connects clients to AccessoryService through a service binding. Listeners are kept in a local
 * list, so those added before binding are forwarded once onServiceConnected supplies the service's
 * register interface. Later additions and removals go to the local list and, when bound, to the
 * service as well. The binder is also used to fetch the service's foreground notification.
 */
package com.evberel.accessory;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evberel.helper.SIGNificantLog;
import com.evberel.notification.ProgressNotification;

import java.util.ArrayList;

public class AccessoryServiceConnection implements ServiceConnection, IAccessoryRegisterListener {

    private final static String DEBUG_TAG = "AccessoryServiceConnection";

    /**
     * Kept across disconnects, so a later onServiceConnected registers the same listeners again.
     */
    private final ArrayList<IAccessorySetupListener> mAccessoryListener = new ArrayList<>();
    private IAccessoryRegisterListener mAccessoryRegisterListener;
    private AccessoryService.ServiceBinder mServiceBinder;


    /**
     * A binder of another type makes the cast throw. The exception is logged and the connection
     * stays unregistered.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

        SIGNificantLog.d(DEBUG_TAG, "Trying to register IAccessoryListener.RegisterListener to accessory service ...");
        try {
            mServiceBinder = (AccessoryService.ServiceBinder) serviceBinder;
            mAccessoryRegisterListener = mServiceBinder.getAccessoryRegisterListener();
            if (mAccessoryRegisterListener != null) {
                for (IAccessorySetupListener accessorySetupListener : mAccessoryListener) {
                    mAccessoryRegisterListener.addAccessorySetupListener(accessorySetupListener);
                }
            }
        } catch (Exception ex) {
            SIGNificantLog.e(DEBUG_TAG, "Failed to register IAccessoryListener.RegisterListener to accessory service:", ex);
        }
    }

    /**
     * Removes each local listener from the service and warns if any removal returns false. The
     * local list and the register reference are left as they are.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (mAccessoryRegisterListener != null) {
            SIGNificantLog.d(DEBUG_TAG, "Trying to unregister IAccessoryListener.RegisterListener to accessory service ...");

            boolean allRemoved = true;
            for (IAccessorySetupListener accessorySetupListener : mAccessoryListener) {
                if (!mAccessoryRegisterListener.removeAccessorySetupListener(accessorySetupListener)) {
                    allRemoved = false;
                }
            }
            if (!allRemoved) {
                SIGNificantLog.w(DEBUG_TAG, "Failed to unregister IAccessoryListener.RegisterListener to accessory service.");
            }
        }
    }

    /**
     * Null is ignored. The local list skips duplicates, and the service applies its own duplicate
     * check before replaying its current state.
     */
    @Override
    public void addAccessorySetupListener(IAccessorySetupListener accessorySetupListener) {
        if(accessorySetupListener != null) {
            if (!mAccessoryListener.contains(accessorySetupListener)) {
                mAccessoryListener.add(accessorySetupListener);
            }
            if (mAccessoryRegisterListener != null) {
                mAccessoryRegisterListener.addAccessorySetupListener(accessorySetupListener);
            }
        }
    }

    /**
     * When bound, the returned value is the service's removal result; otherwise it reflects only
     * the local list.
     */
    @Override
    public boolean removeAccessorySetupListener(IAccessorySetupListener accessorySetupListener) {
        boolean result = false;
        if(accessorySetupListener != null) {
            result = mAccessoryListener.remove(accessorySetupListener);
            if (mAccessoryRegisterListener != null) {
                result =  mAccessoryRegisterListener.removeAccessorySetupListener(accessorySetupListener);
            }
        }

        return result;
    }

    /**
     * Null until a binder has been received.
     */
    public ProgressNotification getAccessoryServiceForegroundNotification(){
        if(mServiceBinder == null){
            return null;
        }

        ProgressNotification notification = mServiceBinder.getForegroundServiceNotification();
        return notification;
    }


}
