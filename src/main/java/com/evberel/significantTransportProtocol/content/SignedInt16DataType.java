package com.evberel.significantTransportProtocol.content;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class provides the ability to create a signed int16 data type.<br/>
 *
 */
public class SignedInt16DataType extends DataType {
	/**
	 * 2 byte value + type header (short-type = 2 byte)<br/>
	 * Format:
	 * - USHORT: for the type definition
	 * - [CONTENT], little-endian
	 */
	public final static int TypeLength = 4;

	/**
	 * This constructs a new SignedInt16DataType from given data.
	 *
	 * @param data the incoming byte-data
	 * @param offset the current read-offset, points to the start of the
	 * expected object
	 * @throws Throwable Thrown if anything goes wrong - whatever it is
	 */
	public SignedInt16DataType(byte[] data, int offset) throws Throwable {
		// Type id 8 is also written by toBytes, and the two must stay the same.
		super(data, offset, (short) 8);
	}

	/**
	 * This constructs a new {@link SignedInt16DataType} from a given object.
	 *
	 * @param object the object this instance will contain
	 */
	public SignedInt16DataType(short object) {
		super(object);
	}

	@Override
	protected int initWithBytes(byte[] data, int offset) throws Throwable {
		checkAvailable(data, offset, TypeLength);

		// The value follows the 2-byte type id. It is boxed to the Short that the cast in toBytes
		// expects.
		_value = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(offset + 2);

		return TypeLength;
	}

	@Override
	public byte[] toBytes() {

		ByteBuffer byteBuffer = ByteBuffer.allocate(TypeLength);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putShort((short) 8);

		byteBuffer.putShort((Short) _value);

		return byteBuffer.array();
	}
}
