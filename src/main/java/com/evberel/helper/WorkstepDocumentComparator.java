/*
 * Provides six Comparators for sorting WorkstepDocument lists by name, by creation date or by
 * expiration date, each in ascending or descending order. Names are the workstep name, or the
 * document's file name when that is missing, and are compared ignoring case. In every comparator a
 * document without the compared value sorts after all the others, in both directions.
 * getWorkstepDocumentComparator maps a WorkstepDocumentComparatorTypes constant to the matching
 * field. The fields are public, static and not final, so the getter returns whatever each field
 * holds at the time of the call.
 */
package com.evberel.helper;

import com.evberel.enums.WorkstepDocumentComparatorTypes;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.util.Comparator;
import java.util.Date;

/**
 * This is a helper class to compare WorkstepDocuments
 *
 * This class uses the WorkstepDocumentComparatorTypes enum to compare workstepdocuments and to show them in different sort order
 * When asked below for types, its ALWAYS the enum WorkstepDocumentComparatorTypes.values()
 */
public class WorkstepDocumentComparator
{
    /*
     * sort by name, whereas in ascending order
     */
    public static Comparator<WorkstepDocument> NAME_ASCENDING = new Comparator<WorkstepDocument>()
    {
        // Case-insensitive name order with unnamed documents last. For example "beta", an unnamed
        // document and "Alpha" sort as "Alpha", "beta", then the unnamed one.
        @Override
        public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
        {
            String wd1Name = getDocumentName(workstepDocument1);
            String wd2Name = getDocumentName(workstepDocument2);

            /*
             * For ascending order
             */
            if(wd1Name == null && wd2Name == null)
            {
                return 0;
            }
            else if(wd1Name == null || wd2Name == null)
            {
                /*
                 * documents without names come at the end
                 */
                return wd1Name == null ? 1 : -1;
            }
            else
            {
                // compareToIgnoreCase returns the difference of two characters or two lengths, so
                // the result here and its negation in the descending comparator stay within int
                // range.
                return wd1Name.compareToIgnoreCase(wd2Name);
            }
        }
    };

    /*
     * sort by name, whereas in descending order
     */
    public static Comparator<WorkstepDocument> NAME_DESCENDING = new Comparator<WorkstepDocument>()
    {
        @Override
        public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
        {
            String wd1Name = getDocumentName(workstepDocument1);
            String wd2Name = getDocumentName(workstepDocument2);

            /*
             * For descending order
             */
            if(wd1Name == null && wd2Name == null)
            {
                return 0;
            }
            else if(wd1Name == null || wd2Name == null)
            {
                /*
                 * documents without names come at the end
                 */
                return wd1Name == null ? 1 : -1;
            }
            else
            {
                // Only the named-versus-named result is negated, so unnamed documents still sort
                // last. For example "Alpha", "beta" and an unnamed document sort as "beta",
                // "Alpha", then the unnamed one.
                return -wd1Name.compareToIgnoreCase(wd2Name);
            }
        }
    };


    /*
     * sort by creationdate, whereas in ascending order
     */
    public static Comparator<WorkstepDocument> CREATIONDATE_ASCENDING = new Comparator<WorkstepDocument>()
    {
        @Override
        public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
        {
            // A document with no workstep info is treated like one without a creation date. The
            // two documents themselves must not be null, since getWorkstepInfo is called on them
            // directly.
            Date workstepDocumentOne = null;
            if(workstepDocument1.getWorkstepInfo() != null)
            {
                workstepDocumentOne = workstepDocument1.getWorkstepInfo().mCreationDate;
            }
            Date workstepDocumentTwo = null;
            if(workstepDocument2.getWorkstepInfo() != null)
            {
                workstepDocumentTwo = workstepDocument2.getWorkstepInfo().mCreationDate;
            }

            /*
             * For ascending order
             */
            if(workstepDocumentOne == null && workstepDocumentTwo == null)
            {
                return 0;
            }
            else if(workstepDocumentOne == null || workstepDocumentTwo == null)
            {
                /*
                 * documents without creationdate come at the end
                 */
                return workstepDocumentOne == null ? 1 : -1;
            }
            else
            {
                // Date.compareTo returns -1, 0 or 1, so older documents come first here.
                return workstepDocumentOne.compareTo(workstepDocumentTwo);
            }
        }
    };

    /*
     * sort by creationdate, whereas in descending order
     */
    public static Comparator<WorkstepDocument> CREATIONDATE_DESCENDING = new Comparator<WorkstepDocument>()
    {
        @Override
        public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
        {
            Date workstepDocumentOne = null;
            if(workstepDocument1.getWorkstepInfo() != null)
            {
                workstepDocumentOne = workstepDocument1.getWorkstepInfo().mCreationDate;
            }
            Date workstepDocumentTwo = null;
            if(workstepDocument2.getWorkstepInfo() != null)
            {
                workstepDocumentTwo = workstepDocument2.getWorkstepInfo().mCreationDate;
            }

            /*
             * For descending order
             */
            if(workstepDocumentOne == null && workstepDocumentTwo == null)
            {
                return 0;
            }
            else if(workstepDocumentOne == null || workstepDocumentTwo == null)
            {
                /*
                 * documents without creationdate come at the end
                 */
                return workstepDocumentOne == null ? 1 : -1;
            }
            else
            {
                // Negating only this branch reverses the order of dated documents while documents
                // without a date stay at the end.
                return -workstepDocumentOne.compareTo(workstepDocumentTwo);
            }
        }
    };

    /*
     * sort by expirationdate, whereas in ascending order
     */
    public static Comparator<WorkstepDocument> EXPIRATIONDATE_ASCENDING = new Comparator<WorkstepDocument>()
    {
        @Override
        public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
        {
            Date workstepDocumentOne = null;
            if(workstepDocument1.getWorkstepInfo() != null)
            {
                // Same null handling as the creation-date comparators, but applied to the expire
                // date.
                workstepDocumentOne = workstepDocument1.getWorkstepInfo().mExpireDate;
            }
            Date workstepDocumentTwo = null;
            if(workstepDocument2.getWorkstepInfo() != null)
            {
                workstepDocumentTwo = workstepDocument2.getWorkstepInfo().mExpireDate;
            }

            /*
             * For ascending order
             */
            if(workstepDocumentOne == null && workstepDocumentTwo == null)
            {
                return 0;
            }
            else if(workstepDocumentOne == null || workstepDocumentTwo == null)
            {
                /*
                 * documents without expirationdate come at the end
                 */
                return workstepDocumentOne == null ? 1 : -1;
            }
            else
            {
                // Documents that expire sooner come first, and documents without an expire date
                // come after all of them.
                return workstepDocumentOne.compareTo(workstepDocumentTwo);
            }
        }
    };

    /*
     * sort by expirationdate, whereas in descending order
     */
    public static Comparator<WorkstepDocument> EXPIRATIONDATE_DESCENDING = new Comparator<WorkstepDocument>()
    {
        @Override
        public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
        {
            Date workstepDocumentOne = null;
            if(workstepDocument1.getWorkstepInfo() != null)
            {
                workstepDocumentOne = workstepDocument1.getWorkstepInfo().mExpireDate;
            }
            Date workstepDocumentTwo = null;
            if(workstepDocument2.getWorkstepInfo() != null)
            {
                workstepDocumentTwo = workstepDocument2.getWorkstepInfo().mExpireDate;
            }

            /*
             * For descending order
             */
            if(workstepDocumentOne == null && workstepDocumentTwo == null)
            {
                return 0;
            }
            else if(workstepDocumentOne == null || workstepDocumentTwo == null)
            {
                /*
                 * documents without expirationdate come at the end
                 */
                return workstepDocumentOne == null ? 1 : -1;
            }
            else
            {
                // Documents that expire later come first, while undated documents remain last
                // because the null branch is not negated.
                return -workstepDocumentOne.compareTo(workstepDocumentTwo);
            }
        }
    };

    /**
     * Gets the documentname
     * @param workstepDocument The document to get the name of
     * @return The workstep name, or the file name of the document if there is no workstep name
     */
    static String getDocumentName(WorkstepDocument workstepDocument)
    {
        // The workstep name takes precedence. The file name is used only when that name is null
        // and the document object exists, and if both are missing the result is null, so the
        // comparators place the document last.
        String documentName = workstepDocument.mWorkstepName;
        if(documentName == null && workstepDocument.getDocument() != null)
        {
            documentName = workstepDocument.getDocument().getFileNameOnly();
        }
        return documentName;
    }

    public static Comparator<WorkstepDocument> getWorkstepDocumentComparator(WorkstepDocumentComparatorTypes workstepDocumentComparatorTypes)
    {
        // Switching on a null constant throws a NullPointerException before any case is reached.
        switch(workstepDocumentComparatorTypes)
        {
            case NAME_ASCENDING:
                return NAME_ASCENDING;
            case NAME_DESCENDING:
                return NAME_DESCENDING;
            case CREATIONDATE_ASCENDING:
                return CREATIONDATE_ASCENDING;
            case CREATIONDATE_DESCENDING:
                return CREATIONDATE_DESCENDING;
            case EXPIRATIONDATE_ASCENDING:
                return EXPIRATIONDATE_ASCENDING;
            case EXPIRATIONDATE_DESCENDING:
                return EXPIRATIONDATE_DESCENDING;
        }
        // Reached only by a constant not listed in the switch, and it falls back to name
        // ascending.
        return NAME_ASCENDING;
    }
}
