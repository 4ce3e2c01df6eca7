/*
 * Declares the callbacks for signature capture events: failure, closing, acceptance with job XML,
 * task display, connection, cancellation, device refusal, plus a query for added device
 * information.
 */
package com.evberel.sdk.signonphone;

public interface SignOnPhoneEventListener {
    boolean onSignatureViewFailedWithResult(String message);
    void onSignatureViewWillClose();
    void onSignatureAccepted(String jobXML);
    void onSignatureTaskWillBeDisplayed(String taskName);
    void onConnectedToClient();
    void onSignatureCancelled(String reason);
    // called when the device is not allowed to sign
    boolean onDeviceNotAllowedToSign();
    String getAdditionalDeviceInformation();
}
