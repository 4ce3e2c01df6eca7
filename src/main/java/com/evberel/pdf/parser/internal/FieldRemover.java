/*
 * Rewrites the pages of a PDFDoc so that the text of given fields disappears from page content and
 * from text annotations. RemoveFields walks the pages in order and maps each field box into page
 * coordinates. For each page holding a field it rebuilds the page through
 * RemoveSigStringsFromSinglePage, which streams the content via HandleReader and then copies the
 * annotations with their field text blanked. HandleReader uses the geometry helpers to decide, per
 * text element, whether to empty, trim, split or shift it. Rebuilt pages are appended at the end
 * and source pages removed from the front, so the document is changed in place.
 */
package com.evberel.pdf.parser.internal;

import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoder.state.DecodeState;
import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Element;
import com.soldebex.pdf.ElementBuilder;
import com.soldebex.pdf.ElementReader;
import com.soldebex.pdf.ElementWriter;
import com.soldebex.pdf.Field;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.FreeText;
import com.soldebex.sdf.Obj;
import com.evberel.dataTypes.FaultyLoadedWorksteps;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.utilities.types.RectangleD;
import com.evberel.webservice.result.GetProfileInformationResult;

import exceptions.WebServiceSoapFaultException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Class used to remove the text of fields from annotations and text elements in the given document.
 */
public class FieldRemover
{
    /**
     * Constructor
     *
     * @param document The corresponding document.
     */
    public FieldRemover (PDFDoc document)
    {
        // Only stores the document; every later call reads and mutates this same instance.
        _document = document;
    }//end constructor

    /**
     * Removes sigStrings from annotations and text elements in the corresponding document.
     *
     * @param signatureFields Sig fields to remove
     * @param exceptionList The exception List
     *
     * @throws PDFNetException The exception
     */
    public void RemoveFields (FieldInformationCollection signatureFields, ArrayList <Exception> exceptionList) throws PDFNetException
    {
        // A null or empty field collection leaves the document untouched.
        if (signatureFields != null && signatureFields.size () > 0) {
            // The count is taken once before the loop, so pages appended during the loop are never
            // visited and each source page moves from front to back exactly once, keeping the page
            // order. Example with pages A, B, C all modified: after each pass the document holds
            // B, C, A', then C, A', B', then A', B', C'.
            int pageCount = _document.getPageCount ();
            ElementWriter writer = null;
            ElementReader reader = null;
            try {
                // One writer and one reader are reused for every page and released in the finally
                // block even when a page throws.
                writer = new ElementWriter ();
                reader = new ElementReader ();
                for (int pageNumber = 1; pageNumber <= pageCount; ++pageNumber) {
                    // The processed page is always removed from the front, so the current page is the first one
                    Page currentPage = _document.getPage (1);

                    if (PageHasToBeModified (pageNumber, signatureFields)) {
                        // Only fields on this page are added; each gets a new FieldInformation
                        // carrying the mapped box, while mParameters is shared by reference with
                        // the caller's entry.
                        FieldInformationCollection signaturePageInformation = new FieldInformationCollection ();
                        for (FieldInformation fieldProperty : signatureFields) {
                            if (fieldProperty.mPageNumber != pageNumber)
                                continue;

                            // Field boxes are stored in the space of the turned page. They are
                            // mapped back through the inverse of the page's default matrix so that
                            // they compare against element and annotation boxes in the same
                            // coordinates.
                            FieldInformation newProperty = new FieldInformation (fieldProperty.mPageNumber, Utils.InversePosition (currentPage.getDefaultMatrix (), fieldProperty.mBoundingBox), fieldProperty.mPatternFound);
                            newProperty.mParameters = fieldProperty.mParameters;
                            signaturePageInformation.add (newProperty);
                        }

                        // The rebuilt page is appended at the end; the source page still sits at
                        // the front and is removed below.
                        RemoveSigStringsFromSinglePage (_document, currentPage, signaturePageInformation, writer, reader, exceptionList);
                    } else {
                        // Pages without fields are moved to the back unchanged, so they keep their
                        // place relative to the rebuilt pages.
                        _document.pagePushBack (currentPage);
                    }

                    // Removes the front page in both branches; this is what lets getPage (1)
                    // address the next source page on the following iteration.
                    _document.pageRemove (_document.getPageIterator (1));
                }
            } finally {
                if (writer != null) {
                    writer.destroy ();
                }
                if (reader != null) {
                    reader.destroy ();
                }
            }
        }
    }//end RemoveFields

    /**
     * Helper function, to check if the given page contains a signature field.
     *
     * @param pageNumber Page to check
     * @param signatureFields Signature fields
     *
     * @return Page has to be modified?
     */
    private boolean PageHasToBeModified (int pageNumber, FieldInformationCollection signatureFields)
    {
        // Returns on the first field whose page number matches; the mapping loop in RemoveFields
        // filters by the same number.
        for (FieldInformation fieldProperty : signatureFields) {
            if (fieldProperty.mPageNumber == pageNumber) {
                return true;
            }
        }
        return false;
    }//end PageHasToBeModified

    /**
     * Helper function checking if the given element contains a sig field and saves it than.
     */
    private boolean ElementContainsField (FieldInformationCollection textFields, Rect elementBox, ArrayList <FieldInformation> sigFieldsInElement) throws PDFNetException
    {
        // A field counts as inside the element when its left and right edges, both sampled at the
        // field's vertical middle, fall inside the element box. Rounding inward (ceil on the left,
        // floor on the right) tolerates fractional overhang: a field at x 10.3 with width 20 tests
        // the points 11 and 30. Every matching field is appended and the result reflects the whole
        // list, so callers pass an empty list.
        for (FieldInformation fieldProperty : textFields) {
            RectangleD fieldBox = fieldProperty.mBoundingBox;
            double middleHeight = (fieldBox.bottom () + fieldBox.top ()) / 2;
            boolean containsLeft = elementBox.contains (Math.ceil (fieldBox.mX), middleHeight);
            boolean containsRight = containsLeft && elementBox.contains (Math.floor (fieldBox.mX + fieldBox.mWidth), middleHeight);

            if (containsRight) {
                sigFieldsInElement.add (fieldProperty);
            }
        }
        return sigFieldsInElement.size () > 0;
    }//end ElementContainsField

    /**
     * Helper function checking if the Rect intersects any of the sig fields
     */
    private boolean FieldsIntersect (FieldInformationCollection textFields, Rect rect, ArrayList <FieldInformation> sigFieldsInElement) throws PDFNetException
    {
        // Each field box is converted from position and size into corner form; every overlapping
        // field is collected, not only the first.
        for (FieldInformation field : textFields) {
            RectangleD fieldBox = field.mBoundingBox;
            Rect fieldRect = new Rect (fieldBox.mX, fieldBox.mY, fieldBox.mX + fieldBox.mWidth, fieldBox.mY + fieldBox.mHeight);
            Rect outputRect = new Rect ();
            // outputRect only receives the overlap area, which is not used here; only the returned
            // flag decides.
            boolean intersects = outputRect.intersectRect (fieldRect, rect);
            if (!intersects) {
                continue;
            }
            sigFieldsInElement.add (field);
        }
        return sigFieldsInElement.size () > 0;
    }//end FieldsIntersect

    /**
     * Helper function, which returns true, iff the given element is completly contained in a sig field.
     */
    private boolean FieldContainsElement (FieldInformationCollection textFields, Rect elementBox) throws PDFNetException
    {
        // The field box is grown by 5 units on every side, so text whose box slightly exceeds the
        // field still counts. Example: a field at (100, 200) sized 50 by 10 becomes (95,
        // 195)-(155, 215). The element's lower-left corner is rounded up and its upper-right
        // corner rounded down before testing, and the method returns true on the first field that
        // contains it.
        for (FieldInformation fieldProperty : textFields) {
            RectangleD fieldBox = fieldProperty.mBoundingBox;
            Rect fieldRect = new Rect (fieldBox.mX - 5, fieldBox.mY - 5, fieldBox.mX + fieldBox.mWidth + 5, fieldBox.mY + fieldBox.mHeight + 5);
            boolean containsLeft = fieldRect.contains (Math.ceil (elementBox.getX1 ()), Math.ceil (elementBox.getY1 ()));
            boolean containsRight = containsLeft && fieldRect.contains (Math.floor (elementBox.getX2 ()), Math.floor (elementBox.getY2 ()));

            if (containsRight) {
                return true;
            }
        }
        return false;
    }//end FieldContainsElement

    /**
     * This function updates the text of the given one-byte encoded {@param currentTextData text} such that the new one knows about the
     * supressed {@param dropboxString dropboxString} in the one-byte encoding version of this string.
     *
     * @param currentTextData
     * @param dropboxString
     *
     * @return Updated text
     */
    private byte[] GetNewText (byte[] currentTextData, String dropboxString)
    {
        // If byteCodeString is encoded in 2 bytes the first two bytes of the encoding tell us about the byteorder
        // big-endian and little-endian, where big endian is indicated by 0xFEFF and little-endian by 0xFFFE.
        boolean isTwoByteString = currentTextData.length > 2 && (currentTextData[0] & 0xff) == 0xfe && (currentTextData[1] & 0xff) == 0xff;
        // Only the first two bytes of the old data pick the encoding; the old content itself is
        // discarded and dropboxString becomes the whole new text. Data of exactly two bytes is
        // encoded as one-byte text even when it starts with the marker bytes.
        if (isTwoByteString) {
            // Two-byte text is rebuilt as big-endian UTF-16 with a byte-order mark instead of a
            // one-byte encoding.
            return dropboxString.getBytes (Charset.forName ("UTF-16"));
        }

        byte[] byteString;
        try {
            // First we convert our full new String back into a byte representation such that it suits the encoding
            // which uses only 1 byte per character.
            byteString = dropboxString.getBytes ("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace ();
            // Falls back to the platform default charset, whose byte count per character may
            // differ from one.
            byteString = dropboxString.getBytes ();
        }
        return byteString;
    }//end GetNewText

    /**
     * Helper function, which returns a given substring of {@param text} with the same start as {@param intersectionString}
     *
     * @param intersectionString
     * @param text
     *
     * @return String
     */
    private String IntersectTextBegin (String intersectionString, String text)
    {
        // Finds the longest tail of intersectionString that text starts with, by dropping leading
        // characters one at a time. Example: ABCD against CDxy tries BCD, then CD, which matches,
        // so CD is returned. With no overlap the loop stops at the empty string.
        String drop = intersectionString;
        if (text.startsWith (drop)) {
            return drop;
        }
        while (drop.length () > 0) {
            drop = drop.substring (1);
            if (text.startsWith (drop)) {
                break;
            }
        }
        return drop;
    }//end IntersectTextBegin

    /**
     * Helper function, which returns a given substring of {@param text} with the same end as {@param intersectionString}
     *
     * @param intersectionString
     * @param text
     *
     * @return String
     */
    private String IntersectTextEnd (String intersectionString, String text)
    {
        // Mirrors IntersectTextBegin by trimming trailing characters, giving the longest head of
        // intersectionString that text ends with. Example: ABCD against xyAB tries ABC, then AB,
        // and returns AB; with no overlap the result is empty.
        String lastDrop = intersectionString;

        if (text.endsWith (lastDrop)) {
            return lastDrop;
        }
        while (lastDrop.length () > 0) {
            lastDrop = lastDrop.substring (0, lastDrop.length () - 1);
            if (text.endsWith (lastDrop)) {
                break;
            }
        }
        return lastDrop;
    }//end IntersectTextEnd

    /**
     * This function helps us with keeping track of the correct position in the given line, whenever the text contains the
     * already known {@param sigString sigString}
     *
     * @param textY
     * @param sigFieldWidth
     * @param previousPaoueY
     * @param currentPaoueY
     *
     * @return The line position and the movement
     */
    private double[] ResetPositionAndMove (double textY, double sigFieldWidth, double previousPaoueY, double currentPaoueY)
    {
        // When the element lies on the tracked baseline (within 0.1), the tracked y is kept and
        // the tracked shift is added to the width, so several removals on one line accumulate.
        // Example: textY 100.05, previous 100, width 20, current 15 gives {100, 35}; with previous
        // 90 it gives {100.05, 20}.
        if (Math.abs (previousPaoueY - textY) < 0.1) {
            textY = previousPaoueY;
            sigFieldWidth += currentPaoueY;
        }

        double[] returnValue = {textY, sigFieldWidth};
        return returnValue;
    }//end ResetPositionAndMove

    /**
     * Iterates over one page and remove all sigStrings found
     */
    private void RemoveSigStringsFromSinglePage (PDFDoc doc, Page pageToModify, FieldInformationCollection textFields, ElementWriter writer, ElementReader reader, ArrayList <Exception> exceptionList) throws PDFNetException
    {
        // Reading from the source page and writing into the fresh page must both be begun before
        // HandleReader streams the content.
        reader.begin (pageToModify);
        Page newPage = doc.pageCreate ();
        // Rotation is zeroed while content is written and copied back from the source page at the
        // end, together with its crop and media boxes.
        newPage.setRotation (0);
        doc.pagePushBack (newPage);
        writer.begin (newPage);
        HandleReader (reader, writer, textFields);
        // Annotations are handled after the content stream; their count comes from the source
        // page.
        int annotationCount = pageToModify.getNumAnnots ();

        for (int i = 0; i < annotationCount; ++i) {
            Annot a = pageToModify.getAnnot (i);
            try {
                final int annotationType = a.getType ();
                boolean isTextAnnotation;
                // Text and FreeText annotations always qualify and other non-widget types never
                // do; widgets are decided by their dictionary below.
                if (annotationType == Annot.e_Text || annotationType == Annot.e_FreeText) {
                    isTextAnnotation = true;
                } else if (annotationType != Annot.e_Widget) {
                    isTextAnnotation = false;
                } else {
                    Obj annotObj = a.getSDFObj ();
                    Object[] decodedKey = new Object[1];
                    // DecodeString writes the dictionary key into decodedKey[0]; find then reports
                    // whether the widget dictionary holds it.
                    DecodeString (-1560273126 - ImageFormat.getBitsPerPixel (0), (short) (-33 - (ViewConfiguration.getFadingEdgeLength () >> 16)), (byte) (ViewConfiguration.getPressedStateDuration () >> 16), -45 - TextUtils.getCapsMode ("", 0, 0), -69014812 - ExpandableListView.getPackedPositionChild (0L), decodedKey);
                    if (!annotObj.find (((String) decodedKey[0]).intern ()).hasNext ()) {
                        // Widgets without this entry are handled like text annotations
                        isTextAnnotation = true;
                    } else {
                        float scrollFriction = ViewConfiguration.getScrollFriction ();
                        Object[] decodedTypeKey = new Object[1];
                        DecodeString (Long.signum (ViewConfiguration.getZoomControlsTimeout ()) - 1560273126, (short) (-34 - TextUtils.indexOf ("", '0', 0, 0)), (byte) (ViewConfiguration.getFadingEdgeLength () >> 16), -45 - (ViewConfiguration.getScrollBarFadeDuration () >> 16), (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) - 69014812, decodedTypeKey);
                        // A second key produced by DecodeString selects the entry whose name gives
                        // the field type; only the Tx type counts as text.
                        String fieldType = a.getSDFObj ().get (((String) decodedTypeKey[0]).intern ()).value ().getName ();
                        isTextAnnotation = fieldType != null && fieldType.equals ("Tx");
                    }
                }
                if (isTextAnnotation) {
                    Rect annotRect = a.getRect ();

                    ArrayList <FieldInformation> sigFieldsInAnnot = new ArrayList <FieldInformation> ();
                    // Only fields whose edges fall inside the annotation rectangle are blanked in
                    // its text.
                    boolean containsField = ElementContainsField (textFields, annotRect, sigFieldsInAnnot);
                    if (containsField) {
                        String newAnnotString = Utils.GetAnnotText (a, annotationType);
                        for (FieldInformation sigField : sigFieldsInAnnot) {
                            // Each found pattern is replaced by as many spaces as it has
                            // characters, so the value keeps its length; replace blanks every
                            // occurrence, not just the first.
                            char[] charArray = new char[sigField.mPatternFound.length ()];
                            Arrays.fill (charArray, ' ');
                            String replaceString = new String (charArray);
                            newAnnotString = newAnnotString.replace (sigField.mPatternFound, replaceString);
                        }

                        // Text and widget annotations are updated through their Field value,
                        // FreeText through its contents; both then regenerate their appearance so
                        // the change is drawn.
                        if (annotationType == Annot.e_Text || annotationType == Annot.e_Widget) {
                            Field annotAsField = new Field (a.getSDFObj ());
                            annotAsField.setValue (newAnnotString);
                            annotAsField.refreshAppearance ();
                        } else if (annotationType == Annot.e_FreeText) {
                            FreeText annotAsFreeText = new FreeText (a);
                            annotAsFreeText.setContents (newAnnotString);
                            annotAsFreeText.refreshAppearance ();
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one annotation is recorded when a list was passed and processing
                // continues with the next one.
                if (exceptionList != null) {
                    exceptionList.add (new ApplicationException ("Unable to replace sigString in the annotation " + i + " of " + annotationCount + ". Adding unedited annotation.", e));
                }
            }
            // Runs after the try block even when it threw, so the new page receives every
            // annotation of the source page in the same order.
            newPage.annotPushBack (a);
        }

        // Ending both finishes this page so RemoveFields can begin them again on the next one.
        writer.end ();// save changes to the current page
        reader.end ();
        newPage.setRotation (pageToModify.getRotation ());
        newPage.setCropBox (pageToModify.getCropBox ());
        newPage.setMediaBox (pageToModify.getMediaBox ());
    }//end RemoveSigStringsFromSinglePage

    /**
     * Iterates over the reader and writes each element into the pageWriter. Elements that contain parts of sig fields will be modified appropriately.
     */
    private void HandleReader (ElementReader reader, ElementWriter pageWriter, FieldInformationCollection textFields) throws PDFNetException
    {
        Element elem;
        // Two pairs of running values carry horizontal shifts between text elements:
        // newElemPositionY with maxPositionYFromCorrectLine holds the shift for the current
        // element, sigFieldsNewSpreadX with maxMovementFromCorrectPosition holds a shift deferred
        // to the next text element. newElemWidth sums the shifts already applied.
        double newElemPositionY = 0;
        double maxPositionYFromCorrectLine = 0;
        double newElemWidth = 0;
        double maxMovementFromCorrectPosition = 0;
        double sigFieldsNewSpreadX = 0;
        // Set at a new text line so the next text element subtracts the widths already applied.
        boolean changedTextInLine = false;

        while ((elem = reader.next ()) != null) {
            final Matrix2D originalMatrix = elem.getGState ().getTransform ();
            Matrix2D ctm = originalMatrix;
            // Extra text runs split off the current element, each mapped to the x offset it is
            // translated by.
            HashMap <Element, Double> elementsToAdd = new HashMap <Element, Double> ();

            if (elem.getType () == Element.e_text_new_line) {
                maxPositionYFromCorrectLine = 0;
                changedTextInLine = true;
            } else if (elem.getType () == Element.e_form) { // form XObject
                // Form XObjects are unrolled into a group whose transform is the CTM concatenated
                // with the form's Matrix entry, preceded by a rectangle of its BBox when present.
                // The form's own elements are processed recursively with fresh shift state.
                ElementBuilder eb = new ElementBuilder ();

                ctm = elem.getGState ().getTransform (); // CTM after the 'Do' operator.
                Obj form_mtx = elem.getXObject ().findObj ("Matrix");
                if (form_mtx != null) {
                    ctm.concat (form_mtx.getAt (0).getNumber (), form_mtx.getAt (1).getNumber (), form_mtx.getAt (2).getNumber (), form_mtx.getAt (3).getNumber (), form_mtx.getAt (4).getNumber (), form_mtx.getAt (5).getNumber ());
                }

                Element form_mtx_element = eb.createGroupBegin ();
                form_mtx_element.getGState ().setTransform (ctm);
                pageWriter.writeElement (form_mtx_element);

                Obj bbox = elem.getXObject ().findObj ("BBox");
                if (bbox != null) {
                    Rect bboxRect = new Rect (bbox);
                    pageWriter.writeElement (eb.createRect (bboxRect.getX1 (), bboxRect.getY1 (), bboxRect.getWidth (), bboxRect.getHeight ()));
                }
                // formBegin switches the reader into the form's content; the reader.end below
                // returns to the enclosing content before reading continues.
                reader.formBegin ();
                HandleReader (reader, pageWriter, textFields);
                pageWriter.writeElement (eb.createGroupEnd ());// end of layer

                reader.end ();
                // Skips the write step at the bottom, so the form element itself is not written.
                continue;
            } else if (elem.getType () == Element.e_text) {
                Rect textBox = new Rect ();
                textBox = elem.getBBox ();

                String originalString = elem.getTextString ();
                String dropboxString;
                String changedString = originalString;

                ArrayList <FieldInformation> sigFieldsInElem = new ArrayList <FieldInformation> ();
                // Text without a bounding box passes through with its text unchanged.
                if (textBox != null) {
                    final double textWidth = textBox.getWidth ();

                    // Handling signature fields inside the textelement
                    boolean fieldContainsElement = FieldContainsElement (textFields, textBox);
                    // Text lying wholly inside a field is emptied and its width becomes the shift
                    // for the current line.
                    if (fieldContainsElement) {
                        elem.setTextData (new byte[0]);
                        double[] returnValue = ResetPositionAndMove (textBox.getY1 (), textWidth, newElemPositionY, maxPositionYFromCorrectLine);
                        newElemPositionY = returnValue[0];
                        maxPositionYFromCorrectLine = returnValue[1];
                    } else {
                        boolean elementContainsField = ElementContainsField (textFields, textBox, sigFieldsInElem);
                        if (elementContainsField) {
                            // An element whose whole string equals the single field's pattern is
                            // emptied and its width deferred to the next text element.
                            if (sigFieldsInElem.size () == 1 && changedString.equals (sigFieldsInElem.get (0).mPatternFound)) {
                                elem.setTextData (new byte[0]);
                                double[] returnValue = ResetPositionAndMove (textBox.getY1 (), textWidth, sigFieldsNewSpreadX, maxMovementFromCorrectPosition);
                                sigFieldsNewSpreadX = returnValue[0];
                                maxMovementFromCorrectPosition = returnValue[1];
                            } else {
                                // Each field trims the string in turn: a leading pattern is cut
                                // and shifts this element by the field width; otherwise any part
                                // of the pattern overlapping the start is blanked with spaces.
                                for (FieldInformation textField2 : sigFieldsInElem) {
                                    double offsetRightSide = textField2.mBoundingBox.mWidth;
                                    if (changedString.startsWith (textField2.mPatternFound)) {
                                        changedString = changedString.substring (textField2.mPatternFound.length ());
                                        double[] returnValue = ResetPositionAndMove (textBox.getY1 (), offsetRightSide, newElemPositionY, maxPositionYFromCorrectLine);
                                        newElemPositionY = returnValue[0];
                                        maxPositionYFromCorrectLine = returnValue[1];
                                    } else {
                                        dropboxString = IntersectTextBegin (textField2.mPatternFound, changedString);
                                        if (!TextUtils.isEmpty (dropboxString)) {
                                            char[] replaceChararray = new char[dropboxString.length ()];
                                            Arrays.fill (replaceChararray, ' ');
                                            String replaceString = new String (replaceChararray);
                                            changedString = changedString.replace (dropboxString, replaceString);
                                        }
                                    }

                                    // At the end, a partial overlap is blanked with spaces, while
                                    // a full trailing pattern is removed and the field width
                                    // deferred to the next element.
                                    if (!changedString.endsWith (textField2.mPatternFound)) {
                                        dropboxString = IntersectTextEnd (textField2.mPatternFound, changedString);
                                        if (!TextUtils.isEmpty (dropboxString)) {
                                            char[] replaceChararray = new char[dropboxString.length ()];
                                            Arrays.fill (replaceChararray, ' ');
                                            String replaceString = new String (replaceChararray);
                                            changedString = changedString.replace (dropboxString, replaceString);
                                        }
                                    } else {
                                        int indexStart = changedString.length () - textField2.mPatternFound.length ();
                                        String lastDropPart = changedString.substring (indexStart, indexStart + textField2.mPatternFound.length ());
                                        dropboxString = lastDropPart;
                                        changedString = changedString.replace (dropboxString, "");
                                        double[] returnValue = ResetPositionAndMove (textBox.getY1 (), offsetRightSide, sigFieldsNewSpreadX, maxMovementFromCorrectPosition);
                                        sigFieldsNewSpreadX = returnValue[0];
                                        maxMovementFromCorrectPosition = returnValue[1];
                                    }

                                    if (changedString.contains (textField2.mPatternFound)) {
                                        // Everything behind the first occurrence is split into new text runs
                                        int dropPosition = changedString.indexOf (textField2.mPatternFound, 0);
                                        // Example: pattern XY in abXYcdXYef keeps ab in this
                                        // element and creates the runs cd and ef, each offset by
                                        // the field width.
                                        String idString = changedString.substring (dropPosition + textField2.mPatternFound.length ());
                                        changedString = changedString.substring (0, dropPosition);
                                        String value = idString;

                                        while (value.length () > 0) {
                                            String remainingValue;
                                            int index = value.indexOf (textField2.mPatternFound, 0);
                                            // A segment is split only when the pattern occurs
                                            // after its first character; otherwise the rest of
                                            // value becomes one run.
                                            if (index > 0) {
                                                remainingValue = value.substring (index + textField2.mPatternFound.length ());
                                                value = value.substring (0, index);
                                            } else {
                                                remainingValue = "";
                                            }

                                            ElementBuilder eb = new ElementBuilder ();
                                            // New runs take the current element's font and font
                                            // size.
                                            eb.createTextBegin (elem.getGState ().getFont (), elem.getGState ().getFontSize ());
                                            Element textElement = eb.createTextRun (value);
                                            elementsToAdd.put (textElement, textField2.mBoundingBox.mWidth);
                                            value = remainingValue;
                                        }
                                    } else {
                                        // When the string no longer contains the pattern, runs
                                        // created for earlier fields are searched and split the
                                        // same way.
                                        HashMap <Element, Double> elementsFromSplittedChangedElement = new HashMap <Element, Double> ();
                                        for (Element newAddedElement : elementsToAdd.keySet ()) {
                                            String newElementString = newAddedElement.getTextString ();
                                            if (!newElementString.contains (textField2.mPatternFound)) {
                                                continue;
                                            }

                                            int indexOf = newElementString.indexOf (textField2.mPatternFound, 0);
                                            String value = newElementString.substring (indexOf + textField2.mPatternFound.length ());
                                            newElementString = newElementString.substring (0, indexOf);

                                            while (value.length () > 0) {
                                                String remainingValue;
                                                int index = value.indexOf (textField2.mPatternFound, 0);
                                                if (index > 0) {
                                                    remainingValue = value.substring (index + textField2.mPatternFound.length ());
                                                    value = value.substring (0, index);
                                                } else {
                                                    remainingValue = "";
                                                }

                                                ElementBuilder eb = new ElementBuilder ();
                                                eb.createTextBegin (elem.getGState ().getFont (), elem.getGState ().getFontSize ());
                                                Element textElement = eb.createTextRun (value);
                                                elementsFromSplittedChangedElement.put (textElement, textField2.mBoundingBox.mWidth);
                                                value = remainingValue;
                                            }
                                            // The run's text is encoded as detected from the
                                            // current element's data.
                                            newAddedElement.setTextData (GetNewText (elem.getTextData (), newElementString));
                                        }
                                        for (Element el : elementsFromSplittedChangedElement.keySet ()) {
                                            // Merged only after the loop, because adding to
                                            // elementsToAdd while its key set is iterated would
                                            // throw a ConcurrentModificationException.
                                            elementsToAdd.put (el, elementsFromSplittedChangedElement.get (el));
                                        }
                                    }
                                }
                                // Once every field has been applied, the trimmed string replaces
                                // the element's data in the detected encoding.
                                elem.setTextData (GetNewText (elem.getTextData (), changedString));
                            }
                        } else {
                            // Fields that only partly overlap the text box trim the side they
                            // cover.
                            boolean intersects = FieldsIntersect (textFields, textBox, sigFieldsInElem);
                            if (intersects) {
                                for (FieldInformation intersectTextField : sigFieldsInElem) {
                                    Rect fieldRect = new Rect ();
                                    Rect fieldRectPDFNet = new Rect (intersectTextField.mBoundingBox.mX, intersectTextField.mBoundingBox.mY, intersectTextField.mBoundingBox.mX + intersectTextField.mBoundingBox.mWidth, intersectTextField.mBoundingBox.mY + intersectTextField.mBoundingBox.mHeight);
                                    fieldRect.intersectRect (textBox, fieldRectPDFNet);
                                    double widthField = fieldRect.getWidth ();

                                    // An overlap beginning at the text's left edge means the field
                                    // covers the start of the text: the pattern tail that begins
                                    // the string is removed and the overlap width shifts this
                                    // element.
                                    if (Math.abs (fieldRect.getX1 () - textBox.getX1 ()) < 0.1) {
                                        dropboxString = IntersectTextBegin (intersectTextField.mPatternFound, originalString);
                                        if (!TextUtils.isEmpty (dropboxString)) {
                                            double[] returnValue = ResetPositionAndMove (textBox.getY1 (), widthField, newElemPositionY, maxPositionYFromCorrectLine);
                                            newElemPositionY = returnValue[0];
                                            maxPositionYFromCorrectLine = returnValue[1];
                                        }
                                    } else if (Math.abs (fieldRect.getX1 () - fieldRectPDFNet.getX1 ()) < 0.1) {
                                        dropboxString = IntersectTextEnd (intersectTextField.mPatternFound, originalString);
                                        if (TextUtils.isEmpty (dropboxString) == false) {
                                            double[] returnValue = ResetPositionAndMove (textBox.getY1 (), widthField, sigFieldsNewSpreadX, maxMovementFromCorrectPosition);
                                            sigFieldsNewSpreadX = returnValue[0];
                                            maxMovementFromCorrectPosition = returnValue[1];
                                        }
                                    } else {
                                        // Overlaps touching neither left edge remove nothing.
                                        dropboxString = "";
                                    }

                                    if (!TextUtils.isEmpty (dropboxString)) {
                                        // replace removes every occurrence of the matched piece,
                                        // not only the one at the edge.
                                        changedString = changedString.replace (dropboxString, "");
                                    }
                                }
                                if (!originalString.equals (changedString)) {
                                    // The text data is rewritten only when trimming changed
                                    // something and left some text.
                                    if (!TextUtils.isEmpty (changedString)) {
                                        elem.setTextData (GetNewText (elem.getTextData (), changedString));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Text elements are shifted before writing, all other elements are written unchanged
            if (elem.getType () != Element.e_text && elem.getType () != Element.e_text_begin && elem.getType () != Element.e_text_end) {
                // Non-text elements are written as read, with no shift.
                pageWriter.writeElement (elem);
            } else {
                // A fresh copy of the CTM is translated so the element's own transform is not
                // shifted cumulatively.
                Matrix2D tempMatrix = new Matrix2D (ctm.getA (), ctm.getB (), ctm.getC (), ctm.getD (), ctm.getH (), ctm.getV ());
                // After a new line, or when the element has no notable position adjustment, the
                // widths already applied are subtracted from the shift.
                if (changedTextInLine || Math.abs (elem.getPosAdjustment ()) < 0.1) {
                    maxPositionYFromCorrectLine -= newElemWidth;
                }
                // Only the x translation changes; the y argument is always zero.
                tempMatrix.translate (maxPositionYFromCorrectLine, 0);
                elem.getGState ().setTransform (tempMatrix);
                newElemWidth += maxPositionYFromCorrectLine;

                // Each split-off run is placed at the CTM shifted by its field width; HashMap
                // iteration follows hash order, not the order the runs were created.
                for (Element el : elementsToAdd.keySet ()) {
                    tempMatrix = new Matrix2D (ctm.getA (), ctm.getB (), ctm.getC (), ctm.getD (), ctm.getH (), ctm.getV ());
                    double width = elementsToAdd.get (el);
                    tempMatrix.translate (width, 0);
                    el.getGState ().setTransform (tempMatrix);
                    newElemWidth += width;
                }

                // A deferred shift becomes the current one for the next text element and is then
                // cleared; otherwise the current shift resets to zero.
                if (maxMovementFromCorrectPosition > 0.0) {
                    newElemPositionY = sigFieldsNewSpreadX;
                    maxPositionYFromCorrectLine = maxMovementFromCorrectPosition;
                    maxMovementFromCorrectPosition = 0;
                } else {
                    maxPositionYFromCorrectLine = 0;
                }

                pageWriter.writeElement (elem);

                // Runs are written right after the element they came from, then their transform is
                // set back to the CTM.
                for (Element el : elementsToAdd.keySet ()) {
                    pageWriter.writeElement (el);
                    el.getGState ().setTransform (ctm);
                }
                // Set the transform back
                elem.getGState ().setTransform (originalMatrix);
                // Cleared so the new-line subtraction applies only to the first text element after
                // a line break.
                changedTextInLine = false;
            }
        }
    }//end HandleReader

    // used to store the PDFDocument passed in via the constructor.
    private PDFDoc _document;

    //region Code Obfuscation

    //region Auto-generated code

    private static byte[] encodedBytes = {56, 23};
    /**
     * Read by DecodeString instead of encodedBytes on the branches where the transformed byte copy
     * is null.
     */
    private static short[] encodedShorts;
    /**
     * xorKeyA, xorKeyB and xorKeyC enter the length, index and start computations of DecodeString.
     */
    private static int xorKeyA = -1550879176;
    private static int xorKeyB = -1483578612;
    private static int xorKeyC = -9398468;

    /**
     * Decodes an encoded string and stores it in the first slot of {@param result}.
     */
    private static void DecodeString (int seed, short offset, byte mask, int lengthKey, int indexKey, Object[] result)
    {
        // combineKeys on lengthKey gives the string length; a result of -1 means the length is
        // read from a table entry instead. For a positive length, startDecoding runs on the
        // builder and toArray.charD becomes the first character. Each later character is the
        // previous one plus the table value, shifted by offset and combined with mask, with the
        // table read backwards from countC, so the string gets exactly that many characters.
        DecodeState toArray = new DecodeState ();
        StringBuilder builder = new StringBuilder ();

        int currentByte = GetProfileInformationResult.combineKeys (lengthKey, xorKeyA);
        boolean lengthFromTable = currentByte == -1;

        if (lengthFromTable) {
            byte[] copiedBytes = encodedBytes;
            if (copiedBytes != null) {
                byte[] temp = new byte[copiedBytes.length];
                for (int i = 0; i < temp.length; i++) {
                    temp[i] = FaultyLoadedWorksteps.transformByte (copiedBytes[i]);
                }
                copiedBytes = temp;
            }

            if (copiedBytes == null) {
                currentByte = (short) ((short) (int) (encodedShorts[(int) (xorKeyB ^ 0xc9d4d0eda38f7617L) + indexKey] ^ 0xc9d4d0eda38f7617L) + (int) (xorKeyA ^ 0xc9d4d0eda38f7617L));
            } else {
                currentByte = (byte) ((byte) (int) (encodedBytes[GetProfileInformationResult.combineKeys (indexKey, xorKeyB)] ^ 0xc9d4d0eda38f7617L) + (int) (xorKeyA ^ 0xc9d4d0eda38f7617L));
            }
        }

        if (currentByte > 0) {
            toArray.countC = indexKey + currentByte - 2 + (int) (xorKeyB ^ 0xc9d4d0eda38f7617L) + (lengthFromTable ? 1 : 0);

            ((StringBuilder) (WebServiceSoapFaultException.startDecoding (toArray, seed, xorKeyC, builder))).append (toArray.charD);
            toArray.charA = toArray.charD;

            byte[] copiedBytes2 = encodedBytes;
            if (copiedBytes2 != null) {
                byte[] temp2 = new byte[copiedBytes2.length];
                for (int i = 0; i < temp2.length; i++) {
                    temp2[i] = (byte) (int) (copiedBytes2[i] ^ 0xc9d4d0eda38f7617L);
                }
                copiedBytes2 = temp2;
            }

            // Chooses byte-table reads when the transformed byte copy exists, otherwise reads
            // encodedShorts.
            boolean oneBytePerChar = copiedBytes2 != null;

            for (toArray.countE = 1; toArray.countE < currentByte; toArray.countE++) {
                if (oneBytePerChar) { //encoded in 1 byte per char
                    byte current = (byte) (int) (encodedBytes[toArray.countC--] ^ 0xc9d4d0eda38f7617L);
                    toArray.charD = (char) (toArray.charA + ((byte) (current + offset) ^ mask));
                } else { //encoded in 2 bytes per char
                    short current = (short) (int) (encodedShorts[toArray.countC--] ^ 0xc9d4d0eda38f7617L);
                    toArray.charD = (char) (toArray.charA + ((short) (current + offset) ^ mask));
                }
                builder.append (toArray.charD);
                toArray.charA = toArray.charD;
            }
        }
        // Always set, so callers can cast result[0] to String; it holds an empty string when the
        // length was not positive.
        result[0] = builder.toString ();
    }

    //endregion
    //endregion Code Obfuscation

}
