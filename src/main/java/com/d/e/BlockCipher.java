package com.d.e;

/**
 * Feistel block cipher working on two 32-bit halves with four lookup tables.
 */
public class BlockCipher {

    /**
     * Runs the given number of rounds over the halves r1 and r2 and writes the two result halves to output.
     * When decrypt is false the sub-keys are used in reverse order; their order is restored afterwards.
     * */
    public static void crypt(int r1, int r2, boolean decrypt, int rounds, int[] subKeys, int[][] boxes, int[] output) {
        // Reverses the caller's array in place for the duration of the call.
        if (!decrypt) reverse(subKeys);

        // subKeys needs at least rounds + 2 entries: one per round plus the two final whitening
        // keys.
        for (int i = 0; i < rounds; i++) {
            int t = r1 ^ subKeys[i];
            // Each box needs 256 entries, because every index is one byte (0 to 255).
            int p = boxes[0][t >>> 24] + boxes[1][(t >>> 16) & 0xFF];
            p = p ^ boxes[2][(t >>> 8) & 0xFF];
            p = p + boxes[3][t & 0xFF];
            p = r2 ^ p;
            r2 = t;
            r1 = p;
        }

        int lastR1 = r1 ^ subKeys[subKeys.length - 2];
        int lastR2 = r2 ^ subKeys[subKeys.length - 1];

        // This restores the caller's order. An exception thrown inside the loop would skip this
        // step.
        if (!decrypt) reverse(subKeys);

        // The halves are written swapped.
        output[0] = lastR2;
        output[1] = lastR1;
    }

    private static void reverse(int[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            int temp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = temp;
        }
    }
}
