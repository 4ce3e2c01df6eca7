package com.evberel.significantTransportProtocol.content;

import com.evberel.significantTransportProtocol.exceptions.SignificantTransportProtocolException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * This class provides the ability to carry a byte array.<br/>
 * Format:
 * - USHORT: for the type definition
 * - INT: length of the content
 * - [CONTENT]
 */
public class ByteArrayDataType extends DataType {

	/**
	 * 2 Bytes for the type definition + 4 bytes for the content length
	 */
	public static final int TypeHeaderLength = 6;

	/**
	 * This constructs a new ByteArrayDataType from given data.
	 *
	 * @param data the incoming byte-data
	 * @param offset the current read-offset, points to the start of the
	 *               expected object
	 * @throws Throwable Thrown if anything goes wrong - whatever it is
	 */
	public ByteArrayDataType(byte[] data, int offset) throws Throwable {
		super(data, offset, (short) 3);
	}

	/**
	 * This constructs a new {@link ByteArrayDataType} from a given object.
	 *
	 * @param object the object this instance will contain
	 */
	public ByteArrayDataType(byte[] object) {
		super(object);
	}

	@Override
	protected int initWithBytes(byte[] data, int offset) throws Throwable {
		checkAvailable(data, offset, TypeHeaderLength);
		// The little-endian length follows the two-byte type id.
		int contentLength = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(offset + 2);
		// Rejected here with its own message; checkAvailable would reject a negative length too.
		if (contentLength < 0) {
			throw new SignificantTransportProtocolException(String.format(
					"contentLength must not be negative. It's value is: %d", contentLength));
		}
		// The whole content must lie inside data before it is copied.
		checkAvailable(data, offset + TypeHeaderLength, contentLength);

		// Copied, so later changes to data do not change this value.
		_value = Arrays.copyOfRange(data, offset + TypeHeaderLength, offset + TypeHeaderLength + contentLength);

		// Example: 4 content bytes give 10.
		return TypeHeaderLength + contentLength;
	}

	@Override
	public byte[] toBytes() {
		byte[] content = (byte[]) _value;

		// Example: a 4-byte array is written as 03 00, 04 00 00 00 and the 4 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(TypeHeaderLength + content.length);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putShort((short) 3);
		byteBuffer.putInt(content.length);
		byteBuffer.put(content);

		return byteBuffer.array();
	}
}
