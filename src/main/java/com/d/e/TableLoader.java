/*
 * Supplies a byte-indexed mix over the four shared lookup tables in CipherTables.instance, which
 * must be set before mixWord runs, plus an in-place int array reversal.
 */
package com.d.e;

public class TableLoader {

    /**
     * Round function: mixes the four bytes of value through the shared lookup tables.
     * */
    public static int mixWord(int value) {

        int[][] boxes = CipherTables.instance.boxes;

        // The unsigned shift keeps the top-byte index within 0 to 255, and the sums wrap on int
        // overflow.
        int p = boxes[0][value >>> 24] + boxes[1][(value >>> 16) & 0xFF];
        p = p ^ boxes[2][(value >>> 8) & 0xFF];
        p = p + boxes[3][value & 0xFF];

        return p;
    }

    public static void reverse(int[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            int temp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = temp;
        }
    }

    public int rowDepth, colEnd, loadIndex;
}
