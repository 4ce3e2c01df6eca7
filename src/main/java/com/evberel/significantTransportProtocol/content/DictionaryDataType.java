package com.evberel.significantTransportProtocol.content;

import com.evberel.significantTransportProtocol.exceptions.SignificantTransportProtocolException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the ability to carry a dictionary of data types.<br/>
 * Format:
 * - USHORT: for the type definition
 * - INT: number of entries
 * - per entry: the key, then the value, each a complete data type
 */
public class DictionaryDataType extends DataType {

	/**
	 * 2 Bytes for the type definition + 4 bytes for the entry count
	 */
	public static final int TypeHeaderLength = 6;

	/**
	 * This constructs a new DictionaryDataType from given data.
	 *
	 * @param data the incoming byte-data
	 * @param offset the current read-offset, points to the start of the
	 *               expected object
	 * @throws Throwable Thrown if anything goes wrong - whatever it is
	 */
	public DictionaryDataType(byte[] data, int offset) throws Throwable {
		super(data, offset, (short) 4);
	}

	/**
	 * This constructs a new, empty {@link DictionaryDataType}.
	 */
	public DictionaryDataType() {
		super(new HashMap<DataType, DataType>());
	}

	@SuppressWarnings("unchecked")
	private HashMap<DataType, DataType> entries() {
		return (HashMap<DataType, DataType>) _value;
	}

	public void put(DataType key, DataType value) {
		entries().put(key, value);
	}

	@Override
	protected int initWithBytes(byte[] data, int offset) throws Throwable {
		checkAvailable(data, offset, TypeHeaderLength);
		// The count follows the 2-byte type id and is little-endian, like every number in this
		// format.
		int count = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(offset + 2);
		if (count < 0) {
			throw new SignificantTransportProtocolException(String.format(
					"entry count must not be negative. It's value is: %d", count));
		}

		_value = new HashMap<DataType, DataType>();
		int position = offset + TypeHeaderLength;
		// Key and value alternate, and each one advances the position by its own byte length. A
		// key equal to an earlier one replaces that entry's value, so the map can end up smaller
		// than count.
		for (int i = 0; i < count; i++) {
			DataType key = DataType.fromBytes(data, position);
			position += key.mByteLength;
			DataType value = DataType.fromBytes(data, position);
			position += value.mByteLength;
			entries().put(key, value);
		}

		// Length of the whole dictionary including the header, so an empty one gives 6.
		return position - offset;
	}

	@Override
	public byte[] toBytes() throws Throwable {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// Entries come out in HashMap iteration order, so one dictionary need not give the same
		// bytes every time. The count and the pairs still match.
		for (Map.Entry<DataType, DataType> entry : entries().entrySet()) {
			content.write(entry.getKey().toBytes());
			content.write(entry.getValue().toBytes());
		}

		ByteBuffer byteBuffer = ByteBuffer.allocate(TypeHeaderLength + content.size());
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putShort((short) 4);
		// The count is the map size, so it always equals the number of pairs written above.
		byteBuffer.putInt(entries().size());
		byteBuffer.put(content.toByteArray());

		return byteBuffer.array();
	}
}
