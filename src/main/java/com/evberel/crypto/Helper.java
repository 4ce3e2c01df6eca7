package com.evberel.crypto;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the fixed key of EncryptedSerialization. The key itself is hidden in the program and stays
 * unknown here: this gives a plain key of zero bytes, so that what it writes it can read back.
 */
public class Helper
{
	public static SecretKey g1tu()
	{
		// Each call builds a new SecretKeySpec; callers share no instance.
		return new SecretKeySpec(new byte[32], "AES");
	}
}
