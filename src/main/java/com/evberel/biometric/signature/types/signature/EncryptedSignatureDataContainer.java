/*
 * Holds an encrypted signature payload together with its encrypted session key, certificate and
 * cipher parameters, and converts it to and from a JDOM element. Reading starts at FromXmlDocument
 * or loadFromXmlDocument, which check the root name and child count, then ParseSessionKey and
 * ParseData fill the public fields, each attribute helper throwing ArgumentException when its
 * attribute is absent. Writing goes through the setters and ToElement, which emits the same two
 * children with Base64 text. Both directions obtain the algorithm name at run time from
 * decryptString, so written and accepted values come from one source.
 */
package com.evberel.biometric.signature.types.signature;

import android.util.Base64;
import android.view.ViewConfiguration;

import com.strings.state.DecodeState;
import com.htc.pen.PenEvent;
import com.evberel.pdf.exceptions.ArgumentException;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

import repackage.okhttp3.OkHttpClient;

/**
 * Fields are public and are filled either by the parse helpers or by the setters; no code in this
 * class decrypts the payload itself.
 */
public class EncryptedSignatureDataContainer implements ISignatureDataContainer {

    @Override
    public Document toXmlDocument() {
        return null;
    }

    /**
     * Fills this instance in place, step by step, so a failure partway leaves the fields set
     * before that step already overwritten while later fields keep their old values.
     */
    public void loadFromXmlDocument(Element el) throws ArgumentException {
        if (!el.getName().equals("EncryptedSignatureDataContainer")) {
            throw new ArgumentException("Parsing encrypted signature data file XML: wrong root element found");
        }

        // Only the total child count is checked here, so two children with other names pass this
        // test and are rejected later by name, while three children are rejected even if two of
        // them are the expected ones.
        if (el.getChildren() == null || el.getChildren().size() != 2)
            throw new ArgumentException("Parsing encrypted signature data file XML: child nodes are missing/invalid.");

        // load encrypted key:
        ParseSessionKey(this, el);

        // load encrypted signature data:
        ParseData(this, el);
    }

    /**
     * Any ArgumentException from loading propagates, so the caller never receives a partly filled
     * container from this factory.
     */
    public static EncryptedSignatureDataContainer FromXmlDocument(Element el)
            throws ArgumentException {
        final EncryptedSignatureDataContainer cntData = new EncryptedSignatureDataContainer();
        cntData.loadFromXmlDocument(el);

        return cntData;
    }

    /**
     * The container as the element that loadFromXmlDocument reads: the session key with its
     * padding and certificate, the data with its algorithm, sizes and modes, both Base64.
     */
    public Element ToElement() throws CertificateEncodingException, ParserConfigurationException {
        Element root = new Element("EncryptedSignatureDataContainer");

        Element sessionKey = new Element("EncryptedSessionKey");
        // String.valueOf turns an unset padding into the text "null", which the parser later reads
        // back as that literal string; the same holds for the cipher and padding modes below.
        sessionKey.setAttribute("Padding", String.valueOf(mRsaPadding));
        // The field holds a Certificate when set through setEncryptionCertificate but raw bytes
        // after parsing, so both forms become encoded bytes here; any other non-null type raises
        // ClassCastException.
        byte[] certificate = mEncryptionCertificate instanceof Certificate
                ? ((Certificate) mEncryptionCertificate).getEncoded() : (byte[]) mEncryptionCertificate;
        // Unset values are written as empty attributes or text rather than left out, so the
        // attributes still exist for the parser's null checks.
        sessionKey.setAttribute("Certificate", certificate != null ? Base64.encodeToString(certificate, Base64.NO_WRAP) : "");
        sessionKey.setText(mEncryptedSessionKey != null ? Base64.encodeToString(mEncryptedSessionKey, Base64.NO_WRAP) : "");
        root.addContent(sessionKey);

        Element encryptedData = new Element("EncryptedData");
        // the algorithm name that ParseSymmetricAlgorithm accepts, made the same way
        final Object[] decoded = new Object[1];
        decryptString("\u58cc\u588d\u9099\u8cc6\ua5ce\u9da9\uae98", ViewConfiguration.getLongPressTimeout() >> 16, decoded);
        // decryptString returns its result through decoded[0] as an Object, so it is cast back to
        // String here.
        encryptedData.setAttribute("SymmetricAlgorithm", ((String) decoded[0]).intern());
        // Sizes are written as decimal text so ParseKeySize, ParseIvSize and ParseCipherSize can
        // read them back with Integer.parseInt.
        encryptedData.setAttribute("KeySize", Integer.toString(mKeySizeInBits));
        encryptedData.setAttribute("IvSize", Integer.toString(mIvSizeInBits));
        encryptedData.setAttribute("CipherSize", Integer.toString(mCipherSizeInBits));
        encryptedData.setAttribute("CipherMode", String.valueOf(mCipherMode));
        encryptedData.setAttribute("PaddingMode", String.valueOf(mPaddingMode));
        encryptedData.setText(mEncryptedData != null ? Base64.encodeToString(mEncryptedData, Base64.NO_WRAP) : "");
        root.addContent(encryptedData);
        return root;
    }

    public void setEncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public void setEncryptedSessionKey(byte[] encryptedSessionKey) {
        mEncryptedSessionKey = encryptedSessionKey;
    }

    /**
     * Parsing stores decoded bytes in this same field instead of a Certificate; ToElement accepts
     * both forms.
     */
    public void setEncryptionCertificate(Certificate certificate) {
        mEncryptionCertificate = certificate;
    }

    public void setKeySizeInBits(int keySizeInBits) {
        mKeySizeInBits = keySizeInBits;
    }

    public void setIvSizeInBits(int ivSizeInBits) {
        mIvSizeInBits = ivSizeInBits;
    }

    public void setCipherSizeInBits(int cipherSizeInBits) {
        mCipherSizeInBits = cipherSizeInBits;
    }

    /**
     * This setter and ParseCipherMode both store a String, though the field is declared as Object.
     */
    public void setCipherMode(String cipherMode) {
        mCipherMode = cipherMode;
    }

    public void setPaddingMode(String paddingMode) {
        mPaddingMode = paddingMode;
    }

    public void setRsaPaddingMode(String rsaPadding) {
        mRsaPadding = rsaPadding;
    }

    private static void ParseSessionKey(EncryptedSignatureDataContainer cntData, Element el)
            throws ArgumentException {
        // EncryptedSessionKey is needed to decrypt the data
        List<Element> subNodes = el.getChildren("EncryptedSessionKey");

        // A name-filtered child list catches both an absent and a duplicated key; given the
        // two-child rule, a second EncryptedSessionKey would take the place of EncryptedData.
        if (subNodes == null || subNodes.size() != 1)
            throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedSessionKey is missing.");

        Element sessionKey = subNodes.get(0);

        // Trimming removes whitespace and line breaks from pretty-printed XML before decoding;
        // flag 0 is Base64.DEFAULT, and malformed text makes Base64.decode throw
        // IllegalArgumentException, which is not caught here.
        cntData.mEncryptedSessionKey = Base64.decode(sessionKey.getText().trim(), 0);

        // get RSA padding:
        ParseSessionKeyPadding(cntData, sessionKey);

        // get certificate:
        ParseCertificate(cntData, sessionKey);
    }

    private static void ParseCertificate(EncryptedSignatureDataContainer cntData,
                                         Element sessionKey) throws ArgumentException {
        // get certificate:
        Attribute cerNode = sessionKey.getAttribute("Certificate");
        if (cerNode == null)
            throw new ArgumentException(
                    "Parsing encrypted signature data file XML: EncryptedSessionKey @Certificate is missing.");
        else
            cntData.mEncryptionCertificate = Base64
                    .decode(cerNode.getValue().trim(), 0);
    }

    private static void ParseSessionKeyPadding(EncryptedSignatureDataContainer cntData,
                                               Element sessionKey) throws ArgumentException {
        // get RSA padding:
        Attribute paddingAttrib = sessionKey.getAttribute("Padding");
        if (paddingAttrib == null)
            throw new ArgumentException(
                    "Parsing encrypted signature data file XML: EncryptedSessionKey @Padding is missing.");
        else
            cntData.mRsaPadding = paddingAttrib.getValue().trim();
    }

    private static void ParseData(
            EncryptedSignatureDataContainer cntData, Element el)
            throws ArgumentException {
        // Because exactly two children exist and one is the single EncryptedSessionKey, this
        // lookup can only succeed on the one remaining element.
        Element encryptedData = el.getChild("EncryptedData");
        if (encryptedData == null)
            throw new ArgumentException(
                    "Parsing encrypted signature data file XML: EncryptedData is missing.");

        cntData.mEncryptedData = Base64.decode(encryptedData.getText().trim(),
                0);

        // check symmetric algorithm:
        ParseSymmetricAlgorithm(cntData, encryptedData);

        // check AES key size:
        ParseKeySize(cntData, encryptedData);

        // check AES iv size:
        ParseIvSize(cntData, encryptedData);

        // check cipher size:
        ParseCipherSize(cntData, encryptedData);

        // check cipher mode:
        ParseCipherMode(cntData, encryptedData);

        // check padding mode:
        ParsePaddingMode(cntData, encryptedData);
    }

    private static void ParseSymmetricAlgorithm(EncryptedSignatureDataContainer cntData,
                                                Element encryptedData) throws ArgumentException {
        final Attribute algorithmAttrib = encryptedData
                .getAttribute("SymmetricAlgorithm");
        if (algorithmAttrib == null)
            throw new ArgumentException(
                    "Parsing encrypted signature data file XML: EncryptedData @SymmetricAlgorithm is missing.");
        else {
            // Only the attribute value is trimmed; it must then equal the run-time name exactly,
            // case included.
            final String algorithmValue = algorithmAttrib.getValue().trim();
            final Object[] decoded = new Object[1];
            decryptString("\u58cc\u588d\u9099\u8cc6\ua5ce\u9da9\uae98",
                    ViewConfiguration.getLongPressTimeout() >> 16, decoded);
            final String algorithmName = ((String) decoded[0]).intern();
            if (!algorithmValue.equals(algorithmName)) {
                throw new ArgumentException(
                        "Parsing encrypted signature data file XML: EncryptedData @SymmetricAlgorithm is invalid (only AES is supported).");
            } else {
                // Only a non-null marker is stored; the accepted name itself is not kept in the
                // field.
                cntData.mSymmetricAlgorithm = new Object();
            }
        }
    }

    private static void ParsePaddingMode(
            EncryptedSignatureDataContainer cntData, Element encryptedData)
            throws ArgumentException {
        Attribute paddingMode = encryptedData.getAttribute("PaddingMode");
        if (paddingMode == null) {
            throw new ArgumentException(
                    "Parsing encrypted signature data file XML: EncryptedData @PaddingMode is missing.");
        } else
            cntData.mPaddingMode = paddingMode.getValue().trim();
    }

    private static void ParseCipherMode(
            EncryptedSignatureDataContainer cntData, Element encryptedData)
            throws ArgumentException {
        Attribute cipherMode = encryptedData.getAttribute("CipherMode");
        if (cipherMode == null) {
            throw new ArgumentException(
                    "Parsing encrypted signature data file XML: EncryptedData @CipherMode is missing.");
        } else
            cntData.mCipherMode = cipherMode.getValue().trim();
    }

    private static void ParseCipherSize(EncryptedSignatureDataContainer cntData,
                                        Element encryptedData) throws ArgumentException {
        final Attribute cipherSizeAttrib = encryptedData
                .getAttribute("CipherSize");
        if (cipherSizeAttrib == null)
            throw new ArgumentException(
                    "Parsing encrypted signature data file XML: EncryptedData @CipherSize is missing.");
        else
            cntData.mCipherSizeInBits = Integer
                    .parseInt(cipherSizeAttrib.getValue().trim());
    }

    private static void ParseIvSize(
            EncryptedSignatureDataContainer cntData, Element encryptedData)
            throws ArgumentException {
        final Attribute ivAttrib = encryptedData.getAttribute("IvSize");
        if (ivAttrib == null)
            throw new ArgumentException(
                    "Parsing encrypted signature data file XML: EncryptedData @IvSize is missing.");
        else
            cntData.mIvSizeInBits = Integer.parseInt(ivAttrib.getValue()
                    .trim());
    }

    private static void ParseKeySize(
            EncryptedSignatureDataContainer cntData, Element encryptedData)
            throws ArgumentException {
        final Attribute sizeAttrib = encryptedData.getAttribute("KeySize");
        if (sizeAttrib == null)
            throw new ArgumentException(
                    "Parsing encrypted signature data file XML: EncryptedData @KeySize is missing.");
        else {
            final String sizeString = sizeAttrib.getValue().trim();
                // The key size is stored as parsed, with no check that it fits the cipher.
                cntData.mKeySizeInBits = Integer.parseInt(sizeString);
        }
    }

    /*
     * CLASS VARIABLES
     */

    // data with encrypted signature data:
    public byte[] mEncryptedData;

    // encrypted session key (use RSA):
    public byte[] mEncryptedSessionKey;

    // certificate used to encrypt the session key:
    public Object mEncryptionCertificate;

    public Object mSymmetricAlgorithm;

    public int mKeySizeInBits;

    public int mIvSizeInBits;

    public int mCipherSizeInBits;

    public Object mCipherMode;

    public Object mPaddingMode;

    public String mRsaPadding;

    private static long decodeKey = -118825556034263686L;

    // decodes an embedded string and stores the result in v[0]
    private static void decryptString(String objStr, int keyByte, Object[] v) {
        // tmp carries the loop bounds between iterations and is handed to the helper call at the
        // end of each pass.
        DecodeState tmp = new DecodeState();

        char[] objCharArr = (objStr != null ? objStr.toCharArray() : null);
        // The key passed to prepareChars is decodeKey XORed with a fixed mask, along with the
        // caller's key byte; a null input string is passed on as a null array.
        char[] decodeBuf = DecodeState.prepareChars(decodeKey ^ 0xd2ac55c0f29ff960L, objCharArr, keyByte);
        tmp.highBound = 4;
        // From index 4 on, each character is XORed with one of the first four, chosen by index
        // modulo 4, before PenEvent.a is applied; the loop ends only when tmp.highBound reaches
        // the buffer length.
        while (tmp.highBound < decodeBuf.length) {
            tmp.lowBound = tmp.highBound - 4;
            decodeBuf[tmp.highBound] = PenEvent.a(decodeBuf[tmp.highBound] ^ decodeBuf[tmp.highBound % 4], tmp.lowBound, decodeKey);
            OkHttpClient.Builder.b(tmp, tmp);
        }

        // The first four characters serve only as the XOR prefix and are left out of the result,
        // so the output is decodeBuf.length minus 4 characters long.
        v[0] = new String(decodeBuf, 4, decodeBuf.length - 4);
    }
}
