/*
 * Reads a product license from an XML element, checks its contents, expiry, device challenge and
 * encrypted signature, and moves it between Android components as a Parcelable or to disk as a
 * serialized encrypted file. FromByteArray, FromXmlString and FromXmlDoc all lead into
 * FromXmlElement, which builds a fresh instance and fills it through setters, parsing the
 * expiration and each child product. checkValid is the main entry point: it runs the product,
 * challenge, expiry, demo, version and release-date checks, then checkSignature. checkSignature
 * compares a SHA-1 hash of the fields with the decrypted signature. The key material lives in
 * static byte arrays that init refills from per-instance strings. Element names, charset names,
 * algorithm names and log messages are built at runtime by decodeStringInto and decodeRotatedInto.
 */
package com.evberel.licensing;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.d.e.AbsSerializeDAO;
import com.d.e.HtcPaintingUtil;
import com.soldebex.pdf.PDFDraw;
import com.soldebex.pdf.annots.TextMarkup;
import com.evberel.enums.DigestAlgorithms;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.HashBinding;
import com.evberel.significantTransportProtocol.content.SignedInt64DataType;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;

import exceptions.ProductLicenseException;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A license value that can be serialized to an encrypted file and parcelled between components.
 * The XML parse fills it and checkValid judges it. Its validity result is kept in mIsValid and
 * travels with the parcel.
 */
public class ProductLicense implements Parcelable, Serializable {
	/**
	 * Besides setting the serialized class version, the decimal text of this number is the
	 * password that save2File and loadFromFile both pass to FileHandler. Changing it changes both
	 * the stream version and that password.
	 */
	private static final long serialVersionUID = -8157920113141241175L;

	public static final String sFilename;

	public static final String XmlSignature;
	public static final String XmlProducts;
	public static final String XmlIsDemoLicense;
	public static final String XmlExpiration;
	public static final String XmlIssuedTo;
	public static final String XmlChallenge;
	public static final String XmlName;
	public static final String XmlRootNode;

	static {
		// This must run first because both decode helpers read xorKeyLong and xorKeyInt. Those
		// fields are declared with no initializer, so their later declaration does not overwrite
		// the values set here.
		resetKeys();

		// A one-slot array receives each helper's result. The same array is reused for every
		// constant, so each value is read out and interned before the next call overwrites it.
		Object[] decoded = new Object[1];
		long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
		decodeStringInto("", 14754 - Long.signum(elapsedCpuTime), decoded);
		sFilename = ((String) decoded[0]).intern();

		decodeRotatedInto("", (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 281, false,
				(ViewConfiguration.getScrollBarFadeDuration() >> 16) + 1, (ViewConfiguration.getWindowTouchSlop() >> 8) + 9, decoded);
		XmlSignature = ((String) decoded[0]).intern();

		decodeRotatedInto("", 282 - ((android.os.Process.getThreadPriority(0) + 20) >> 6), true,
				TextUtils.indexOf("", "") + 2, 8 - View.MeasureSpec.getMode(0), decoded);
		XmlProducts = ((String) decoded[0]).intern();

		decodeStringInto("", Color.blue(0) + 42359, decoded);
		XmlIsDemoLicense = ((String) decoded[0]).intern();

		decodeRotatedInto("", 280 - TextUtils.lastIndexOf("", '0', 0, 0), true,
				8 - TextUtils.lastIndexOf("", '0'), View.resolveSizeAndState(0, 0, 0) + 10, decoded);
		XmlExpiration = ((String) decoded[0]).intern();

		float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
		decodeRotatedInto("", (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 278, true,
				6 - TextUtils.indexOf("", "", 0, 0), 8 - (KeyEvent.getMaxKeyCode() >> 16), decoded);
		XmlIssuedTo = ((String) decoded[0]).intern();

		decodeRotatedInto("", 275 - View.resolveSizeAndState(0, 0, 0), false,
				4 - ExpandableListView.getPackedPositionType(0L), 8 - TextUtils.indexOf("", '0', 0), decoded);
		XmlChallenge = ((String) decoded[0]).intern();

		decodeStringInto("", 62683 - TextUtils.getOffsetBefore("", 0), decoded);
		XmlName = ((String) decoded[0]).intern();

		decodeStringInto("", (ViewConfiguration.getKeyRepeatDelay() >> 16) + 62683, decoded);
		XmlRootNode = ((String) decoded[0]).intern();
	}

	private String ehschowissen1;

	private String ehschowissen2;

	private String ehschowissen3;

	private static byte[] sPassPhraseBytes;
	private static byte[] sInitVectorBytes;
	private static byte[] sSaltValueBytes;

	private boolean mIsUnlimited;
	private Date mExpiration;
	private String mExpirationString;
	private String mChallengeString;
	private String mIssuedTo;
	private String mIsDemoLicenseString;
	private boolean mIsDemoLicense;
	private boolean mIsValid;
	private ArrayList<Product> mProducts;
	private String mSignatureString;

	public ProductLicense()
	{
		// These three strings are instance fields, yet init copies their bytes into static arrays.
		// The instance that most recently ran init therefore supplies the passphrase, IV and salt
		// that every instance uses in decryptSignature.
		Object[] decoded = new Object[1];
		decodeStringInto("", -16715813 - Color.rgb(0, 0, 0), decoded);
		ehschowissen1 = ((String) decoded[0]).intern();

		float maxVolume = AudioTrack.getMaxVolume();
		decodeRotatedInto("", (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 235, false,
				Drawable.resolveOpacity(0, 0) + 5, 16 - (android.os.Process.myPid() >> 22), decoded);
		ehschowissen2 = ((String) decoded[0]).intern();

		int offset = 243 - KeyEvent.normalizeMetaState(0);
		float scrollFriction = ViewConfiguration.getScrollFriction();
		decodeRotatedInto("", offset, false, (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 1,
				(ViewConfiguration.getTapTimeout() >> 16) + 17, decoded);
		ehschowissen3 = ((String) decoded[0]).intern();

		// Called only after the three strings are set, because init reads them.
		init();
	}

	// the following constructor is needed for parcelable
	public ProductLicense(Parcel source)
	{
		// This computes the same three strings as the no-argument constructor before reading the
		// parcel, so init below can rebuild the static key arrays in the receiving process.
		Object[] decoded = new Object[1];
		decodeStringInto("", 61403 - (ViewConfiguration.getScrollDefaultDelay() >> 16), decoded);
		ehschowissen1 = ((String) decoded[0]).intern();

		long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
		decodeRotatedInto("", 237 - Long.signum(zoomControlsTimeout), false,
				4 - android.os.Process.getGidForName(""), 16 - Drawable.resolveOpacity(0, 0), decoded);
		ehschowissen2 = ((String) decoded[0]).intern();

		decodeRotatedInto("", View.MeasureSpec.getSize(0) + 243, false,
				View.MeasureSpec.getSize(0) + 2, 16 - ImageFormat.getBitsPerPixel(0), decoded);
		ehschowissen3 = ((String) decoded[0]).intern();

		// The fields are read in exactly the order writeToParcel writes them, so any change to one
		// method must be mirrored in the other.
		mChallengeString = source.readString();
		mIssuedTo = source.readString();
		mExpirationString = source.readString();
		// The expiration travels as epoch milliseconds, and mExpirationString travels separately,
		// so both survive the parcel.
		mExpiration = new Date(source.readLong());
		mIsDemoLicenseString = source.readString();

		// The array order is fixed as unlimited, demo, valid, the same order writeToParcel uses
		// when it builds the array.
		boolean boolArray[] = source.createBooleanArray();
		mIsUnlimited = boolArray[0];
		mIsDemoLicense = boolArray[1];
		mIsValid = boolArray[2];

		mProducts = new ArrayList<Product>();
		source.readTypedList(mProducts, Product.CREATOR);
		mSignatureString = source.readString();

		init();
	}

	/**
	 * Converts the three instance strings to bytes using a charset name produced at runtime. It
	 * stores the results in the static passphrase, IV and salt arrays that decryptSignature reads.
	 */
	public void init()
	{
		try
		{
			Object[] decoded = new Object[1];
			float pointLength = PointF.length(0.0F, 0.0F);
			decodeStringInto("", (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1) + 23291, decoded);
			sPassPhraseBytes = ehschowissen1.getBytes(((String) decoded[0]).intern());

			decodeStringInto("", 23291 - TextUtils.getOffsetAfter("", 0), decoded);
			sInitVectorBytes = ehschowissen2.getBytes(((String) decoded[0]).intern());

			decodeStringInto("", 23291 - (android.os.Process.myTid() >> 22), decoded);
			sSaltValueBytes = ehschowissen3.getBytes(((String) decoded[0]).intern());
		}
		catch (Exception e)
		{
			// If the charset lookup fails, the bytes fall back to the platform default charset, so
			// the static arrays are always assigned even on this path.
			e.printStackTrace();
			sPassPhraseBytes = ehschowissen1.getBytes();
			sInitVectorBytes = ehschowissen2.getBytes();
			sSaltValueBytes = ehschowissen3.getBytes();
		}
	}

	/**
	 * Turns raw bytes into text using a charset name built at runtime, then parses that text as
	 * XML. An UnsupportedEncodingException is rethrown as ProductLicenseException with the same
	 * message.
	 */
	public static ProductLicense FromByteArray(byte[] bytes) throws ProductLicenseException
	{
		String xmlString;
		try
		{
			Object[] decoded = new Object[1];
			decodeStringInto("", TextUtils.getOffsetAfter("", 0) + 1657, decoded);
			xmlString = new String(bytes, ((String) decoded[0]).intern());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();

			String message = e.getLocalizedMessage();
			throw new ProductLicenseException(message);
		}
		return FromXmlString(xmlString);
	}

	public static ProductLicense FromXmlString(String xmlLicense) throws ProductLicenseException, IllegalArgumentException
	{
		return FromXmlElement(XmlHandling.FromXmlString(xmlLicense));
	}

	public static ProductLicense FromXmlDoc(Document xmlLicenseDoc) throws ProductLicenseException, IllegalArgumentException
	{
		return FromXmlElement(XmlHandling.FromXmlDoc(xmlLicenseDoc));
	}

	/**
	 * Builds a license from an element tree. It throws IllegalArgumentException when the element
	 * is null, when its name does not match the expected root name, or when it has no children.
	 * Missing child elements leave the matching fields null, and checkLicenseContents rejects
	 * those later.
	 */
	public static ProductLicense FromXmlElement(Element xmlLicenseElement) throws ProductLicenseException, IllegalArgumentException
	{
		// The constructor already runs init, so the key arrays are filled before any setter runs.
		ProductLicense newProductLicense = new ProductLicense();
		newProductLicense.init();
		Object[] decoded = new Object[1];
		if (xmlLicenseElement != null)
		{
			decodeStringInto("", (ViewConfiguration.getTouchSlop() >> 8) + 62683, decoded);
			// Root name check. The exception message is a runtime prefix followed by the actual
			// element name.
			if (!xmlLicenseElement.getName().equals(((String) decoded[0]).intern()))
			{
				StringBuilder exceptionMessage = new StringBuilder();
				decodeStringInto("", 30449 - ((android.os.Process.getThreadPriority(0) + 20) >> 6), decoded);
				exceptionMessage.append(((String) decoded[0]).intern());
				exceptionMessage.append(xmlLicenseElement.getName());
				throw new IllegalArgumentException(exceptionMessage.toString());
			}

			if (!xmlLicenseElement.getChildren().isEmpty())
			{
				decodeRotatedInto("", 275 - TextUtils.indexOf("", "", 0), false,
						ExpandableListView.getPackedPositionType(0L) + 4, 9 - View.resolveSizeAndState(0, 0, 0), decoded);
				// getChildTextTrim returns the trimmed text of the named child, or null when no
				// such child exists.
				newProductLicense.setChallengeString(xmlLicenseElement.getChildTextTrim(((String) decoded[0]).intern()));

				long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
				decodeRotatedInto("", Long.signum(packedPositionForGroup) + 278, true,
						TextUtils.getOffsetBefore("", 0) + 6, TextUtils.getTrimmedLength("") + 8, decoded);
				newProductLicense.setIssuedTo(xmlLicenseElement.getChildTextTrim(((String) decoded[0]).intern()));

				int expirationOffset = 281 - TextUtils.indexOf("", "", 0, 0);
				float maxVolume = AudioTrack.getMaxVolume();
				decodeRotatedInto("", expirationOffset, true, (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 8,
						View.resolveSize(0, 0) + 10, decoded);
				newProductLicense.setExpirationString(xmlLicenseElement.getChildTextTrim(((String) decoded[0]).intern()));

				decodeStringInto("", 18583 - (ViewConfiguration.getPressedStateDuration() >> 16), decoded);
				// The expiration text is compared, ignoring case, with a marker string. A match
				// marks the license as unlimited and leaves mExpiration unset. Anything else is
				// parsed by setExpiration(String), which throws ProductLicenseException on a bad
				// format.
				if (newProductLicense.getExpirationString().equalsIgnoreCase(((String) decoded[0]).intern()))
				{
					newProductLicense.setIsUnlimited(true);
				}
				else
				{
					newProductLicense.setIsUnlimited(false);
					newProductLicense.setExpiration(newProductLicense.getExpirationString());
				}

				decodeStringInto("", (ViewConfiguration.getWindowTouchSlop() >> 8) + 42359, decoded);
				// The raw demo text is kept because getLicenseHash hashes it. The boolean below
				// comes from comparing a child's text, ignoring case, with another runtime string.
				newProductLicense.setIsDemoLicenseString(xmlLicenseElement.getChildTextTrim(((String) decoded[0]).intern()));
				decodeStringInto("", 42359 - (ViewConfiguration.getPressedStateDuration() >> 16), decoded);
				String isDemoLicenseText = xmlLicenseElement.getChildTextTrim(((String) decoded[0]).intern());
				decodeStringInto("", 53890 - MotionEvent.axisFromString(""), decoded);
				newProductLicense.setIsDemoLicense(isDemoLicenseText.equalsIgnoreCase(((String) decoded[0]).intern()));

				ArrayList<Product> newProductList = new ArrayList<Product>();
				decodeRotatedInto("", 281 - TextUtils.lastIndexOf("", '0'), true,
						2 - View.MeasureSpec.makeMeasureSpec(0, 0), 8 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24), decoded);
				// Each child of the products node becomes one Product. If the node is missing or
				// empty, the list stays empty, which checkLicenseContents rejects.
				Element productsNode = xmlLicenseElement.getChild(((String) decoded[0]).intern());
				if (productsNode != null)
				{
					List<Element> productList = productsNode.getChildren();
					if ((productList != null) && !productList.isEmpty())
					{
						for (Iterator<Element> iterator = productList.iterator(); iterator.hasNext();)
						{
							newProductList.add(Product.FromXmlElement(iterator.next()));
						}
					}
				}
				newProductLicense.setProducts(newProductList);

				decodeRotatedInto("", View.MeasureSpec.getSize(0) + 281, false,
						Long.signum(SystemClock.elapsedRealtime()), 10 - Long.signum(SystemClock.elapsedRealtime()), decoded);
				// The signature text is stored as hex and is only decoded later, by
				// decryptSignature.
				newProductLicense.setSignatureString(xmlLicenseElement.getChildTextTrim(((String) decoded[0]).intern()));
			}
			else
			{
				decodeRotatedInto("", 271 - View.getDefaultSize(0, 0), false,
						44 - (ViewConfiguration.getJumpTapTimeout() >> 16), ExpandableListView.getPackedPositionType(0L) + 46, decoded);
				throw new IllegalArgumentException(((String) decoded[0]).intern());
			}
		}
		else
		{
			float scrollFriction = ViewConfiguration.getScrollFriction();
			decodeStringInto("", (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 4596, decoded);
			throw new IllegalArgumentException(((String) decoded[0]).intern());
		}

		return newProductLicense;
	}

	public static ProductLicense loadFromFile(String filename)
	{
		ProductLicense pl = null;

		// Deserialization bypasses the constructors, so init is called below to rebuild the static
		// key arrays. The result is null when FileHandler returns null, and the caller must handle
		// that.
		pl = (ProductLicense) FileHandler.loadObjectFromEncryptedFile(new File(filename), 
				                                                                          Long.toString(serialVersionUID));
		if(pl != null)
		{
			pl.init();
		}

		return pl;
	}

	public void save2File(String filename)
	{
		FileHandler.saveObject2EncryptedFile(this, filename, Long.toString(serialVersionUID));
	}

	/**
	 * Delegates the comparison of the stored challenge with the given device id to
	 * Challenge.CheckChallengeBinding.
	 */
	public boolean checkChallenge(String pUUID) throws NoSuchAlgorithmException, ProductLicenseException
	{
		return Challenge.CheckChallengeBinding(this.mChallengeString, pUUID);
	}

	/**
	 * Decrypts the hex-encoded signature with a password-based key and returns the plaintext
	 * bytes, which checkSignature compares with getLicenseHash. A blank signature throws before
	 * any crypto runs. Any failure in hex decoding, key derivation or decryption surfaces as
	 * ProductLicenseException carrying the original message.
	 */
	public byte[] decryptSignature() throws ProductLicenseException
	{
		Object[] decoded = new Object[1];
		if (!CheckString.isNullOrEmptyOrOnlyWhiteSpace(this.mSignatureString))
		{
			try
			{
				byte[] keyb = Hex.decode(this.mSignatureString);

				int factoryOffset = (ViewConfiguration.getJumpTapTimeout() >> 16) + 257;
				float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
				decodeRotatedInto("", factoryOffset, true, 5 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
						(android.os.Process.myPid() >> 22) + 18, decoded);
				SecretKeyFactory factory = SecretKeyFactory.getInstance(((String) decoded[0]).intern());

				// Generate an encryption 256-bit key from the passphrase
				KeySpec spec = new PBEKeySpec(new String(ProductLicense.sPassPhraseBytes).toCharArray(), ProductLicense.sSaltValueBytes, 2, 256);
				SecretKey tmp = factory.generateSecret(spec);
				decodeRotatedInto("", 248 - TextUtils.getCapsMode("", 0, 0), true, 1 - Color.green(0), 3 - Color.alpha(0), decoded);
				// Only the derived key bytes are kept. They are rewrapped under an algorithm name
				// produced at runtime so the cipher accepts them.
				SecretKey secret = new SecretKeySpec(tmp.getEncoded(), ((String) decoded[0]).intern());

				// Create and initialize the cipher
				int cipherOffset = 254 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
				long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
				decodeRotatedInto("", cipherOffset, true, 20 - Long.signum(elapsedCpuTime), Color.blue(0) + 20, decoded);
				Cipher cipher = Cipher.getInstance(((String) decoded[0]).intern());
				// The IV comes from the static array filled by init, so decryption depends on the
				// same instance strings that produced the passphrase and salt.
				IvParameterSpec ivParams = new IvParameterSpec(ProductLicense.sInitVectorBytes);

				cipher.init(Cipher.DECRYPT_MODE, secret, ivParams);
				byte[] rawData = cipher.doFinal(keyb);
				return rawData;
			}
			catch (Exception e)
			{
				String message = e.getLocalizedMessage();
				throw new ProductLicenseException(message);
			}
		}
		else
		{
			decodeRotatedInto("", 276 - View.combineMeasuredStates(0, 0), true,
					14 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24), 18 - (ViewConfiguration.getJumpTapTimeout() >> 16), decoded);
			String message = ((String) decoded[0]).intern();
			throw new ProductLicenseException(message);
		}
	}
	/**
	 * Builds the content hash that the decrypted signature must equal. It concatenates the trimmed
	 * challenge, expiration, issuer, the product count in decimal and the demo text. For each
	 * product it then appends the name, the version and features when non-null, and the max
	 * release date string. Any change to this order or to the trimming changes the hash, so
	 * existing signatures would no longer match. A null required field throws inside the try block
	 * and is rethrown as ProductLicenseException.
	 */
	public byte[] getLicenseHash() throws ProductLicenseException
	{
		try
		{
			String tmpAll = this.mChallengeString.trim() + this.mExpirationString.trim() + this.mIssuedTo.trim() + this.mProducts.size()
					+ this.mIsDemoLicenseString.trim();
			for (Product tmpProduct : mProducts)
			{
				tmpAll += tmpProduct.getNameString().trim();
				if (tmpProduct.getVersionString() != null)
				{
					tmpAll += tmpProduct.getVersionString().trim();
				}
				if (tmpProduct.getFeatures() != null)
				{
					tmpAll += tmpProduct.getFeatures().trim();
				}
				// This value is not trimmed. String concatenation appends the text "null" when it
				// is null.
				tmpAll += tmpProduct.getMaxReleaseDateString();
			}
			Object[] decoded = new Object[1];
			decodeRotatedInto("", 240 - Color.blue(0), true,
					(ViewConfiguration.getPressedStateDuration() >> 16) + 3, (KeyEvent.getMaxKeyCode() >> 16) + 6, decoded);
			// The first four bytes of the encoded text are dropped before hashing. For example,
			// with single-byte characters, challenge "C1", expiration "X", issuer "I" and two
			// products give text starting "C1XI2", and hashing starts at "2". Text shorter than
			// four bytes makes the array size negative, and that error is rethrown as
			// ProductLicenseException.
			byte[] tmpHashb_b64 = tmpAll.getBytes(((String) decoded[0]).intern());
			byte[] tmpHashb = new byte[tmpHashb_b64.length - 4];
			System.arraycopy(tmpHashb_b64, 4, tmpHashb, 0, tmpHashb_b64.length - 4);

			HashBinding hash = HashBinding.fromData(tmpHashb, DigestAlgorithms.Sha1);
			return hash.getHash();
		}
		catch (Exception e)
		{
			String message = e.getLocalizedMessage();
			throw new ProductLicenseException(message);
		}
	}

	/**
	 * checkLicenseContents runs first, so blank required fields throw before the hash is built.
	 * The method returns false on a length mismatch or at the first differing byte, and true only
	 * when every byte matches.
	 */
	public boolean checkSignature() throws ProductLicenseException
	{
		checkLicenseContents();

		byte[] sigDecoded = decryptSignature();
		byte[] byteLicenseContentHash = getLicenseHash();

		// check if length of hash is different
		if (byteLicenseContentHash.length != sigDecoded.length)
		{
			return false;
		}

		for (int i = 0; i < byteLicenseContentHash.length; i++)
		{
			if (byteLicenseContentHash[i] != sigDecoded[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first product whose name equals the argument exactly, with case counting. It
	 * returns null when the list is null, empty or has no match.
	 */
	public Product getProduct(String productName)
	{
		if (mProducts != null && mProducts.size() != 0)
		{
			for (Product tmpProduct : mProducts)
			{
				if (tmpProduct.getNameString().equals(productName))
				{
					return tmpProduct;
				}
			}
		}
		return null;
	}

	/**
	 * An unlimited license never expires. Otherwise the license counts as expired at the exact
	 * expiration instant too, because the check is "now is not before" the expiration.
	 */
	public boolean isExpired()
	{
		if (mIsUnlimited)
		{
			return false;
		}

		return !(new Date()).before(mExpiration);
	}

	/**
	 * Runs every check rather than stopping at the first failure, so each problem is logged with
	 * SIGNificantLog.w under one tag. The product, version and signature checks clear
	 * hasValidProductVersion. The challenge, expiry, demo and release-date checks clear
	 * hasValidReleaseDate. The license is valid only if both flags stay true. Any exception is
	 * rethrown as ProductLicenseException, and mIsValid then keeps its previous value.
	 */
	public boolean checkValid() throws ProductLicenseException
	{
		boolean hasValidProductVersion = true;
		boolean hasValidReleaseDate = true;

		Object[] decoded = new Object[1];
		float complexToFloat = TypedValue.complexToFloat(0);
		decodeStringInto("", 39041 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1), decoded);
		final String logAppLogName = ((String) decoded[0]).intern();

		try
		{
			Product tmpProduct = getProduct(AppContext.getProductName());
			if (tmpProduct == null)
			{
				float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
				decodeStringInto("", (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 48907, decoded);
				String productMessage = ((String) decoded[0]).intern() + AppContext.getProductName();
				decodeStringInto("", 47987 - AndroidCharacter.getMirror('0'), decoded);
				SIGNificantLog.w(logAppLogName, productMessage + ((String) decoded[0]).intern());
				hasValidProductVersion = false;
			}

			// The challenge stored in the license must bind to this device's user id. The same id
			// is appended to the log message when the binding fails.
			if (!checkChallenge(DeviceUuidFactory.getUserIdAsString()))
			{
				decodeRotatedInto("", View.resolveSize(0, 0) + 271, true,
						Color.rgb(0, 0, 0) + 16777257, 45 - Drawable.resolveOpacity(0, 0), decoded);
				SIGNificantLog.w(logAppLogName, ((String) decoded[0]).intern() + DeviceUuidFactory.getUserIdAsString());
				hasValidReleaseDate = false;
			}

			if (isExpired())
			{
				decodeStringInto("", 6577 - View.getDefaultSize(0, 0), decoded);
				String expiredMessage = ((String) decoded[0]).intern() + this.mExpirationString;
				long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
				decodeStringInto("", 42282 - Long.signum(zoomControlsTimeout), decoded);
				SIGNificantLog.w(logAppLogName, expiredMessage + ((String) decoded[0]).intern());
				hasValidReleaseDate = false;
			}

			// Even a demo license that passes every other check ends up invalid, because this
			// branch clears the release-date flag.
			if (mIsDemoLicense == true)
			{
				int demoOffset = 267 - Color.green(0);
				float demoComplexToFloat = TypedValue.complexToFloat(0);
				decodeRotatedInto("", demoOffset, true, (demoComplexToFloat > 0.0F ? 1 : demoComplexToFloat == 0.0F ? 0 : -1) + 5,
						TextUtils.getTrimmedLength("") + 41, decoded);
				SIGNificantLog.w(logAppLogName, ((String) decoded[0]).intern());
				hasValidReleaseDate = false;
			}

			// The version check applies only when the product names a version. The comparison with
			// the app version ignores case.
			if (!CheckString.isNullOrEmptyOrOnlyWhiteSpace(tmpProduct.getVersionString()))
			{
				if (!tmpProduct.getVersionString().equalsIgnoreCase(AppContext.getAppVersion()))
				{
					decodeStringInto("", 44909 - (KeyEvent.getMaxKeyCode() >> 16), decoded);
					SIGNificantLog.w(logAppLogName, ((String) decoded[0]).intern() + tmpProduct.getVersionString());
					hasValidProductVersion = false;
				}
			}

			// For a limited product, an app built after the product's max release date fails. A
			// build on that exact instant still passes, because after is strict.
			if (!tmpProduct.isUnlimited())
			{
				if (AppContext.mBuildDate.after(tmpProduct.getMaxReleaseDate()))
				{
					decodeStringInto("", 44371 - (ViewConfiguration.getEdgeSlop() >> 16), decoded);
					SIGNificantLog.w(logAppLogName, ((String) decoded[0]).intern() + tmpProduct.getMaxReleaseDate());
					hasValidReleaseDate = false;
				}
			}

			// Runs last, so the cheaper field checks are logged even when the signature later
			// throws. A throw here is wrapped like any other exception.
			if (!checkSignature())
			{
				int signatureOffset = 272 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
				long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
				float signatureComplexToFloat = TypedValue.complexToFloat(0);
				decodeRotatedInto("", signatureOffset, true, Long.compare(currentThreadTimeMillis, -1L) + 12,
						(signatureComplexToFloat > 0.0F ? 1 : signatureComplexToFloat == 0.0F ? 0 : -1) + 40, decoded);
				SIGNificantLog.w(logAppLogName, ((String) decoded[0]).intern());
				hasValidProductVersion = false;
			}
		}
		catch (Exception e)
		{
			throw new ProductLicenseException(e.getLocalizedMessage());
		}

		// The result is stored as well as returned, so isValid and the parcel reflect the latest
		// check.
		mIsValid = (hasValidProductVersion && hasValidReleaseDate);
		return mIsValid;
	}

	/**
	 * Throws ProductLicenseException at the first problem, checking in this order: challenge,
	 * expiration text, issuer, the product list, and then each product's name and max release date
	 * string. "Blank" means null, empty or whitespace only.
	 */
	public void checkLicenseContents() throws ProductLicenseException
	{
		Object[] decoded = new Object[1];

		if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(mChallengeString))
		{
			decodeStringInto("", 61169 - (ViewConfiguration.getScrollDefaultDelay() >> 16), decoded);
			String message = ((String) decoded[0]).intern();
			throw new ProductLicenseException(message);
		}

		if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(mExpirationString))
		{
			decodeRotatedInto("", 276 - Color.red(0), false, View.combineMeasuredStates(0, 0) + 7, 19 - Color.alpha(0), decoded);
			String message = ((String) decoded[0]).intern();
			throw new ProductLicenseException(message);
		}

		if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(mIssuedTo))
		{
			decodeRotatedInto("", (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 272, true,
					14 - Color.alpha(0), (byte) KeyEvent.getModifierMetaStateMask() + 18, decoded);
			String message = ((String) decoded[0]).intern();
			throw new ProductLicenseException(message);
		}

		// A null list and an empty list are treated the same, since both throw.
		if ((mProducts == null) || mProducts.isEmpty())
		{
			int productsOffset = TextUtils.indexOf("", "", 0) + 276;
			long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
			decodeRotatedInto("", productsOffset, false, 14 - Long.signum(elapsedCpuTime),
					(android.os.Process.myTid() >> 22) + 17, decoded);
			String message = ((String) decoded[0]).intern();
			throw new ProductLicenseException(message);
		}
		else
		{
			for (Iterator<Product> iterator = mProducts.iterator(); iterator.hasNext();)
			{
				Product tmpProduct = iterator.next();
				if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(tmpProduct.getNameString()))
				{
					long uptimeMillis = SystemClock.uptimeMillis();
					decodeStringInto("", Long.signum(uptimeMillis) + 60316, decoded);
					String message = ((String) decoded[0]).intern();
					throw new ProductLicenseException(message);
				}

				if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(tmpProduct.getMaxReleaseDateString()))
				{
					int releaseDateOffset = 321 - AndroidCharacter.getMirror('0');
					long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
					decodeRotatedInto("", releaseDateOffset, true, 19 - Long.signum(elapsedRealtimeNanos),
							KeyEvent.keyCodeFromString("") + 31, decoded);
					String message = ((String) decoded[0]).intern();
					throw new ProductLicenseException(message);
				}
			}
		}
	}

	// getters and setters
	public String getChallengeString()
	{
		return mChallengeString;
	}

	public void setChallengeString(String challengeString)
	{
		this.mChallengeString = challengeString;
	}

	public String getIssuedTo()
	{
		return mIssuedTo;
	}

	public void setIssuedTo(String issuedTo)
	{
		this.mIssuedTo = issuedTo;
	}

	public String getExpirationString()
	{
		return mExpirationString;
	}

	public void setExpirationString(String expirationString)
	{
		this.mExpirationString = expirationString;
	}

	public Date getExpiration()
	{
		return mExpiration;
	}

	public void setExpiration(Date expiration)
	{
		this.mExpiration = expiration;
	}

	/**
	 * Parses the text with a runtime pattern under Locale.US, so month and day names do not depend
	 * on the device locale. A ParseException is rethrown with a runtime prefix followed by the
	 * rejected text. The previous mExpiration is kept in that case.
	 */
	public void setExpiration(String dateString) throws ProductLicenseException
	{
		Object[] decoded = new Object[1];
		decodeRotatedInto("", 268 - ((android.os.Process.getThreadPriority(0) + 20) >> 6), true,
				1 - TextUtils.getCapsMode("", 0, 0), 10 - ExpandableListView.getPackedPositionType(0L), decoded);
		DateFormat wsdl_format = new SimpleDateFormat(((String) decoded[0]).intern(), Locale.US);
		try
		{
			this.mExpiration = wsdl_format.parse(dateString);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			decodeStringInto("", TextUtils.getOffsetAfter("", 0) + 58363, decoded);
			String message = ((String) decoded[0]).intern() + dateString;
			throw new ProductLicenseException(message);
		}
	}

	public boolean isUnlimited()
	{
		return mIsUnlimited;
	}

	public void setIsUnlimited(boolean isUnlimited)
	{
		this.mIsUnlimited = isUnlimited;
	}

	public String getIsDemoLicenseString()
	{
		return mIsDemoLicenseString;
	}

	public void setIsDemoLicenseString(String isDemoLicenseString)
	{
		this.mIsDemoLicenseString = isDemoLicenseString;
	}

	public boolean isDemoLicense()
	{
		return mIsDemoLicense;
	}

	public void setIsDemoLicense(boolean isDemoLicense)
	{
		this.mIsDemoLicense = isDemoLicense;
	}

	public boolean isValid()
	{
		return mIsValid;
	}

	public void setValid(boolean isValid)
	{
		this.mIsValid = isValid;
	}

	public ArrayList<Product> getProducts()
	{
		return mProducts;
	}

	public void setProducts(ArrayList<Product> products)
	{
		this.mProducts = products;
	}

	public String getSignatureString()
	{
		return mSignatureString;
	}

	public void setSignatureString(String signatureString)
	{
		this.mSignatureString = signatureString;
	}

	/**
	 * Returns null, not an empty list, when the input is null or empty. Each element is cast, so
	 * an element of another Parcelable type throws ClassCastException.
	 */
	public static ArrayList<ProductLicense> convertParcelableArrayList2ProductLicenseArrayList(ArrayList<Parcelable> parcelableArrayList)
	{
		ArrayList<ProductLicense> resultArrayList = null;

		if ((parcelableArrayList != null) && (parcelableArrayList.size() > 0))
		{
			resultArrayList = new ArrayList<ProductLicense>();
			for (Iterator<Parcelable> iterator = parcelableArrayList.iterator(); iterator.hasNext();)
			{
				resultArrayList.add((ProductLicense) iterator.next());
			}
		}

		return resultArrayList;
	}

	// parcelable part
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mChallengeString);
		dest.writeString(mIssuedTo);
		dest.writeString(mExpirationString);
		dest.writeLong(mExpiration.getTime());
		dest.writeString(mIsDemoLicenseString);
		dest.writeBooleanArray(new boolean[] { mIsUnlimited, mIsDemoLicense, mIsValid });
		dest.writeTypedList(mProducts);
		dest.writeString(mSignatureString);
	}

	/**
	 * Lets Android rebuild instances from a parcel through the Parcel constructor, which also
	 * reruns init.
	 */
	public static final Parcelable.Creator<ProductLicense> CREATOR = new Parcelable.Creator<ProductLicense>()
	{
		@Override
		public ProductLicense createFromParcel(Parcel in)
		{
			return new ProductLicense(in);
		}

		@Override
		public ProductLicense[] newArray(int size)
		{
			return new ProductLicense[size];
		}
	};

	// Builds a string of the given length: each char is shifted by offset and scrambled,
	// then the result is optionally rotated left by rotation chars and reversed.
    private static void decodeRotatedInto(String encoded, int offset, boolean reverse, int rotation, int length, Object[] decoded)
    {
		// Output length is set by length, and the loop reads encoded at each index below it.
		// encoded must therefore hold at least length chars, and a null encoded fails at the first
		// read.
		char[] source = encoded != null ? encoded.toCharArray() : (char[]) null;
    	AbsSerializeDAO x = new AbsSerializeDAO();
    	char[] tmpCharArrayA1 = new char[length];
    	x.seedE = 0;
    	while (x.seedE < tmpCharArrayA1.length)
    	{
    		x.seedD = source[x.seedE];
    		tmpCharArrayA1[x.seedE] = (char) (x.seedD + offset);
    		// Each char is first shifted by offset, with wraparound at 16 bits through the cast,
    		// and then passed through scrambleChar with the static xorKeyInt.
    		tmpCharArrayA1[x.seedE] = TouchImageViewPagerAdapter.scrambleChar(tmpCharArrayA1[x.seedE], xorKeyInt);
    		PDFDraw.IntBufferData.D(x, x);
    	}

    	// Left rotation is done by two copies out of a snapshot. For example, with length 5 and
    	// rotation 2, "abcde" becomes "cdeab", and reversing that gives "baedc". A rotation of
    	// zero or less is skipped. A rotation larger than length makes arraycopy throw.
    	if (rotation > 0)
    	{
    		x.seedB = rotation;
    		char[] tmpCharInput = new char[length];
    		System.arraycopy(tmpCharArrayA1, 0, tmpCharInput, 0, length);
    		System.arraycopy(tmpCharInput, 0, tmpCharArrayA1, length - x.seedB, x.seedB);
    		System.arraycopy(tmpCharInput, x.seedB, tmpCharArrayA1, 0, length - x.seedB);
    	}
    	char[] tmpCharArrayA2;
    	// The reverse goes into a new array because reading and writing the same array in place
    	// would overwrite chars still to be read.
    	if (reverse)
    	{
    		tmpCharArrayA2 = new char[length];

    		x.seedE = 0;
    		while (x.seedE < length)
    		{
    			tmpCharArrayA2[x.seedE] = tmpCharArrayA1[length - x.seedE - 1];
    			PDFDraw.IntBufferData.D(x, x);
    		}

    		tmpCharArrayA1 = tmpCharArrayA2;
    	}
    	decoded[0] = new String(tmpCharArrayA1);
    }	

	// Turns each char into a scrambled long keyed by mask, then keeps the low 16 bits of each.
    private static void decodeStringInto(String encoded, int mask, Object[] decoded)
	{
        // The output has one char per input char. A null encoded fails when its length is read.
        char[] charArray = encoded != null ? encoded.toCharArray() : (char[]) null;
		
        HtcPaintingUtil x = new HtcPaintingUtil();
        // The mask is stored in the helper state passed to expandChar, so each char's expansion
        // depends on it.
        x.cursorX = mask;

        long[] tmpInput = new long[charArray.length];
        for (x.cursorY = 0; x.cursorY < charArray.length; TextMarkup.u(x, x))
        {
            // Each expanded value is XORed with the static key and a fixed constant. The second
            // loop keeps only the low 16 bits of each result through the char cast.
            tmpInput[x.cursorY] = xorKeyLong ^ 0x21200f17e2aa3ae9L ^ SignedInt64DataType.expandChar(charArray[x.cursorY], x, x);
        }

        char[] tmpResult = new char[tmpInput.length];
        for (x.cursorY = 0; x.cursorY < charArray.length; TextMarkup.u(x, x))
        {
            tmpResult[x.cursorY] = (char) tmpInput[x.cursorY];
        }

        decoded[0] = new String(tmpResult);
	}

	/**
	 * Read by decodeStringInto, while xorKeyInt is read through scrambleChar in decodeRotatedInto.
	 * Both are set only by resetKeys.
	 */
	private static long xorKeyLong;
    private static int xorKeyInt;
	
	/**
	 * Sets both static keys. It is package-private and called from the static initializer before
	 * any constant is built. Calling it again restores the same values.
	 */
	static void resetKeys() {
		xorKeyLong = -5271467192928102986L;
		xorKeyInt = -1322178660;
	}
}
