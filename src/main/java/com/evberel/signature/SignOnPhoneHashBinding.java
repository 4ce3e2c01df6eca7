/*
 * Carries four strings (hash, digest algorithm, offset, count) and converts them to and from a
 * JDOM element rooted at "HashBinding", an Android Parcel and Java serialization. toElement builds
 * the root and sets one attribute to "1.0". The name of that attribute is produced at runtime by
 * decodeString from static keys that initStringKeys fills when the class loads. The four values
 * then follow as child elements, with the hash marked as Base64. FromXmlElement reads the values
 * back as trimmed child text. decodeString also updates two static counters that every call
 * shares.
 */
package com.evberel.signature;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.AndroidCharacter;
import android.view.ViewConfiguration;

import com.decoder.state.DecoderState;
import com.evberel.dataTypes.FaultyLoadedWorksteps;
import com.evberel.webservice.result.GetProfileInformationResult;

import exceptions.WebServiceSoapFaultException;

import java.io.Serializable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;

public class SignOnPhoneHashBinding implements Parcelable, IBinding, Serializable
{

	private static final long serialVersionUID = -5773424939388601699L;
	public static final String XmlRoot = "HashBinding";
	/**
	 * These element names are used both by toElement and by FromXmlElement, which keeps writing
	 * and reading in step.
	 */
	private static final String XmlHash = "Hash";
	private static final String XmlDigestAlgorithm = "DigestAlgorithm";
	private static final String XmlOffset = "Offset";
	private static final String XmlCount = "Count";

	// State and data used to decode the attribute name at runtime
	private static int sStepCounter;
	/**
	 * Both counters are kept in the range 0 to 127 by the modulo operations in decodeString.
	 */
	private static int sParityCounter = 1;
	private static int sLengthKey;
	private static int sIndexKey;
	private static short[] sShortData;
	private static int sSeed;
	private static byte[] sByteData;

	/**
	 * Runs once when the class loads, so the keys are set before any toElement call decodes.
	 */
	static
	{
		initStringKeys();
	}

	private String mHash;
	private String mDigestAlgorithm;
	private String mOffset;
	private String mCount;

	/**
	 * Leaves all four fields null; FromXmlElement fills them afterwards.
	 */
	public SignOnPhoneHashBinding()
	{
	}

	public SignOnPhoneHashBinding( String iHash, String iDigestAlgorithm, String iOffset, String iCount )
	{
		mHash = iHash;
		mDigestAlgorithm = iDigestAlgorithm;
		mOffset = iOffset;
		mCount = iCount;
	}

	@Override
	public Document toJDomDocument() throws ParserConfigurationException, FactoryConfigurationError
	{
		// toElement always returns a new element without a parent, so it can become this
		// document's root.
		Document doc = new Document(toElement());
		return doc;
	}

	@Override
	public Element toElement() throws ParserConfigurationException, FactoryConfigurationError
	{
		Element resultElement = new Element(XmlRoot);

		// The attribute name is decoded at runtime
		int seed = AndroidCharacter.getMirror('0') + 860945407;
		// These five inputs are computed from platform values and literals on each call and are
		// passed with the static keys to decodeString.
		short addend = (short) (124 - (ViewConfiguration.getMinimumFlingVelocity() >> 16));
		byte mask = (byte) (Color.red(0) - 8);
		int encodedLength = -11 - (ViewConfiguration.getWindowTouchSlop() >> 8);
		int encodedIndex = -1582878262 - (ViewConfiguration.getTouchSlop() >> 8);
		Object[] decoded = new Object[1];
		// The decoded name comes back through the one-element array, not as a return value.
		decodeString(seed, addend, mask, encodedLength, encodedIndex, decoded);
		resultElement.setAttribute(((String) decoded[0]).intern(), "1.0");

		Element hashElement = new Element(XmlHash);
		hashElement.setAttribute("encoding", "Base64");
		hashElement.setText(mHash);
		resultElement.addContent(hashElement);

		Element algorithmElement = new Element(XmlDigestAlgorithm);
		algorithmElement.setText(mDigestAlgorithm);
		resultElement.addContent(algorithmElement);

		Element offsetElement = new Element(XmlOffset);
		offsetElement.setText(mOffset);
		resultElement.addContent(offsetElement);

		Element countElement = new Element(XmlCount);
		countElement.setText(mCount);
		resultElement.addContent(countElement);

		return resultElement;
	}

	public static SignOnPhoneHashBinding FromXmlElement( Element iElement ) throws IllegalArgumentException, NullPointerException
	{
		SignOnPhoneHashBinding result = new SignOnPhoneHashBinding();
		// getChildTextTrim returns null for a missing child, so an absent element leaves that
		// field null; a null iElement throws NullPointerException.
		result.mHash = iElement.getChildTextTrim(XmlHash);
		result.mDigestAlgorithm = iElement.getChildTextTrim(XmlDigestAlgorithm);
		result.mOffset = iElement.getChildTextTrim(XmlOffset);
		result.mCount = iElement.getChildTextTrim(XmlCount);
		return result;
	}


	/**
	 * Reads the four strings in the order writeToParcel writes them.
	 */
	public SignOnPhoneHashBinding( Parcel in )
	{
		this.mHash = in.readString();
		this.mDigestAlgorithm = in.readString();
		this.mOffset = in.readString();
		this.mCount = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString(mHash);
		dest.writeString(mDigestAlgorithm);
		dest.writeString(mOffset);
		dest.writeString(mCount);
	}

	public static final Parcelable.Creator<SignOnPhoneHashBinding> CREATOR =
			new Parcelable.Creator<SignOnPhoneHashBinding>()
	{
		@Override
		public SignOnPhoneHashBinding createFromParcel(Parcel in)
		{
			return new SignOnPhoneHashBinding(in);
		}

		@Override
		public SignOnPhoneHashBinding[] newArray(int size)
		{
			return new SignOnPhoneHashBinding[size];
		}
	};

	/**
	 * Derives a character count from encodedLength and sLengthKey, falling back to the data tables
	 * when the count comes out as -1. It then builds the string one character at a time: the first
	 * comes from startDecoding, and each later one adds a transformed table entry to the previous
	 * character. A count of zero or less yields an empty string.
	 */
	private static void decodeString( int seed, short addend, byte mask, int encodedLength, int encodedIndex, Object[] result )
	{
		DecoderState state = new DecoderState();
		StringBuilder builder = new StringBuilder();
		int length = GetProfileInformationResult.mixKey(encodedLength, sLengthKey);
		int lengthMissing;
		// lengthMissing is 1 only when mixKey returns -1; only then is the count re-read from the
		// tables.
		if ((length == -1 ? 0 : 1) != 1)
		{
			lengthMissing = 1;
		}
		else
		{
			lengthMissing = 0;
		}
		if ((lengthMissing != 0 ? 8 : 52) != 52)
		{
			byte[] data = sByteData;
			if (data != null)
			{
				int step = sStepCounter + 77;
				sParityCounter = step % 128;
				int dataLength = data.length;
				byte[] decodedData = new byte[dataLength];
				for (int index = 0; index < dataLength; index++)
				{
					decodedData[index] = FaultyLoadedWorksteps.decodeByte(data[index]);
				}
				data = decodedData;
			}
			if (data != null)
			{
				int step = sStepCounter + 19;
				sParityCounter = step % 128;
				length = (byte) (step % 2 == 0
						? (byte) (int) (sByteData[GetProfileInformationResult.mixKey(encodedIndex, sIndexKey)]
						* -3903265257953462761L) >>> (int) (sLengthKey / -3903265257953462761L)
						: (byte) (int) (sByteData[GetProfileInformationResult.mixKey(encodedIndex, sIndexKey)] ^ 0xc9d4d0eda38f7617L)
						+ (int) (sLengthKey ^ 0xc9d4d0eda38f7617L));
			}
			else
			{
				length = (short) ((short) (int) (sShortData[encodedIndex + (int) (sIndexKey ^ 0xc9d4d0eda38f7617L)]
						^ 0xc9d4d0eda38f7617L) + (int) (sLengthKey ^ 0xc9d4d0eda38f7617L));
			}
		}
		// Decoding runs only for a positive count; otherwise the builder stays empty.
		if ((length > 0 ? 0 : 1) == 0)
		{
			state.index = encodedIndex + length - 2 + (int) (sIndexKey ^ 0xc9d4d0eda38f7617L) + (lengthMissing != 0 ? 1 : 0);
			((StringBuilder) WebServiceSoapFaultException.startDecoding(state, seed, sSeed, builder)).append(state.currentChar);
			state.previousChar = state.currentChar;
			byte[] data = sByteData;
			if ((data != null ? 89 : 92) == 89)
			{
				int step = sParityCounter + 89;
				sStepCounter = step % 128;
				int dataLength;
				byte[] decodedData;
				int index;
				if (step % 2 != 0)
				{
					dataLength = data.length;
					decodedData = new byte[dataLength];
					index = 1;
				}
				else
				{
					dataLength = data.length;
					decodedData = new byte[dataLength];
					index = 0;
				}
				while (index < dataLength)
				{
					int loopStep = sParityCounter + 25;
					sStepCounter = loopStep % 128;
					if ((loopStep % 2 != 0 ? 1 : 0) != 0)
					{
						decodedData[index] = (byte) (int) (data[index] | 0xc9d4d0eda38f7617L);
						index %= 1;
						continue;
					}
					decodedData[index] = (byte) (int) (data[index] ^ 0xc9d4d0eda38f7617L);
					index++;
				}
				data = decodedData;
			}
			int useBytes = data != null ? 1 : 0;
			state.position = 1;
			// Starts at 1 because one character is already appended, so the loop adds length - 1
			// more, length in total.
			while (state.position < length)
			{
				if (useBytes != 0)
				{
					// state.index is decremented after each read, so the table is walked backward
					// from the start index.
					byte encodedByte = (byte) (int) (sByteData[state.index--] ^ 0xc9d4d0eda38f7617L);
					state.currentChar = (char) (state.previousChar + ((byte) (encodedByte + addend) ^ mask));
					int step = sParityCounter + 63;
					sStepCounter = step % 128;
				}
				else
				{
					short encodedShort = (short) (int) (sShortData[state.index--] ^ 0xc9d4d0eda38f7617L);
					state.currentChar = (char) (state.previousChar + ((short) (encodedShort + addend) ^ mask));
				}
				builder.append(state.currentChar);
				state.previousChar = state.currentChar;
				state.position++;
			}
		}
		// Always sets result[0], even when nothing was decoded.
		result[0] = builder.toString();
	}

	static void initStringKeys()
	{
		// These keys are read by decodeString and must be set before it runs.
		sIndexKey = -36194271;
		sLengthKey = -1550879203;
		sSeed = 1864397392;
		sByteData = new byte[]{-22, -100, -107, -123, 106, 110, -116};
	}
}
