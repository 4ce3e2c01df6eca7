package com.evberel.significantTransportProtocol.content;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class provides the ability to create a void data type. A void data type does only contain
 * two bytes of data. (short denoting the datatype type.)<br/>
 *
 */
public class VoidDataType extends DataType {

	/**
	 * 2 Bytes for data-type id (Type definition)<br/>
	 *
	 */
	public static final int TypeLength = 2;

	/**
	 * This constructs a new VoidDataType from given data.
	 *
	 * @param data the incoming byte-data
	 * @param offset the current read-offset, points to the start of the
	 *               expected object
	 * @throws Throwable Thrown if anything goes wrong - whatever it is
	 */
	public VoidDataType(byte[] data, int offset) throws Throwable {
		// Type id 0 must match the id written by toBytes.
		super(data, offset, (short) 0);
	}

	/**
	 * This constructs a new {@link VoidDataType} without a value.
	 */
	public VoidDataType() {
		// The instance holds null, because this type carries no content.
		super(null);
	}

	@Override
	public byte[] toBytes() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(TypeLength);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putShort((short) 0);

		return byteBuffer.array();
	}

	@Override
	protected int initWithBytes(byte[] data, int offset) {
		// Only the two-byte type id is consumed. Nothing after it belongs to this value.
		return TypeLength;
	}
}
