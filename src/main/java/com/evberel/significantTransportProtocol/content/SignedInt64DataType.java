package com.evberel.significantTransportProtocol.content;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class provides the ability to create a signed int64 data type.<br/>
 *
 */
public class SignedInt64DataType extends DataType {
	/**
	 * 8 byte value + type header (short-type = 2 byte)<br/>
	 * Format:
	 * - USHORT: for the type definition
	 * - [CONTENT], little-endian
	 */
	public final static int TypeLength = 10;

	/**
	 * This constructs a new SignedInt64DataType from given data.
	 *
	 * @param data the incoming byte-data
	 * @param offset the current read-offset, points to the start of the
	 * expected object
	 * @throws Throwable Thrown if anything goes wrong - whatever it is
	 */
	public SignedInt64DataType(byte[] data, int offset) throws Throwable {
		// This 10 is the type id, not TypeLength, which is also 10. toBytes writes the same id.
		super(data, offset, (short) 10);
	}

	/**
	 * This constructs a new {@link SignedInt64DataType} from a given object.
	 *
	 * @param object the object this instance will contain
	 */
	public SignedInt64DataType(long object) {
		super(object);
	}

	@Override
	protected int initWithBytes(byte[] data, int offset) throws Throwable {
		checkAvailable(data, offset, TypeLength);

		// The value follows the 2-byte type id. It is boxed to the Long that the cast in toBytes
		// expects.
		_value = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong(offset + 2);

		return TypeLength;
	}

	@Override
	public byte[] toBytes() {

		ByteBuffer byteBuffer = ByteBuffer.allocate(TypeLength);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putShort((short) 10);

		byteBuffer.putLong((Long) _value);

		return byteBuffer.array();
	}

	// Decoder helpers (see the README, hidden strings): they decode nothing and hand back the value unchanged.

	public static long transformChar(char value, com.d.e.HtcPaintingUtil target, com.d.e.HtcPaintingUtil source) {
		// A char widens without sign extension, so every result lies in 0..65535. target and
		// source are not read, here or in the three methods below.
		return value;
	}

	public static long decodeChar(char value, com.d.e.HtcPaintingUtil target, com.d.e.HtcPaintingUtil source) {
		return value;
	}

	public static long expandChar(char value, com.d.e.HtcPaintingUtil target, com.d.e.HtcPaintingUtil source) {
		return value;
	}

	public static long mixChar(char value, com.d.e.HtcPaintingUtil target, com.d.e.HtcPaintingUtil source) {
		return value;
	}
}
