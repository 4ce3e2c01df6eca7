/*
 * Scans the pages of a PDF for text that matches a set of start/end search patterns and returns
 * one FieldInformation per hit, with its page, box and key=value parameters. DoParse builds one
 * regular expression from all patterns. For each page it first collects the boxes of signature
 * form fields, then tests the text of widget and free-text annotations. Finally, if the page's
 * extracted text contains a hit, it walks that text line by line through ParseLine. Both routes
 * end in CreatFieldInformation, which strips the pattern markers and parses parameters, and in
 * LowerLeftAreEqual, which flags hits whose rounded corner matches a signature field.
 */
package com.evberel.pdf.parser;

import android.text.TextUtils;

import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Field;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.PageIterator;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.TextExtractor;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.exceptions.ArgumentException;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.pdf.parser.internal.FieldRemover;
import com.evberel.pdf.parser.internal.Utils;
import com.evberel.utilities.types.RectangleD;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldParser
{
    /**
     * Returns a constant false and does not read mFlipSigStringRtlOrder.
     */
    public static boolean CheckFlipSigStringRtlOrder()
    {
        return false;
    }
    /**
     * Static, so it is shared by all parser instances; when true, ParseParameters has each stored
     * parameter value passed through StringUtils.FlipRtlCharacterSequences.
     */
    public static boolean mFlipSigStringRtlOrder;

    public FieldParser(PDFDoc document)
    {
        mDocument = document;
    }

    /**
     * Returns an empty collection instead of throwing when the list is null or empty, or when no
     * pattern has a start or end text.
     */
    public FieldInformationCollection ParseDocument(ArrayList<ParsePattern> patterns)
    {
        ArrayList<Exception> errors = new ArrayList<Exception>();

        if (patterns == null || patterns.size() <= 0)
            return new FieldInformationCollection();
        try
        {
            // CheckPatterns must pass before DoParse, because GenerateRegExForPatterns yields just
            // "(" when every pattern is skipped, and that does not compile.
            CheckPatterns(patterns);
        }
        catch (ArgumentException ex)
        {
            ex.printStackTrace();
            return new FieldInformationCollection();
        }

        return DoParse(patterns, errors);
    }

    public void RemoveFields(FieldInformationCollection fields)
    {
        ArrayList<Exception> errors = new ArrayList<Exception>();
        try
        {
            // A PDFNetException from FieldRemover is printed and not rethrown.
            new FieldRemover(mDocument).RemoveFields(fields, errors);
        }
        catch (PDFNetException ex)
        {
            ex.printStackTrace();
        }
    }

    private FieldInformationCollection DoParse(ArrayList<ParsePattern> patterns, ArrayList<Exception> errors)
    {
        FieldInformationCollection fieldInfos = new FieldInformationCollection();

        String compiledRegEx = FieldInformationCollection.GenerateRegExForPatterns(patterns);
        // Used for the annotation and whole-page checks; ParseLine compiles the same string again
        // for each line.
        Pattern filter = Pattern.compile(compiledRegEx);

        // Declared outside the loop so the catch block can destroy the extractor of the page that
        // failed.
        TextExtractor txt = null;
        try
        {
            PageIterator pageItr = mDocument.getPageIterator();
            for (; pageItr.hasNext(); )
            {
                Page currentPage = pageItr.next();
                int currentPageNumber = currentPage.getIndex();

                txt = new TextExtractor();
                txt.begin(currentPage);

                // Boxes of this page's signature fields, collected in a first pass so each later
                // hit on the page can be compared against all of them.
                ArrayList<RectangleD> annotLowerLefts = new ArrayList<RectangleD>();
                int annotCount = currentPage.getNumAnnots();
                for (int i = 0; i < annotCount; ++i)
                {
                    Annot annot = currentPage.getAnnot(i);
                    if (!annot.isValid())
                        continue;

                    if (annot.getType() == Annot.e_Widget)
                    {
                        Rect rect = annot.getRect();
                        // Uses the page's default matrix, the same transform applied to hit boxes,
                        // so LowerLeftAreEqual compares coordinates in one space.
                        Utils.TransformPosition(currentPage.getDefaultMatrix(), rect);
                        // Wraps the widget's dictionary as a form field to read its type; only
                        // signature fields are kept.
                        Field possibleSigField = new Field(annot.getSDFObj());
                        if (possibleSigField.getType() == Field.e_signature)
                            annotLowerLefts.add(Utils.ToRectangle(rect));
                    }
                }

                for (int i = 0; i < annotCount; ++i)
                {
                    Annot annot = currentPage.getAnnot(i);
                    int annotType = annot.getType();
                    if (!annot.isValid())
                        continue;

                    // Only widget and free-text annotations are searched for pattern text.
                    if (annotType == Annot.e_Widget || annotType == Annot.e_FreeText)
                    {
                        // Any exception while reading or parsing this annotation is recorded in
                        // errors, and the loop moves on to the next annotation.
                        try
                        {
                            Rect rect = annot.getRect();
                            Utils.TransformPosition(currentPage.getDefaultMatrix(), rect);
                            String contents = Utils.GetAnnotText(annot, annotType);

                            // A hit anywhere in the text is enough, but the whole annotation text
                            // becomes the found pattern and parameter source, and the annotation's
                            // rectangle becomes the box.
                            if ((!TextUtils.isEmpty(contents)) && filter.matcher(contents).find())
                            {
                                RectangleD positionRect = Utils.ToRectangle(rect);
                                FieldInformation fI =
                                        CreatFieldInformation(contents,
                                                              patterns,
                                                              positionRect,
                                                              currentPageNumber,
                                                              LowerLeftAreEqual(positionRect, annotLowerLefts),
                                                              errors);
                                fI.mDocRefNumber = 1;

                                fieldInfos.add(fI);
                            }
                        }
                        catch (Exception ex)
                        {
                            if (errors != null)
                                errors.add(new ApplicationException("Could not parse field", ex));
                        }
                    }
                }

                // Lines are only walked when the page text contains a hit somewhere.
                if (filter.matcher(txt.getAsText()).find())
                {
                    TextExtractor.Line line = txt.getFirstLine();
                    for (; line.isValid();)
                    {
                        ParseLine(line, compiledRegEx, currentPageNumber, patterns, annotLowerLefts, currentPage.getDefaultMatrix(), fieldInfos, errors);
                        line = line.getNextLine();
                    }
                }
                // A new extractor is created for each page, so each one is destroyed before the
                // next page.
                txt.destroy();
            }
        }
        catch (PDFNetException e)
        {
            // best effort: keep the fields found so far
            if (txt != null)
            {
                txt.destroy();
            }
        }
        // Holds hits from the pages finished before any PDFNetException, plus those added on the
        // failing page before it was thrown.
        return fieldInfos;
    }

    /**
     * Rebuilds the line as words each followed by one blank and runs the combined expression over
     * it. Each match becomes a box by mapping its first and last characters back to word indexes.
     */
    private void ParseLine(TextExtractor.Line line, String compiledRegEx, int currentPageNumber, ArrayList<ParsePattern> patterns, ArrayList<RectangleD> annotLowerLefts, Matrix2D transform, FieldInformationCollection fieldInfos, ArrayList<Exception> errors)
    {
        ArrayList<Rect> boundingBoxes = new ArrayList<Rect>();
        StringBuilder builtString = new StringBuilder();
        for (TextExtractor.Word word = line.getFirstWord(); word.isValid(); word = word.getNextWord())
        {
            // Empty words are skipped so the box list index equals the number of blanks written
            // before a word; for "ab cd " box 1 belongs to cd.
            if (word.getStringLen() != 0)
            {
                builtString.append(word.getString());
                builtString.append(" ");
                boundingBoxes.add(word.getBBox());
            }
        }
        String builtStringStr = builtString.toString();
        Pattern compiledRegExR = Pattern.compile(compiledRegEx);
        Matcher regExMatcher = compiledRegExR.matcher(builtStringStr);
        while (regExMatcher.find())
        {
            String compiledSearchString = builtStringStr.substring(regExMatcher.start(), regExMatcher.end());

            // each word was followed by one blank, so counting blanks gives the word index
            int start = GetNumberOfBlanksBeforePosition(builtStringStr, regExMatcher.start());
            // Adds the blanks inside the match before its last character: match "cd ef" starting
            // at word 1 has 1 inner blank, so end is word 2.
            int end = start + GetNumberOfBlanksBeforePosition(compiledSearchString, compiledSearchString.length() - 1);

            Rect startRect = (Rect) boundingBoxes.get(start);
            Rect endRect = (Rect) boundingBoxes.get(end);
            Utils.TransformPosition(transform, startRect);
            // When the hit lies in one word, startRect and endRect are the same object, so
            // transforming it again would apply the matrix twice.
            if (end != start)
                Utils.TransformPosition(transform, endRect);

            Rect encompassingRect;
            try
            {
                // The hit's box spans the first and the last word's boxes, in whichever direction
                // the text runs on the turned page.
                encompassingRect = new Rect(Math.min(startRect.getX1(), endRect.getX1()), Math.min(startRect.getY1(), endRect.getY1()),
                                            Math.max(startRect.getX2(), endRect.getX2()), Math.max(startRect.getY2(), endRect.getY2()));
                // Converted to origin plus width and height: corners (10,20) and (60,35) give
                // width 50 and height 15.
                RectangleD positionRect = new RectangleD(encompassingRect.getX1(), encompassingRect.getY1(),
                                                         encompassingRect.getX2() - encompassingRect.getX1(),
                                                         encompassingRect.getY2() - encompassingRect.getY1());
                FieldInformation fI = CreatFieldInformation(compiledSearchString, patterns, positionRect, currentPageNumber,
                                                            LowerLeftAreEqual(positionRect, annotLowerLefts), errors);
                fI.mDocRefNumber = 1;

                fieldInfos.add(fI);
            }
            catch (PDFNetException e)
            {
                // A failed box construction skips only this match; later matches in the line are
                // still processed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Strips the markers of each pattern whose start text begins the hit, then parses parameters
     * from what remains; the found pattern keeps the full hit. For example, start "SIG:", end ";"
     * and hit "SIG:name=Anna,page=2;" leave "name=Anna,page=2".
     */
    private FieldInformation CreatFieldInformation(String compiledSearchString, ArrayList<ParsePattern> patterns,
                                                   RectangleD positionRect, int currentPageNumber, boolean fieldExists, ArrayList<Exception> errors)
    {
        String fieldText = compiledSearchString;
        for (ParsePattern pattern : patterns)
        {
            if (!TextUtils.isEmpty(pattern.mStartPattern) && fieldText.startsWith(pattern.mStartPattern))
            {
                // replace removes every occurrence, not only the leading one, and later patterns
                // test the already stripped text.
                fieldText = fieldText.replace(pattern.mStartPattern, "");
                if (!TextUtils.isEmpty(pattern.mEndPattern))
                {
                    fieldText = fieldText.replace(pattern.mEndPattern, "");
                }
            }
        }
        FieldInformation fI = new FieldInformation(currentPageNumber, positionRect, compiledSearchString, fieldExists);
        fI.mDocRefNumber = 1;
        ParseParameters(fieldText, fI, errors);
        return fI;
    }

    /**
     * Counts blanks at indexes 1 through pos, because the search starts at index 1. For "ab cd ef
     * " and pos 6, the blanks at 2 and 5 count, giving 2.
     */
    private int GetNumberOfBlanksBeforePosition(String compiledSearchString, int pos)
    {
        int retVal = 0;
        int searchVal = 0;
        // Stops when the next blank lies past pos or none is left, which indexOf reports as -1.
        while (pos > searchVal && searchVal >= 0)
        {
            searchVal++;
            searchVal = compiledSearchString.indexOf(' ', searchVal);
            if (searchVal >= 0 && searchVal <= pos)
                retVal++;
        }
        return retVal;
    }

    private void ParseParameters(String compiledSearchString,
                                 FieldInformation fI,
                                 ArrayList<Exception> errors)
    {
        // A parameter is text free of '=', '|', '^' and ',', then '=', then text free of ',', '|',
        // '^' and '`'; the value may hold more '=' signs, so "a=b=c" is one match.
        String pattern = "[^=|^,]*=[^,|^`]*";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(compiledSearchString);
        while (m.find())
        {
            String currentParameterPart = compiledSearchString.substring(m.start(), m.end());
            String[] parts = currentParameterPart.split("=");
            // Splitting "a=b=c" gives three parts and is reported with 2 equal signs; "key=" gives
            // one part, since split drops trailing empty strings, and is reported with 0.
            if (parts.length == 2)
            {
                // Only the key is trimmed; blanks around the value are kept.
                String key = parts[0].trim();
                String value = parts[1];
                fI.addParameter(key, value, mFlipSigStringRtlOrder);
            }
            else if (errors != null)
                errors.add(new ApplicationException(
                    "The parameter '"
                        + currentParameterPart
                        + "' contains "
                        + (parts.length - 1)
                        + " equal signs and is therefore invalid. Skipping parameter."));
        }
    }

    /**
     * Passes as soon as one pattern has a non-empty start or end text; patterns with both empty
     * are later skipped by GenerateRegExForPatterns.
     */
    private void CheckPatterns(ArrayList<ParsePattern> patterns) throws ArgumentException
    {
        Boolean isValid = false;
        for (ParsePattern pattern : patterns)
        {
            if (!(TextUtils.isEmpty(pattern.mStartPattern) && TextUtils.isEmpty(pattern.mEndPattern)))
            {
                isValid = true;
            }
        }
        if (isValid == false)
        {
            throw new ArgumentException("No valid search pattern entered.");
        }
    }

    /**
     * Compares the rounded left() and top() of the hit with each signature box. Rounded values are
     * whole numbers, so < 0.1 means equal: 100.4 and 99.6 both give 100 and match, while 100.4 and
     * 100.6 do not.
     */
    private boolean LowerLeftAreEqual(RectangleD rect, ArrayList<RectangleD> lowerLeftCorners)
    {
        for (RectangleD llc : lowerLeftCorners)
        {
            if (Math.abs(Math.round(rect.left()) - Math.round(llc.left())) < 0.1 &&
                Math.abs(Math.round(rect.top()) - Math.round(llc.top())) < 0.1)
                return true;
        }
        return false;
    }

    /**
     * Document searched by DoParse and passed to FieldRemover; set in the constructor.
     */
    private PDFDoc mDocument = null;
}
