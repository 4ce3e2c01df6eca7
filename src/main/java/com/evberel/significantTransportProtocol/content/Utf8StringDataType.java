package com.evberel.significantTransportProtocol.content;

import com.evberel.significantTransportProtocol.exceptions.SignificantTransportProtocolException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class provides the ability to create utf8-strings and convert them into binary-data
 * and vice-versa.
 *
 */
public class Utf8StringDataType extends DataType {

	/**
	 * 4 Bytes for - content length of the items of data to access - Utf8String
	 * length + Type-header (short-type = 2 byte)<br/>
	 * Added to UTf8StringData
	 */
	public static final int TypeHeaderLength = 6;

	/**
	 * An entry that itself contains this separator comes back as several entries from ToList.
	 * split reads it as a regex, but it has no special characters, so it matches literally.
	 */
	private static final String sListEntrySeparator = "#%#";

	/**
	 * This constructs a new UTF8-StringDataType from given data.
	 *
	 * @param data the incoming byte-data
	 * @param offset the current read-offset, points to the start of the
	 *               expected object
	 * @throws Throwable Thrown if anything goes wrong - whatever it is
	 */
	public Utf8StringDataType(byte[] data, int offset) throws Throwable {
		super(data, offset, (short) 2);
	}

	/**
	 * This constructs a new {@link Utf8StringDataType} from a given object.
	 *
	 * @param object the object this instance will contain
	 */
	public Utf8StringDataType(String object) {
		super(object);
	}

	@Override
	protected int initWithBytes(byte[] data, int offset) throws Throwable {
		ByteBuffer byteBuffer = ByteBuffer.wrap(data, offset, data.length - offset);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// wrap keeps indices relative to the whole array, so the absolute read uses offset + 2
		// directly. The length is little-endian and counts bytes, not characters.
		int contentLength = byteBuffer.getInt(offset + 2);
		if (contentLength < 0) {
			throw new SignificantTransportProtocolException(String.format(
					"contentLength must not be negative. It's value is: %d", contentLength));
		}

		// Offset of utf-8 string is after type-id of current datatype(2byte) and length of utf8string(4byte)
		int contentOffset = offset + 2 + 4;
		// The check subtracts from the available length instead of adding to contentOffset, so a
		// huge length cannot overflow int and slip past it.
		if (contentLength > data.length - contentOffset) {
			throw new SignificantTransportProtocolException(String.format(
					"contentLength exceeds the available data. It's value is: %d, available: %d",
					contentLength, data.length - contentOffset));
		}
		((Buffer) byteBuffer).position(contentOffset);

		byte[] utf8Bytes = new byte[contentLength];
		byteBuffer.get(utf8Bytes, 0, contentLength);

		_value = new String(utf8Bytes, "UTF-8");

		// bytes consumed: type-id, length field and content
		return contentLength + 2 + 4;
	}

	@Override
	public byte[] toBytes() throws Throwable {
		byte[] contentArray = ((String) _value).getBytes("UTF-8");
		// Example: "héllo" encodes to 6 UTF-8 bytes, so the buffer is 6 + 2 + 4 = 12 bytes.
		int byteBufferSize = contentArray.length + 2 + 4; // +2: DataTypeID, +4: length

		ByteBuffer byteBuffer = ByteBuffer.allocate(byteBufferSize);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putShort((short) 2);
		byteBuffer.putInt(contentArray.length);
		byteBuffer.put(contentArray);

		return byteBuffer.array();
	}

	/**
	 * A null list gives null, and an empty list gives an empty string. ["a","b"] becomes "a#%#b".
	 */
	public static Utf8StringDataType FromList(ArrayList<String> list) {
		if (list == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		// join list item with a special separator
		for (String entry : list) {
			if (sb.length() > 0) {
				sb.append(sListEntrySeparator);
			}
			sb.append(entry);
		}

		return new Utf8StringDataType(sb.toString());
	}

	/**
	 * A non-String or empty value gives an empty list. split drops trailing empty entries, so
	 * "a#%#" gives ["a"].
	 */
	public ArrayList<String> ToList() {
		if (!(_value instanceof String)) {
			return new ArrayList<>();
		}

		String stringValue = (String)_value;

		if (_value == null || stringValue.length() <= 0) {
			return new ArrayList<>();
		}

		return new ArrayList<>(Arrays.asList(stringValue.split(sListEntrySeparator)));
	}
}
