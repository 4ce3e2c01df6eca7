package com.evberel.significantTransportProtocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evberel.signature.Packet;
import com.evberel.significantTransportProtocol.exceptions.SignificantTransportProtocolException;
import com.evberel.signonphone.data.accessory.ExchangeEncryptionPublicKeyAccessoryData;

import java.util.Arrays;

import org.junit.Test;

/**
 * The sign-on-phone messages go through their own encoder and decoder, as the accessory link
 * sends and reads them.
 */
public class TransportProtocolTest
{
	@Test
	public void signaturePacketRoundTrips() throws Throwable
	{
		Packet packet = new Packet(10, 20, (short) 3, (short) 700, 5000, (short) -45, (byte) 60, (short) 90);
		packet.setXF(10.25f);

		byte[] bytes = packet.toBytes();
		// little-endian type id of the message first
		assertEquals(3, bytes[0]);
		assertEquals(0, bytes[1]);

		Packet read = new Packet(bytes);
		// 10.25 is exact as a float, so no tolerance is needed.
		assertEquals(10.25f, read.getXF(), 0f);
		assertEquals(20f, read.getYF(), 0f);
		assertEquals(700f, read.getPressureF(), 0f);
		assertEquals(5000, read.getTime());
		assertEquals(3, read.getZ());
		assertEquals(-45, read.getAzimuth());
		assertEquals(60, read.getElevationAngle());
		assertEquals(90, read.getPenRotation());
	}

	@Test
	public void publicKeyExchangeRoundTrips() throws Throwable
	{
		byte[] x = { 1, 2, 3, (byte) 0xff };
		// Y is given as null and is read back as an empty array.
		byte[] bytes = new ExchangeEncryptionPublicKeyAccessoryData(x, null).toBytes();

		ExchangeEncryptionPublicKeyAccessoryData read = new ExchangeEncryptionPublicKeyAccessoryData(bytes);
		assertArrayEquals(x, read.getEncryptionPublicKeyEllipticCurveX());
		assertArrayEquals(new byte[0], read.getEncryptionPublicKeyEllipticCurveY());
	}

	@Test
	public void cutOrForeignMessagesAreRejected() throws Throwable
	{
		byte[] packetBytes = new Packet(1f, 2f, 3f, 4L).toBytes();

		// cut inside the last data type: the length prefix asks for more than there is
		assertRejected(() -> new Packet(Arrays.copyOf(packetBytes, packetBytes.length - 1)));
		// a whole message of another type
		assertRejected(() -> new ExchangeEncryptionPublicKeyAccessoryData(packetBytes));
		// a data type that runs past the end of its message
		byte[] overlong = packetBytes.clone();
		overlong[2]--;
		assertRejected(() -> new Packet(overlong));
	}

	/**
	 * Like Runnable but allowed to throw, so the throwing constructors fit in a lambda.
	 */
	private interface Parse
	{
		void run() throws Throwable;
	}

	/**
	 * Passes only on SignificantTransportProtocolException. The AssertionError from fail and any
	 * other exception are not caught, so they fail the test.
	 */
	private static void assertRejected(Parse parse) throws Throwable
	{
		try
		{
			parse.run();
			fail("message read");
		}
		catch (SignificantTransportProtocolException expected)
		{
			// rejected
		}
	}
}
