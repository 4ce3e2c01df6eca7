/*
 * Stand-in for the device's Android KeyStore, the JCA provider "AndroidKeyStore" that androidx.security.crypto
 * (MasterKeys) and Tink (AndroidKeystoreKmsClient, AndroidKeystoreAesGcm) keep the master key of the encrypted
 * preferences in. It offers what they ask of it: a KeyStore of type "AndroidKeyStore" that keeps the keys it is given
 * in memory for the life of the process, and an AES KeyGenerator that takes a KeyGenParameterSpec, makes the key and
 * keeps it under the spec's alias. The keys are plain AES keys in memory (no secure hardware). register() adds it to
 * the JCA providers, as the device has it.
 */
package androidkeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreProvider extends Provider
{
	public static final String NAME = "AndroidKeyStore";

	/** The keys by alias, for the whole process. */
	private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider()
	{
		super(NAME, "1.0", "Android KeyStore stand-in (keys in memory)");
		put("KeyStore." + NAME, Store.class.getName());
		put("KeyGenerator.AES", AesKeyGenerator.class.getName());
	}

	/** Adds the provider once; later calls (from any class loader) keep the first, and with it its keys. */
	public static synchronized void register()
	{
		if (Security.getProvider(NAME) == null)
			Security.addProvider(new AndroidKeyStoreProvider());
	}

	public static class Store extends KeyStoreSpi
	{
		/**
		 * Any stream and password are ignored here, unlike the device's KeyStore, which rejects a
		 * non-null stream with IllegalArgumentException.
		 */
		@Override
		public void engineLoad(InputStream stream, char[] password)
		{
			// the keys are in memory: nothing to read
		}

		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
			throw new UnsupportedOperationException("the Android KeyStore is not written to a stream");
		}

		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			return KEYS.get(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		{
			KEYS.put(alias, key);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		{
			throw new UnsupportedOperationException("the Android KeyStore takes no encoded keys");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert)
		{
			throw new UnsupportedOperationException("this Android KeyStore keeps secret keys only");
		}

		@Override
		public void engineDeleteEntry(String alias)
		{
			KEYS.remove(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias)
		{
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			return KEYS.containsKey(alias);
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public int engineSize()
		{
			return KEYS.size();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias)
		{
			return null;
		}

		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias)
		{
			return null;
		}
	}

	public static class AesKeyGenerator extends KeyGeneratorSpi
	{
		private String alias;
		private int bits;
		private SecureRandom random;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
		{
			// android.security.keystore.KeyGenParameterSpec, read by name: under Robolectric each sandbox has its own
			// copy of the android classes, while the provider is one for the process
			try
			{
				alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
				bits = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
			}
			catch (ReflectiveOperationException | NullPointerException e)
			{
				throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed", e);
			}
			if (bits == -1)
				bits = 256; // the spec's size is unset: the KeyStore's default for AES
			this.random = random != null ? random : new SecureRandom();
		}

		@Override
		protected void engineInit(SecureRandom random)
		{
			throw new UnsupportedOperationException("the Android KeyStore needs a KeyGenParameterSpec");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random)
		{
			throw new UnsupportedOperationException("the Android KeyStore needs a KeyGenParameterSpec");
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			if (alias == null)
				throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
			byte[] bytes = new byte[bits / 8];
			random.nextBytes(bytes);
			// getEncoded() gives the raw key bytes here, unlike the device's KeyStore, whose AES
			// keys are not exportable and give null.
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(alias, key);
			return key;
		}
	}
}
