package com.evberel.pdf.signature;

/**
 * This component holds all data required for creating a specific cryptographic signature.
 */
public class SignatureCryptographicData {
    /**
     * Technology dependent hash algorithm used during the signing process.
     */
    public String mHashAlgorithm;
}
