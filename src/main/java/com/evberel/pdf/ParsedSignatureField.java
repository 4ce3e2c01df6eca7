/*
 * Extends SignatureField with required and signed flags plus two mBioData strings.
 */
package com.evberel.pdf;

public class ParsedSignatureField extends SignatureField {
    public boolean mIsRequired;
    public boolean mSigned;
    public String mBioData;
    public String mBioDataCertificateInfo;
}
