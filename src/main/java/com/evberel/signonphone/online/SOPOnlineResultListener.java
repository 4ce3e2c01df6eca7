/*
 * Callback interface through which online work reports an error or delivers logo bytes.
 */
package com.evberel.signonphone.online;

public interface SOPOnlineResultListener {
    void onHandleError(String errorDetailsString, String name);

    void onLoadLogoWithResult(byte[] logoBytes);
}
