/*
 * Performs an ECDH key agreement on the prime256v1 curve and uses the resulting secret as an AES
 * key for block-by-block encryption. The constructor generates the local key pair, and
 * getPublicKey exposes its point as unsigned big-endian X and Y bytes. exchangePublicKey builds
 * the peer's key from X and Y and creates the two AES engines. Until that call succeeds, encrypt
 * and decrypt return null. BigIntegerExtension converts between coordinates and byte arrays in
 * both directions.
 */
package com.evberel.signonphone.local;

import android.util.Pair;

import com.evberel.helper.SIGNificantLog;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SOPAccessoryCommunicationEncryption
{
    private static final String DEBUG_TAG = "SOPAccessoryCommunicationEncryption";

    private ECPublicKey mPublicKey;
    private ECPrivateKey mPrivateKey;

    private AESEngine _aesEncryptor;
    private AESEngine _aesDecryptor;

    public SOPAccessoryCommunicationEncryption()
    {
        try
        {
            Provider bcProvider = new BouncyCastleProvider();
            // Removing first means a repeated construction installs this fresh provider instance
            // once instead of leaving the older registration in place.
            Security.removeProvider(bcProvider.getName());
            Security.addProvider(bcProvider);

            ECGenParameterSpec ecSpec = new ECGenParameterSpec("prime256v1");
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(ecSpec, new SecureRandom());
            KeyPair pair = g.generateKeyPair();

            mPublicKey = (ECPublicKey)pair.getPublic();
            // If generation fails both keys stay null; getPublicKey then returns empty arrays and
            // exchangePublicKey fails when ka.init is called.
            mPrivateKey = (ECPrivateKey)pair.getPrivate();
        }
        catch (Exception exception)
        {
            SIGNificantLog.e(DEBUG_TAG, "Failed to generate public/private keys:", exception);
        }
    }

    public Pair<byte[], byte[]> getPublicKey()
    {
        Pair<byte[], byte[]> ret = null;

        if (mPublicKey != null)
        {
            // Coordinates are minimal-length, so a coordinate with leading zero bytes comes out
            // shorter than 32 bytes.
            ret = new Pair<byte[], byte[]>(BigIntegerExtension.convertBigIntegerToBytes(mPublicKey.getW().getAffineX()), BigIntegerExtension.convertBigIntegerToBytes(mPublicKey.getW().getAffineY()));
        }
        else
        {
            ret = new Pair<byte[], byte[]>(new byte[0], new byte[0]);
        }

        return ret;
    }

    public void exchangePublicKey(byte[] x, byte[] y)
    {
        try
        {
            KeyFactory kf = KeyFactory.getInstance("EC");
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            // A null private key makes init throw; the catch then leaves the engines as they were,
            // null or from an earlier exchange.
            ka.init(mPrivateKey);

            AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("EC");
            algorithmParameters.init(new ECGenParameterSpec("prime256v1"));

            // Uses the same curve parameters as the local key, so the peer's point must lie on
            // prime256v1.
            ECParameterSpec ecParameterSpec = algorithmParameters.getParameterSpec(ECParameterSpec.class);

            ECPoint w = new ECPoint(BigIntegerExtension.convertBytesToBigInteger(x), BigIntegerExtension.convertBytesToBigInteger(y));

            KeySpec publicKeySpec =  new ECPublicKeySpec(w, ecParameterSpec);
            ka.doPhase(kf.generatePublic(publicKeySpec), true);

            // For this curve the secret is 32 bytes, so both engines run AES with a 256-bit key.
            byte[] sharedSecret = ka.generateSecret();

            _aesEncryptor = new AESEngine();
            _aesEncryptor.init(true, new KeyParameter(sharedSecret));

            _aesDecryptor = new AESEngine();
            _aesDecryptor.init(false, new KeyParameter(sharedSecret));
        }
        catch (Exception exception)
        {
            SIGNificantLog.e(DEBUG_TAG, "Failed to generate shared secret:", exception);
        }
    }

    public byte[] encrypt(byte[] bytes)
    {
        byte[] encrypted = null;

        if (_aesEncryptor != null && bytes != null)
        {
            byte[] in = bytes;

            // Example: 20 input bytes with a 16-byte block give overhead 4, so the input is
            // zero-padded to 32 bytes; the original length is not recorded in the output.
            int overhead = bytes.length % _aesEncryptor.getBlockSize();
            if (overhead != 0)
            {
                in = Arrays.copyOf(bytes, bytes.length + (_aesEncryptor.getBlockSize() - overhead));
            }
            encrypted = new byte[in.length];

            int length = 0;
            int offset = 0;

            // Each 16-byte block is processed on its own with the same key; processBlock returns
            // the block size, which advances the offset.
            while (offset < in.length)
            {
                length = _aesEncryptor.processBlock(in, offset, encrypted, offset);
                offset += length;
            }
        }

        return encrypted;
    }

    public byte[] decrypt(byte[] bytes)
    {
        byte[] decrypt = null;

        if (_aesDecryptor != null && bytes != null)
        {
            byte[] in = bytes;
            int overhead = bytes.length % _aesDecryptor.getBlockSize();
            if (overhead != 0)
            {
                in = Arrays.copyOf(bytes, bytes.length + (_aesDecryptor.getBlockSize() - overhead));
            }
            // The output keeps any padding, so the caller must know the real data length.
            decrypt = new byte[in.length];

            int length = 0;
            int offset = 0;
            while (offset < in.length)
            {
                length = _aesDecryptor.processBlock(in, offset, decrypt, offset);

                offset += length;
            }
        }

        return decrypt;
    }


    static class BigIntegerExtension
    {
        /**
         * Helper class to convert big integer to byte array and vice versa
         */
        private BigIntegerExtension()
        {
        };

        /**
         * function to get a big integer as a byte array
         *
         * @param value value as a big integer
         * @return byte array representing the value
         */
        public static byte[] convertBigIntegerToBytes(BigInteger value)
        {
            // Example: 0x1A2 gives "1a2", padded to "01a2", then bytes {0x01, 0xA2}; zero gives
            // the single byte 0x00.
            String hex = value.toString(16);

            if (hex.length() % 2 != 0)
            {
                hex = "0" + hex;
            }

            byte[] result = new byte[hex.length() / 2];

            for (int i = 0; i < hex.length(); i += 2)
            {
                // Cannot use Byte.parseByte, because it parses unsigned
                // bytes as signed. The argument must be a short instead.
                result[i / 2] = (byte)Short.parseShort(hex.substring(i, i + 2), 16);
            }

            return result;
        }

        /**
         * function to get a byte array as a big integer
         *
         * @param value value as a byte array
         * @return big integer representing the value
         */
        public static BigInteger convertBytesToBigInteger(byte[] value)
        {
            // Two hex digits per byte, so hex parsing always yields a non-negative value; an empty
            // array gives an empty string, and the BigInteger constructor then throws
            // NumberFormatException.
            StringBuilder builder = new StringBuilder(value.length << 1);

            for (byte b : value)
            {
                // Masking with 0xFF keeps negative bytes unsigned, for example the byte -1 becomes
                // 255 and is written as "FF".
                builder.append(String.format("%02X", (b & 0xFF)));
            }

            return new BigInteger(builder.toString(), 16);
        }
    }
}
