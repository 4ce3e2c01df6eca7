package com.evberel.significantTransportProtocol.content;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class provides the ability to create a boolean data type.<br/>
 *
 */
public class BoolDataType extends DataType {
	/**
	 * 1 byte value + type header (short-type = 2 byte)<br/>
	 * Format:
	 * - USHORT: for the type definition
	 * - [CONTENT], little-endian
	 */
	public final static int TypeLength = 3;

	/**
	 * This constructs a new BoolDataType from given data.
	 *
	 * @param data the incoming byte-data
	 * @param offset the current read-offset, points to the start of the
	 * expected object
	 * @throws Throwable Thrown if anything goes wrong - whatever it is
	 */
	public BoolDataType(byte[] data, int offset) throws Throwable {
		super(data, offset, (short) 1);
	}

	/**
	 * This constructs a new {@link BoolDataType} from a given object.
	 *
	 * @param object the object this instance will contain
	 */
	public BoolDataType(boolean object) {
		super(object);
	}

	@Override
	protected int initWithBytes(byte[] data, int offset) throws Throwable {
		// All three bytes are checked before any is read.
		checkAvailable(data, offset, TypeLength);

		// Byte 2 follows the type id; any nonzero byte reads as true, while toBytes writes only 0
		// or 1.
		_value = data[offset + 2] != 0;

		return TypeLength;
	}

	@Override
	public byte[] toBytes() {

		ByteBuffer byteBuffer = ByteBuffer.allocate(TypeLength);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// Example: true is written as 01 00 01.
		byteBuffer.putShort((short) 1);

		byteBuffer.put((byte) (((Boolean) _value) ? 1 : 0));

		return byteBuffer.array();
	}
}
