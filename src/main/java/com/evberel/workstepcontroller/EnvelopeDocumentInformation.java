/*
 * Holds the page count, reference number, name and optional/enabled flags of one document, and
 * moves them between three forms: a JDOM XML element read by FromXmlElement, an Android Parcel
 * written by writeToParcel and read back through CREATOR and the Parcel constructor, and an
 * in-memory copy made by getDeepCopy. The Parcel constructor must read the fields in the same
 * order writeToParcel writes them: two ints, a string, then a two-element boolean array. XML
 * parsing starts from an object made by the no-argument constructor, so optional attributes that
 * are missing or malformed keep those defaults.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.SIGNificantLog;

import java.io.Serializable;

import org.jdom2.Element;

public class EnvelopeDocumentInformation implements Parcelable, Serializable {

    // ================================= Attributes ===================================

    private static final long serialVersionUID = -7904996152135008244L;
    /**
     * Element name that FromXmlElement requires; the other Xml constants below are attribute names
     * on that element.
     */
    public static final String XmlRootNode = "EnvelopeDocumentInformation";
    public static final String XmlNumberOfPages = "numberOfPages";
    public static final String XmlDocRefNumber = "DocRefNumber";
    public static final String XmlDocName = "name";
    public static final String XmlIsOptionalDocument = "isOptionalDocument";
    public static final String XmlIsEnabled = "enabled";

    private int mNumberOfPages;
    /**
     * Sort key used by EnvelopeInformation's comparator to keep its documents in ascending order.
     */
    private int mDocRefNumber;
    private String mDocumentName;
    private boolean mIsOptionalDocument;
    private boolean mIsEnabled;

    // ================================ Construction ==================================

    public EnvelopeDocumentInformation() {
        // These defaults survive XML parsing when the matching attribute is absent; mNumberOfPages
        // starts at 0 and mDocumentName at null.
        mDocRefNumber = 1;
        mIsOptionalDocument = false;
        mIsEnabled = true;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    public EnvelopeDocumentInformation(Parcel p) {
        mNumberOfPages = p.readInt();
        mDocRefNumber = p.readInt();
        mDocumentName = p.readString();
        // readBooleanArray expects an array whose length matches the stored one, so this size 2
        // must match the array built in writeToParcel.
        boolean[] boolChecks = new boolean[2];
        p.readBooleanArray(boolChecks);
        mIsOptionalDocument = boolChecks[0];
        mIsEnabled = boolChecks[1];
    }

    // ================================== Methods =====================================

    public EnvelopeDocumentInformation getDeepCopy() {
        // All fields are primitives or an immutable String, so a field-by-field copy gives an
        // object whose changes do not affect the original.
        return new EnvelopeDocumentInformation(this);
    }

    private EnvelopeDocumentInformation(EnvelopeDocumentInformation other) {
        mNumberOfPages = other.mNumberOfPages;
        mDocRefNumber = other.mDocRefNumber;
        mDocumentName = other.mDocumentName;
        mIsOptionalDocument = other.mIsOptionalDocument;
        mIsEnabled = other.mIsEnabled;
    }

    /**
     * Tries to parse a given XML Element to an {@link EnvelopeDocumentInformation}
     * 
     * @param element The XML Element
     * @return An {@link EnvelopeDocumentInformation}
     * @throws IllegalArgumentException If an error occurs during parsing
     */
    public static EnvelopeDocumentInformation FromXmlElement(Element element)
            throws IllegalArgumentException {
        EnvelopeDocumentInformation ret = new EnvelopeDocumentInformation();

        if (!element.getName().equals(XmlRootNode)) {
            throw new IllegalArgumentException(
                    "Parsing EnvelopeDocumentInformationElement: Wrong Root Element found: "
                            + element.getName());
        }

        // An element with no attributes at all is rejected up front, even though only
        // numberOfPages is required below.
        if (element.getAttributes().isEmpty()) {
            throw new IllegalArgumentException(
                    "Parsing EnvelopeDocumentInformationElement: No attributes found!");
        }

        // parse from attributes
        try {
            // numberOfPages is mandatory: a missing attribute yields null and a value such as
            // "abc" is not numeric, so parseInt throws and the outer catch turns it into an
            // IllegalArgumentException.
            ret.mNumberOfPages = Integer.parseInt(element
                    .getAttributeValue(XmlNumberOfPages));
            // The name is not checked; getAttributeValue returns null when the attribute is
            // absent, so mDocumentName may be null.
            ret.mDocumentName = element.getAttributeValue(XmlDocName);

            // Nested try: a missing or non-numeric DocRefNumber is only logged and leaves the
            // default of 1.
            try {
                ret.mDocRefNumber = Integer.parseInt(element
                        .getAttributeValue(XmlDocRefNumber));
            } catch (Exception exc) {
                SIGNificantLog.d("EnvelopeDocumentInformation FromXmlElement, "
                        + "mDocRefNumber missing, using default!");
            }

            try {
                String strValue = element.getAttributeValue(XmlIsOptionalDocument);
                // Only the text "1", ignoring surrounding whitespace, counts as true, so "true" or
                // "0" give false; a missing attribute makes trim throw, which is caught here and
                // keeps the default false.
                ret.mIsOptionalDocument = strValue.trim().equalsIgnoreCase("1");
            } catch (Exception exc) {
                SIGNificantLog.d("EnvelopeDocumentInformation FromXmlElement, "
                        + "mIsOptionalDocument missing, using default!");
            }

            try {
                String strValue = element.getAttributeValue(XmlIsEnabled);
                // Same rule, but the default is true: a missing attribute leaves the document
                // enabled, while any present value other than "1", such as "0" or "yes", disables
                // it.
                ret.mIsEnabled = strValue.trim().equalsIgnoreCase("1");
            } catch (Exception exc) {
                SIGNificantLog.d("EnvelopeDocumentInformation FromXmlElement, "
                        + "mIsEnabled missing, using default!");
            }
        } catch (Exception exc) {
            SIGNificantLog.d("EnvelopeDocumentInformation FromXmlElement, error: "
                    + exc.getLocalizedMessage());
            // Only the original message is logged; the new exception does not carry the cause.
            throw new IllegalArgumentException(
                    "Parsing EnvelopeDocumentInformationElement: incorrect.");
        }

        return ret;
    }

    // ========================== Accessors and Modifiers =============================

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.mNumberOfPages = numberOfPages;
    }

    public int getDocRefNumber() {
        return mDocRefNumber;
    }

    public void setDocRefNumber(int docRefNumber) {
        this.mDocRefNumber = docRefNumber;
    }

    public String getDocumentName() {
        return mDocumentName;
    }

    public void setDocumentName(String docName) {
        this.mDocumentName = docName;
    }

    public boolean isOptionalDocument() {
        return mIsOptionalDocument;
    }

    public void setIsOptionalDocument(boolean isOptionalDocument) {
        this.mIsOptionalDocument = isOptionalDocument;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.mIsEnabled = isEnabled;
    }

    // ========================= Parcelable Interface stuff ===========================

    public static final Parcelable.Creator<EnvelopeDocumentInformation> CREATOR
            = new Parcelable.Creator<EnvelopeDocumentInformation>() {
        public EnvelopeDocumentInformation createFromParcel(Parcel in) {
            return new EnvelopeDocumentInformation(in);
        }

        public EnvelopeDocumentInformation[] newArray(int size) {
            return new EnvelopeDocumentInformation[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order int, int, string, boolean array must stay in step with the Parcel
        // constructor.
        out.writeInt(mNumberOfPages);
        out.writeInt(mDocRefNumber);
        out.writeString(mDocumentName);
        // Both flags are packed into one two-element array, read back into an array of the same
        // size.
        boolean[] boolChecks = new boolean[2];
        boolChecks[0] = mIsOptionalDocument;
        boolChecks[1] = mIsEnabled;
        out.writeBooleanArray(boolChecks);
    }
}
