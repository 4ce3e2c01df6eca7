package com.evberel.pdf;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoding.internal.CharMixer;
import com.decoding.internal.CipherState;
import com.decoding.internal.IndexCounter;
import com.htc.provider.ContactsContract;
import com.soldebex.pdf.annots.Square;
import com.evberel.webservice.GenericWorkstep_v1Response;
import com.evberel.webservice.thread.ConfigChangeAwareSignatureVerifyTask;

import repackage.okhttp3.HttpUrl;

public class PdfConstants
{
	private static char[] keyChars;
	private static char modulusChar;
	private static char[] charTable;

	private static int sScratchIndexA = 0;
	private static int sScratchIndexB = 1;
	private static int sScratchIndexC = 1;
	private static int sScratchIndexD = 0;

	static
	{
		PdfConstants.initKeys();
	}

	public static final String PdfNameSubtype;
	public static final String PdfNameP;
	public static final String PdfNameF;
	public static final String PdfNameRect;
	public static final String PdfNameT;
	public static final String AcroForm;
	public static final String EmbeddedFiles;
	public static final String EncSigOld;
	public static final String EncSigName;
	public static final String EncCertName;
	public static final String CustomFieldsName;
	public static final String EncContainerName;
	public static final String EvberelSignature;
	public static final String Version;
	public static final String PdfNameByteRange;
	public static final String PdfNameContents;
	public static final String PdfNameTime;
	public static final String PdfNameContactInfo;
	public static final String PdfNameLocation;
	public static final String PdfNameReason;
	public static final String PdfNameFilterSha1;
	public static final String PdfNameFilterDetached;
	public static final String PdfNameSubFilter;
	public static final String PdfNameAdobePpkLite;
	public static final String PdfNameFilter;
	public static final String PdfNameSig;
	public static final String PdfNameFt;
	public static final String PdfNameType;
	public static final String PdfNameAnnot;
	public static final String PdfNameV;
	public static String pdfnet;

	public static int CertifyLevelNotCertified = 0;
	public static int CertifyLevelNoChangesAllowed = 1;
	public static int CertifyLevelFormFilling = 2;
	public static int CertifyLevelFormFillingAndAnnotations = 3;

	static
	{
		float pointLength = PointF.length(0.0f, 0.0f);
		int length = 7 - (pointLength > 0.0f ? 1 : (pointLength == 0.0f ? 0 : -1));
		long elapsedRealtime = SystemClock.elapsedRealtime();
		byte offset = (byte)(72 - (elapsedRealtime < 0L ? -1 : (elapsedRealtime == 0L ? 0 : 1)));
		Object[] decoded = new Object[1];
		PdfConstants.unscrambleName(length, "", offset, decoded);
		PdfNameSubtype = ((String)decoded[0]).intern();
		int length2 = 1 - (ViewConfiguration.getPressedStateDuration() >> 16);
		byte offset2 = (byte)((ViewConfiguration.getWindowTouchSlop() >> 8) + 96);
		Object[] decoded2 = new Object[1];
		PdfConstants.unscrambleName(length2, "", offset2, decoded2);
		PdfNameP = ((String)decoded2[0]).intern();
		int[] indices = new int[]{};
		Object[] decoded3 = new Object[1];
		PdfConstants.unscrambleText("", false, indices, decoded3);
		PdfNameF = ((String)decoded3[0]).intern();
		long threadTime = SystemClock.currentThreadTimeMillis();
		int length3 = 3 + (threadTime < -1L ? -1 : (threadTime == -1L ? 0 : 1));
		long elapsedNanos = SystemClock.elapsedRealtimeNanos();
		byte offset3 = (byte)(117 + (elapsedNanos < 0L ? -1 : (elapsedNanos == 0L ? 0 : 1)));
		Object[] decoded4 = new Object[1];
		PdfConstants.unscrambleName(length3, "", offset3, decoded4);
		PdfNameRect = ((String)decoded4[0]).intern();
		int length4 = 1 + Color.green(0);
		byte offset4 = (byte)(119 + Color.green(0));
		Object[] decoded5 = new Object[1];
		PdfConstants.unscrambleName(length4, "", offset4, decoded5);
		PdfNameT = ((String)decoded5[0]).intern();
		int length5 = 8 - (android.os.Process.myTid() >> 22);
		long threadTime2 = SystemClock.currentThreadTimeMillis();
		byte offset5 = (byte)(51 - (threadTime2 < -1L ? -1 : (threadTime2 == -1L ? 0 : 1)));
		Object[] decoded6 = new Object[1];
		PdfConstants.unscrambleName(length5, "", offset5, decoded6);
		AcroForm = ((String)decoded6[0]).intern();
		int[] indices2 = new int[]{};
		Object[] decoded7 = new Object[1];
		PdfConstants.unscrambleText("", true, indices2, decoded7);
		EmbeddedFiles = ((String)decoded7[0]).intern();
		int length6 = 6 - (ViewConfiguration.getPressedStateDuration() >> 16);
		byte offset6 = (byte)((byte)KeyEvent.getModifierMetaStateMask() + 75);
		Object[] decoded8 = new Object[1];
		PdfConstants.unscrambleName(length6, "", offset6, decoded8);
		EncSigOld = ((String)decoded8[0]).intern();
		long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
		int length7 = 5 + (zoomTimeout < 0L ? -1 : (zoomTimeout == 0L ? 0 : 1));
		long threadTime3 = SystemClock.currentThreadTimeMillis();
		byte offset7 = (byte)(16 + (threadTime3 < -1L ? -1 : (threadTime3 == -1L ? 0 : 1)));
		Object[] decoded9 = new Object[1];
		PdfConstants.unscrambleName(length7, "", offset7, decoded9);
		EncSigName = ((String)decoded9[0]).intern();
		int[] indices3 = new int[]{};
		Object[] decoded10 = new Object[1];
		PdfConstants.unscrambleText("", true, indices3, decoded10);
		EncCertName = ((String)decoded10[0]).intern();
		int length8 = 12 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
		byte offset8 = (byte)(65 - KeyEvent.keyCodeFromString(""));
		Object[] decoded11 = new Object[1];
		PdfConstants.unscrambleName(length8, "", offset8, decoded11);
		CustomFieldsName = ((String)decoded11[0]).intern();
		int[] indices4 = new int[]{};
		Object[] decoded12 = new Object[1];
		PdfConstants.unscrambleText("", false, indices4, decoded12);
		EncContainerName = ((String)decoded12[0]).intern();
		float complexValue = TypedValue.complexToFloat(0);
		int length9 = 15 + (complexValue > 0.0f ? 1 : (complexValue == 0.0f ? 0 : -1));
		byte offset9 = (byte)(20 - Color.green(0));
		Object[] decoded13 = new Object[1];
		PdfConstants.unscrambleName(length9, "", offset9, decoded13);
		EvberelSignature = ((String)decoded13[0]).intern();
		int length10 = 7 - (ViewConfiguration.getKeyRepeatDelay() >> 16);
		byte offset10 = (byte)(-16777101 - Color.rgb(0, 0, 0));
		Object[] decoded14 = new Object[1];
		PdfConstants.unscrambleName(length10, "", offset10, decoded14);
		Version = ((String)decoded14[0]).intern();
		int[] indices5 = new int[]{};
		Object[] decoded15 = new Object[1];
		PdfConstants.unscrambleText("", true, indices5, decoded15);
		PdfNameByteRange = ((String)decoded15[0]).intern();
		int length11 = 8 - Color.blue(0);
		byte offset11 = (byte)(97 + ExpandableListView.getPackedPositionType(0L));
		Object[] decoded16 = new Object[1];
		PdfConstants.unscrambleName(length11, "", offset11, decoded16);
		PdfNameContents = ((String)decoded16[0]).intern();
		int length12 = 1 - (ViewConfiguration.getTapTimeout() >> 16);
		byte offset12 = (byte)(17 + View.combineMeasuredStates(0, 0));
		Object[] decoded17 = new Object[1];
		PdfConstants.unscrambleName(length12, "", offset12, decoded17);
		PdfNameTime = ((String)decoded17[0]).intern();
		int[] indices6 = new int[]{};
		Object[] decoded18 = new Object[1];
		PdfConstants.unscrambleText("", true, indices6, decoded18);
		PdfNameContactInfo = ((String)decoded18[0]).intern();
		int length13 = 8 + (ViewConfiguration.getMaximumFlingVelocity() >> 16);
		byte offset13 = (byte)(126 + View.resolveSizeAndState(0, 0, 0));
		Object[] decoded19 = new Object[1];
		PdfConstants.unscrambleName(length13, "", offset13, decoded19);
		PdfNameLocation = ((String)decoded19[0]).intern();
		int[] indices7 = new int[]{};
		Object[] decoded20 = new Object[1];
		PdfConstants.unscrambleText(null, true, indices7, decoded20);
		PdfNameReason = ((String)decoded20[0]).intern();
		int length14 = 15 + (ViewConfiguration.getTouchSlop() >> 8);
		byte offset14 = (byte)(120 - (ViewConfiguration.getJumpTapTimeout() >> 16));
		Object[] decoded21 = new Object[1];
		PdfConstants.unscrambleName(length14, "", offset14, decoded21);
		PdfNameFilterSha1 = ((String)decoded21[0]).intern();
		int length15 = 67 - AndroidCharacter.getMirror('0');
		byte offset15 = (byte)(70 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24));
		Object[] decoded22 = new Object[1];
		PdfConstants.unscrambleName(length15, "", offset15, decoded22);
		PdfNameFilterDetached = ((String)decoded22[0]).intern();
		int length16 = 8 - ImageFormat.getBitsPerPixel(0);
		double quartSecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
		byte offset16 = (byte)(121 + (quartSecDegrees > 0.0 ? 1 : (quartSecDegrees == 0.0 ? 0 : -1)));
		Object[] decoded23 = new Object[1];
		PdfConstants.unscrambleName(length16, "", offset16, decoded23);
		PdfNameSubFilter = ((String)decoded23[0]).intern();
		int length17 = 13 + (ViewConfiguration.getMinimumFlingVelocity() >> 16);
		byte offset17 = (byte)(43 - View.resolveSizeAndState(0, 0, 0));
		Object[] decoded24 = new Object[1];
		PdfConstants.unscrambleName(length17, "", offset17, decoded24);
		PdfNameAdobePpkLite = ((String)decoded24[0]).intern();
		int[] indices8 = new int[]{};
		Object[] decoded25 = new Object[1];
		PdfConstants.unscrambleText("", false, indices8, decoded25);
		PdfNameFilter = ((String)decoded25[0]).intern();
		int length18 = 3 - (ViewConfiguration.getKeyRepeatDelay() >> 16);
		float scrollFriction = ViewConfiguration.getScrollFriction();
		byte offset18 = (byte)(55 - (scrollFriction > 0.0f ? 1 : (scrollFriction == 0.0f ? 0 : -1)));
		Object[] decoded26 = new Object[1];
		PdfConstants.unscrambleName(length18, "", offset18, decoded26);
		PdfNameSig = ((String)decoded26[0]).intern();
		int[] indices9 = new int[]{};
		Object[] decoded27 = new Object[1];
		PdfConstants.unscrambleText("", false, indices9, decoded27);
		PdfNameFt = ((String)decoded27[0]).intern();
		int[] indices10 = new int[]{};
		Object[] decoded28 = new Object[1];
		PdfConstants.unscrambleText("", false, indices10, decoded28);
		PdfNameType = ((String)decoded28[0]).intern();
		float pointLength2 = PointF.length(0.0f, 0.0f);
		int length19 = 5 - (pointLength2 > 0.0f ? 1 : (pointLength2 == 0.0f ? 0 : -1));
		long actionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
		byte offset19 = (byte)(37 + (actionKeyTimeout < 0L ? -1 : (actionKeyTimeout == 0L ? 0 : 1)));
		Object[] decoded29 = new Object[1];
		PdfConstants.unscrambleName(length19, "", offset19, decoded29);
		PdfNameAnnot = ((String)decoded29[0]).intern();
		int length20 = 1 + (android.os.Process.myTid() >> 22);
		byte offset20 = (byte)(10 + TextUtils.getTrimmedLength(""));
		Object[] decoded30 = new Object[1];
		PdfConstants.unscrambleName(length20, "", offset20, decoded30);
		PdfNameV = ((String)decoded30[0]).intern();
		int[] indices11 = new int[]{};
		Object[] decoded31 = new Object[1];
		PdfConstants.unscrambleText("", true, indices11, decoded31);
		PdfConstants.pdfnet = ((String)decoded31[0]).intern();
		int scratch = sScratchIndexD + 15;
		sScratchIndexC = scratch % 128;
		int parity = scratch % 2;
	}

	// Decodes a pair-substituted name and stores it in result[0].
	private static void unscrambleName(int nameLength, String encryptedName, byte offset, Object[] result)
	{
		Object uePdfNameChars;
		if (encryptedName != null)
		{
			int scratch = sScratchIndexB + 31;
			sScratchIndexA = scratch % 128;
			if (scratch % 2 == 0)
			{
				uePdfNameChars = encryptedName.toCharArray();
			}
			else
			{
				uePdfNameChars = encryptedName.toCharArray();
			}
		}
		else
		{
			uePdfNameChars = encryptedName;
		}
		char[] unencryptedPdfNameChars = (char[])uePdfNameChars;
		CipherState digitAndOffset = new CipherState();
		char[] c = keyChars;
		char[] cryptoChars = null;

		if (c != null)
		{
			int keyLength = c.length;
			cryptoChars = new char[keyLength];
			int keyIndex = 0;
			while (keyIndex < keyLength)
			{
				int scratch = sScratchIndexA + 53;
				sScratchIndexB = scratch % 128;
				if (scratch % 2 == 0)
				{
					cryptoChars[keyIndex] = Square.g(c[keyIndex]);
					keyIndex <<= 0;
					continue;
				}
				cryptoChars[keyIndex] = Square.g(c[keyIndex]);
				++keyIndex;
			}
		}
		else
		{
			cryptoChars = c;
		}
		char modulus = Square.g(modulusChar);
		char[] encryptedResultChars = new char[nameLength];
		int pairLength;
		if (nameLength % 2 != 0)
		{
			// an odd trailing character is only shifted by the offset
			pairLength = nameLength - 1;
			encryptedResultChars[pairLength] = (char)(unencryptedPdfNameChars[pairLength] - offset);
		}
		else
		{
			pairLength = nameLength;
		}
		if (pairLength > 1)
		{
			digitAndOffset.colorIndex = 0;
			while (digitAndOffset.colorIndex < pairLength)
			{
				digitAndOffset.fillChar = unencryptedPdfNameChars[digitAndOffset.colorIndex];
				digitAndOffset.colorChar = unencryptedPdfNameChars[digitAndOffset.colorIndex + 1];
				if (digitAndOffset.fillChar == digitAndOffset.colorChar)
				{
					encryptedResultChars[digitAndOffset.colorIndex] = (char)(digitAndOffset.fillChar - offset);
					encryptedResultChars[digitAndOffset.colorIndex + 1] = (char)(digitAndOffset.colorChar - offset);
				}
				else
				{
					int pairState = HttpUrl.Builder.i(digitAndOffset, digitAndOffset, modulus, digitAndOffset, digitAndOffset, modulus, digitAndOffset, digitAndOffset, modulus, digitAndOffset, digitAndOffset, modulus, digitAndOffset) == digitAndOffset.index ? 28 : 56;
					if (pairState != 28)
					{
						if (digitAndOffset.strokeWidth == digitAndOffset.paintMode)
						{
							int scratch = sScratchIndexA + 111;
							sScratchIndexB = scratch % 128;
							if (scratch % 2 == 0)
							{
								digitAndOffset.hue = digitAndOffset.hue + ((modulus+0)-((1)-(0)));
								digitAndOffset.index = digitAndOffset.index + ((modulus+0)-((1)-(0)));
								digitAndOffset.hue %= modulus;
								digitAndOffset.index %= modulus;
							}
							else
							{
								digitAndOffset.hue = digitAndOffset.hue + ((modulus)-((1)));
								digitAndOffset.index = digitAndOffset.index + ((modulus)-((1)));
								digitAndOffset.hue %= modulus;
								digitAndOffset.index %= modulus;
							}
							int firstIndex = digitAndOffset.strokeWidth * modulus + digitAndOffset.hue;
							int secondIndex = digitAndOffset.paintMode * modulus + digitAndOffset.index;
							encryptedResultChars[digitAndOffset.colorIndex] = cryptoChars[firstIndex];
							encryptedResultChars[digitAndOffset.colorIndex + 1] = cryptoChars[secondIndex];
						}
						else
						{
							int firstIndex = digitAndOffset.strokeWidth * modulus + digitAndOffset.index;
							int secondIndex = digitAndOffset.paintMode * modulus + digitAndOffset.hue;
							encryptedResultChars[digitAndOffset.colorIndex] = cryptoChars[firstIndex];
							encryptedResultChars[digitAndOffset.colorIndex + 1] = cryptoChars[secondIndex];
						}
					}
					else
					{
						int scratch = sScratchIndexB + 77;
						sScratchIndexA = scratch % 128;
						int parity = scratch % 2;
						int firstIndex = ConfigChangeAwareSignatureVerifyTask.pairTableIndex(digitAndOffset, digitAndOffset, modulus, modulus, digitAndOffset, digitAndOffset, modulus, modulus, digitAndOffset, modulus, digitAndOffset);
						int secondIndex = digitAndOffset.paintMode * modulus + digitAndOffset.index;
						encryptedResultChars[digitAndOffset.colorIndex] = cryptoChars[firstIndex];
						encryptedResultChars[digitAndOffset.colorIndex + 1] = cryptoChars[secondIndex];
					}
				}
				digitAndOffset.colorIndex += 2;
			}
		}
		for (int i = 0; i < nameLength; ++i)
		{
			encryptedResultChars[i] = (char)(encryptedResultChars[i] ^ 0x359a);
		}
		String s = new String(encryptedResultChars);
		int scratch = sScratchIndexA + 109;
		sScratchIndexB = scratch % 128;
		if (scratch % 2 == 0)
		{
			throw new NullPointerException();
		}
		result[0] = s;
	}

	// Decodes a slice of the shared character table and stores it in result[0].
	private static void unscrambleText(String encryptedString, boolean reverseArray, int[] indexRandArray, Object[] result)
	{
		try
		{
			Object unencryptedText;

			if (encryptedString == null)
			{
				unencryptedText = encryptedString;
			}
			else
			{
				int scratch = sScratchIndexB + 121;
				sScratchIndexA = scratch % 128;
				int parity = scratch % 2;
				unencryptedText = encryptedString.getBytes("");
			}
			byte[] input = (byte[])unencryptedText;
			IndexCounter helper = new IndexCounter();
			int startIndex = indexRandArray[0];
			int charCount = indexRandArray[1];
			int offset = indexRandArray[2];
			int randSkipIndex = indexRandArray[3];
			char[] encryptedTextUTF16 = charTable;
			int tableState = encryptedTextUTF16 != null ? 91 : 27;
			if (tableState == 91)
			{
				int length = encryptedTextUTF16.length;
				char[] unencryptedTextUTF16 = new char[length];
				for (int i = 0; i < length; ++i)
				{
					unencryptedTextUTF16[i] = ContactsContract.Intents.Update.q(encryptedTextUTF16[i]);
				}
				encryptedTextUTF16 = unencryptedTextUTF16;
			}
			char[] result1 = new char[charCount];
			System.arraycopy(encryptedTextUTF16, startIndex, result1, 0, charCount);
			char[] intermediateResult = input != null ? new char[charCount] : result1;
			if (input != null)
			{
				int scratch = sScratchIndexB + 115;
				sScratchIndexA = scratch % 128;
				int parity = scratch % 2;
				helper.savedB = 0;
				char previous = '\u0000';
				while (helper.savedB < charCount)
				{
					int loopScratch = sScratchIndexB + 65;
					sScratchIndexA = loopScratch % 128;
					boolean useFirstMix = loopScratch % 2 != 0 ? input[helper.savedB] == 0 : input[helper.savedB] == 1;
					if (useFirstMix)
					{
						intermediateResult[helper.savedB] = GenericWorkstep_v1Response.mixCharWithPrevious(result1[helper.savedB], previous);
					}
					else
					{
						intermediateResult[helper.savedB] = CharMixer.combineCharWithPrevious(result1[helper.savedB], previous);
					}
					previous = intermediateResult[helper.savedB];
					PdfNetUtils.advanceCounter(helper, helper);
				}
				result1 = intermediateResult;
			}
			if (randSkipIndex > 0)
			{
				intermediateResult = new char[charCount];
				System.arraycopy(result1, 0, intermediateResult, 0, charCount);
				System.arraycopy(
					intermediateResult,
					0,
					result1,
					charCount - randSkipIndex,
					randSkipIndex);
				System.arraycopy(
					intermediateResult,
					randSkipIndex,
					result1,
					0,
					charCount - randSkipIndex);
			}
			if (reverseArray)
			{
				intermediateResult = new char[charCount];
				helper.savedB = 0;
				while (helper.savedB < charCount)
				{
					intermediateResult[helper.savedB] = result1[charCount - helper.savedB - 1];
					helper.savedB += 1;
					int scratch = sScratchIndexA + 69;
					sScratchIndexB = scratch % 128;
					int parity = scratch % 2;
				}
				result1 = intermediateResult;
			}
			if (offset > 0)
			{
				helper.savedB = 0;
				while (helper.savedB < charCount)
				{
					result1[helper.savedB] = (char)(result1[helper.savedB] - indexRandArray[2]);
					helper.savedB += 1;
				}
			}
			result[0] = new String(result1);
			return;
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	static void initKeys() {
		PdfConstants.keyChars = new char[] {};
		PdfConstants.modulusChar = 3471;
		PdfConstants.charTable = new char[] {};
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
