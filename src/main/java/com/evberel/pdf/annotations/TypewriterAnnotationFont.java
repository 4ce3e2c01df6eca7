/*
 * Holds the style of a typewriter annotation (packed ARGB text color, family name, size, bold and
 * italic flags) and turns it into PDF objects for a PDFDoc. toTrueCIDFont embeds a TrueType font
 * read from an app raw resource, toFont picks a numbered base font from family and style, and
 * getColorPt scales the color to 0..1 components. Both font methods create a font first, then scan
 * the document's cross-reference table for an embedded font with the same name and buffer size and
 * return that instead. The dictionary key for that scan comes from decodeString. Every getter and
 * setter also updates the static counters, so they are shared by all instances.
 */
package com.evberel.pdf.annotations;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;

import com.strings.cipher.CipherState;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.Font;
import com.soldebex.pdf.PDF2WordModule;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.sdf.DictIterator;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.SDFDoc;
import com.evberel.helper.AppContext;
import com.evberel.helper.Fonts;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.ColorPickerDialog;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;

import java.io.InputStream;

public class TypewriterAnnotationFont {

	// call counters; their parity selects deliberately failing paths in the methods below
	private static int sScratchIndexA;
	private static int sScratchIndexB;
	private static int sLastState;
	private static int sStateIndex;
	/**
	 * Packed Android ARGB int, split into channels by getColorPt.
	 */
	private int mTextColor;
	/**
	 * Compared case-insensitively against the font_familynameValuesArray entries in toFont, and
	 * passed to Fonts.getFontResId in toTrueCIDFont.
	 */
	private String mFontFamilyName;
	/**
	 * Only read through getFontSize; neither font method nor getColorPt uses it.
	 */
	private double mFontSize;
	private boolean mFontStyleBold;
	private boolean mFontStyleItalic;

	/**
	 * Masked subkeys used by decodeString.
	 */
	private static int[] sKeyTable;

	static {
		// sScratchIndexA and sStateIndex keep the default 0; these two start at 1.
		sScratchIndexB = 1;
		sLastState = 1;

		// Eighteen masked entries: decodeString uses the first sixteen as round keys and the last
		// two for the final XORs.
		int[] keyTableEncoded = new int[] {-2048076314, -1765084685, 1228078725, 1422873901, 1238726684, 1249636196, -890336200, 728454260, 1793788863, 449668226, -501018144, 966708855, 828462587, -1216098821, -1106544445, -348373996, 1223654166, 1044560758};
		sKeyTable = keyTableEncoded;
	}

	/**
	 * Stores the values as given, without checks; a null family name makes toFont throw at its
	 * first comparison.
	 */
	public TypewriterAnnotationFont(int pTextColor, String pFontFamilyName, double pFontSize, boolean pFontStyleBold, boolean pFontStyleItalic) {
		mTextColor = pTextColor;
		mFontFamilyName = pFontFamilyName;
		mFontSize = pFontSize;
		mFontStyleBold = pFontStyleBold;
		mFontStyleItalic = pFontStyleItalic;
	}

	public int getTextColor() {
		sLastState = (sStateIndex + 27) % 128;
		int textColor = mTextColor;
		sStateIndex = (sLastState + 69) % 128;
		return textColor;
	}

	public void setTextColor(int pTextColor) {
		sStateIndex = (sLastState + 45) % 128;
		mTextColor = pTextColor;
		if (sStateIndex % 2 != 0) {
			throw null;
		}
		sLastState = (sStateIndex + 111) % 128;
		if (sLastState % 2 == 0) {
			int trap = 77 / 0;
		}
	}

	public String getFontFamilyName() {
		int lastState = sLastState;
		sStateIndex = (lastState + 55) % 128;
		String string = mFontFamilyName;
		if (sStateIndex % 2 != 0) {
			int trap = 73 / 0;
		}
		sStateIndex = (lastState + 121) % 128;
		return string;
	}

	public void setFontFamilyName(String pFontFamilyName) {
		sStateIndex = (sLastState + 39) % 128;
		mFontFamilyName = pFontFamilyName;
		sLastState = (sStateIndex + 115) % 128;
		if (sLastState % 2 == 0) {
			throw null;
		}
	}

	public double getFontSize() {
		sStateIndex = (sLastState + 115) % 128;
		double d = mFontSize;
		if (sStateIndex % 2 != 0) {
			int trap = 86 / 0;
		}
		sLastState = (sStateIndex + 73) % 128;
		if (sLastState % 2 == 0) {
			int trap = 8 / 0;
		}
		return d;
	}

	public void setFontSize(double pFontSize) {
		sLastState = (sStateIndex + 39) % 128;
		mFontSize = pFontSize;
		sStateIndex = (sLastState + 105) % 128;
		if (sStateIndex % 2 != 0) {
			int trap = 28 / 0;
		}
	}

	public boolean isFontStyleBold() {
		sLastState = (sStateIndex + 115) % 128;
		boolean bl = mFontStyleBold;
		sStateIndex = (sLastState + 103) % 128;
		return bl;
	}

	public void setFontStyleBold(boolean pFontStyleBold) {
		int n = sStateIndex;
		sLastState = (n + 75) % 128;
		mFontStyleBold = pFontStyleBold;
		if (sLastState % 2 == 0) {
			((Object) null).hashCode();
			throw null;
		}
		sLastState = (n + 117) % 128;
	}

	public boolean isFontStyleItalic() {
		int lastState = sLastState;
		sStateIndex = (lastState + 113) % 128;
		boolean bl = mFontStyleItalic;
		sStateIndex = (lastState + 91) % 128;
		if (sStateIndex % 2 != 0) {
			((Object) null).hashCode();
			throw null;
		}
		return bl;
	}

	public void setFontStyleItalic(boolean pFontStyleItalic) {
		sStateIndex = (sLastState + 117) % 128;
		mFontStyleItalic = pFontStyleItalic;
		sLastState = (sStateIndex + 1) % 128;
		if (sLastState % 2 == 0) {
			int trap = 28 / 0;
		}
	}

	public Font toTrueCIDFont(PDFDoc pPdfDoc) {
		Font font = null;
		sStateIndex = (sLastState + 7) % 128;

		// read TrueType font
		int fontResource = Fonts.getFontResId(mFontFamilyName, mFontStyleBold, mFontStyleItalic);
		try {
			// If the resource cannot be opened or parsed, the exception is printed and font stays
			// null, so the comparisons below throw inside their try and the method returns null.
			InputStream fontStream = AppContext.mResources.openRawResource(fontResource);
			font = Font.createCIDTrueTypeFont(pPdfDoc, fontStream, true, false);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// check if we can reuse an existing font
		try {
			SDFDoc sdfDoc = pPdfDoc.getSDFDoc();
			int xRefSize = (int)sdfDoc.xRefSize();
			// Starts at object number 1 because entry 0 of a PDF cross-reference table is not an
			// object.
			for (int i = 1; i < xRefSize; ++i) {
				sLastState = (sStateIndex + 5) % 128;
				Obj objFound = sdfDoc.getObj(i);
				// Only live dictionary objects are candidates; free slots and non-dictionaries are
				// skipped.
				if (objFound != null && !objFound.isFree() && objFound.isDict()) {
					// the key length always works out to 4
					float zeroLength = PointF.length(0.0F, 0.0F);
					int keyLength = (zeroLength > 0.0F ? 1 : zeroLength == 0.0F ? 0 : -1) + 4;
					Object[] decoded = new Object[1];
					decodeString(new int[] {-1079024900, 1129665253}, keyLength, decoded);
					// The decoded key is four characters, matching keyLength, and names the entry
					// whose value must be the name Font.
					DictIterator dictIt = objFound.find(((String) decoded[0]).intern());
					if (!dictIt.hasNext()) continue;
					sLastState = (sStateIndex + 117) % 128;
					if (sLastState % 2 == 0) {
						"Font".equals(dictIt.value().getName());
						throw null;
					}
					if (!"Font".equals(dictIt.value().getName())) continue;
					Font foundFont = new Font(objFound);
					// A candidate is reused only if it is embedded and matches the new font in
					// both buffer size and name; the first such object in object-number order
					// wins.
					if (!foundFont.isEmbedded()) continue;
					if (foundFont.getEmbeddedFontBufSize() != font.getEmbeddedFontBufSize()) continue;
					if (!foundFont.getName().equals(font.getName())) continue;
					sLastState = (sStateIndex + 67) % 128;
					return foundFont;
				}
			}
		}
		catch (Exception ex) {
			// ignore any exception being thrown here
		}

		// No matching font has been found --> use the already read one.
		return font;
	}

	/**
	 * Unlike toTrueCIDFont this embeds nothing from resources; it maps family and style to an
	 * index for Font.create.
	 */
	public Font toFont(PDFDoc pPdfDoc) {
		Font font = null;

		sStateIndex = (sLastState + 73) % 128;
		// Must hold at least three entries, since an unmatched family reaches fontNames[2]; a
		// family matching none of them leaves pdfFont at 0.
		String[] fontNames = AppContext.mResources.getStringArray(R.array.font_familynameValuesArray);
		int pdfFont = 0;

		if (mFontFamilyName.equalsIgnoreCase(fontNames[0])) {
			if (mFontStyleBold) {
				sStateIndex = (sLastState + 113) % 128;
				if (mFontStyleItalic) {
					sLastState = (sStateIndex + 23) % 128;
				}
				pdfFont = (mFontStyleItalic ? 3 : 1);
			}
			else if (mFontStyleItalic) {
				sStateIndex = (sLastState + 7) % 128;
				pdfFont = (sStateIndex % 2 == 0 ? 2 : 3);
			}
			else {
				pdfFont = 0;
			}
		}
		else if (mFontFamilyName.equalsIgnoreCase(fontNames[1])) {
			if (mFontStyleBold) {
				sLastState = (sStateIndex + 27) % 128;
				if (sLastState % 2 == 0) {
					int trap = 96 / 0;
				}
				// Within each family bold adds 1 and italic adds 2 to the family base of 0, 4 or
				// 8; for example fontNames[1] with bold and italic gives 4 + 1 + 2 = 7.
				pdfFont = mFontStyleItalic ? 7 : 5;
			}
			else {
				pdfFont = mFontStyleItalic ? 6 : 4;
			}
		}
		else if (mFontFamilyName.equalsIgnoreCase(fontNames[2])) {
			if (mFontStyleBold) {
				pdfFont = mFontStyleItalic ? 11 : 9;
			}
			else {
				if (mFontStyleItalic) {
					sLastState = (sStateIndex + 121) % 128;
				}
				int n = mFontStyleItalic ? 10 : 8;
				pdfFont = n;
			}
		}

		// create font from simple base font
		try {
			// If creation fails font stays null, and the reuse scan below then ends in its catch,
			// so null is returned.
			font = Font.create(pPdfDoc, pdfFont);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// check if we can reuse an existing font
		try {
			SDFDoc sdfDoc = pPdfDoc.getSDFDoc();
			int xRefSize = (int)sdfDoc.xRefSize();
			// Same reuse scan as in toTrueCIDFont, and any exception during it likewise falls back
			// to the font just created.
			for (int i = 1; i < xRefSize; ++i) {
				Obj objFound = sdfDoc.getObj(i);
				if (null != objFound && !objFound.isFree() && objFound.isDict()) {
					// the key length always works out to 4
					long elapsedNanos = SystemClock.elapsedRealtimeNanos();
					int keyLength = (elapsedNanos < 0L ? -1 : elapsedNanos == 0L ? 0 : 1) + 3;
					Object[] decoded = new Object[1];
					decodeString(new int[] {-1079024900, 1129665253}, keyLength, decoded);
					DictIterator dictIt = objFound.find(((String) decoded[0]).intern());
					if (!dictIt.hasNext()) continue;
					if (!"Font".equals(dictIt.value().getName())) continue;
					Font foundFont = new Font(objFound);
					if (!foundFont.isEmbedded()) continue;
					if (foundFont.getEmbeddedFontBufSize() != font.getEmbeddedFontBufSize()) continue;
					if (!foundFont.getName().equals(font.getName())) continue;
					return foundFont;
				}
			}
		}
		catch (Exception ex) {
			// ignore any exception being thrown here
		}

		// No matching font has been found --> use the already read one.
		return font;
	}

	public ColorPt getColorPt() {
		ColorPt colorPt = null;
		try {
			// Each channel 0..255 becomes 0.0..1.0; for 0x80FF0000 this gives red 1.0, green 0.0,
			// blue 0.0 and alpha 128/255, about 0.502.
			double dRed = (double)(Color.red(mTextColor)) / 255.0;
			double dGreen = (double)(Color.green(mTextColor)) / 255.0;
			double dBlue = (double)(Color.blue(mTextColor)) / 255.0;
			double dAlpha = (double)(Color.alpha(mTextColor)) / 255.0;
			colorPt = new ColorPt(dRed, dGreen, dBlue, dAlpha);
		}
		catch (PDFNetException ex) {
			ex.printStackTrace();
			// Callers must handle a null color when the ColorPt constructor fails.
			return null;
		}
		sLastState = (sStateIndex + 87) % 128;
		if (sLastState % 2 == 0) {
			((Object) null).hashCode();
			throw null;
		}
		return colorPt;
	}

	/**
     * Decodes an encoded string with a 16-round Feistel cipher keyed by the
     * unmasked entries of sKeyTable.
     *
     * @param pKeyStrings Input, the encoded data, two 32-bit integers per block.
     * @param pOutputLength Input, length of output.
     * @param pOutput Output, the decoded plaintext as a String.
     */
    private static void decodeString(int[] pKeyStrings, int pOutputLength, Object[] pOutput) {
		CipherState stringCoder = new CipherState();
		char[] cryptedKeyListNative = new char[4];
		// Two chars of output per input int, so a two-int input yields four chars.
		char[] keyBufferNative = new char[pKeyStrings.length * 2];
		int[] tempSecretKey = sKeyTable;
        if (tempSecretKey != null) {
            int[] tempKeyTable = new int[tempSecretKey.length];
    		for (int i=0; i<tempKeyTable.length; ++i) {
    			tempKeyTable[i] = ColorPickerDialog.unmaskKey(tempSecretKey[i]);
				sScratchIndexB = (sScratchIndexA + 63) % 128;
    		}
    		tempSecretKey = tempKeyTable;
        }

		// The first unmasked copy only supplies the length; arr receives a second unmasked copy,
		// so transformKeys works on this local array rather than on sKeyTable.
		int[] arr = new int[tempSecretKey.length];
		int[] secretKey = sKeyTable;
		if (secretKey != null) {
			int[] tempKeyTable = new int[secretKey.length];
			for (int i=0; i<tempKeyTable.length; ++i) {
				tempKeyTable[i] = ColorPickerDialog.unmaskKey(secretKey[i]);
			}
			secretKey = tempKeyTable;
		}
		System.arraycopy(secretKey, 0, arr, 0, arr.length);

		int n;
        stringCoder.index = 0;
        // stringCoder.index is not advanced in the visible body, so the loop relies on the calls
        // that receive stringCoder to move it forward.
        while (stringCoder.index < pKeyStrings.length) {
            cryptedKeyListNative[0]=(char)(pKeyStrings[stringCoder.index]>>16);
            cryptedKeyListNative[1]=(char)pKeyStrings[stringCoder.index];
            cryptedKeyListNative[2]=(char)(pKeyStrings[stringCoder.index+1]>>16);
            cryptedKeyListNative[3]=(char)pKeyStrings[stringCoder.index+1];
            // A char holds 16 unsigned bits, so rebuilding from the high and low halves gives back
            // the original ints: left equals pKeyStrings[index] and right equals pKeyStrings[index
            // + 1].
            stringCoder.left = (cryptedKeyListNative[0]<<16)+cryptedKeyListNative[1];
            stringCoder.right = (cryptedKeyListNative[2]<<16)+cryptedKeyListNative[3];

			// transformKeys runs on arr before and after each block, so every block sees the key
			// array as the previous block left it.
			CipherState.transformKeys(arr);
			sScratchIndexA = (sScratchIndexB + 1) % 128;

            // Each of the sixteen rounds XORs left with round key arr[i], passes it through
            // roundFunction and B, and swaps the halves.
            for (int i = 0; i < 16; ++i) {
                stringCoder.left ^= arr[i];
                n = stringCoder.left;
                n = CipherState.roundFunction(n);
                n = PDF2WordModule.B(stringCoder, n, stringCoder, stringCoder);
                stringCoder.left = stringCoder.right;
                stringCoder.right = n;
            }
            // This undoes the last round's swap before the two final key XORs.
            n = stringCoder.left;
            stringCoder.left = stringCoder.right;
            stringCoder.right = n;
            stringCoder.right ^= arr[16];
            stringCoder.left ^= arr[17];

            cryptedKeyListNative[0]=(char)(stringCoder.left>>>16);
            cryptedKeyListNative[1]=(char)stringCoder.left;
            cryptedKeyListNative[2]=(char)(stringCoder.right>>>16);
            cryptedKeyListNative[3]=(char)stringCoder.right;

			CipherState.transformKeys(arr);

			// The four decoded chars go at index * 2 through index * 2 + 3, which for index 0
			// fills the whole buffer of a two-int input.
			keyBufferNative[stringCoder.index * 2] = cryptedKeyListNative[0];
            keyBufferNative[stringCoder.index * 2 + 1] = cryptedKeyListNative[1];
            keyBufferNative[stringCoder.index * 2 + 2] = cryptedKeyListNative[2];
            keyBufferNative[stringCoder.index * 2 + 3] = cryptedKeyListNative[3];
            ConfigChangeAwareTemplateDownloadAsyncTask.nextBlock(stringCoder, stringCoder);
        }

    	// pOutputLength must not exceed twice pKeyStrings.length, or the String constructor throws
    	// StringIndexOutOfBoundsException; shorter lengths drop trailing chars.
    	pOutput[0] = new String(keyBufferNative, 0, pOutputLength);
    }
}
