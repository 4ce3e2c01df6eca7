/*
 * Options for requesting a flattened document's content, serialized to a JDOM element.
 * toJdomElement writes a root element with three children in fixed order: SignDocument,
 * DocRefNumber and CombineDocuments. Booleans become "1" or "0", and the reference number becomes
 * decimal text. The one-argument constructor turns signing on and combining off. For example, a
 * configuration built with 7 serializes its children as "1", "7" and "0".
 */
package com.evberel.webservice.thread;

import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

public class GetFlattenedDocumentContentConfiguration
{
    private static final String XmlRoot = "GetFlattenedDocumentContentConfiguration";
    private static final String XmlSignDocument = "SignDocument";
    private static final String XmlDocRefNumber = "DocRefNumber";
    /**
     * The field is named for envelope documents, but the XML tag written is CombineDocuments.
     */
    private static final String XmlCombineEnvelopeDocuments = "CombineDocuments";

    private boolean mSignDocument;
    private int mDocRefNumber;
    private boolean mCombineEnvelopeDocuments;

    public boolean isSignDocument() {
        return mSignDocument;
    }

    public GetFlattenedDocumentContentConfiguration(int docRefNumber)
    {
        // Defaults: sign the document, and do not combine envelope documents.
        this(true, docRefNumber, false);
    }

    /**
     * @param combineEnvelopeDocuments If the selected document is an envelope this determines if the attached documents should be included in the PDF or not.
     */
    public GetFlattenedDocumentContentConfiguration(boolean signDocument, int docRefNumber, boolean combineEnvelopeDocuments)
    {
        mSignDocument = signDocument;
        mDocRefNumber = docRefNumber;
        mCombineEnvelopeDocuments = combineEnvelopeDocuments;
    }

    public void setSignDocument(boolean signDocument) {
        this.mSignDocument = signDocument;
    }

    public int getDocRefNumber() {
        return mDocRefNumber;
    }

    public void setDocRefNumber(int docRefNumber) {
        this.mDocRefNumber = docRefNumber;
    }

    public boolean isCombineEnvelopeDocuments() {
        return mCombineEnvelopeDocuments;
    }

    public void setCombineEnvelopeDocuments(boolean combineEnvelopeDocuments) {
        mCombineEnvelopeDocuments = combineEnvelopeDocuments;
    }


    public Element toJdomElement() throws ArgumentNullException
    {
        // Delegates to the static overload; this is never null, so the null check there cannot
        // fire on this path.
        return toJdomElement(this);
    }

    public static Element toJdomElement(GetFlattenedDocumentContentConfiguration obj) throws ArgumentNullException
    {
        if (obj == null)
        {
            // A null argument is reported as ArgumentNullException rather than a
            // NullPointerException on the first getter.
            throw new ArgumentNullException(GetFlattenedDocumentContentConfiguration.class.getSimpleName() + ".toJdomElement() ... param was null!");
        }

        Element elemRoot = new Element(XmlRoot);

        Element elemSignDocument = new Element(XmlSignDocument);
        Element elemDocRefNumber = new Element(XmlDocRefNumber);
        Element elemCombineDocuments = new Element(XmlCombineEnvelopeDocuments);

        // Booleans are encoded as 1 or 0, not as true or false.
        elemSignDocument.setText(String.valueOf(obj.isSignDocument() ? 1 : 0));
        elemDocRefNumber.setText(String.valueOf(obj.getDocRefNumber()));
        elemCombineDocuments.setText(String.valueOf(obj.isCombineEnvelopeDocuments() ? 1: 0));

        // The order of addContent calls fixes the child order in the output: SignDocument, then
        // DocRefNumber, then CombineDocuments.
        elemRoot.addContent(elemSignDocument);
        elemRoot.addContent(elemDocRefNumber);
        elemRoot.addContent(elemCombineDocuments);

        return elemRoot;
    }
}
