package com.evberel.pdf.signature;

/**
 * This component holds all data required for the whole signature process.
 */
public class SignaturePreparationConfiguration {
    /**
     * If not <code>null</code> signature-field-name of an empty signature field inside a
     * pdf, that should be signed.
     */
    public String mExistingSignatureFieldName;

    /**
     * The location and size of the signature.
     */
    public SignatureLocation mSignatureLocation;

    /**
     * if true, the signature should be pdf/a compliant
     */
    public boolean mPdfACompliantSignature;

    /**
     * The data that should be used to sign the document.
     */
    public SignatureInformation mSignatureInformation;
}
