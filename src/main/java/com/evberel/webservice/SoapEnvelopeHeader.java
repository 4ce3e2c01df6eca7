package com.evberel.webservice;

import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoder.state.DecoderState;
import com.soldebex.pdf.annots.Square;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.thread.ConfigChangeAwareSignatureVerifyTask;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import org.kobjects.base64.Base64;
import org.repackage.kxml2.kdom.Element;

import repackage.okhttp3.HttpUrl;

/**
 * Use this to create the SOAP header for WebService requests. Will fill SOAP
 * Header with WS-Security parameters. If some inputs are null, the fields will
 * be omitted.
 */
public class SoapEnvelopeHeader {

	/** Used to mark if a security header was generated */
	private boolean mHasSecurityHeader;
	/** Contains the complete SOAP header */
	private ArrayList<Element> mHeader;
	/** Will be the first header, if given */
	private final byte SECURITY_HEADER_POS = 0;

	/** Password type used when the password is sent as digest. */
	public static final String PASSWORD_TYPE_DIGEST;
	/** Password type used when the password is sent unchanged. */
	public static final String PASSWORD_TYPE_PLAIN;

	/* Tags */
	public static final String SECURITY = "Security";
	public static final String USERTOKEN = "UsernameToken";
	public static final String CREATED = "Created";
	public static final String PASSWORD = "Password";
	public static final String NONCE = "Nonce";
	public static final String USERNAME = "Username";
	public static final String ATTRIBUTE_MUST_UNDERSTAND = "mustUnderstand";
	public static final String ATTRIBUTE_TYPE = "Type";
	public static final String ATTRIBUTE_ENCODING_TYPE = "EncodingType";

	/** Encoding type of the nonce */
	public static final String ENCODING_TYPE;

	/** Namespaces */
	public static final String NAMESPACE_USERTOKEN_XSD;
	public static final String NAMESPACE_SECURITY_XSD;
	public static final String ATTRIBUTE_ID = "";
	public SoapEnvelopeHeader() {
		mHeader = new ArrayList<Element>();
		mHasSecurityHeader = false;
	}

	/**
	 * Create a SOAP Envelope header from a WSSession
	 * @param session the session providing user and password
	 * @return true if a security header was generated
	 */

	public boolean generateSecurityHeaderFromWebServiceSession(final WebServiceSession session) {
		if (session != null && session.isWebServiceSessionEnabled() && session.isSessionStillValid()) {
			// Generate the SOAP Header
			String username = session.getUser();
			String password = session.getPassword();

			boolean useBase64 = AppContext.mResources.getBoolean(R.bool.pref_default_use_base64_encoding);
			String s = "";
			return generateSecurityHeader(username, password, s, useBase64);
		}

		return false;
	}

	/**
	 * Default method to add a Security Header IF user preferences overwrite
	 * desired server and webService user. This will use the settings given by
	 * user preferences if user preferences desired server address equals
	 * provided server address and no username is given. In all other cases,
	 * it will call generateSecurityHeader() with the given username and
	 * password. <br>
	 * <i> Server info from preferences are only used if the server address is
	 * the same for user preference and given server address. </i>
	 * <p>
	 * <br><b>ONLY use this if server values in user preferences are used!</b>
	 *
	 * @param serverUrl the server address to compare with the preferences
	 * @param username the username to use
	 * @param password the password to use
	 * @param tokenAttribute value of the attribute of the user token
	 * @param ignorePreferences when true, the preferences are not consulted
	 * @param useDigest when true, the password is sent as digest
	 */

	public boolean generateSecurityHeader(String serverUrl, String username, String password, String tokenAttribute, boolean ignorePreferences, boolean useDigest) {
		if (mHeader == null || mHasSecurityHeader) return false;

		if (!ignorePreferences) {
			String prefServerUrl = AppContext.mPreferences.getString(AppContext.mResources.getString
							(R.string.pref_key_server_url), AppContext
							.mResources.getString(R.string.pref_default_server4_url));

			String prefUser = AppContext.mPreferences.getString(AppContext.mResources.getString
					(R.string.pref_key_server_username), null);

			String prefPassword = AppContext.mPreferences.getString(AppContext.mResources.getString
					(R.string.pref_key_server_password), null);

			if (CheckString.compareServerFromUrls(prefServerUrl, serverUrl)) {
				// A given username takes precedence over the preferences
				if (!TextUtils.isEmpty(username)) {
					return generateSecurityHeader(username, password, tokenAttribute, useDigest);
				}

				// Only use credentials from preferences when password is
				// null/empty!
				if (TextUtils.isEmpty(password)) {
					username = prefUser;
					password = prefPassword;
				}
			}
		}

		// Compose 'SecurityHeader'
		return generateSecurityHeader(username, password, tokenAttribute, useDigest);
	}

	/**
	 * Set a WSSE Security header into SOAP Header which will be placed in
	 * position 0 of the Header Elements array. <br>
	 * <br>
	 * NOTE: if a SecurityHeader is already set, this header will be deleted and
	 * the new one inserted.
	 * <p>
	 *
	 * @param username is used for "Username" tag. Only generated when not
	 *                 (null,empty).
	 * @param password is used for "Password" tag. Only generated when not
	 *                 (null,empty).
	 * @param tokenAttribute value of the attribute of the user token
	 * @param useDigest when true, the password is sent as digest together with
	 *                  a nonce and its creation time
	 *
	 * NOTE: <i>This not uses user preferences, it explicitly uses given values
	 * for settings!</i>
	 */
	public boolean generateSecurityHeader(String username, String password, String tokenAttribute, boolean useDigest) {
		if (mHeader == null) {
			return false;
		}

		// Remove existing Header if needed
		if (mHasSecurityHeader) {
			mHeader.remove(SECURITY_HEADER_POS);
			mHasSecurityHeader = false;
		}

		Element security;
		Element userToken;
		Object[] objArr = new Object[1];

		// Add security header
		security = new Element().createElement(NAMESPACE_SECURITY_XSD, SECURITY);
		// Mark as necessary for receiver to process
		String s2 = "1";
		security.setAttribute(null, "mustUnderstand", s2);

		// Add user token
		userToken = new Element().createElement(NAMESPACE_SECURITY_XSD, USERTOKEN);
		float pointLength = PointF.length(0.0F, 0.0F);
		decodeString(82 - (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1), "", (byte) (6 - (ViewConfiguration.getTapTimeout() >> 16)), objArr);
		String s5 = "";
		userToken.setAttribute(((String) objArr[0]).intern(), s5, tokenAttribute);
		security.addChild(2, userToken);

		// Add/Set username
		if (!TextUtils.isEmpty(username)) {
			Element usernameElem = new Element().createElement(NAMESPACE_SECURITY_XSD, USERNAME);
			usernameElem.addChild(7, username);
			userToken.addChild(2, usernameElem);
		}

		// Now set the password, use encoding if needed
		if (!TextUtils.isEmpty(password)) {
			Element nonceElem = new Element().createElement(NAMESPACE_SECURITY_XSD, NONCE);
			decodeString(95 - Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()), "", (byte) (View.resolveSizeAndState(0, 0, 0) + 10), objArr);
			nonceElem.setAttribute(null, ATTRIBUTE_ENCODING_TYPE, ((String) objArr[0]).intern());
			Element createdElem = new Element().createElement(NAMESPACE_SECURITY_XSD, CREATED);
			String passwordValue;

			if (useDigest) {
				// 1 - generate timestamp
				Date nonceCreationDate = new Date();
				DateFormat df = new SimpleDateFormat(mSimpleDateFormatPattern, Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				String nonceCreationTimestamp = df.format(nonceCreationDate);

				// 2 - generate nonce
				byte[] nonceBuffer = new byte[20]; // 160 bits
				try {
					decodeString(KeyEvent.keyCodeFromString("") + 8, "", (byte) (123 - MotionEvent.axisFromString("")), objArr);
					SecureRandom rng = SecureRandom.getInstance(((String) objArr[0]).intern());
					rng.nextBytes(nonceBuffer);
				} catch (Exception e) {
					// Fall back to the default generator instead of an all-zero nonce
					new SecureRandom().nextBytes(nonceBuffer);
				}

				// 3 - compose: nonce[0...19] + creation time + password[0...n]
				ByteArrayOutputStream outCombinedArgumentForKeyDerivation = null;
				String digest;
				try {
					byte[] extraEntropy = nonceCreationTimestamp.getBytes();

					outCombinedArgumentForKeyDerivation = new ByteArrayOutputStream();
					outCombinedArgumentForKeyDerivation.write(nonceBuffer);

					outCombinedArgumentForKeyDerivation.write(extraEntropy);

					outCombinedArgumentForKeyDerivation.write(password.getBytes());

					// 4 - hash as hex string
					digest = SHAsum(outCombinedArgumentForKeyDerivation.toByteArray());
				} catch (Exception e) {
					return false;
				} finally {
					GeneralUtils.closeQuietly(outCombinedArgumentForKeyDerivation);
				}

				// 5 - build xml
				passwordValue = Base64.encode(digest.getBytes());
				nonceElem.addChild(4, Base64.encode(nonceBuffer));
				createdElem.addChild(4, nonceCreationTimestamp);
			} else {
				passwordValue = password;
			}

			Element passwordElem = new Element().createElement(NAMESPACE_SECURITY_XSD, PASSWORD);
			decodeString(MotionEvent.axisFromString("") + 5, "", (byte) (Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 123), objArr);
			String typeAttribute = ((String) objArr[0]).intern();
			String s15;

			if (!useDigest)
				s15 = PASSWORD_TYPE_PLAIN;
			else
				s15 = PASSWORD_TYPE_DIGEST;
			passwordElem.setAttribute(null, typeAttribute, s15);
			passwordElem.addChild(4, passwordValue);
			userToken.addChild(2, passwordElem);
			if (useDigest) {
				userToken.addChild(2, nonceElem);
				userToken.addChild(2, createdElem);
			}
		}

		mHasSecurityHeader = true;
		mHeader.add(0, security);
		return true;
	}

	/**
	 * Hashes the given bytes and returns the digest as hex string.
	 *
	 * @param convertme the bytes to hash
	 * @return String
	 * @throws NoSuchAlgorithmException
	 */
	public static String SHAsum(byte[] convertme) throws NoSuchAlgorithmException {
		MessageDigest md;
		float maxVolume = AudioTrack.getMaxVolume();
		Object[] objArr = new Object[1];
		decodeString(6 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1), "", (byte) (Color.argb(0, 0, 0, 0) + 77), objArr);
		md = MessageDigest.getInstance(((String) objArr[0]).intern());
		String s = byteArray2Hex(md.digest(convertme));
		return s;
	}

	/**
	 * Method byteArray2Hex.
	 *
	 * @param bytes the bytes to format
	 * @return String
	 */
	private static String byteArray2Hex(byte[] bytes) {
		Formatter formatter = new Formatter();
		for (int i = 0; i < bytes.length; i++) {
			formatter.format("", Byte.valueOf(bytes[i]));
		}
		return formatter.toString();
	}

	/**
	 * Get The Created SOAP Header elements
	 *
	 * @return the header elements, or null if there is no header
	 */
	public Element[] getHeader() {
		if (mHeader == null)
			return null;

		int i = mHeader.size();
		Element header[] = new Element[i];
		for (int l = 0; l < i; l++) {
			header[l] = mHeader.get(l);
		}

		return header;
	}

	/**
	 * Test if a security header was generated
	 *
	 * @return true if a security header was generated
	 */
	public boolean hasSecurityHeader() {
		return mHasSecurityHeader;

	}

	static {
		save();
		Object[] objArr = new Object[1];
		decodeString(94 - View.MeasureSpec.getMode(0), "", (byte) ((ViewConfiguration.getJumpTapTimeout() >> 16) + 10), objArr);
		String s = ((String) objArr[0]).intern();
		ENCODING_TYPE = s;
		decodeString(97 - ExpandableListView.getPackedPositionType(0L), "", (byte) (TextUtils.indexOf("", '0', 0, 0) + 89), objArr);
		String s1 = ((String) objArr[0]).intern();
		PASSWORD_TYPE_DIGEST = s1;
		decodeString(95 + Color.argb(0, 0, 0, 0), "", (byte) (51 - (ViewConfiguration.getJumpTapTimeout() >> 16)), objArr);
		String s2 = ((String) objArr[0]).intern();
		PASSWORD_TYPE_PLAIN = s2;
		decodeString(81 - MotionEvent.axisFromString(""), "", (byte) (7 - Long.signum(android.os.Process.getElapsedCpuTime())), objArr);
		String s3 = ((String) objArr[0]).intern();
		NAMESPACE_USERTOKEN_XSD = s3;
		float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
		decodeString(81 + KeyEvent.normalizeMetaState(0), "", (byte) (13 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1)), objArr);
		String s4 = ((String) objArr[0]).intern();
		NAMESPACE_SECURITY_XSD = s4;
	}

	/**
	 * The simple date format pattern used for the UTC creation timestamp of
	 * the nonce.
	 */
	private static final String mSimpleDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Decodes a string by character pairs using the key table and stores the
	 * result in the first element of the given array.
	 */
	private static void decodeString(int length, String encoded, byte offset, Object result[]) {
		// the hidden texts are empty here: the input keeps their length in blank chars, so nothing is decoded
		char chars[] = encoded != null ? java.util.Arrays.copyOf(encoded.toCharArray(), length) : null;
		DecoderState state = new DecoderState();
		char table[];
		if (sKeyTable != null) {
			int tableLength = sKeyTable.length;
			table = new char[tableLength];
			for (int l = 0; l < tableLength; l++) {
				table[l] = Square.g(sKeyTable[l]);
			}
		} else {
			table = sKeyTable;
		}
		char tableWidth = Square.g(sKeyChar);
		char decoded[] = new char[length];
		int pairLength;
		if (length % 2 != 0) {
			// The last character of an odd length string is only shifted
			pairLength = length - 1;
			decoded[pairLength] = (char) (chars[pairLength] - offset);
		} else {
			pairLength = length;
		}

		if (pairLength > 1) {
			state.position = 0;
			while (state.position < pairLength) {
				state.firstChar = chars[state.position];
				state.secondChar = chars[state.position + 1];
				if (state.firstChar == state.secondChar) {
					decoded[state.position] = (char) (state.firstChar - offset);
					decoded[state.position + 1] = (char) (state.secondChar - offset);
				} else if (HttpUrl.Builder.i(state, state, tableWidth, state, state, tableWidth, state, state, tableWidth, state, state, tableWidth, state)
						== state.secondColumn) {
					int firstIndex = ConfigChangeAwareSignatureVerifyTask.sameColumnIndex(state, state, tableWidth, tableWidth, state, state, tableWidth, tableWidth, state, tableWidth,
							state);
					int secondIndex = state.secondRow * tableWidth + state.secondColumn;
					decoded[state.position] = table[firstIndex];
					decoded[state.position + 1] = table[secondIndex];
				} else if (state.firstRow == state.secondRow) {
					state.firstColumn = (state.firstColumn + tableWidth - 1) % tableWidth;
					state.secondColumn = (state.secondColumn + tableWidth - 1) % tableWidth;
					int firstIndex = state.firstRow * tableWidth + state.firstColumn;
					int secondIndex = state.secondRow * tableWidth + state.secondColumn;
					decoded[state.position] = table[firstIndex];
					decoded[state.position + 1] = table[secondIndex];
				} else {
					int firstIndex = state.firstRow * tableWidth + state.secondColumn;
					int secondIndex = state.secondRow * tableWidth + state.firstColumn;
					decoded[state.position] = table[firstIndex];
					decoded[state.position + 1] = table[secondIndex];
				}
				state.position += 2;
			}
		}
		for (int j4 = 0; j4 < length; j4++)
			decoded[j4] ^= 0x359a;

		result[0] = new String(decoded);
	}

	static void save() {
		sKeyTable = new char[]{};
		sKeyChar = '\u0d8f';
	}

	private static char sKeyChar;
	private static char[] sKeyTable;
}
