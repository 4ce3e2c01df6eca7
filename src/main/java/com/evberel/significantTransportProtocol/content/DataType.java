package com.evberel.significantTransportProtocol.content;

import com.evberel.significantTransportProtocol.exceptions.SignificantTransportProtocolException;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the transport protocol's data types. Each one is written little-endian as a USHORT
 * type id followed by its content; the type ids are:
 * 0 void, 1 bool, 2 utf8 string, 3 byte array, 4 dictionary, 5 signed float64, 7 signed int8,
 * 8 signed int16, 9 signed int32, 10 signed int64.
 */
public abstract class DataType implements Serializable {

	private static final long serialVersionUID = 2964409384066713215L;

	/**
	 * Each subclass keeps its own boxed type here, e.g. Boolean for bool and byte[] for byte
	 * array.
	 */
	protected Object _value;

	/**
	 * Number of bytes read by the constructor that parsed this instance.
	 */
	protected int mByteLength;

	/**
	 * This constructs a new DataType from given data.
	 *
	 * @param data the incoming byte-data
	 * @param offset the current read-offset, points to the start of the expected object
	 * @param typeId the type id that the data must hold at offset
	 * @throws Throwable if the data hold another type or are cut short
	 */
	protected DataType(byte[] data, int offset, short typeId) throws Throwable {
		// Checked before initWithBytes, so a subclass only ever reads its own type.
		short foundTypeId = readTypeId(data, offset);
		if (foundTypeId != typeId) {
			throw new SignificantTransportProtocolException(String.format(
					"Expected type id %d at offset %d, found %d", typeId, offset, foundTypeId));
		}
		// Called from the constructor before subclass field initializers run, so initWithBytes
		// must not rely on them, and values it puts in such fields are overwritten.
		mByteLength = initWithBytes(data, offset);
	}

	/**
	 * This constructs a new DataType holding the given object.
	 *
	 * @param object the object this instance will contain
	 */
	protected DataType(Object object) {
		// mByteLength stays 0 for instances built from an object.
		_value = object;
	}

	/**
	 * Reads the content of this type from data, starting at the type id at offset.
	 *
	 * @return the number of bytes read, type id included
	 */
	protected abstract int initWithBytes(byte[] data, int offset) throws Throwable;

	/**
	 * @return this instance as bytes: type id and content
	 */
	public abstract byte[] toBytes() throws Throwable;

	public Object getValue() {
		return _value;
	}

	/**
	 * Reads the type id at offset.
	 *
	 * @throws SignificantTransportProtocolException if fewer than two bytes are left
	 */
	protected static short readTypeId(byte[] data, int offset) throws SignificantTransportProtocolException {
		checkAvailable(data, offset, 2);
		// Little-endian: bytes 03 00 read as 3.
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(offset);
	}

	/**
	 * @throws SignificantTransportProtocolException if data hold fewer than length bytes from offset
	 */
	protected static void checkAvailable(byte[] data, int offset, int length) throws SignificantTransportProtocolException {
		// Compared as length > data.length - offset, which cannot overflow int once offset is not
		// negative, unlike offset + length.
		if (offset < 0 || length < 0 || length > data.length - offset) {
			throw new SignificantTransportProtocolException(String.format(
					"%d bytes expected at offset %d, available: %d", length, offset, data.length - offset));
		}
	}

	/**
	 * Reads the data type that starts at offset, of whichever type its id names.
	 */
	public static DataType fromBytes(byte[] data, int offset) throws Throwable {
		short typeId = readTypeId(data, offset);
		// Id 6 and ids above 10 have no type and throw.
		switch (typeId) {
			case 0:
				return new VoidDataType(data, offset);
			case 1:
				return new BoolDataType(data, offset);
			case 2:
				return new Utf8StringDataType(data, offset);
			case 3:
				return new ByteArrayDataType(data, offset);
			case 4:
				return new DictionaryDataType(data, offset);
			case 5:
				return new SignedFloat64DataType(data, offset);
			case 7:
				return new SignedInt8DataType(data, offset);
			case 8:
				return new SignedInt16DataType(data, offset);
			case 9:
				return new SignedInt32DataType(data, offset);
			case 10:
				return new SignedInt64DataType(data, offset);
			default:
				throw new SignificantTransportProtocolException(String.format(
						"Unknown type id %d at offset %d", typeId, offset));
		}
	}
}
