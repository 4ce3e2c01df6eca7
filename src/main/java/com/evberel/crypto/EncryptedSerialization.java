/*
 * Stores a Serializable object in encrypted form and reads it back from a file. writeObject
 * serializes the object into memory and encrypts the bytes through a CipherOutputStream onto the
 * caller's ObjectOutputStream, using the key from Helper.g1tu() and an IV that getIv builds from
 * the password. readObject first tries readObjectNew, which decrypts the whole stream and
 * deserializes the plaintext, and falls back to readObjectOld, which unseals a SealedObject, only
 * when the first attempt yields null. The algorithm and transformation names given to the JCA
 * factories come from decodeString at run time, and that method carries static rolling indices
 * from one call to the next.
 */
package com.evberel.crypto;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoding.state.DecoderState;
import com.evberel.dataTypes.FaultyLoadedWorksteps;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.result.GetProfileInformationResult;

import exceptions.WebServiceSoapFaultException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Class for storing and getting stored objects in encrypted form.
 */
public class EncryptedSerialization {

    /**
     * Initialization vector to use for encryption
     *
     * @param password the password the vector is derived from
     * @return the initialization vector in byte array format
     */
    private static byte[] getIv(String password) {
        // The IV length and every index below are lengths of Mappings strings reduced modulo 32,
        // so each lies between 0 and 31; an index past the end of either array throws
        // ArrayIndexOutOfBoundsException.
        byte[] allBytes = new byte[Mappings.byteCountToUse.length() % 32];
        // getBytes() uses the platform default charset, so for non-ASCII passwords the source
        // bytes depend on that charset.
        byte[] passwordBytes = password.getBytes();

        // Sixteen positions are filled; the sources alternate between the byteId00 to byteId07
        // fields and the byteId15 down to byteId08 fields.
        allBytes[Mappings.byteIv00.length() % 32] = passwordBytes[Mappings.byteId00.length() % 32];
        allBytes[Mappings.byteIv01.length() % 32] = passwordBytes[Mappings.byteId15.length() % 32];
        allBytes[Mappings.byteIv02.length() % 32] = passwordBytes[Mappings.byteId01.length() % 32];
        allBytes[Mappings.byteIv03.length() % 32] = passwordBytes[Mappings.byteId14.length() % 32];
        allBytes[Mappings.byteIv04.length() % 32] = passwordBytes[Mappings.byteId02.length() % 32];
        allBytes[Mappings.byteIv05.length() % 32] = passwordBytes[Mappings.byteId13.length() % 32];
        allBytes[Mappings.byteIv06.length() % 32] = passwordBytes[Mappings.byteId03.length() % 32];
        allBytes[Mappings.byteIv07.length() % 32] = passwordBytes[Mappings.byteId12.length() % 32];
        allBytes[Mappings.byteIv08.length() % 32] = passwordBytes[Mappings.byteId04.length() % 32];
        allBytes[Mappings.byteIv09.length() % 32] = passwordBytes[Mappings.byteId11.length() % 32];
        allBytes[Mappings.byteIv10.length() % 32] = passwordBytes[Mappings.byteId05.length() % 32];
        allBytes[Mappings.byteIv11.length() % 32] = passwordBytes[Mappings.byteId10.length() % 32];
        allBytes[Mappings.byteIv12.length() % 32] = passwordBytes[Mappings.byteId06.length() % 32];
        allBytes[Mappings.byteIv13.length() % 32] = passwordBytes[Mappings.byteId09.length() % 32];
        allBytes[Mappings.byteIv14.length() % 32] = passwordBytes[Mappings.byteId07.length() % 32];
        allBytes[Mappings.byteIv15.length() % 32] = passwordBytes[Mappings.byteId08.length() % 32];

        // Any position the assignments above do not write stays zero.
        return allBytes;
    }

    /**
     * Closing cipherStream in the finally block also closes out, so the caller gets a closed
     * stream back.
     */
    public static void writeObject(Serializable objectToSerialize, ObjectOutputStream out, String aPassword) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, InvalidParameterSpecException, InvalidAlgorithmParameterException {
        // Both read paths decrypt with Helper.g1tu() as well, so the writer and the readers must
        // get the same key.
        SecretKey key = Helper.g1tu();
        // The readers pass the password through the same minimum-length check with 16, so all
        // three paths derive the same IV from the same input.
        String password = CheckString.check4MinimumLength(aPassword, 16);
        byte[] iv = getIv(password);

        String n, c;
        // n names the algorithm for AlgorithmParameters; the same name has to come out in
        // readObjectNew and readObjectOld for their parameters to match.
        n = decodeString(-378006481 - Color.red(0), (short) (TextUtils.getOffsetBefore("", 0) - 48), (byte) (25 - android.os.Process.getGidForName("")), -35 - TextUtils.lastIndexOf("", '0', 0), (ViewConfiguration.getScrollBarSize() >> 8) + 1751755578).intern();

        // Erzeuge hierzu einen Parameterspec erzeugen
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        AlgorithmParameters params = AlgorithmParameters.getInstance(n);
        // init throws InvalidParameterSpecException if an IV spec does not fit the named
        // algorithm.
        params.init(paramSpec);

        // c is the cipher transformation string passed to Cipher.getInstance.
        c = decodeString(KeyEvent.keyCodeFromString("") - 378006481, (short) (Color.green(0) - 16), (byte) (Long.compare(ViewConfiguration.getGlobalActionKeyTimeout(), 0L) + 48), -17 - (ViewConfiguration.getMinimumFlingVelocity() >> 16), Long.compare(ExpandableListView.getPackedPositionForChild(0, 0), 0L) + 1751755581).intern();

        // Erzeuge ein Chiffre
        Cipher cipher = Cipher.getInstance(c);
        // Passing params fixes the IV instead of letting the cipher choose one, which lets readers
        // rebuild it from the password alone.
        cipher.init(Cipher.ENCRYPT_MODE, key, params);

        // Hole einen Stream
        CipherOutputStream cipherStream = new CipherOutputStream(out, cipher);

        // The object is serialized into memory first so the whole plaintext goes to the cipher in
        // a single write.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(bout);
            oos.writeObject(objectToSerialize);
            oos.flush();
            // reset clears the stream's back-reference table; the bytes are already flushed into
            // bout by then.
            oos.reset();

            byte[] myDataByte = bout.toByteArray();

            // The cipher emits its final block only when cipherStream is closed in the finally
            // block, not at this write.
            cipherStream.write(myDataByte);
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError is logged and reported to the caller as an IOException, since
            // out may hold incomplete data.
            SIGNificantLog.w("EncryptedSerialization - writeObject; OutOfMemoryError", e);
            throw new IOException("EncryptedSerialization - writeObject; OutOfMemoryError", e);
        } finally {
            // bout and oos are closed before cipherStream, whose close finishes the encryption and
            // closes out.
            GeneralUtils.closeQuietly(bout);
            GeneralUtils.closeQuietly(oos);
            GeneralUtils.closeQuietly(cipherStream);
        }
    }

    public static Serializable readObject(File file, String aPassword) {
        // Both flags false: read failures are logged as warnings and an OutOfMemoryError is never
        // rethrown.
        return readObject(file, aPassword, false, false);
    }

    /**
     * Returns null when neither format can be read; exceptions are caught and logged here, and
     * only an OutOfMemoryError can leave, when restoreFailedRethrow is set.
     */
    public static Serializable readObject(File file, String aPassword, boolean restoreFailedAsError, boolean restoreFailedRethrow) {
        Serializable result = null;
        Exception exceptionNewVersion = null;
        try {
            result = readObjectNew(file, aPassword);
        } catch (OutOfMemoryError e) {
            LogReadObjectError("EncryptedSerialization - readObjectNew failed; OutOfMemoryError: ", e, restoreFailedAsError, restoreFailedRethrow);
        } catch (Exception e) {
            // The new-format exception is kept and logged only if the old format also fails, so a
            // successful fallback read hides it.
            exceptionNewVersion = e;
        }
        // A null result from readObjectNew itself, not only a failure, also triggers the
        // old-format attempt.
        if (result == null) {
            FileInputStream fileStream = null;
            ObjectInputStream objectStream = null;
            try {
                fileStream = new FileInputStream(file);
                // The old format is an object stream whose first object is a SealedObject.
                objectStream = new ObjectInputStream(fileStream);

                result = readObjectOld(objectStream, aPassword);
            } catch (OutOfMemoryError e) {
                LogReadObjectError("EncryptedSerialization - readObjectOld failed; OutOfMemoryError: ", e, restoreFailedAsError, restoreFailedRethrow);
            } catch (Exception e) {
                // Old-format exceptions are logged at once, unlike the new-format one held above.
                LogReadObjectError("EncryptedSerialization - readObjectOld failed; Exception: ", e, restoreFailedAsError);
            } finally {
                GeneralUtils.closeQuietly(fileStream);
                GeneralUtils.closeQuietly(objectStream);
            }
        }
        if ((result == null) && (exceptionNewVersion != null)) {
            // in case both versions of reading the saved file have failed let's log the relevant exception
            LogReadObjectError("EncryptedSerialization - readObjectNew failed; Exception: ", exceptionNewVersion, restoreFailedAsError);
        }
        // null means no object came from either format.
        return result;
    }

    /**
     * restoreFailedAsError only selects the log level; nothing is rethrown for ordinary
     * exceptions.
     */
    private static void LogReadObjectError(String logText, Exception e, boolean restoreFailedAsError) {
        if (restoreFailedAsError) {
            SIGNificantLog.e(logText + e.getMessage(), e);
        } else {
            SIGNificantLog.w(logText + e.getMessage(), e);
        }
    }

    /**
     * OutOfMemoryError is an Error, not an Exception, so it needs its own overload to be rethrown
     * unchanged.
     */
    private static void LogReadObjectError(String logText, OutOfMemoryError e, boolean restoreFailedAsError, boolean restoreFailedRethrow) {
        if (restoreFailedAsError) {
            SIGNificantLog.e(logText + e.getMessage(), e);
        } else {
            SIGNificantLog.w(logText + e.getMessage(), e);
        }
        if (restoreFailedRethrow) {
            // Rethrowing from the new-format handler skips the old-format fallback entirely.
            throw e;
        }
    }

    /**
     * Reads the layout produced by writeObject: an object stream header followed by encrypted
     * block data.
     */
    private static Serializable readObjectNew(File file, String aPassword) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidParameterSpecException, InvalidAlgorithmParameterException, ClassNotFoundException {
        Serializable result;
        String password = CheckString.check4MinimumLength(aPassword, 16);
        byte[] iv = getIv(password);

        String n, c;
        n = decodeString(-378006481 - (KeyEvent.getMaxKeyCode() >> 16), (short) ((ViewConfiguration.getWindowTouchSlop() >> 8) - 48), (byte) (26 - (ViewConfiguration.getMinimumFlingVelocity() >> 16)), TextUtils.indexOf("", "") - 34, 1751755578 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)).intern();

        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        AlgorithmParameters params = AlgorithmParameters.getInstance(n);
        params.init(paramSpec);

        c = decodeString(Color.argb(0, 0, 0, 0) - 378006481, (short) ((ViewConfiguration.getJumpTapTimeout() >> 16) - 16), (byte) (49 - View.getDefaultSize(0, 0)), Gravity.getAbsoluteGravity(0, 0) - 17, KeyEvent.normalizeMetaState(0) + 1751755580).intern();

        Cipher cipher = Cipher.getInstance(c);
        // Uses the same key, IV and transformation as writeObject, with DECRYPT_MODE.
        cipher.init(Cipher.DECRYPT_MODE, Helper.g1tu(), params);

        ObjectInputStream objectStream = null;
        InputStream fileStream = null;
        InputStream cipherStream = null;
        ByteArrayOutputStream decryptedStream = null;
        ByteArrayInputStream bais = null;

        try {
            fileStream = new FileInputStream(file);
            // The ObjectInputStream consumes the stream header; its read calls then return the
            // block-data bytes that writeObject's CipherOutputStream wrote.
            objectStream = new ObjectInputStream(fileStream);

            cipherStream = null;

            decryptedStream = new ByteArrayOutputStream();

            int len;
            byte[] buffer = new byte[1024];
            cipherStream = new CipherInputStream(objectStream, cipher);
            // Reads 1024-byte chunks until read returns -1, holding the whole plaintext in memory
            // before deserializing.
            while ((len = cipherStream.read(buffer)) >= 0) {
                decryptedStream.write(buffer, 0, len);
            }

            // The commons-lang3 deserializer turns the collected plaintext back into an object.
            result = (Serializable) SerializationUtils.deserialize(decryptedStream.toByteArray());

            return result;
        } catch (NoClassDefFoundError e) {
            // read the decrypted bytes with a plain ObjectInputStream instead
            try {
                bais = new ByteArrayInputStream(decryptedStream.toByteArray());
                // Reassigning objectStream means the outer finally closes this in-memory stream;
                // fileStream is still closed on its own.
                objectStream = new ObjectInputStream(bais);
                result = (Serializable) objectStream.readObject();
            } finally {
                GeneralUtils.closeQuietly(bais);
            }

            return result;
        } finally {
            // cipherStream wraps objectStream, which wraps fileStream, so closing any of them
            // reaches the file.
            GeneralUtils.closeQuietly(cipherStream);
            GeneralUtils.closeQuietly(fileStream);
            GeneralUtils.closeQuietly(objectStream);
        }
    }

    /**
     * The caller's stream must be positioned at a SealedObject; anything else fails the cast and
     * throws ClassCastException.
     */
    private static Serializable readObjectOld(ObjectInputStream objectStream, String aPassword) throws IOException, ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidParameterSpecException, InvalidAlgorithmParameterException {
        Serializable result = null;
        String password = CheckString.check4MinimumLength(aPassword, 16);
        byte[] iv = getIv(password);

        String n, c;
        // n is the parameter algorithm name for the old format.
        n = decodeString(Long.compare(SystemClock.uptimeMillis(), 0L) - 378006482, (short) (-16777264 - Color.rgb(0, 0, 0)), (byte) (26 - View.MeasureSpec.makeMeasureSpec(0, 0)), -34 - Gravity.getAbsoluteGravity(0, 0), (android.os.Process.myTid() >> 22) + 1751755578).intern();
        // Erzeuge hierzu einen Parameterspec erzeugen
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        AlgorithmParameters params = AlgorithmParameters.getInstance(n);
        params.init(paramSpec);

        float complexValue = TypedValue.complexToFloat(0);
        // c is the cipher transformation for the old format; a different name here would make the
        // unsealing below fail.
        c = decodeString(KeyEvent.keyCodeFromString("") - 378006481, (short) (-15 - Long.compare(SystemClock.elapsedRealtimeNanos(), 0L)), (byte) (49 - KeyEvent.normalizeMetaState(0)), TextUtils.lastIndexOf("", '0') - 16, 1751755580 - (complexValue > 0.0F ? 1 : complexValue == 0.0F ? 0 : -1)).intern();

        Cipher cipher = Cipher.getInstance(c);
        cipher.init(Cipher.DECRYPT_MODE, Helper.g1tu(), params);

        try {
            // readUnshared reads the SealedObject without keeping a back-reference to it.
            SealedObject sealedObject = (SealedObject) objectStream.readUnshared();
            // getObject(cipher) decrypts the sealed content and deserializes it in one step.
            result = (Serializable) sealedObject.getObject(cipher);
        } catch (OutOfMemoryError e) {
            SIGNificantLog.w("EncryptedSerialization - readObjectOld; OutOfMemoryError", e);
            // An OutOfMemoryError here is logged and turned into null, so the caller's
            // OutOfMemoryError handler and its rethrow flag never see it.
            return null;
        }

        return result;
    }

    /**
     * Both rolling indices are static and rewritten by every decodeString call, always modulo 128,
     * so they stay between 0 and 127 and carry state from one call to the next.
     */
    private static int rollingIndexA = 0;
    private static int rollingIndexB = 1;

    /**
     * The seeds are combined with decodeString's arguments to choose lengths and table positions.
     */
    private static int seedA = -1550879182;
    private static int seedB = 874062545;
    private static int seedC = -1257727483;

    private static short[] shortTable;
    /**
     * Twenty-three encoded entries that decodeString reads to build its strings.
     */
    private static byte[] byteTable = new byte[]{83, 89, -49, 83, 83, 86, 85, 39, 47, -14, 38, -50, -51, 55, -6, 87,
            -55, 34, -22, 88, 82, 23, 23};

    // decodes one of the encoded strings held in the tables above
    private static String decodeString(int mag, short name, byte artist, int album, int track) {
        // The output is built character by character in resultBuilder, with state holding the
        // running index, counter and previous character.
        DecoderState state = new DecoderState();
        StringBuilder resultBuilder = new StringBuilder();
        // number becomes the count of characters to produce; the value -1 means the count is read
        // from byteTable instead.
        int number = GetProfileInformationResult.mixValues(album, seedA);
        boolean nestedBody = -1 == number;
        if (nestedBody) {
            byte[] bytes = byteTable;
            if (bytes != null) {
                int length = bytes.length;
                byte[] transformed = new byte[length];
                for (int i = 0; i < length; i++) {
                    transformed[i] = FaultyLoadedWorksteps.transformByte(bytes[i]);
                }
                bytes = transformed;
            }
            if (bytes != null) {
                // The table-derived count is cast to byte, so it can be at most 127.
                number = (byte) ((byte) (int) (byteTable[GetProfileInformationResult.mixValues(track, seedB)] ^ 0xc9d4d0eda38f7617L)
                        + (int) (seedA ^ 0xc9d4d0eda38f7617L));
            } else {
                number = (short) ((short) (int) (shortTable[track + (int) (seedB ^ 0xc9d4d0eda38f7617L)]
                        ^ 0xc9d4d0eda38f7617L) + (int) (seedA ^ 0xc9d4d0eda38f7617L));
            }
        }
        // A count of zero or less returns an empty string.
        if (number > 0) {
            int counter = rollingIndexB + 29;
            rollingIndexA = counter % 128;
            int idx;
            int offset;
            // The parity of the rolling counter picks which formula sets the starting table index.
            if (counter % 2 != 0) {
                idx = (track * number >> 2) * (int) (seedB & 0xc9d4d0eda38f7617L);
                offset = nestedBody ? 1 : 0;
            } else {
                idx = track + number - 2 + (int) (seedB ^ 0xc9d4d0eda38f7617L);
                offset = nestedBody ? 1 : 0;
            }
            // countC is the starting index into byteTable; it moves backward as characters are
            // produced.
            state.countC = idx + offset;
            ((StringBuilder) WebServiceSoapFaultException.startDecoding(state, mag, seedC, resultBuilder)).append(state.charD);
            // After the call to WebServiceSoapFaultException.startDecoding, state.charD is the
            // first character appended; charA keeps it as the base for the next one.
            state.charA = state.charD;
            byte[] localBytes = byteTable;
            if (localBytes != null) {
                int length = localBytes.length;
                byte[] decodedBytes = new byte[length];
                int i = 0;
                while (i < length) {
                    int previous = rollingIndexA;
                    int next = previous + 29;
                    rollingIndexB = next % 128;
                    if (next % 2 == 0) {
                        decodedBytes[i] = (byte) (int) (localBytes[i] + -3903265257953462761L);
                        i %= 1;
                    } else {
                        decodedBytes[i] = (byte) (int) (localBytes[i] ^ 0xc9d4d0eda38f7617L);
                        i++;
                    }
                    previous += 55;
                    rollingIndexB = previous % 128;
                }
                localBytes = decodedBytes;
            }
            boolean specialEncode;
            if (localBytes != null) {
                int next = rollingIndexB + 95;
                rollingIndexA = next % 128;
                specialEncode = true;
            } else {
                specialEncode = false;
            }
            // countE starts at 1 because the first character is already in the builder, so number
            // characters are produced in total.
            state.countE = 1;
            while (state.countE < number) {
                int next = rollingIndexA + 73;
                rollingIndexB = next % 128;
                if (specialEncode) {
                    // The long constant is cut to an int and then a byte, so only its low eight
                    // bits act on the entry; countC-- reads the table backward and throws
                    // ArrayIndexOutOfBoundsException once it passes index 0.
                    byte encodedByte = (byte) (int) (byteTable[state.countC--] ^ 0xc9d4d0eda38f7617L);
                    // Each character is the previous one plus ((byte)(entry + name) ^ artist), so
                    // every character depends on all before it; for example, with a previous char
                    // of 65, an entry of 3, a name of 2 and an artist of 1, (3 + 2) ^ 1 = 4 gives
                    // 69.
                    state.charD = (char) (state.charA + ((byte) (encodedByte + name) ^ artist));
                } else {
                    short encodedShort = (short) (int) (shortTable[state.countC--] ^ 0xc9d4d0eda38f7617L);
                    state.charD = (char) (state.charA + ((short) (encodedShort + name) ^ artist));
                }
                resultBuilder.append(state.charD);
                state.charA = state.charD;
                state.countE++;
            }
        }
        // The builder holds the first character plus number - 1 more.
        return resultBuilder.toString();
    }
}
