/*
 * Holds parse results as a plain list and builds the single regular expression that FieldParser
 * runs over annotation and line text. Each usable pattern becomes one parenthesised alternative
 * that allows blanks between its characters.
 */
package com.evberel.pdf.parser.fields;

import android.text.TextUtils;

import com.evberel.pdf.parser.ParsePattern;

import java.util.ArrayList;

public class FieldInformationCollection extends ArrayList<FieldInformation>
{
    public static String GenerateRegExForPatterns(ArrayList<ParsePattern> patterns)
    {
        String compiledRegEx = "(";
        for (ParsePattern pattern : patterns)
        {
            if (pattern == null)
                continue;

            String startPattern = pattern.mStartPattern;
            String endPattern = pattern.mEndPattern;
            // Null patterns and patterns with both texts empty add nothing; if all are skipped the
            // result is just "(", which FieldParser prevents by calling CheckPatterns first.
            if (TextUtils.isEmpty(startPattern) && TextUtils.isEmpty(endPattern))
                continue;

            // allow any number of blanks between the pattern characters
            if (startPattern != null)
            {
                StringBuilder startPatternBuilder = new StringBuilder();
                for (int i = 0; i < startPattern.length(); ++i)
                {
                    // Characters are inserted as they are, so regex metacharacters keep their
                    // regex meaning.
                    startPatternBuilder.append(String.valueOf(startPattern.charAt(i)));
                    startPatternBuilder.append("[ ]*");
                }
                // Removes the trailing four-character [ ]*, turning "SIG:" into "S[ ]*I[ ]*G[ ]*:"
                // and a single ";" into ";".
                if (startPatternBuilder.length() > 4)
                    startPatternBuilder =
                            startPatternBuilder.delete(startPatternBuilder.length() - 4, startPatternBuilder.length());
                startPattern = startPatternBuilder.toString();
            }

            if (endPattern != null)
            {
                StringBuilder endPatternBuilder = new StringBuilder();
                for (int i = 0; i < endPattern.length(); ++i)
                {
                    endPatternBuilder.append(String.valueOf(endPattern.charAt(i)));
                    endPatternBuilder.append("[ ]*");
                }
                if (endPatternBuilder.length() > 4)
                    endPatternBuilder =
                            endPatternBuilder.delete(endPatternBuilder.length() - 4, endPatternBuilder.length());
                endPattern = endPatternBuilder.toString();
            }

            // The first alternative reuses the opening "(", so only later ones add "|(".
            if (compiledRegEx.length() > 1)
                compiledRegEx += "|(";

            // The end text goes into character classes: any run of characters outside its set,
            // then one character from it. Start "SIG:" with end ";" yields the alternative (S[
            // ]*I[ ]*G[ ]*:[^;]*[;]).
            if (!TextUtils.isEmpty(endPattern))
                startPattern += "[^" + endPattern + "]*[" + endPattern + "]";
            else if (pattern.mSearchEntireWordOnly)
                startPattern =
                        "\\b"
                                + startPattern
                                + "\\b|(^|\\s)"
                                + startPattern
                                + "(\\s|$)";

            compiledRegEx += startPattern + ")";
        }
        return compiledRegEx;
    }

    private static final long serialVersionUID = -2885677314922580267L;
}
