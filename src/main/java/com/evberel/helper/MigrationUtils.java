/*
 * Rewrites the stored server URL preference to the default server4 URL when the stored value
 * matches a string that decodeString rebuilds at runtime. migrateSign043NotAllowedAsDefaultServer
 * reads the preference, which falls back to that same default, and ends early when nothing
 * differs. It then derives decoder parameters from platform calls and has decodeString fill a
 * one-element result array. decodeString walks the static encoded arrays downward from a computed
 * index, building each character on the previous one. The static counters are shared state that
 * both methods step modulo 128 as they run.
 */
package com.evberel.helper;

import android.content.res.Resources;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoding.state.shortToByteArray;
import com.evberel.dataTypes.FaultyLoadedWorksteps;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.result.GetProfileInformationResult;

import exceptions.WebServiceSoapFaultException;

class MigrationUtils {
    private static int sCounterOut;
    private static int sCounterIn = 1;
    /**
     * Key words that decodeString mixes with its arguments and with the constant
     * 0xc9d4d0eda38f7617L; changing any of them changes the decoded text.
     */
    private static int sLengthKey = -1550879114;
    private static int sIndexKey = 1778730631;
    /**
     * Alternate source that decodeString reads in place of sEncodedBytes when that array is null.
     */
    private static short[] sEncodedShorts;
    private static int sSeedKey = -215466886;
    /**
     * Counters stepped modulo 128 in the migration method: load feeds the next value of save.
     */
    private static int load = 1;
    private static int save;
    /**
     * Encoded source for decodeString, read from a computed index downward, so its length bounds
     * how far back decoding can reach.
     */
    private static byte[] sEncodedBytes = {33, 83, 122, -32, 45, 60, 46, 46, -107, 36, 32, 43, -19, 40, 33, 57, 107, 47, 58,
            -24, 44, 35, 47, 83, 23};

    public static void migrateSign043NotAllowedAsDefaultServer() {
        Resources resources = AppContext.mResources;
        // The default here is the server4 URL, so an unset preference compares equal to it and the
        // method returns early.
        String serverURL = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_url),
                resources.getString(R.string.pref_default_server4_url));
        String sign043ServerURL = resources.getString(R.string.pref_default_server4_url);
        if (sign043ServerURL != null && serverURL != null) {
            int counter = save + 111;
            load = counter % 128;
            if (counter % 2 == 0) {
                boolean equals = serverURL.equals(sign043ServerURL);
                int unused = 86 / 0;
                if ((!equals ? 85 : 99) != 85) {
                    return;
                }
            } else if ((!serverURL.equals(sign043ServerURL) ? 70 : 33) != 70) {
                return;
            }
            int nextCounter = load + 49;
            save = nextCounter % 128;
            int parity = nextCounter % 2;
            long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
            // The sign of the packed position (-1, 0 or 1) is added to the base constant to form
            // the seed.
            int seed = (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) - 1353140741;
            // Edge slop shifted right by 16 is subtracted from -56; for any slop below 65536 the
            // shift gives 0 and the offset is -56.
            short charOffset = (short) (-56 - (ViewConfiguration.getEdgeSlop() >> 16));
            byte xorMask = (byte) ExpandableListView.getPackedPositionType(0L);
            // Thread id shifted right by 22, minus 72; for any tid below 4194304 this is -72.
            int lengthKey = (android.os.Process.myTid() >> 22) - 72;
            int startIndex = android.os.Process.getGidForName("") + 913690481;
            Object[] result;
            // result and resultHolder name the same array, and decodeString writes its output into
            // slot 0.
            Object[] resultHolder = result = new Object[1];
            decodeString(seed, charOffset, xorMask, lengthKey, startIndex, result);
            // compare the stored server url against an obfuscated string
            if (serverURL.equals(((String) resultHolder[0]).intern())) {
                // Only a stored URL equal to the decoded text is replaced by the default.
                AppContext.mPreferences.putString(resources.getString(R.string.pref_key_server_url), sign043ServerURL);
            }
        }
    }

    // Decodes an obfuscated string and stores it in result[0].
    private static void decodeString(int seed, short charOffset, byte xorMask, int lengthKey, int startIndex, Object[] result) {
        // state carries the index, count and current and previous character from the seed step
        // into the loop.
        shortToByteArray state = new shortToByteArray();
        StringBuilder builder = new StringBuilder();
        // mixKey combines lengthKey with sLengthKey to give the character count; the result -1
        // selects the path that reads the length from the encoded data.
        int length = GetProfileInformationResult.mixKey(lengthKey, sLengthKey);
        int isUnset;
        if (length == -1) {
            isUnset = 1;
        } else {
            isUnset = 0;
        }
        if ((isUnset != 0 ? 62 : 92) == 62) {
            int counter = sCounterIn + 115;
            sCounterOut = counter % 128;
            int parity = counter % 2;
            byte[] bytes = sEncodedBytes;
            if ((bytes != null ? 22 : 75) != 75) {
                int byteCount = bytes.length;
                byte[] transformed = new byte[byteCount];
                for (int pos = 0; (pos < byteCount ? 0 : 1) == 0; pos++) {
                    transformed[pos] = FaultyLoadedWorksteps.transformByte(bytes[pos]);
                }
                bytes = transformed;
            }
            // If the array is non-null, the length comes from sEncodedBytes at mixKey(startIndex,
            // sIndexKey); otherwise it comes from sEncodedShorts. In both cases the value is XORed
            // with the 64-bit constant, truncated and offset by the XORed sLengthKey.
            if ((bytes != null ? 91 : 9) != 91) {
                length = (short) ((short) (int) (sEncodedShorts[startIndex + (int) (sIndexKey ^ 0xc9d4d0eda38f7617L)] ^ 0xc9d4d0eda38f7617L)
                        + (int) (sLengthKey ^ 0xc9d4d0eda38f7617L));
            } else {
                length = (byte) ((byte) (int) (sEncodedBytes[GetProfileInformationResult.mixKey(startIndex, sIndexKey)] ^ 0xc9d4d0eda38f7617L)
                        + (int) (sLengthKey ^ 0xc9d4d0eda38f7617L));
            }
        }
        // A zero or negative length skips decoding, so result[0] becomes an empty string.
        if (length > 0) {
            int counter = sCounterOut + 67;
            sCounterIn = counter % 128;
            int parity = counter % 2;
            // Index of the first element the loop reads, one step down per character, plus one
            // when the length came from the encoded data; startIndex plus length must stay inside
            // the array.
            state.index = startIndex + length - 2 + (int) (sIndexKey ^ 0xc9d4d0eda38f7617L) + ((isUnset != 0 ? 76 : 65) != 76 ? 0 : 1);
            ((StringBuilder) WebServiceSoapFaultException.prepareDecoderState(state, seed, sSeedKey, builder)).append(state.currentChar);
            state.previousChar = state.currentChar;
            byte[] bytes = sEncodedBytes;
            if (bytes != null) {
                int byteCount = bytes.length;
                byte[] transformed = new byte[byteCount];
                int pos = 0;
                while (pos < byteCount) {
                    int step = sCounterIn + 49;
                    sCounterOut = step % 128;
                    if (step % 2 != 0) {
                        transformed[pos] = (byte) (int) (bytes[pos] % -3903265257953462761L);
                        pos <<= 1;
                        continue;
                    }
                    transformed[pos] = (byte) (int) (bytes[pos] ^ 0xc9d4d0eda38f7617L);
                    pos++;
                }
                bytes = transformed;
            }
            // Chooses the byte source in the loop below; this is 1 whenever sEncodedBytes is
            // non-null.
            int useBytes = bytes != null ? 1 : 0;
            // count starts at 1 because the first character was appended above, so the loop adds
            // length minus 1 more.
            state.count = 1;
            while (state.count < length) {
                int step = sCounterIn + 111;
                sCounterOut = step % 128;
                if ((step % 2 != 0 ? 0 : 1) == 0) {
                    throw null;
                }
                if (useBytes != 0) {
                    byte encoded = (byte) (int) (sEncodedBytes[state.index--] ^ 0xc9d4d0eda38f7617L);
                    // Each character is the previous one plus (encoded + charOffset) XOR xorMask,
                    // so one wrong step shifts every later character. Example: previous 65,
                    // encoded 10, offset -56, mask 0 gives 65 + (-46) = 19.
                    state.currentChar = (char) (state.previousChar + ((byte) (encoded + charOffset) ^ xorMask));
                } else {
                    short encoded = (short) (int) (sEncodedShorts[state.index--] ^ 0xc9d4d0eda38f7617L);
                    state.currentChar = (char) (state.previousChar + ((short) (encoded + charOffset) ^ xorMask));
                }
                builder.append(state.currentChar);
                state.previousChar = state.currentChar;
                state.count++;
            }
        }
        // result[0] is written even when nothing was decoded, and is then an empty string.
        result[0] = builder.toString();
    }
}
