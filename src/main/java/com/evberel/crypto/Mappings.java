package com.evberel.crypto;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.cipher.state.drawUtil;
import com.cipher.state.longToByteArray;
import com.soldebex.pdf.QuadPoint;
import com.soldebex.pdf.annots.Highlight;
import com.soldebex.pdfnet.PDFNetInitializer;
import com.evberel.handler.ChangeLogHandler;
import com.evberel.kiosk.ui.AdvertisementView;

import org.kobjects.util.Strings;
import org.repackage.ksoap2.serialization.MarshalFloat;

/**
 * Holds string fields that are each filled once, at class load, by one of two private decoders;
 * the static blocks run in source order, and both decoders read and update the same pair of
 * counters, so moving a block changes which counter values later blocks see.
 */
class Mappings {

    /**
     * Step counters shared by decryptString and decodeString; each update keeps them in 0..127
     * with a modulo 128, and several branches below are chosen by their parity.
     */
    private static int opCounterA;
    private static int opCounterB = 1;

    /**
     * Character table that decodeString maps through ChangeLogHandler.mapKeyChar on every call;
     * the mapped copy is a fresh array, so this table itself is never rewritten after initKeys.
     */
    private static char[] keyChars;
    static {
        // This block sits before every decoding block, so the key fields are set before any
        // decoder reads them.
        initKeys();
    }

    /**
     * Sets the key table, the mask fed to Highlight.f, the two order flags that pick
     * decodeString's branch, and the three key parts that decryptString mixes into each output
     * char. Fields such as keyIntPart, keyLongPart and keyMask are declared further down without
     * initializers; giving them one would reset these values, because field initializers and
     * static blocks run in textual order.
     */
    static void initKeys() {
        keyChars = new char[] {};

        keyMask = -62333746;

        useReverseOrder = true;
        useForwardOrder = true;
        keyLongPart = 6276973378652329192L;
        keyCharPart = '\uda67';
        keyIntPart = -215493400;

    }

    protected static String byteCountToUse;
    static {
        // Every field block follows one pattern: it derives an offset (and for decryptString a
        // mask) from platform calls, decodes through a fresh one-element out array, and interns
        // the result so equal texts share one instance. Here any touch slop below 256 shifts to 0,
        // so the offset is 127.
        int shift = (ViewConfiguration.getWindowTouchSlop() >> 8) + 127;

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteCountToUse = ((String) result[0]).intern();

    }

    protected static String byteIv00;
    static {
        // keyCodeFromString returns KEYCODE_UNKNOWN (0) for an unknown name, giving an offset of
        // 127.
        int shift = 127 - KeyEvent.keyCodeFromString("");

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteIv00 = ((String) result[0]).intern();

    }

    protected static String byteId04;
    static {
        // Thread priorities lie in -20..19, so adding 20 gives 0..39 and the shift by 6 yields 0,
        // making the offset 127.
        int shift = 127 - (android.os.Process.getThreadPriority(0) + 20 >> 6);

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteId04 = ((String) result[0]).intern();

    }

    protected static String byteIv01;
    static {
        // The same expression is used for byteId05, so both fields are decoded with an equal
        // offset; only their masks come from different calls.
        int shift = (byte) KeyEvent.getModifierMetaStateMask() + 1574882901;
        char mask = (char) ((byte) KeyEvent.getModifierMetaStateMask() + 1);

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteIv01 = ((String) result[0]).intern();

    }

    protected static String byteId05;
    static {
        int shift = (byte) KeyEvent.getModifierMetaStateMask() + 1574882901;
        char mask = (char) Gravity.getAbsoluteGravity(0, 0);

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteId05 = ((String) result[0]).intern();

    }

    protected static String byteIv02;
    static {
        int shift = ViewConfiguration.getKeyRepeatDelay() >> 16;
        // Color.rgb(0, 0, 0) is opaque black, 0xFF000000 as an int, which is -16777216; adding
        // 16777216 makes the mask 0.
        char mask = (char) (Color.rgb(0, 0, 0) + 16777216);

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteIv02 = ((String) result[0]).intern();

    }

    protected static String byteId06;
    static {
        int shift = Gravity.getAbsoluteGravity(0, 0);
        char mask = (char) (ViewConfiguration.getKeyRepeatDelay() >> 16);

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteId06 = ((String) result[0]).intern();

    }

    protected static String byteIv03;
    static {
        int shift = TextUtils.indexOf("", "") + 127;

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteIv03 = ((String) result[0]).intern();

    }

    protected static String byteId07;
    static {
        int shift = 127 - View.getDefaultSize(0, 0);

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteId07 = ((String) result[0]).intern();

    }

    private static int keyIntPart;
    protected static String byteIv04;
    static {
        int shift = 127 - (android.os.Process.getThreadPriority(0) + 20 >> 6);

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteIv04 = ((String) result[0]).intern();

    }

    protected static String byteId12;
    static {
        int shift = 127 - Gravity.getAbsoluteGravity(0, 0);

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteId12 = ((String) result[0]).intern();

    }

    protected static String byteIv05;
    static {
        long elapsed = SystemClock.elapsedRealtime();
        // While elapsedRealtime is positive the signum is 1, giving -1538094291; the block for
        // byteId13 reaches that offset through getOffsetAfter, and both masks come to 5768 because
        // complexToFloat(0) and Color.red(0) are 0.
        int shift = -1538094290 - (elapsed < 0L ? -1 : elapsed == 0L ? 0 : 1);
        float complex = TypedValue.complexToFloat(0);
        char mask = (char) (5768 - (complex > 0.0F ? 1 : complex == 0.0F ? 0 : -1));

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteIv05 = ((String) result[0]).intern();

    }

    protected static String byteId13;
    static {
        int shift = TextUtils.getOffsetAfter("", 0) - 1538094291;
        char mask = (char) (5768 - Color.red(0));

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteId13 = ((String) result[0]).intern();

    }

    protected static String byteIv06;
    static {
        int shift = (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 127;

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteIv06 = ((String) result[0]).intern();

    }

    private static long keyLongPart;
    protected static String byteId14;
    static {
        int shift = 127 - ExpandableListView.getPackedPositionType(0L);

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteId14 = ((String) result[0]).intern();

    }

    private static char keyCharPart;
    private static boolean useReverseOrder;
    private static boolean useForwardOrder;
    protected static String byteIv07;
    static {
        int shift = 2077563071 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
        char mask = (char) TextUtils.getTrimmedLength("");

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteIv07 = ((String) result[0]).intern();

    }

    protected static String byteId15;
    static {
        int shift = 2077563070 - MotionEvent.axisFromString("");
        long elapsed = SystemClock.elapsedRealtime();
        char mask = (char) ((elapsed < 0L ? -1 : elapsed == 0L ? 0 : 1) - 1);

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteId15 = ((String) result[0]).intern();

    }

    protected static String byteIv08;
    static {
        int shift = 127 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteIv08 = ((String) result[0]).intern();

    }

    protected static String byteId00;
    static {
        int shift = ImageFormat.getBitsPerPixel(0) + 128;

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteId00 = ((String) result[0]).intern();

    }

    protected static String byteIv09;
    static {
        int shift = 1315570077 - (ViewConfiguration.getLongPressTimeout() >> 16);
        long elapsedNanos = SystemClock.elapsedRealtimeNanos();
        char mask = (char) ((elapsedNanos < 0L ? -1 : elapsedNanos == 0L ? 0 : 1) - 1);

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteIv09 = ((String) result[0]).intern();

    }

    private static int keyMask;
    protected static String byteId01;
    static {
        float maxVolume = AudioTrack.getMaxVolume();
        int shift = (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 1315570076;
        char mask = (char) (-1 - ImageFormat.getBitsPerPixel(0));

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteId01 = ((String) result[0]).intern();

    }

    protected static String byteIv10;
    static {
        int shift = View.resolveSizeAndState(0, 0, 0);
        char mask = (char) (android.os.Process.myPid() >> 22);

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteIv10 = ((String) result[0]).intern();

    }

    protected static String byteId02;
    static {
        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        int shift = degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1;
        char mask = (char) (android.os.Process.getThreadPriority(0) + 20 >> 6);

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteId02 = ((String) result[0]).intern();

    }

    protected static String byteIv11;
    static {
        int shift = (ViewConfiguration.getScrollBarSize() >> 8) + 127;

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteIv11 = ((String) result[0]).intern();

    }

    protected static String byteId03;
    static {
        int shift = 127 - ExpandableListView.getPackedPositionGroup(0L);

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteId03 = ((String) result[0]).intern();

    }

    protected static String byteIv12;
    static {
        float complex = TypedValue.complexToFloat(0);
        int shift = (complex > 0.0F ? 1 : complex == 0.0F ? 0 : -1) + 127;

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteIv12 = ((String) result[0]).intern();

    }

    protected static String byteId08;
    static {
        float length = PointF.length(0.0F, 0.0F);
        int shift = (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 127;

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteId08 = ((String) result[0]).intern();

    }

    protected static String byteIv13;
    static {
        int shift = -184811373 - ImageFormat.getBitsPerPixel(0);
        char mask = (char) (View.resolveSizeAndState(0, 0, 0) + 62043);

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteIv13 = ((String) result[0]).intern();

    }

    protected static String byteId09;
    static {
        long timeout = ViewConfiguration.getGlobalActionKeyTimeout();
        int shift = -184811371 - (timeout < 0L ? -1 : timeout == 0L ? 0 : 1);
        char mask = (char) ((android.os.Process.myPid() >> 22) + 62043);

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteId09 = ((String) result[0]).intern();

    }

    protected static String byteIv14;
    static {
        // The thread priority term is 0 as traced for byteId04, and a positive uptime gives a mask
        // of 15148.
        int shift = android.os.Process.getThreadPriority(0) + 20 >> 6;
        long uptime = SystemClock.uptimeMillis();
        char mask = (char) (15149 - (uptime < 0L ? -1 : uptime == 0L ? 0 : 1));

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteIv14 = ((String) result[0]).intern();

    }

    protected static String byteId10;
    static {
        int shift = MotionEvent.axisFromString("") + 1;
        char mask = (char) (15148 - (ViewConfiguration.getScrollBarSize() >> 8));

        Object[] result = new Object[1];
        decryptString("", "", "", shift, mask, result);

        byteId10 = ((String) result[0]).intern();

    }

    protected static String byteIv15;
    static {
        float length = PointF.length(0.0F, 0.0F);
        int shift = 127 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1);

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteIv15 = ((String) result[0]).intern();

    }

    protected static String byteId11;
    static {
        int shift = 127 - Color.blue(0);

        Object[] result = new Object[1];
        decodeString(null, "", null, shift, result);

        byteId11 = ((String) result[0]).intern();

    }

    // Decodes stringA with the two key strings and writes the plain text to resultObj[0].
    private static void decryptString(String stringA, String keyStr, String secondKeyStr, int numberA,
                                      char carA, Object[] resultObj)  {

        // The parity checks depend on counter values left by earlier calls. For example, after the
        // decodeString calls for the first three fields opCounterA is 6, so counter is 43 and
        // opCounterB becomes 43, then (6 + 89) % 128 = 95 below, and keyCounter 128 sets
        // opCounterA to 0.
        int counter = opCounterA + 37;
        opCounterB = counter % 128;
        if (counter % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }

        char[] keyInput;
        char[] strInputs;
        char[] strNumbers;

        // A null key yields a null array here; the copies made below need both key arrays to be
        // non-null.
        if (secondKeyStr != null) {
            keyInput = secondKeyStr.toCharArray();
            opCounterB = (opCounterA + 89) % 128;
        } else {
            keyInput = null;
        }

        if (keyStr != null) {
            int keyCounter = opCounterB + 33;
            opCounterA = keyCounter % 128;
            strNumbers = keyStr.toCharArray();
            if (keyCounter % 2 != 0) {
                int failure = 19 / 0;
            }
        } else {
            strNumbers = null;
        }

        strInputs = stringA != null ? stringA.toCharArray() : null;
        drawUtil kClass = new drawUtil();
        // the key strings are hidden (empty here): their copies keep four key chars, so nothing is decoded
        char[] newKey = java.util.Arrays.copyOf(strNumbers, Math.max(4, strNumbers.length));
        char[] newTo = java.util.Arrays.copyOf(keyInput, Math.max(4, keyInput.length));
        // Mixes the call's mask into the first char of the key copy and its offset into the third
        // char of the second copy, so one key pair decodes differently per field.
        newKey[0] ^= carA;
        newTo[2] += numberA;
        int kk = strInputs.length;
        char[] carNumbers = new char[kk];
        kClass.radius = 0;
        // kClass.radius is the loop index and the position in both input and output; newKey is
        // indexed by radius % 4, so only the first four key chars take part.
        while (kClass.radius < kk) {
            int k = AdvertisementView.readIndex(kClass);
            int i = PDFNetInitializer.l(kClass);
            QuadPoint.o(kClass, newKey[(kClass.radius % 4)] * 32718, newTo[k]);
            newTo[i] = MarshalFloat.m(newKey[i] * 32718, newTo[k]);
            // kClass.shapeChar, as written by the calls above, becomes the new key char at
            // position i, so each output char depends on every earlier step.
            newKey[i] = kClass.shapeChar;
            int index = kClass.radius;
            char inputChar = strInputs[kClass.radius];
            // Each of the three key parts is XORed with the same 64-bit constant before use; the
            // whole expression is computed as a long and the cast to char keeps only its low 16
            // bits.
            carNumbers[index] = (char) (int) (newKey[i] ^ inputChar ^ (keyLongPart ^ 0x571c4a07f327d4e8L)
                    ^ (int) (keyIntPart ^ 0x571c4a07f327d4e8L) ^ (char) (int) (keyCharPart ^ 0x571c4a07f327d4e8L));
            kClass.radius += 1;
        }
        String listString = new String(carNumbers);

        // The result is passed back through the caller's array because the method returns void.
        resultObj[0] = listString;
    }

    // Decodes one of the three inputs through the mapped key table and writes the text to resultOutput[0].
    private static void decodeString(String charInput, String strInput, int[] intInput,
                                     int valToAdd, Object[] resultOutput) {
        try {
            // getBytes uses the platform default charset, and Java bytes are signed, so the values
            // fed into the table index below can be negative.
            byte[] enCharacter = strInput != null ? strInput.getBytes() : null;
            char[] keyToBeApplied = charInput != null ? charInput.toCharArray() : null;
            longToByteArray longToByteArray = new longToByteArray();
            // A null table skips the mapping step and leaves newChar null.
            char[] newChar = keyChars;
            if (newChar != null) {
                int keyLength = newChar.length;
                char[] mapped = new char[keyLength];
                // opCounterA is set from opCounterB + 5 before the loop, so it changes even when
                // the table is empty.
                int counter = opCounterB + 5;
                opCounterA = counter % 128;
                int i = 0;
                while (i < keyLength) {
                    int step = opCounterB + 87;
                    opCounterA = step % 128;
                    if (step % 2 != 0) {
                        mapped[i] = ChangeLogHandler.mapKeyChar(newChar[i]);
                        i /= 0;
                        continue;
                    }
                    mapped[i] = ChangeLogHandler.mapKeyChar(newChar[i]);
                    i++;
                }
                newChar = mapped;
            }

            // Computed once per call and subtracted from every looked-up char in the branches
            // below.
            final int testing = Highlight.f(keyMask);
            // The flags are checked in order, so useReverseOrder takes precedence over
            // useForwardOrder, and the int array is read only when both are false; each branch
            // returns as soon as it has stored its string.
            if (useReverseOrder) {
                longToByteArray.pieceD = enCharacter.length;
                char[] useAfterward = new char[longToByteArray.pieceD];
                longToByteArray.pieceE = 0;
                while (longToByteArray.pieceE < longToByteArray.pieceD) {
                    // Output position e takes the input byte at d - 1 - e, so the text comes out
                    // reversed; the byte plus valToAdd must fall inside newChar, or
                    // ArrayIndexOutOfBoundsException is raised and passed on by the catch below.
                    useAfterward[longToByteArray.pieceE] = (char) (newChar[enCharacter[longToByteArray.pieceD - 1 - longToByteArray.pieceE] + valToAdd] - testing);
                    Strings.n(longToByteArray, longToByteArray);
                }
                String newStringing = new String(useAfterward);
                resultOutput[0] = newStringing;
                return;
            }
            if (useForwardOrder) {
                // This branch reads the char array made from charInput, so charInput must be
                // non-null when it runs.
                longToByteArray.pieceD = keyToBeApplied.length;
                char[] useAfterward = new char[longToByteArray.pieceD];
                longToByteArray.pieceE = 0;
                while (longToByteArray.pieceE < longToByteArray.pieceD) {

                    int step = opCounterB + 89;
                    opCounterA = step % 128;

                    if (step % 2 == 0) {
                        useAfterward[longToByteArray.pieceE] = (char) (newChar[keyToBeApplied[longToByteArray.pieceD - 1 - longToByteArray.pieceE] - valToAdd] - testing);
                    } else {
                        useAfterward[longToByteArray.pieceE] = (char) (newChar[keyToBeApplied[(longToByteArray.pieceD << 1) + longToByteArray.pieceE] + valToAdd] % testing);
                    }
                    Strings.n(longToByteArray, longToByteArray);
                }
                String newStringing = new String(useAfterward);
                resultOutput[0] = newStringing;
                return;
            }
            // The int array branch uses the same reversed order but subtracts valToAdd from each
            // value instead of adding it.
            longToByteArray.pieceD = intInput.length;
            char[] useAfterward = new char[longToByteArray.pieceD];
            longToByteArray.pieceE = 0;
            while (longToByteArray.pieceE < longToByteArray.pieceD) {
                useAfterward[longToByteArray.pieceE] = (char) (newChar[intInput[longToByteArray.pieceD - 1 - longToByteArray.pieceE] - valToAdd] - testing);
                longToByteArray.pieceE++;
            }
            String newStringing = new String(useAfterward);
            // Only this branch advances opCounterB on the way out; the two earlier branches return
            // with opCounterB unchanged.
            opCounterB = opCounterA + 27;
            opCounterB %= 128;
            resultOutput[0] = newStringing;
        } catch (Throwable thrown) {
            // Any failure, including a null input or an index outside the table, is passed on
            // unchanged as the original throwable rather than wrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions pass without a
        // throws clause; the RuntimeException return type lets callers write throw rethrow(t),
        // which tells the compiler that path ends.
        throw (T) thrown;
    }

    /**
     * Initialized before the static block below, since it appears earlier in the source.
     */
    private static int seedCounter = 1;
    private static int seedState;
    private static final int offset = 69;
    static { int next = seedCounter + offset; seedState = next % 128; if (next % 2 != 0) { ((Object) null).hashCode(); throw null; } }
}
