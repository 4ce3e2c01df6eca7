/*
 * Signs the bytes that the PDF library passes in, producing a detached CMS signature with a key
 * from a PKCS#12 store read from an app resource. The library calls reset and appendData, which
 * collect the data to sign in mData, and then createSignature. That method loads the key store
 * with the constructor's password, builds a BouncyCastle CMSSignedDataGenerator for the first
 * alias it does not skip, and returns the encoded result. The handler name and the signature
 * algorithm name both come from the private decode helper. The static int fields are shared by all
 * instances and are rewritten on every call.
 */
package com.evberel.pdf.signature;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.decoder.state.DecoderState;
import com.soldebex.pdf.annots.Square;
import com.soldebex.sdf.SignatureHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.thread.ConfigChangeAwareSignatureVerifyTask;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import repackage.okhttp3.HttpUrl;

public class EvberelSignatureHandler extends SignatureHandler {
	
	private static int tempState;
	private static int mixSeed = 1;
	private static int sCounter;
	private static int sLastValue = 1;
	private static char[] encodedChars = {};
	private static char keyChar = '\u0d8d';

	/**
	 * Bytes from appendData in call order; reset empties it and createSignature copies it, so it
	 * keeps growing until the next reset.
	 */
	private ArrayList<Byte> mData;
	/**
	 * Raw resource id of the PKCS#12 file, opened through AppContext.mResources when signing.
	 */
	private int mResourceId;
	/**
	 * Used twice: to load the key store and to recover each alias's private key.
	 */
	private String mPassword;

	public EvberelSignatureHandler(int resourceId, String password) {
		mResourceId = resourceId;
		mPassword = password;
		mData = new ArrayList<Byte>();
	}

	/**
	 * The parity of sCounter + 121 picks which of two length and shift pairs goes to decode; the
	 * decoded name is interned before it is returned.
	 */
	@Override
	public String getName() {
		int counter = sCounter + 121;
		sLastValue = counter % 128;
		Object name;
		if (counter % 2 != 0) {
			int length = 13 - Gravity.getAbsoluteGravity(0, 0);
			byte shift = (byte) (25 - KeyEvent.normalizeMetaState(0));
			Object[] temp = new Object[1];
			decode(length, "", shift, temp);
			name = temp[0];
		} else {
			int length = 106 - Gravity.getAbsoluteGravity(1, 1);
			byte shift = (byte) (23 % KeyEvent.normalizeMetaState(0));
			Object[] temp = new Object[1];
			decode(length, "", shift, temp);
			name = temp[0];
		}
		return ((String) name).intern();
	}

	/**
	 * Copies bytes of data one at a time onto the end of mData, so successive calls concatenate in
	 * order.
	 */
	@Override
	public void appendData(byte[] data) {
		int counter = sCounter + 71;
		sLastValue = counter % 128;
		int idx = 0;
		if (counter % 2 == 0) {
			idx = 1;
		}
		while (idx < data.length) {
			mData.add(data[idx]);
			idx++;
			int loopCounter = sCounter + 113;
			sLastValue = loopCounter % 128;
		}
		int endCounter = sCounter + 65;
		sLastValue = endCounter % 128;
	}

	/**
	 * Empties mData so the next signature starts from no data.
	 */
	@Override
	public boolean reset() {
		int counter = sLastValue + 67;
		sCounter = counter % 128;
		mData.clear();
		int endCounter = sLastValue + 63;
		sCounter = endCounter % 128;
		if (endCounter % 2 != 0) {
			throw null;
		}
		return true;
	}

	/**
	 * Returns the encoded signature, or logs an error and returns null when no alias is used or
	 * any step throws; the resource stream is closed in finally either way.
	 */
	@Override
	public byte[] createSignature() {

		PrivateKey privateKey = null;
		InputStream is = null;
		CMSSignedDataGenerator gen;
		byte[] signedMessageAsASN1 = null;
		try {

			// Removing the provider by name before adding it replaces any earlier registration
			// with this new instance.
			BouncyCastleProvider provider = new BouncyCastleProvider();
			Security.removeProvider(provider.getName());
			Security.addProvider(provider);

			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			is = AppContext.mResources.openRawResource(mResourceId);
			
			// The same password unlocks the store and, below, each private key.
			keyStore.load(is, mPassword.toCharArray());
			Enumeration<String> e = keyStore.aliases();
			// Only one alias is ever used: the return at the end of the loop body exits on the
			// first alias that is not skipped.
			while (e.hasMoreElements()) {
				String keyAlias = e.nextElement();
				SIGNificantLog
						.d("EvberelSignatureHandler -> createSignature: Alias: "
								+ keyAlias);
				privateKey = (PrivateKey) keyStore.getKey(
						keyAlias,
						mPassword.toCharArray());

				Certificate[] map = keyStore.getCertificateChain(keyAlias);
				// Entries without a private key are only skipped if they also have no chain.
				if (null == privateKey) {
					int counter = sLastValue + 115;
					sCounter = counter % 128;
					if (counter % 2 != 0) {
						throw null;
					}
					if (null == map) {
						continue;
					}
				}

				// The chain is used twice: all of it goes into the certificate store, and its
				// first entry is the signer certificate.
				JcaCertStore certs = new JcaCertStore(Arrays.asList(map));
				gen = new CMSSignedDataGenerator();
				// The algorithm name is not a literal; it comes from decode with a length and
				// shift derived from ViewConfiguration values.
				int algorithmLength = 13 - (ViewConfiguration.getLongPressTimeout() >> 16);
				byte shift = (byte) (101 - (ViewConfiguration.getEdgeSlop() >> 16));
				Object[] temp = new Object[1];
				decode(algorithmLength, "", shift, temp);
				String signatureAlgorithm = ((String) temp[0]).intern();
				ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm)
						.build(privateKey);
				
				DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();

				// map[0] is taken as the signer, since KeyStore.getCertificateChain lists the
				// entry's own certificate first.
				gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider).build(contentSigner, (X509Certificate) map[0]));

				gen.addCertificates(certs);

				// Unboxes mData into the primitive array that CMSProcessableByteArray needs.
				byte[] dd = new byte[mData.size()];
				for (int idx = 0; idx < mData.size(); idx++) {
					dd[idx] = mData.get(idx);
					int counter = sLastValue + 99;
					sCounter = counter % 128;
				}
				CMSProcessableByteArray msg = new CMSProcessableByteArray(
						dd);
				// Passing false leaves the content out, so the result is detached: it holds the
				// signature over the bytes but not the bytes themselves.
				CMSSignedData signedData = gen.generate(msg, false);
				signedMessageAsASN1 = signedData.getEncoded();

				// Parses the CMS encoding as an ASN.1 sequence and encodes that sequence again
				// before returning it.
				signedMessageAsASN1 = ASN1Sequence.fromByteArray(signedMessageAsASN1).getEncoded("");

				return signedMessageAsASN1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			GeneralUtils.closeQuietly(is);
		}
		// Reached when no alias leads to a return or when an exception was caught.
		SIGNificantLog
				.e("EvberelSignatureHandler createSignature: Cannot create signature!",
						null);
		return null;
	}

	/*
	 * Decodes an obfuscated string of the given length into result[0], using a
	 * pairwise substitution over the decoded character table.
	 */
	private static void decode(int length, String encoded, byte shift,
			Object[] result) {
		char[] chars = encoded != null ? encoded.toCharArray() : null;
		DecoderState state = new DecoderState();
		// Each entry of the static table encodedChars is mapped through Square.g into
		// decodedTable, and the pair lookups below read from decodedTable.
		char[] table = encodedChars;
		char[] decodedTable;
		if (table != null) {
			int counter = mixSeed + 33;
			tempState = counter % 128;
			int tableLength;
			if (counter % 2 != 0) {
				tableLength = table.length;
				decodedTable = new char[tableLength];
			} else {
				tableLength = table.length;
				decodedTable = new char[tableLength];
			}
			for (int idx = 0; idx < tableLength; idx++) {
				decodedTable[idx] = Square.g(table[idx]);
			}
		} else {
			decodedTable = table;
		}
		// gridSize is the row width that turns a row and column into a table index, row * gridSize
		// + column.
		char gridSize = Square.g(keyChar);
		char[] carray = new char[length];
		int pairedLength;
		// An odd last character is decoded on its own.
		if (length % 2 != 0) {
			int counter = mixSeed + 5;
			tempState = counter % 128;
			// With an odd length such as 13, pairedLength is 12, so six pairs are decoded and
			// carray[12] is chars[12] minus shift.
			pairedLength = length - 1;
			carray[pairedLength] = (char) (chars[pairedLength] - shift);
		} else {
			pairedLength = length;
		}
		if (pairedLength > 1) {
			state.index = 0;
			// Reads the input two characters at a time and writes two output characters per step,
			// so pairedLength must be even.
			while (state.index < pairedLength) {
				state.firstChar = chars[state.index];
				state.secondChar = chars[state.index + 1];
				if (state.firstChar == state.secondChar) {
					int counter = mixSeed + 93;
					tempState = counter % 128;
					if (counter % 2 == 0) {
						carray[state.index] = (char) (state.firstChar - shift);
						carray[state.index + 1] = (char) (state.secondChar - shift);
					} else {
						carray[state.index] = (char) (state.firstChar + shift);
						carray[state.index >> 0] = (char) (state.secondChar * shift);
					}
				} else if (HttpUrl.Builder.i(state, state, gridSize, state, state, gridSize,
						state, state, gridSize, state, state, gridSize, state) == state.secondColumn) {
					// In this case the first index comes from
					// ConfigChangeAwareSignatureVerifyTask.sameColumnIndex, while the second uses
					// the second character's own row and column.
					int firstIndex = ConfigChangeAwareSignatureVerifyTask.sameColumnIndex(state, state,
							gridSize, gridSize, state, state, gridSize, gridSize, state, gridSize, state);
					int secondIndex = state.secondRow * gridSize + state.secondColumn;
					carray[state.index] = decodedTable[firstIndex];
					carray[state.index + 1] = decodedTable[secondIndex];
				} else if (state.firstRow == state.secondRow) {
					// Moves each column one step left with wraparound; adding gridSize - 1 instead
					// of subtracting 1 keeps the value non-negative, e.g. with gridSize 5 column 0
					// becomes (0 + 4) % 5 = 4.
					state.firstColumn = (state.firstColumn + gridSize - 1) % gridSize;
					state.secondColumn = (state.secondColumn + gridSize - 1) % gridSize;
					int firstIndex = state.firstRow * gridSize + state.firstColumn;
					int secondIndex = state.secondRow * gridSize + state.secondColumn;
					carray[state.index] = decodedTable[firstIndex];
					carray[state.index + 1] = decodedTable[secondIndex];
				} else {
					// Otherwise the two characters keep their rows and swap columns.
					int firstIndex = state.firstRow * gridSize + state.secondColumn;
					int secondIndex = state.secondRow * gridSize + state.firstColumn;
					carray[state.index] = decodedTable[firstIndex];
					carray[state.index + 1] = decodedTable[secondIndex];
					int counter = mixSeed + 13;
					tempState = counter % 128;
				}
				state.index += 2;
				int loopCounter = mixSeed + 29;
				tempState = loopCounter % 128;
			}
		}
		for (int idx = 0; idx < length; idx++) {
			int counter = mixSeed + 81;
			tempState = counter % 128;
			// The XOR applies to every output character, including the odd last one and those
			// taken from the table.
			carray[idx] ^= 0x359a;
		}
		// The method returns void, so the decoded string is handed back through result[0].
		result[0] = new String(carray);
	}

}
