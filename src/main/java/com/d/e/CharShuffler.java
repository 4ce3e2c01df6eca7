package com.d.e;

/**
 * Holds two int bounds and the static char permutation.
 */
public class CharShuffler {

    public int lowBound;
    public int highBound;

    /**
     * Moves the first (up to four) chars whose bit in permutation equals bit to the front,
     * the others follow from index 4 on.
     */
    public static char[] permuteChars(long permutation, char[] chars, int bit) {
        // Needs chars.length of at least 4 when fewer than four chars match, or a slot index can
        // run past the end.
        char[] res = new char[chars.length];
        int lo = 0;
        int hi = 4;
        for (int k = 0; k < chars.length; k++) {
            if (((permutation >>> k) & 1) == bit && lo < 4) {
                res[lo] = chars[k];
            } else if (hi < res.length) {
                res[hi++] = chars[k];
                continue;
            } else {
                // Once slots 4 and up are full, a non-matching char falls into the next front
                // slot. Example: mask 0101, "abcdef", bit 1 gives "acefbd".
                res[lo] = chars[k];
            }
            lo++;
        }
        return res;
    }
}
