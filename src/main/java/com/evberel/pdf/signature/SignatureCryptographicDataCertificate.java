package com.evberel.pdf.signature;

/**
 * Signature cryptographic data using a local certificate.
 */
public class SignatureCryptographicDataCertificate extends SignatureCryptographicData {
    /**
     * Resource id of the local certificate that should be used.
     */
    public int mCertificateResourceId;

    /**
     * Password for automatically signing using the local certificate.
     */
    public String mCertificatePassword;
}
