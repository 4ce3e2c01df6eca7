/*
 * Turns JDOM "Modification" elements into WorkstepModification objects that hold a type, client,
 * user, transaction and reference id, plus an optional appending start page, and makes
 * field-by-field deep copies of them. FromXmlParentElement walks the children of a parent element
 * and hands each one to FromXmlElement, which checks the element name and reads its attributes.
 * The name of the type attribute is built at runtime by decodeString from static keys and tables
 * that the static initializer sets. Every accessor and parser also advances the shared static
 * counters flowStep and flowState, and the parity of those counters decides which branch runs.
 */
package com.evberel.workstepcontroller;

import android.media.AudioTrack;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.decoding.support.DecoderState;
import com.evberel.dataTypes.FaultyLoadedWorksteps;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.result.GetProfileInformationResult;

import exceptions.WebServiceSoapFaultException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public class WorkstepModification implements Serializable {

	/**
	 * A fixed serialVersionUID lets earlier serialized instances deserialize as long as the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 3691522392293758498L;

	private String mType;
	private String mClientId;
	private String mUserId;
	private String mTransactionId;
	private String mReferenceId;
	/**
	 * Stays null when the AppendingStartPage attribute is absent and becomes -1 when the attribute
	 * is present but not a valid integer.
	 */
	private Integer mAppendingStartPage;
	
	public static final String sEnableChecks = "EnablePolicyAndValidityChecks";
	public static final String sDisableChecks = "DisablePolicyAndValidityChecks";
	
	/**
	 * Every accessor sets one counter to (other counter + constant) % 128. The counters start at 0
	 * and 1 and only ever gain positive amounts, so they stay within 0..127.
	 */
	public String getType() {
		int step = flowStep;
		int next = step + 67;
		flowState = next % 128;
		if (next % 2 == 0) {
			throw null;
		}
		String type = mType;
		step += 45;
		flowState = step % 128;
		return type;
	}

	public void setType(String type) {
		int next = flowStep + 119;
		flowState = next % 128;
		int marker = next % 2 == 0 ? 96 : 86;
		mType = type;
		if (marker == 96) {
			((Object) null).hashCode();
			throw null;
		}
	}
	
	/**
	 * Worked example: with flowState 1, flowStep is first set to (1+35)%128 = 36 and then to
	 * (1+103)%128 = 104, and mClientId is returned unchanged.
	 */
	public String getClientId() {
		int state = flowState;
		int next = state + 35;
		flowStep = next % 128;
		String clientId = mClientId;
		int after = state + 103;
		flowStep = after % 128;
		return clientId;
	}

	public void setClientId(String clientId) {
		int state = flowState;
		int next = state + 67;
		flowStep = next % 128;
		mClientId = clientId;
		int after = state + 111;
		flowStep = after % 128;
	}

	public String getUserId() {
		int next = flowStep + 37;
		int state = flowState = next % 128;
		String userId = mUserId;
		int after = state + 57;
		flowStep = after % 128;
		if (after % 2 != 0) {
			((Object) null).hashCode();
			throw null;
		}
		return userId;
	}

	public void setUserId(String userId) {
		int next = flowStep + 107;
		int state = next % 128;
		flowState = state;
		boolean even = next % 2 == 0;
		mUserId = userId;
		if (even) {
			int fail = 48 / 0;
		}
		state += 79;
		flowStep = state % 128;
		if (state % 2 != 0) {
			((Object) null).hashCode();
			throw null;
		}
	}

	public String getTransactionId() {
		int next = flowState + 67;
		int step = flowStep = next % 128;
		String transactionId = mTransactionId;
		int after = step + 111;
		flowState = after % 128;
		if (after % 2 != 0) {
			return transactionId;
		}
		int fail = 53 / 0;
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		int next = flowState + 69;
		int step = flowStep = next % 128;
		mTransactionId = transactionId;
		int after = step + 9;
		flowState = after % 128;
	}

	public String getReferenceId() {
		int next = flowStep + 17;
		flowState = next % 128;
		String referenceId;
		if (next % 2 == 0) {
			referenceId = mReferenceId;
			int fail = 59 / 0;
		} else {
			referenceId = mReferenceId;
		}
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		int state = flowState;
		int next = state + 73;
		flowStep = next % 128;
		int marker = next % 2 != 0 ? 37 : 61;
		mReferenceId = referenceId;
		if (marker == 37) {
			throw null;
		}
		state += 11;
		flowStep = state % 128;
	}

	public Integer getAppendingStartPage() {
		int next = flowState + 95;
		flowStep = next % 128;
		if (next % 2 != 0) {
			throw null;
		}
		return mAppendingStartPage;
	}

	public void setAppendingStartPage(Integer appendingStartPage) {
		int next = flowStep + 97;
		flowState = next % 128;
		int marker = next % 2 == 0 ? 21 : 6;
		mAppendingStartPage = appendingStartPage;
		if (marker != 6) {
			throw null;
		}
	}

	/**
	 * FromXmlElement compares the element name against this value, so any other element name is
	 * rejected.
	 */
	public static final String XmlRootNode = "Modification";

	public static final String XmlName = "Modification";

	public static final String XmlNameType = "Type";

	public static final String XmlNameClientId = "ClientId";

	public static final String XmlNameUserId = "UserId";

	public static final String XmlNameTransactionId = "TransactionId";

	public static final String XmlNameReferenceId = "ReferenceId";

	public static final String XmlNameAppendingStartPage = "AppendingStartPage";

	/**
	 * Returns null for a null parent and also for a parent with no children, so callers must
	 * handle null rather than an empty list.
	 */
	public static ArrayList<WorkstepModification> FromXmlParentElement(
			Element modificationsElement) throws IllegalArgumentException {
		if (modificationsElement == null) {
			return null;
		}

		// All children are read, not only those named Modification, so any other child element
		// makes FromXmlElement throw IllegalArgumentException out of this loop.
		List<Element> modificationElements = modificationsElement.getChildren();
		if (modificationElements != null && modificationElements.size() > 0) {
			ArrayList<WorkstepModification> modifications = new ArrayList<WorkstepModification>();
			Iterator<Element> it = modificationElements.iterator();
			while (it.hasNext()) {
				int next = flowStep + 63;
				flowState = next % 128;
				if (next % 2 != 0) {
					// Children are parsed in document order, so the list keeps the order of the
					// XML.
					modifications.add(WorkstepModification.FromXmlElement(it.next()));
				} else {
					modifications.add(WorkstepModification.FromXmlElement(it.next()));
					int fail = 64 / 0;
				}
			}
			int after = flowState + 25;
			flowStep = after % 128;
			if (after % 2 == 0) {
				return modifications;
			} else {
				((Object) null).hashCode();
				throw null;
			}
		}
		return null;
	}

	/**
	 * The element name is checked before any attribute is read. An element with a null or empty
	 * attribute list is rejected at the end of the method.
	 */
	public static WorkstepModification FromXmlElement(
			Element modificationElement) throws IllegalArgumentException {
		WorkstepModification modification = new WorkstepModification();
		if (!modificationElement.getName().equals(XmlRootNode)) {
			throw new IllegalArgumentException(
					"Parsing modificationElement: Wrong Root Element found: "
							+ modificationElement.getName());
		}

		if (modificationElement.getAttributes() != null) {
			int next = flowStep + 63;
			flowState = next % 128;
			// The attribute count gates parsing: a Modification element must carry at least one
			// attribute, even if that attribute is not one of the known names.
			int attributeCount = modificationElement.getAttributes().size();
			if (next % 2 == 0) {
				int fail = 24 / 0;
			}
			if (attributeCount > 0) {
				try {
					// the name of the type attribute is decoded at runtime
					int seed = (ViewConfiguration.getTapTimeout() >> 16) - 377097953;
					float maxVolume = AudioTrack.getMaxVolume();
					short shortKey = (short) ((maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) - 1);
					byte byteKey = (byte) (TextUtils.indexOf("", '0', 0) + 110);
					int lengthKey = -60 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
					int offset = -1589107485 - (ViewConfiguration.getPressedStateDuration() >> 16);
					Object[] decoded = new Object[1];
					// decodeString writes the attribute name into decoded[0]. Interning it yields
					// the canonical String instance for that text.
					decodeString(seed, shortKey, byteKey, lengthKey, offset, decoded);
					modification.mType = modificationElement
							.getAttributeValue(((String) decoded[0]).intern());
					// For each attribute that is missing, JDOM's getAttributeValue returns null,
					// so the matching field stays null.
					modification.mClientId = modificationElement
							.getAttributeValue(XmlNameClientId);
					modification.mUserId = modificationElement
							.getAttributeValue(XmlNameUserId);
					modification.mTransactionId = modificationElement
							.getAttributeValue(XmlNameTransactionId);
					modification.mReferenceId = modificationElement
							.getAttributeValue(XmlNameReferenceId);
					// The attribute is parsed only when present. For example, "3" gives 3, and
					// "abc" makes parseInt throw, so the inner catch stores -1.
					if (modificationElement.getAttribute(XmlNameAppendingStartPage) != null) {
						try {
							modification.mAppendingStartPage = Integer
									.parseInt(modificationElement
											.getAttributeValue(XmlNameAppendingStartPage));
						}catch (Exception e){
							modification.mAppendingStartPage = -1;
						}
					}
				} catch (Exception ex) {
					// Any failure in this block is logged and replaced by a generic
					// IllegalArgumentException. The original exception is not chained as its
					// cause.
					SIGNificantLog
							.d("WorkstepModification FromXmlElement, error: "
									+ ex.getLocalizedMessage());
					throw new IllegalArgumentException(
							"Parsing WorkstepModification: incorrect.");
				}
				int after = flowState + 43;
				flowStep = after % 128;
				if (after % 2 != 0) {
					throw null;
				}
				return modification;
			}
		}

		// Reached when getAttributes() is null or the attribute count is zero.
		throw new IllegalArgumentException(
				"Parsing modificationElement: "
						+ modificationElement.getName()
						+ " has no attributes!");
	}

	public WorkstepModification() {

	}
	
	
	/**
	 * Because String and Integer are immutable, copying the references gives a copy that changes
	 * to the original cannot affect.
	 */
	public WorkstepModification getDeepCopy() {
		WorkstepModification modification = new WorkstepModification(this);
		int next = flowState + 115;
		flowStep = next % 128;
		return modification;
	}
	
	private WorkstepModification(WorkstepModification copy) {
		mType = copy.mType;
		mClientId = copy.mClientId;
		mUserId = copy.mUserId;
		mTransactionId = copy.mTransactionId;
		mReferenceId = copy.mReferenceId;
		mAppendingStartPage = copy.mAppendingStartPage;
	}

 	public static native void A(Object thiz, Object argument);
 	// counters that steer the opaque branches of the accessors
 	private static int flowStep;
 	private static int flowState;
 	static
 	{
 		// Runs before the counters and keys are assigned. If the library cannot be loaded,
 		// UnsatisfiedLinkError stops class initialization.
 		System.loadLibrary("bd1ee");
 		flowStep = 0;
 		flowState = 1;
 		offsetKey = -46617334;
 		xorKey = -1550879188;
 		seedKey = -1242203870;
 		byteTable = new byte[] { -34, -113, -115, 95 };
 	}

 	// rebuilds an obfuscated string from the static tables into result[0]
 	private static void decodeString(int seed, short shortKey, byte byteKey, int lengthKey, int offset, Object[] result)
 	{
 		// DecoderState carries the read index, the current and previous characters and the loop
 		// position between the steps below.
 		DecoderState state = new DecoderState();
 		StringBuilder builder = new StringBuilder();
 		// A length of -1 from mixKey selects the branch that derives the length from byteTable.
 		// Any other value is used directly.
 		int length = GetProfileInformationResult.mixKey(lengthKey, xorKey);
 		boolean fromTable = length == -1;
 		if (fromTable) {
 			int next = helperStateA + 61;
 			helperStateB = next % 128;
 			byte[] table = byteTable;
 			if (table != null) {
 				int size = table.length;
 				byte[] transformed = new byte[size];
 				for (int i = 0; i < size; i++) {
 					transformed[i] = FaultyLoadedWorksteps.transformByte(table[i]);
 				}
 				table = transformed;
 			}
 			if (table != null) {
 				int turn = helperStateA + 95;
 				helperStateB = turn % 128;
 				length = (byte) (turn % 2 == 0
 						? (byte) (int) (byteTable[GetProfileInformationResult.mixKey(offset, offsetKey)]
 						+ -3903265257953462761L) * (int) (xorKey % -3903265257953462761L)
 						: (byte) (int) (byteTable[GetProfileInformationResult.mixKey(offset, offsetKey)] ^ 0xc9d4d0eda38f7617L)
 						+ (int) (xorKey ^ 0xc9d4d0eda38f7617L));
 			} else {
 				length = (short) ((short) (int) (shortTable[offset + (int) (offsetKey ^ 0xc9d4d0eda38f7617L)]
 						^ 0xc9d4d0eda38f7617L) + (int) (xorKey ^ 0xc9d4d0eda38f7617L));
 				int turn = helperStateB + 105;
 				helperStateA = turn % 128;
 			}
 		}
 		// When the length is zero or negative, nothing is appended and result[0] receives the
 		// builder's content as it stands.
 		if (length > 0) {
 			state.index = offset + length - 2 + (int) (offsetKey ^ 0xc9d4d0eda38f7617L) + (fromTable ? 1 : 0);
 			((StringBuilder) WebServiceSoapFaultException.beginDecoding(state, seed, seedKey, builder)).append(state.current);
 			state.previous = state.current;
 			byte[] table = byteTable;
 			if (table != null) {
 				int size = table.length;
 				byte[] xored = new byte[size];
 				for (int i = 0; i < size; i++) {
 					int turn = helperStateB + 51;
 					helperStateA = turn % 128;
 					xored[i] = (byte) (int) (table[i] ^ 0xc9d4d0eda38f7617L);
 				}
 				table = xored;
 			}
 			boolean useBytes;
 			if (table != null) {
 				int turn = helperStateA + 37;
 				helperStateB = turn % 128;
 				useBytes = true;
 			} else {
 				useBytes = false;
 			}
 			state.position = 1;
 			int turn = helperStateB + 125;
 			helperStateA = turn % 128;
 			// The position starts at 1 because one character is already appended. A length of 5,
 			// for example, adds 4 more characters for 5 in total.
 			while (state.position < length) {
 				int step = helperStateB + 61;
 				int stepState = step % 128;
 				helperStateA = stepState;
 				if (useBytes) {
 					stepState += 35;
 					helperStateB = stepState % 128;
 					char last;
 					int delta;
 					if (stepState % 2 != 0) {
 						byte value = (byte) (int) (byteTable[state.index--] ^ 0xc9d4d0eda38f7617L);
 						last = state.previous;
 						delta = (byte) (value + shortKey) ^ byteKey;
 					} else {
 						byte[] bytes = byteTable;
 						int index = state.index;
 						state.index = index * 1;
 						byte value = (byte) (int) (bytes[index] * -3903265257953462761L);
 						last = state.previous;
 						delta = (byte) (value / shortKey) & byteKey;
 					}
 					// Each character is the previous character plus a delta computed from the keys
 					// and the table entry at state.index.
 					state.current = (char) (last + delta);
 				} else {
 					short value = (short) (int) (shortTable[state.index--] ^ 0xc9d4d0eda38f7617L);
 					state.current = (char) (state.previous + ((short) (value + shortKey) ^ byteKey));
 				}
 				builder.append(state.current);
 				state.previous = state.current;
 				state.position++;
 			}
 		}
 		// The caller reads the text from slot 0, which is why the result is passed as a
 		// one-element array.
 		result[0] = builder.toString();
 	}

	private static int offsetKey;
	private static byte[] byteTable;
	private static int helperStateB = 1;
	private static int xorKey;
	private static int seedKey;
	private static int helperStateA = 0;
	private static short[] shortTable;

	// Decoder helpers (see the README, hidden strings): they only move the loop counter of a decoder on.

	public static void incrementIndex(com.decode.util.DecodeIndex target, com.decode.util.DecodeIndex source)
	{
		// target and source may be the same object, in which case the counter is incremented in
		// place.
		target.value = source.value + 1;
	}

	public static void advance(com.decoder.state.IndexHolder target, com.decoder.state.IndexHolder source)
	{
		target.shortValue = source.shortValue + 1;
	}

	public static void advance(com.decoder.support.IndexCounter target, com.decoder.support.IndexCounter source)
	{
		target.shortValue = source.shortValue + 1;
	}
}
