/*
 * Reads a document hash entry (digest algorithm, hash bytes, length and offset) from a child
 * element and turns it into a HashBinding for signing code.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.DigestAlgorithms;
import com.evberel.signature.HashBinding;

import java.io.Serializable;

import org.jdom2.Element;
import org.kobjects.base64.Base64;

public class DocumentHashInformation implements Serializable {
    private static final long serialVersionUID = 7996535931874233683L;

    public static final String XmlRootNode = "documentHashInformation";

    public static final String XmlIdentifier = "hashAlgorithmIdentifier";
    public static final String XmlHash = "hash";
    public static final String XmlLength = "length";
    public static final String XmlOffset = "offset";

    private DigestAlgorithms m_digestAlgorithm;
    private byte[] m_hash;
    private int m_count;
    private int m_offset;

    /**
     * Expects the parent element; a missing documentHashInformation child throws
     * NullPointerException. Non-numeric length or offset text throws NumberFormatException, which
     * is an IllegalArgumentException.
     */
    public static DocumentHashInformation FromXmlElement(Element element) throws IllegalArgumentException, NullPointerException {
        Element documentHashInfo = element.getChild(XmlRootNode);

        DocumentHashInformation curDocHashInfo = new DocumentHashInformation();
        curDocHashInfo.m_digestAlgorithm = DigestAlgorithms.fromString(documentHashInfo.getChildTextTrim(XmlIdentifier));
        curDocHashInfo.m_hash = Base64.decode(documentHashInfo.getChildTextTrim(XmlHash));
        // The XML length element is stored as m_count.
        curDocHashInfo.m_count = Integer.parseInt(documentHashInfo.getChildTextTrim(XmlLength));
        curDocHashInfo.m_offset = Integer.parseInt(documentHashInfo.getChildTextTrim(XmlOffset));

        return curDocHashInfo;
    }

    public HashBinding toHashBinding() {
        // Offset is passed before count in this call.
        return HashBinding.fromHash(m_hash, m_digestAlgorithm, m_offset, m_count);
    }
}
