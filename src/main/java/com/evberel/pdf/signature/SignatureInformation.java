package com.evberel.pdf.signature;

import android.graphics.Bitmap;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Date;

/**
 * The data a signature puts into the document: its appearance image, the encrypted biometric data
 * and the signature dictionary's reason, location, contact information, time and custom fields.
 */
public class SignatureInformation {
    /**
     * The encrypted biometric signature data container as XML, or empty if there is none.
     */
    public String mEncryptedBiometricSignatureContainer;

    /**
     * The image that is shown as the signature's appearance.
     */
    public Bitmap mSignatureAppearanceImage;

    /**
     * Reason, location and contact information are written into the signature dictionary as they
     * are.
     */
    public String mReason;

    public String mLocation;

    public String mContactInformation;

    /**
     * Signing time; the current time when <code>null</code>.
     */
    public Date mLocalTimeInUtc;

    /**
     * Each pair is one custom field of the signature dictionary: its name and its value.
     */
    public ArrayList<BasicNameValuePair> mCustomFields;
}
