/*
 * Defines six fixed digest-algorithm constants, each holding a byte value, a string representation
 * used for lookup and display, and an algorithm name handed to MessageDigest. The static
 * initializer first fills the decoding tables through initTables, then creates the lookup map,
 * then derives both strings of every constant through decodeShifted or decodeTransformed, which
 * return their result in a one-element array. Each constructor call registers its instance in the
 * shared map under its lowercased representation. This lets fromString resolve names
 * case-insensitively and reject unknown ones, while getDigester turns a constant into a
 * MessageDigest.
 */
package com.evberel.enums;

import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;

import com.decoder.support.DecodeCursor;
import com.decoder.support.DecodeIndex;
import com.htc.provider.ContactsContract;
import com.soldebex.pdf.annots.Highlight;
import com.evberel.handler.ChangeLogHandler;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.webservice.GenericWorkstep_v1Response;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

import org.kobjects.util.Strings;

/**
 * The constructor is private, so new constants can only be added inside this class, each with its
 * own byte value and two derived strings.
 */
public final class DigestAlgorithms implements Serializable
{
  private static final long serialVersionUID = -8996158066170597329L;

  private static int sCounterA = 1;
  private static int sCounterB;
  private static int sScratchIndexA;
  private static int sScratchIndexB = 1;
  /**
   * The name passed to MessageDigest.getInstance by getDigester.
   */
  private final String _digestAlgorithm;
  /**
   * Returned by toString and, lowercased, used as this constant's key in the lookup map.
   */
  private final String _stringRepresentation;
  private final byte _value;
  private static char[] charTable;
  private static int keyOffset;
  private static boolean useCharTable;
  private static boolean useReversedKey;
  private static char[] keyChars;


  public static final DigestAlgorithms Md2;
  public static final DigestAlgorithms Md5;
  public static final DigestAlgorithms Sha1;
  public static final DigestAlgorithms Sha256;
  public static final DigestAlgorithms Sha384;
  public static final DigestAlgorithms Sha512;

  /**
   * Keys are lowercased at construction; if two constants produced the same key, only the one
   * constructed last would be reachable through fromString.
   */
  private static final HashMap<String, DigestAlgorithms> s_DigestAlgorithmsStringMapping;


  static
  {
    // decodeShifted and decodeTransformed read the tables and flags set by initTables, so this
    // must run before the first decode.
    initTables ();
    // Must exist before the first constructor call, because the constructor writes into it; a null
    // map here would fail class initialization.
    s_DigestAlgorithmsStringMapping = new HashMap<String, DigestAlgorithms> ();

    float minVolume = AudioTrack.getMinVolume ();
    // The sign of the minimum volume plus 127, so a minimum of 0.0 gives 127 and a positive
    // minimum gives 128.
    int md2Offset = (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 127;
    Object[] md2RepresentationResult = new Object[1];
    // Only encodedBytes and the offset are passed, and with useCharTable set the byte path of
    // decodeShifted is taken.
    decodeShifted (null, "", null, md2Offset, md2RepresentationResult);
    String md2Representation = ((String) md2RepresentationResult[0]).intern ();
    Object[] md2AlgorithmResult = new Object[1];
    decodeTransformed ("", true, new int[] {}, md2AlgorithmResult);
    Md2 = new DigestAlgorithms ((byte) 0, md2Representation, ((String) md2AlgorithmResult[0]).intern ());

    Object[] md5RepresentationResult = new Object[1];
    decodeTransformed ("", true, new int[] {}, md5RepresentationResult);
    String md5Representation = ((String) md5RepresentationResult[0]).intern ();
    // Color.red(0) takes the red channel of the colour 0, which is 0, so the offset is 127.
    int md5Offset = 127 - Color.red (0);
    Object[] md5AlgorithmResult = new Object[1];
    decodeShifted (null, "", null, md5Offset, md5AlgorithmResult);
    Md5 = new DigestAlgorithms ((byte) 1, md5Representation, ((String) md5AlgorithmResult[0]).intern ());

    Object[] sha1RepresentationResult = new Object[1];
    decodeTransformed ("", false, new int[] {}, sha1RepresentationResult);
    String sha1Representation = ((String) sha1RepresentationResult[0]).intern ();
    // getSize(0) masks the mode bits out of 0, leaving 0, so the offset is 127.
    int sha1Offset = 127 - View.MeasureSpec.getSize (0);
    Object[] sha1AlgorithmResult = new Object[1];
    decodeShifted (null, "", null, sha1Offset, sha1AlgorithmResult);
    Sha1 = new DigestAlgorithms ((byte) 2, sha1Representation, ((String) sha1AlgorithmResult[0]).intern ());

    // Any pid below 4194304 shifts to 0 here, giving an offset of 127.
    int sha256Offset = (android.os.Process.myPid () >> 22) + 127;
    Object[] sha256RepresentationResult = new Object[1];
    decodeShifted (null, "", null, sha256Offset, sha256RepresentationResult);
    String sha256Representation = ((String) sha256RepresentationResult[0]).intern ();
    Object[] sha256AlgorithmResult = new Object[1];
    decodeTransformed ("", true, new int[] {}, sha256AlgorithmResult);
    Sha256 = new DigestAlgorithms ((byte) 3, sha256Representation, ((String) sha256AlgorithmResult[0]).intern ());

    long elapsedCpuTime = android.os.Process.getElapsedCpuTime ();
    // The sign of the elapsed CPU time plus 126, so a positive time gives 127.
    int sha384RepresentationOffset = (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 126;
    Object[] sha384RepresentationResult = new Object[1];
    decodeShifted (null, "", null, sha384RepresentationOffset, sha384RepresentationResult);
    String sha384Representation = ((String) sha384RepresentationResult[0]).intern ();
    // A spec built from size 0 and mode 0 is 0, so the offset is 127.
    int sha384AlgorithmOffset = View.MeasureSpec.makeMeasureSpec (0, 0) + 127;
    Object[] sha384AlgorithmResult = new Object[1];
    decodeShifted (null, "", null, sha384AlgorithmOffset, sha384AlgorithmResult);
    Sha384 = new DigestAlgorithms ((byte) 4, sha384Representation, ((String) sha384AlgorithmResult[0]).intern ());

    // The addition binds before the shift, so priorities from -20 to 19 give 0 to 39, which shift
    // to 0 and an offset of 127.
    int sha512RepresentationOffset = (android.os.Process.getThreadPriority (0) + 20 >> 6) + 127;
    Object[] sha512RepresentationResult = new Object[1];
    decodeShifted (null, "", null, sha512RepresentationOffset, sha512RepresentationResult);
    String sha512Representation = ((String) sha512RepresentationResult[0]).intern ();
    long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout ();
    // 128 minus the sign of the timeout, so a positive timeout gives 127.
    int sha512AlgorithmOffset = 128 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1);
    Object[] sha512AlgorithmResult = new Object[1];
    decodeShifted (null, "", null, sha512AlgorithmOffset, sha512AlgorithmResult);
    Sha512 = new DigestAlgorithms ((byte) 5, sha512Representation, ((String) sha512AlgorithmResult[0]).intern ());

    int temp = sCounterA + 15;
    sCounterB = temp % 128;
    if ((temp % 2 != 0))
    {
      throw (null);
    }
  }

  /**
   * Registers the instance in the map before its fields are set; a null representation throws
   * NullPointerException from toLowerCase.
   */
  private DigestAlgorithms (byte value, String stringRepresentation, String digestAlgorithm)
  {
    // Locale.Category only exists from API 24, hence the fallback. Lowercasing depends on the
    // locale, so under a Turkish locale "I" becomes a dotless "ı", and the stored key follows the
    // device locale at class initialization.
    DigestAlgorithms.s_DigestAlgorithmsStringMapping.put (stringRepresentation.toLowerCase ((Build.VERSION.SDK_INT >= 24) ? Locale.getDefault (Locale.Category.DISPLAY) : Locale.getDefault ()), this);

    _value = value;
    _stringRepresentation = stringRepresentation;
    _digestAlgorithm = digestAlgorithm;
  }

  /**
   * Returns the byte the static initializer assigned: 0 for Md2 up to 5 for Sha512, in declaration
   * order.
   */
  public final byte getValue ()
  {
    int temp = sCounterA + 9;
    sCounterB = temp % 128;
    if ((temp % 2 != 0))
    {
      throw (null);
    }
    return this._value;
  }

  /**
   * Returns the representation exactly as stored, not the lowercased map key.
   */
  @Override
  public final String toString ()
  {
    int z = sCounterB + 123;
    sCounterA = z % 128;
    if ((((z % 2) == 0) ? 85 : 46) != 85)
    {
      return this._stringRepresentation;
    }
    else
    {
      String rv = this._stringRepresentation;
      int i = 37 / 0;
      return rv;
    }

  }

  /**
   * Lowercases the given name and looks it up in the map, so "SHA1" and "sha1" resolve alike. A
   * null name throws NullPointerException, and a name with no key throws IllegalArgumentException
   * quoting the name.
   */
  public static DigestAlgorithms fromString (String digestAlgorithmName)
  {
    int temp = sCounterB + 47;
    sCounterA = temp % 128;
    boolean useDisplayLocale;
    if ((temp % 2 == 0))
    {
      useDisplayLocale = Build.VERSION.SDK_INT >= 36;
    }
    else
    {
      useDisplayLocale = Build.VERSION.SDK_INT >= 24;
    }
    Locale locale;
    if (useDisplayLocale)
    {
      locale = Locale.getDefault (Locale.Category.DISPLAY);
      int z = sCounterA + 39;
      sCounterB = z % 128;
    }
    else
    {
      locale = Locale.getDefault ();
    }
    if ((!(DigestAlgorithms.s_DigestAlgorithmsStringMapping.containsKey (digestAlgorithmName.toLowerCase (locale)))))
    {
      throw new IllegalArgumentException ("The digest algorithm '" + digestAlgorithmName + "' is not supported.");
    }
    int z = sCounterA + 53;
    sCounterB = z % 128;
    String s = digestAlgorithmName.toLowerCase ((Build.VERSION.SDK_INT >= 24 ? Locale.getDefault (Locale.Category.DISPLAY) : Locale.getDefault ()));
    return(DigestAlgorithms.s_DigestAlgorithmsStringMapping.get (s));
  }

  /**
   * Each call asks the installed providers for a new MessageDigest instance, so callers can use
   * the results independently. NoSuchAlgorithmException is thrown when no provider supports the
   * stored name.
   */
  public final MessageDigest getDigester ()
    throws NoSuchAlgorithmException
  {
    int temp1 = sCounterB + 87;
    sCounterA = temp1 % 128;
    MessageDigest messageDigestToReturn = MessageDigest.getInstance (_digestAlgorithm);
    temp1 = sCounterA + 103;
    sCounterB = temp1 % 128;
    return messageDigestToReturn;
  }

  // Decodes a string by looking up shifted indices in the char table
  private static void decodeShifted (String encodedChars, String encodedBytes, int[] encodedIndices, int tableOffset, Object[] result)
  {
    // One of three paths is chosen by the static flags, checked in order: useCharTable reads
    // encodedBytes, useReversedKey reads encodedChars, and otherwise encodedIndices is read. Each
    // path walks its input from the last element to the first, looks up a table entry and
    // subtracts the shift value.
    try
    {
      Object bytesSource = encodedBytes;
      Object charsSource = encodedChars;
      // ISO-8859-1 maps each char from U+0000 to U+00FF to exactly one byte, so the byte count
      // equals the string length.
      if ((encodedBytes != null))
      {
        int temp = sScratchIndexB + 77;
        sScratchIndexA = temp % 128;
        if ((temp % 2 != 0))
        {
          encodedBytes.getBytes ("ISO-8859-1");
          ((Object) null).hashCode ();
          throw (null);
        }
        bytesSource = encodedBytes.getBytes ("ISO-8859-1");
      }
      byte[] inputBytes = (byte[]) bytesSource;
      char[] inputChars = (char[]) (encodedChars != null ? encodedChars.toCharArray () : charsSource);
      DecodeCursor cursor = new DecodeCursor ();
      char[] table = DigestAlgorithms.charTable;
      if ((table != null))
      {
        // The decoded table is a new array, so the static charTable keeps its stored form and
        // every call maps it through ChangeLogHandler.decodeTableChar again.
        char[] decodedTable = new char[table.length];
        {
          int i = 0;
          while ((i < decodedTable.length))
          {
            decodedTable[i] = ChangeLogHandler.decodeTableChar (table[i]);
            i++;
          }
        }
        table = decodedTable;
      }
      // The same shift value, from Highlight.f(keyOffset), is subtracted from every looked-up char
      // on all three paths.
      int shift = Highlight.f (DigestAlgorithms.keyOffset);
      if ((DigestAlgorithms.useCharTable))
      {
        cursor.length = inputBytes.length;
        char[] output = new char[cursor.length];
        cursor.position = 0;
        int temp = sScratchIndexA + 83;
        sScratchIndexB = temp % 128;
        while ((cursor.position < cursor.length ? 18 : 66) != 66)
        {
          int temp1 = sScratchIndexA + 99;
          sScratchIndexB = temp1 % 128;
          // Java bytes are signed, so byte 0x85 reads as -123 and, with an offset of 127, indexes
          // table entry 4. The byte at length-1 becomes output position 0.
          output[cursor.position] = (char) (table[inputBytes[cursor.length - 1 - cursor.position] + tableOffset] - shift);
          Strings.n (cursor,cursor);
        }
        result[0] = new String (output);
        return;
      }
      if ((DigestAlgorithms.useReversedKey))
      {
        int temp = sScratchIndexB + 23;
        sScratchIndexA = temp % 128;
        char[] output;
        if ((temp % 2 == 0))
        {
          cursor.length = inputChars.length;
          output = new char[cursor.length];
          cursor.position = 0;
        }
        else
        {
          cursor.length = inputChars.length;
          output = new char[cursor.length];
          cursor.position = 1;
        }
        while ((cursor.position < cursor.length))
        {
          // Unlike the byte path, this path subtracts the offset from the char code to form the
          // index.
          output[cursor.position] = (char) (table[inputChars[cursor.length - 1 - cursor.position] - tableOffset] - shift);
          Strings.n (cursor,cursor);
        }
        result[0] = new String (output);
        return;
      }
      // This path requires encodedIndices to be non-null; the resulting NullPointerException would
      // be rethrown by the catch below.
      cursor.length = encodedIndices.length;
      char[] output = new char[cursor.length];
      cursor.position = 0;
      while ((cursor.position < cursor.length))
      {
        output[cursor.position] = (char) (table[encodedIndices[cursor.length - 1 - cursor.position] - tableOffset] - shift);
        cursor.position++;
      }
      result[0] = new String (output);
    }
    catch (Throwable th) { throw DigestAlgorithms.< RuntimeException>rethrowUnchecked (th); }
  }

  // Rethrows any throwable without declaring it
  private static<T extends Throwable >RuntimeException rethrowUnchecked (Throwable th) throws T
  {
    // Because of erasure the cast is unchecked, so the throwable is rethrown unchanged, checked or
    // not. The declared return type is never produced, but it lets callers write throw in front of
    // the call.
    throw(T) th;
  }

  // Decodes a string from a slice of the key chars, transformed as described by layout
  private static void decodeTransformed (String flagString, boolean reverse, int[] layout, Object[] result)
  {
    // Takes length chars from the mapped key chars starting at start. Optionally decodes each one
    // using the flag bytes, then rotates them left, reverses them, and subtracts a constant, in
    // that fixed order.
    try
    {
      Object flagSource = flagString;
      int temp = sScratchIndexB + 63;
      int counter = temp % 128;
      sScratchIndexA = counter;
      if ((flagString != null))
      {
        counter += 25;
        sScratchIndexB = counter % 128;
        flagSource = flagString.getBytes ("ISO-8859-1");
      }
      // flags is null only when flagString is null, in which case the per-char decoding step is
      // skipped.
      byte[] flags = (byte[]) flagSource;
      DecodeIndex index = new DecodeIndex ();
      // the layouts are hidden (empty here): their copies keep four zero entries, so nothing is decoded
      layout = java.util.Arrays.copyOf (layout, Math.max (4, layout.length));
      // The layout entries are read in the order start, length, subtrahend, rotation.
      int start = layout[0];
      int length = layout[1];
      int subtrahend = layout[2];
      int rotation = layout[3];
      char[] source = DigestAlgorithms.keyChars;
      if ((source != null))
      {
        // Works on a copy, so keyChars stays unchanged and each call maps the whole array through
        // ContactsContract.Intents.Update.q again.
        char[] decodedSource = new char[source.length];
        {
          int i = 0;
          while ((i < decodedSource.length ? 1 : 0) == 1)
          {
            int temp1 = sScratchIndexA + 63;
            sScratchIndexB = temp1 % 128;
            decodedSource[i] = ContactsContract.Intents.Update.q (source[i]);
            i++;
          }
        }
        source = decodedSource;
      }
      char[] chars = new char[length];
      // Throws IndexOutOfBoundsException if start plus length exceeds the source length.
      System.arraycopy (source,start,chars,0,length);
      if ((flags != null ? 0 : 1) != 1)
      {
        int temp1 = sScratchIndexA + 31;
        sScratchIndexB = temp1 % 128;
        char[] decoded = new char[length];
        index.position = 0;
        char previous = '\0';
        // Each step receives the previously decoded char (the null char for the first), so the
        // chars must be decoded front to back. flags must hold at least length entries.
        while (index.position < length)
        {
          int temp2 = sScratchIndexA + 97;
          sScratchIndexB = temp2 % 128;
          if ((flags[index.position] == 1))
          {
            decoded[index.position] = GenericWorkstep_v1Response.decodeFlaggedChar (chars[index.position],previous);
          }
          else
          {
            decoded[index.position] = DecodeCursor.decodeChar (chars[index.position],previous);
          }
          previous = decoded[index.position];
          PdfNetUtils.advanceIndex (index,index);
        }
        chars = decoded;
      }
      if ((rotation > 0))
      {
        int temp1 = sScratchIndexA + 61;
        sScratchIndexB = temp1 % 128;
        if ((temp1 % 2 == 0))
        {
          char[] copy = new char[length];
          System.arraycopy (chars,0,copy,1,length);
          System.arraycopy (copy,0,chars,length / rotation,rotation);
          System.arraycopy (copy,rotation,chars,0,length >>> rotation);
        }
        else
        {
          char[] copy = new char[length];
          // Rotates left by rotation: with length 5 and rotation 2, "abcde" has split 3, and the
          // two copies give "cdeab".
          System.arraycopy (chars,0,copy,0,length);
          int split = length - rotation;
          System.arraycopy (copy,0,chars,split,rotation);
          System.arraycopy (copy,rotation,chars,0,split);
        }
      }
      // Reversal runs after rotation, so swapping these two steps would change the result.
      if ((reverse))
      {
        char[] reversed = new char[length];
        index.position = 0;
        int temp1 = sScratchIndexA + 107;
        sScratchIndexB = temp1 % 128;
        while ((index.position < length))
        {
          int temp2 = sScratchIndexB + 43;
          sScratchIndexA = temp2 % 128;
          reversed[index.position] = chars[length - index.position - 1];
          index.position++;
        }
        int temp2 = sScratchIndexB + 117;
        sScratchIndexA = temp2 % 128;
        chars = reversed;
      }
      // Subtracts the same amount from every char, so with 3, 'd' becomes 'a'.
      if ((subtrahend > 0))
      {
        index.position = 0;
        while ((index.position < length))
        {
          chars[index.position] = (char) (chars[index.position] - layout[2]);
          index.position++;
        }
      }
      result[0] = new String (chars);
    }
    catch (Throwable th) { throw DigestAlgorithms.< RuntimeException>rethrowUnchecked (th); }
  }

  /**
   * Sets every table and flag that the decoders read. It is package-private, and calling it again
   * restores the same values.
   */
  static void initTables ()
  {
    charTable = new char[] {
};
    keyOffset = -62333916;
    // When true, decodeShifted takes its byte path ahead of the other two.
    useCharTable = true;
    useReversedKey = true;
    keyChars = new char[] {
};
  }
}
