package com.evberel.significantTransportProtocol.content;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class provides the ability to create a signed int8 data type.<br/>
 *
 */
public class SignedInt8DataType extends DataType {
	/**
	 * 8 Bit data type + type header (short-type = 2 byte)<br/>
	 * Format:
	 * - USHORT: for the type definition
	 * - [CONTENT]
	 */
	public final static int TypeLength = 3;

	/**
	 * This constructs a new SignedInt8DataType from given data.
	 *
	 * @param data the incoming byte-data
	 * @param offset the current read-offset, points to the start of the
	 * expected object
	 * @throws Throwable Thrown if anything goes wrong - whatever it is
	 */
	public SignedInt8DataType(byte[] data, int offset) throws Throwable {
		super(data, offset, (short) 7);
	}

	/**
	 * This constructs a new {@link SignedInt8DataType} from a given object.
	 *
	 * @param object the object this instance will contain
	 */
	public SignedInt8DataType(byte object) {
		super(object);
	}

	@Override
	protected int initWithBytes(byte[] data, int offset) {

		// The value byte follows the two-byte type id. Java bytes are signed, so a stored 0xFF
		// reads back as -1.
		_value = data[offset + 2];

		// Always consumes exactly three bytes, so the caller's next offset is offset + 3.
		return TypeLength;
	}

	@Override
	public byte[] toBytes() {

		ByteBuffer byteBuffer = ByteBuffer.allocate(3);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// Type id 7 must match the id passed to the parsing constructor, or a written value would
		// not parse back as this type.
		byteBuffer.putShort((short) 7);

		// Only one byte is written, so the buffer of three bytes is filled exactly.
		byteBuffer.put((byte)_value);

		return byteBuffer.array();
	}
}
