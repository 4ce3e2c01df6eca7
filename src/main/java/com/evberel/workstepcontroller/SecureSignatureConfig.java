/*
 * A Signature whose signature data is kept only in encrypted form, as a JDOM element, with its
 * other fields taken from a given Signature.
 */
package com.evberel.workstepcontroller;

import exceptions.EncryptionException;

import java.security.cert.CertificateEncodingException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;

public class SecureSignatureConfig extends Signature {
    private static final long serialVersionUID = 948795405777557159L;

    public Element mEncryptedSignatureData;

    public SecureSignatureConfig(Signature signature) {
        // A failure in set fails construction rather than leaving a partly filled object.
        try {
            set(signature);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void set(Signature sig) throws EncryptionException, CertificateEncodingException, ParserConfigurationException, FactoryConfigurationError {
        // Encryption runs first, so if it throws, no field of this object has changed yet. After
        // it, mSignatureData is cleared and the other fields share the source's references.
        mEncryptedSignatureData = sig.mSignatureData.Encrypt().ToElement();
        mSignatureData = null;
        mSignatureImage = sig.mSignatureImage;
        mSignatureID = sig.mSignatureID;
        mSignatureIsAdhoc = sig.mSignatureIsAdhoc;
        mSignatureConfig = sig.mSignatureConfig;
        mPositionOfSigField = sig.mPositionOfSigField;
    }
}
