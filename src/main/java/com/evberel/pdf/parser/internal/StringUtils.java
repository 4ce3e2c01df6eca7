package com.evberel.pdf.parser.internal;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Some helper functions for working with strings.
 */
public class StringUtils {
    private static HashMap<Integer, Integer> sRtlCharUnicodeRanges = new HashMap<Integer, Integer>();

    static {
        // This range contains the Hebrew points and letters.
        sRtlCharUnicodeRanges.put(1456, 1514);
    }

    /**
     * Reverses the given string if it contains any RTL character, so that it can later be
     *  rendered from left to right.
     * @param input The work item that gets checked.
     * @return The reversed input if it contains an RTL character, otherwise the input itself.
     */
    public static String FlipRtlCharacterSequences(String input) {
        boolean containsRtlChar = false;
        // If the string contains any RTL character, the whole string is treated as RTL.
        for (int i = 0; i < input.length(); ++i) {
            if (IsRtlChar(input.charAt(i)) == true) {
                containsRtlChar = true;
                break;
            }
        }
        if (containsRtlChar == false) {
            return input;
        }

        // Reverse the whole string.
        int i = input.length() - 1;
        String newString = "";
        while (i >= 0) {
            newString += input.substring(i, i + 1);
            --i;
        }
        return newString;
    }

    /**
     * Decides if a given character allows to guess that this character is most likely part of an
     * RTL string based on known Unicode ranges.
     * @param c Character that gets checked
     * @return true if c looks like an RTL character, false otherwise.
     */
    public static boolean IsRtlChar(char c) {
        for (Number number : sRtlCharUnicodeRanges.keySet()) {
            Number aToNumber = sRtlCharUnicodeRanges.get(number);
            if (c >= number.intValue() && c <= aToNumber.intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replace a character multiple times (to create dots "......" for instance).
     * @param chr The character that should be repeated.
     * @param length The length of the resulting string.
     * @return Return a char multiple times to get a string with <b>length</b> elements.
     */
    public static String repeat(char chr, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            stringBuilder.append(chr);
        }

        return stringBuilder.toString();
    }
}
