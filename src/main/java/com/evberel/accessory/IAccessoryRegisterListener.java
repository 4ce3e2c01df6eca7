/*
 * Registers and unregisters accessory setup listeners; removal returns whether one was removed.
 */
package com.evberel.accessory;

public interface IAccessoryRegisterListener {

    void addAccessorySetupListener(IAccessorySetupListener accessorySetupListener);
    boolean removeAccessorySetupListener(IAccessorySetupListener accessorySetupListener);

}
