package com.evberel.licensing;

import com.evberel.enums.DigestAlgorithms;
import com.evberel.helper.CheckString;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.HashBinding;

import exceptions.ProductLicenseException;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

/**
 * This class generates and checks challenges.
 * A challenge is a hex String, which represents a SHA-1 hash.
 * The hash is calculated of the UserId, which should be unique for each device.
 */
public class Challenge {
    // SHA1 digest is 20 bytes long (160 bits)
    private final static int mSha1Length = 20;

    // SHA256 digest is 32 bytes long (256 bits)
    private final static int mSha256Length = 32;

    /**
     * Calculates the SHA-1 of the given input string
     * @param in Input string to calculate hash value from
     * @return The hash value as byte array
     * @throws NoSuchAlgorithmException
     */
    private static byte[] calculateBindingBytes(final String in) throws NoSuchAlgorithmException {
        return calculateBindingBytes(in, DigestAlgorithms.Sha1);
    }

    /**
     * Calculates the SHA hash value of the given inputString
     * @param inputString   Data to calculate hash from
     * @param digest        Digest to use
     * @return The created hash value as byte array
     * @throws NoSuchAlgorithmException
     */
    private static byte[] calculateBindingBytes(final String inputString, DigestAlgorithms digest)
            throws NoSuchAlgorithmException {
        // getBytes() uses the platform default charset, so the same binding string can hash
        // differently on platforms with different defaults.
        HashBinding hashBinding = HashBinding.fromData(
                inputString.getBytes(),
                digest);

        return hashBinding.getHash();
    }

    public static String getChallengeAsString() {
        byte[] challengeBytes;

        try {
            // Any failure while reading the user id or hashing is reduced to a null return, so
            // callers must handle null instead of catching an exception.
            challengeBytes = calculateBindingBytes(DeviceUuidFactory.getUserIdAsString());
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return Hex.toHexString(challengeBytes);
    }

    private static boolean IsValidChallenge(String challenge) {
        // A string that is not valid hex makes Hex.decode throw rather than return false, so a
        // malformed challenge surfaces as an unchecked exception to the caller.
        byte[] bytes = Hex.decode(challenge);

        // Decoded length decides the accepted digest size: 20 bytes (40 hex characters) for SHA-1
        // or 32 bytes (64 hex characters) for SHA-256. Any other length is rejected before a
        // comparison is tried.
        return (bytes.length == mSha1Length) || (bytes.length == mSha256Length);
    }

    /**
     * Verifies if the binding from the License File matches the challenge of this device.
     * Supported hash algorithms are SHA1 and SHA256
     * @param challenge     Challenge of this device
     * @param binding       Challenge from the License file
     * @return True if challenge from License File is equal to challenge from device
     * @throws ProductLicenseException
     * @throws NoSuchAlgorithmException
     */
    public static boolean CheckChallengeBinding(String challenge, String binding)
            throws ProductLicenseException, NoSuchAlgorithmException {
        // Preconditions
        if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(challenge)) {
            throw new ProductLicenseException("challenge must not be null or empty");
        }
        if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(binding)) {
            throw new ProductLicenseException("binding must not be null or empty");
        }
        // Only the device challenge is format-checked here. The binding is free text that gets
        // hashed, never decoded.
        if (!IsValidChallenge(challenge)) {
            throw new ProductLicenseException("challenge " + challenge + " is of incorrect format!");
        }

        // Try with SHA1 first
        boolean result = CheckChallengeBinding(challenge, binding, DigestAlgorithms.Sha1);

        // A 20-byte challenge can only ever match the SHA-1 pass and a 32-byte one only the
        // SHA-256 pass, because the length check below rejects the other digest size.
        if (result == false) {
            // If verification with SHA1 has failed, try with SHA256
            result = CheckChallengeBinding(challenge, binding, DigestAlgorithms.Sha256);
        }

        return result;
    }

    /**
     * Verifies if the binding from the License File matches the challenge of this device.
     * @param challenge     Challenge of this device
     * @param binding       Challenge from the License file
     * @param digest        The hash algorithm that was used for creating the license
     * @return True if challenge from License File is equal to challenge from device
     * @throws NoSuchAlgorithmException
     */
    private static boolean CheckChallengeBinding(String challenge, String binding, DigestAlgorithms digest)
            throws NoSuchAlgorithmException {
        // First calculate the challenge bytes from the ProductLicenseFile challenge String
        byte[] hashBindingFromLicenseFile = calculateBindingBytes(binding, digest);

        // Then get the challenge bytes from the current challenge
        byte[] currentChallenge = Hex.decode(challenge);
        // A length mismatch means the license binding was hashed with a different digest than the
        // device challenge, so this is a non-match rather than an error.
        if (hashBindingFromLicenseFile.length != currentChallenge.length) {
            return false;
        }

        // Check for identical values
        for (int i = 0; i < hashBindingFromLicenseFile.length; i++) {
            if (hashBindingFromLicenseFile[i] != currentChallenge[i]) return false;
        }

        return true;
    }
}
