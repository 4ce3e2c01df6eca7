package com.evberel.significantTransportProtocol.content;

import com.evberel.significantTransportProtocol.exceptions.SignificantTransportProtocolException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Base of an object that travels as a flat list of data types.<br/>
 * Format:
 * - USHORT: the object's type id (mTypeId)
 * - INT: length of the content in bytes
 * - [CONTENT]: the data types that serializeTo writes, one after the other
 */
public abstract class SerializableObjectList extends DataType {

	private static final long serialVersionUID = -3385127301873592467L;

	/**
	 * 2 Bytes for the type definition + 4 bytes for the content length
	 */
	public static final int TypeHeaderLength = 6;

	/**
	 * toBytes writes this as the first field. A subclass built with the empty constructor has to
	 * set it, or 0 goes out.
	 */
	protected short mTypeId;

	protected SerializableObjectList() {
		super(null);
	}

	/**
	 * This constructs the object from given data: the data types found there are handed to
	 * deserializeFrom.
	 *
	 * @param data the incoming byte-data
	 * @param offset the current read-offset, points to the start of the expected object
	 * @param typeId the type id the object must have
	 * @throws Throwable Thrown if anything goes wrong - whatever it is
	 */
	protected SerializableObjectList(byte[] data, int offset, short typeId) throws Throwable {
		super(data, offset, typeId);
	}

	/**
	 * Appends the data types of this object to list.
	 */
	public abstract void serializeTo(ArrayList<DataType> list);

	/**
	 * Reads this object from list, starting at index.
	 *
	 * @return the index just past the entries read
	 */
	public abstract int deserializeFrom(ArrayList<DataType> list, int index);

	@Override
	protected int initWithBytes(byte[] data, int offset) throws Throwable {
		checkAvailable(data, offset, TypeHeaderLength);
		mTypeId = readTypeId(data, offset);
		int contentLength = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(offset + 2);
		if (contentLength < 0) {
			throw new SignificantTransportProtocolException(String.format(
					"contentLength must not be negative. It's value is: %d", contentLength));
		}
		// The header and the whole content must both be present before anything is copied.
		checkAvailable(data, offset + TypeHeaderLength, contentLength);

		// the items are read from a copy that ends with the content, so none reads past it
		byte[] content = new byte[TypeHeaderLength + contentLength];
		System.arraycopy(data, offset, content, 0, content.length);
		ArrayList<DataType> list = new ArrayList<DataType>();
		// Positions count within the copy, whose first 6 bytes are the header. The items must end
		// exactly at the end of the copy; a content length of zero gives an empty list.
		int position = TypeHeaderLength;
		while (position < content.length) {
			DataType item = DataType.fromBytes(content, position);
			position += item.mByteLength;
			list.add(item);
		}
		// The returned index is not checked, so items that deserializeFrom does not use are
		// ignored.
		deserializeFrom(list, 0);

		// Header plus content: a content length of 10 makes 16.
		return content.length;
	}

	@Override
	public byte[] toBytes() throws Throwable {
		ArrayList<DataType> list = new ArrayList<DataType>();
		serializeTo(list);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (DataType item : list) {
			content.write(item.toBytes());
		}

		ByteBuffer byteBuffer = ByteBuffer.allocate(TypeHeaderLength + content.size());
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.putShort(mTypeId);
		// The content length excludes the 6 header bytes, matching what initWithBytes reads.
		byteBuffer.putInt(content.size());
		byteBuffer.put(content.toByteArray());

		return byteBuffer.array();
	}
}
