/*
 * Stand-in for kObjects' Base64 (org.kobjects.base64, bundled with ksoap2): standard Base64 of
 * java.util.Base64, one line when encoding; decoding skips line breaks and other white space.
 */
package org.kobjects.base64;

public class Base64
{
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text)
	{
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
