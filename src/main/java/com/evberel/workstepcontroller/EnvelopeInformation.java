package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.SIGNificantLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom2.Element;

/**
 * A list of document entries kept sorted by DocRefNumber ascending, so index 0 is the
 * lowest-numbered (main) document.
 */
public class EnvelopeInformation extends ArrayList<EnvelopeDocumentInformation>
        implements Parcelable {

    // =================================== Attributes ===================================

    private static final long serialVersionUID = 5780778476473400456L;
    public static final String XmlRootNode = "EnvelopeInformation";

    // ==================================== Methods =====================================

    /**
     * Creates a {@link Comparator} in order to be able to sort by
     * {@link EnvelopeDocumentInformation#getDocRefNumber()}
     */
    public static Comparator<EnvelopeDocumentInformation> DOC_REF_NUMBER_ASCENDING =
            new Comparator<EnvelopeDocumentInformation>() {
                @Override
                public int compare(EnvelopeDocumentInformation lhs,
                                   EnvelopeDocumentInformation rhs) {

                    // Nulls sort before all non-null entries; two nulls compare equal.
                    if (lhs == null && rhs == null) {
                        return 0;
                    } else if (lhs == null && rhs != null) {
                        return -1;
                    } else if (lhs != null && rhs == null) {
                        return 1;
                    } else {
                        // Compares with greater/less tests rather than subtraction, so extreme
                        // values such as Integer.MIN_VALUE and MAX_VALUE cannot overflow the
                        // result sign.
                        if (lhs.getDocRefNumber() > rhs.getDocRefNumber()) {
                            return 1;
                        } else if (lhs.getDocRefNumber() < rhs.getDocRefNumber()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                }
            };

    // ================================ Construction ==================================

    public EnvelopeInformation() {
        super();
    }

    // ================================ Parcelable ====================================

    public EnvelopeInformation(Parcel p) {
        // Reads into a temporary list, then addAll; addAll does not pass through the overridden
        // add, so the order is the one written, which was sorted when written.
        List<EnvelopeDocumentInformation> envelopeDocumentInformations 
                = new ArrayList<EnvelopeDocumentInformation>();
        p.readTypedList(envelopeDocumentInformations,
                EnvelopeDocumentInformation.CREATOR);
        this.addAll(envelopeDocumentInformations);
    }

    public static final Parcelable.Creator<EnvelopeInformation> CREATOR
            = new Parcelable.Creator<EnvelopeInformation>() {
        public EnvelopeInformation createFromParcel(Parcel in) {
            return new EnvelopeInformation(in);
        }

        public EnvelopeInformation[] newArray(int size) {
            return new EnvelopeInformation[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(this);
    }

    // ================================== Methods =====================================

    public EnvelopeInformation getDeepCopy() {
        return new EnvelopeInformation(this);
    }

    /**
     * Each element is deep copied, and add re-sorts after each one, so the copy stays in
     * DocRefNumber order.
     */
    private EnvelopeInformation(EnvelopeInformation other) {
        super();
        for (EnvelopeDocumentInformation envelopeDocumentInfo : other) {
            add(envelopeDocumentInfo.getDeepCopy());
        }
    }

    /**
     * Tries to parse the given XML Element into a {@link EnvelopeInformation}
     *
     * @param element The XML Element to be parsed
     * @return An {@link EnvelopeInformation}
     * @throws IllegalArgumentException If an error occurs during parsing
     */
    public static EnvelopeInformation FromXmlElement(Element element)
            throws IllegalArgumentException {
        EnvelopeInformation ret = new EnvelopeInformation();

        // A wrong root name is not an error here: an empty list is returned, unlike the document
        // parser, which throws.
        try {
            if (!element.getName().equals(XmlRootNode)) {
                SIGNificantLog.d("EnvelopeInformation FromXmlElement, "
                        + "root node of EnvelopeInformation was wrong: "
                        + element.getName() + ". using default EnvelopeInformation!");
                return ret;
            }
        } catch (Exception exc) {
            SIGNificantLog.d("EnvelopeInformation FromXmlElement, "
                    + "root node of EnvelopeInformation was wrong: "
                    + element + ". using default EnvelopeInformation!");
            return ret;
        }

        // No matching children yields an empty list. Any child that fails to parse discards the
        // whole list and throws IllegalArgumentException.
        if (!element.getChildren(EnvelopeDocumentInformation.XmlRootNode).isEmpty()) {
            try {
                for (Element envDocInfoElement
                        : element.getChildren(EnvelopeDocumentInformation.XmlRootNode)) {
                    EnvelopeDocumentInformation envDocInfo
                            = EnvelopeDocumentInformation.FromXmlElement(envDocInfoElement);
                    if (envDocInfo != null) {
                        ret.add(envDocInfo);
                    }
                }
            } catch (Exception exc) {
                SIGNificantLog.d("EnvelopeInformation FromXmlElement, error: "
                        + exc.getLocalizedMessage());
                throw new IllegalArgumentException(
                        "Parsing EnvelopeInformationElement: incorrect.");
            }
        }

        return ret;
    }

    /**
     * Every add re-sorts the whole list, so building n entries costs n sorts. The sort is stable,
     * so equal reference numbers keep insertion order. Index-based add and addAll bypass this.
     */
    @Override
    public boolean add(EnvelopeDocumentInformation envelopeDocumentInformation) {
        boolean result = super.add(envelopeDocumentInformation);

        // keep the list sorted by DocRefNumber after every add
        Collections.sort(this, DOC_REF_NUMBER_ASCENDING);

        return result;
    }

    /**
     * Helper function to determine whether there are envelope documents besides the
     * main document. The main document is always the one with the lowest DocRefNumber,
     * that means it is located at index 0. The size of the array has to be at least 2
     * to get an index 1.
     *
     * @return Whether there is more than one document.
     */
    public boolean hasEnvelopes() {
        // Two or more entries means at least one document besides the main one at index 0.
        return (this.size() >= 2);
    }

    /**
     * Helper function in order to calculate the page sum of all envelope and optional
     * document in the current workstep.
     *
     * @return The page count sum ob all envelope and optional documents of the
     * current workstep.
     */
    public int getEnvelopeCombinedPageCount() {
        // Sums all entries including the main document; e.g. pages 3, 2 and 5 give 10.
        int numPages = 0;

        for (EnvelopeDocumentInformation envelopeDocumentInfo : this) {
            numPages += envelopeDocumentInfo.getNumberOfPages();
        }

        return numPages;
    }

    /**
     * Helper function in order to get all page counts of all documents in a workstep.
     * The first one (index 0) is always the main doc page count, the others might be
     * envelope and/or optional documents, although they might not be available
     *
     * @return The array containing all page counts
     */
    public ArrayList<Integer> getEnvelopePageCounts() {
        // One count per entry in sorted order; e.g. reference numbers 2, 1 with 4 and 7 pages give
        // [7, 4].
        ArrayList<Integer> result = new ArrayList<Integer>();

        for (EnvelopeDocumentInformation envelopeDocInfo : this) {
            result.add(envelopeDocInfo.getNumberOfPages());
        }

        return result;
    }
}
