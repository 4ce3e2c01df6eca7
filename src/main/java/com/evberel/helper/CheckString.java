package com.evberel.helper;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.d.e.HtcPaintingUtil;
import com.soldebex.pdf.annots.TextMarkup;
import com.evberel.significantTransportProtocol.content.SignedInt64DataType;

import org.jdom2.Verifier;

public final class CheckString {
   // matches every character that is not allowed in a file name
   private final static String regex4InvalidFilenameChars = "[^A-Z a-z0-9._äöüÄÖÜ-]";

   /**
    * Not final; decryptString mixes it with a fixed constant for every character, so changing it
    * changes every decoded value.
    */
   private static long xorKey = -2848812976148470533L;

   /**
    * filename must be non-null. Example: "a/b?.pdf" loses '/' and '?' and becomes "ab.pdf", while
    * "???" strips to "" and becomes "document.pdf". A name with no invalid characters, even "", is
    * returned as is.
    */
   public static String replaceInvalidFilenameString(String filename)
   {
      if (filename.matches(".*" + regex4InvalidFilenameChars + ".*"))
      {
         filename = filename.replaceAll(regex4InvalidFilenameChars, "");
         if ((filename == null) || (filename.equals("")))
            filename = "document.pdf";
      }
      return filename;
   }

   /**
    * Returns true for null and for "false" or "RAW" in any case, e.g. "Raw"; any other value such
    * as "doc.pdf" gives false.
    */
   public static boolean check4UnusableAttachmentFilename (String attachmentFilename)
   {
      if ((attachmentFilename != null)
            && (!attachmentFilename.equalsIgnoreCase("false"))
            && (!attachmentFilename.equalsIgnoreCase("RAW")))
      {
         return false;
      }
      return true;
   }

   /** Kontrolliert, ob der Host Teil eines URLs (urlToCheck) der selbe wie im baseURL ist.*/
   public static boolean compareServerFromUrls(String baseUrl, String urlToCheck)
   {
      if (baseUrl == null) {
         return false;
      }
      if (urlToCheck == null) {
         return false;
      }

      String serverBaseUrl = null;
      String[] splitPos = baseUrl.split(":");
      if ((splitPos.length > 1) && ((splitPos = splitPos[1].split("/")).length > 2))
         serverBaseUrl = splitPos[2];

      String serverHostUrl = null;
      if (((splitPos = urlToCheck.split(":")).length > 1) && ((splitPos = splitPos[1].split("/")).length > 2))
         serverHostUrl = splitPos[2];

      if ((serverBaseUrl == null) || (serverBaseUrl.equalsIgnoreCase("")) || (serverHostUrl == null) || (serverHostUrl.equalsIgnoreCase("")))
         return false;
      else if (!serverBaseUrl.equalsIgnoreCase(serverHostUrl))
         return false;

      return true;
   }

   /** Überprüft, ob ein String (oder nicht) eine bestimmte Mindestlänge erfüllt. Wenn nicht, wird die Länge mit Punkten aufgefüllt.*/
   public static String check4MinimumLength (String inputString, int minimumLength)
   {
      if (inputString == null)
      {
         return null;
      }
      else if (inputString.length() >= minimumLength)
      {
         return inputString;
      }

      StringBuilder stringBuilder = new StringBuilder(inputString);
      while (stringBuilder.length() < minimumLength)
      {
         stringBuilder.append(".");
      }
      return stringBuilder.toString();
   }

   public static String createUrlPre (String protocol, String hostname, int port, String path)
   {
      if ((hostname == null) || (hostname.equals("")))
         return null;
      else if ((protocol == null) || (protocol.length() == 0))
      {
         Object[] decrypted = new Object[1];
         // The second argument seeds the decoder's cursorX; the decoded text comes back in
         // decrypted[0].
         decryptString("\u9e7a\uddc9\u1938\u556f", Color.red(0) + 17327, decrypted);
         protocol = ((String) decrypted[0]).intern();
      }

      if (path == null)
      {
         path = "";
      }
      return protocol + "://"
            + hostname
            + (port > 0 ? ":" + String.valueOf(port) : "")
            + addSlash2Path(path)
            + "/WorkstepController.";
   }

   public static Bundle splitUrlPre (String urlToSplit, String urlBase4missingInformation)
   {
      if (urlToSplit == null)
      {
         return null;
      }

      String[] urlToSplitParts = urlToSplit.split("/");
      String[] baseUrlParts = urlBase4missingInformation.split("/");

      String serviceName = (urlToSplitParts.length > 0) ? urlToSplitParts[0] : baseUrlParts[0];
      String[] subParts = serviceName.split(":");
      String protocol = subParts[0];

      String host;
      String portString = "";
      // Fewer than three parts means no host segment, so the host comes from the base URL's third
      // part.
      if (urlToSplitParts.length > 2)
      {
         subParts = urlToSplitParts[2].split(":");
         if (subParts.length > 0)
         {
            host = subParts[0];
            portString = subParts.length > 1 ? subParts[1] : "";
         }
         else
         {
            host = baseUrlParts[2];
         }
      }
      else
      {
         host = baseUrlParts[2];
      }

      String simpleWorkerPath = "";
      if (urlToSplitParts.length > 4)
      {
         simpleWorkerPath = urlToSplitParts[3];
      }
      else if (urlToSplitParts.length <= 0)
      {
         if (baseUrlParts.length > 3)
            simpleWorkerPath = baseUrlParts[3];
      }
      Bundle returnBundle = new Bundle();
      returnBundle.putString("path", simpleWorkerPath);
      returnBundle.putString("server", host);
      returnBundle.putString("port", portString);
      returnBundle.putString("protocol", protocol);
      return returnBundle;
   }

   public static String check4XMLCharacters (String arbitraryString)
   {
      // JDOM's checkCharacterData returns null when every character is legal, otherwise a reason
      // text.
      String s = Verifier.checkCharacterData(arbitraryString);
      if (s == null)
      {
         return arbitraryString; // return the unmodified object
      }

      // replace every invalid character by a blank
      char[] charArray = arbitraryString.toCharArray();
      for (int i = 0; i < charArray.length; i = i + 1)
      {
         if (!(Verifier.isXMLCharacter(charArray[i])))
         {
            SIGNificantLog.w("Significant",
                  new StringBuilder("invalid XML character ").append(charArray[i]).append(" gefunden!").toString());
            charArray[i] = ' ';
         }
      }
      return String.valueOf(charArray);
   }

   public static boolean isNullOrEmpty (String string)
   {
      return (string == null) || (string.length() == 0);
   }

   public static boolean isNullOrEmptyOrOnlyWhiteSpace (String string)
   {
      // isBlank treats a string of only whitespace, such as "  \t", as blank, as well as "".
      return string == null || string.isBlank();
   }

   /**
    * Example: "api" becomes "/api"; null, "", "/" and "/api" are returned unchanged.
    */
   public static String addSlash2Path (String path)
   {
      if (path != null)
      {
         if (!TextUtils.isEmpty(path) && !path.equals("/") && !path.startsWith("/"))
            path = "/".concat(String.valueOf(path));
      }
      return path;
   }

   // decodes an obfuscated string literal, the result is stored in out[0]
   private static void decryptString(
         String cipherText,
         int value,
         Object[] out)
   {
      // cipherText must be non-null, since its length is read below.
      char[] cipherChars = cipherText != null ? cipherText.toCharArray() : null;
      // One helper object carries both counters: cursorX holds the seed, and cursorY serves as the
      // index for both loops.
      HtcPaintingUtil helpStuff = new HtcPaintingUtil();
      helpStuff.cursorX = value;
      int length = cipherChars.length;
      long[] decXor = new long[length];
      helpStuff.cursorY = 0;
      while (helpStuff.cursorY < cipherChars.length) {
         // Each cipher character is decoded with the helper's state, then XORed with xorKey
         // combined with the fixed constant.
         decXor[helpStuff.cursorY] = SignedInt64DataType.decodeChar(cipherChars[helpStuff.cursorY], helpStuff, helpStuff)
               ^ (xorKey ^ 0x21200f17e2aa3ae9L);
         // cursorY changes only through this call, so the loop ends only if the call advances it.
         TextMarkup.u(helpStuff, helpStuff);
      }
      char[] clearChars = new char[length];
      helpStuff.cursorY = 0;
      while (helpStuff.cursorY < cipherChars.length) {
         // The cast keeps the low 16 bits of each decoded long as the output character.
         clearChars[helpStuff.cursorY] = (char) (int) decXor[helpStuff.cursorY];
         TextMarkup.u(helpStuff, helpStuff);
      }
      out[0] = new String(clearChars);
   }
}
