package com.evberel.ui;

/**
 * Listener for signature timeout related events.
 */
public interface SignatureTimeoutListener {

    /**
     * The user has started signing / is currently signing his signature
     */
    void onSignatureStart();

    /**
     * The user's signature has timed out.
     */
    void onSignatureTimeout();

}
