package com.evberel.signonphone;

/**
 * Implementations choose the screen from discovery and connection state. false means no activity
 * was started.
 */
public interface ISOPActivityStart {
    /**
     * It knows based on given parameters which activity should be displayed
     *
     * @param servicesDiscovered   true if services have been discovered, otherwise false.
     * @param connectedToAnyDevice true if connected to a device
     * @return true if the activity could be started, false elsewise
     */
    boolean startCorrectActivity(boolean servicesDiscovered, boolean connectedToAnyDevice);
}
