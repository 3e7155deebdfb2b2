package quasalix.common.util;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.io.Closeables;

import checkers.nullness.quals.NonNull;

import java.io.EOFException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Handy methods to calculate MD5 values given arrays or streams.
 */
public class MD5Utils {
    private static final int BUFFER_SIZE = 65536;

    /**
     * MessageDigest instances are not thread-safe, so each thread keeps its own and reuses it
     * across calls.
     */
    private static final ThreadLocal<MessageDigest> MDG = new ThreadLocal<MessageDigest>() {
        @Override
        protected MessageDigest initialValue() {
            return internalGetDigestInstance("MD5");
        }
    };

    /**
     * Fallback digest: a failure in the stream overload returns the hex of this array instead of
     * throwing.
     */
    @VisibleForTesting
    static final byte[] NO_DATA = new byte[16];

    /**
     * Converts an array of bytes into a HEX string representation.
     * 
     * @param data
     *            {@code byte[]}
     * @return {@code String} 32 hexadecimal digits, exactly
     */
    @VisibleForTesting
    static String convertToHex(final byte[] data) {
        // Signum 1 reads the bytes as unsigned, and %032x restores the leading zeros BigInteger
        // drops. {0x00, 0x0f} gives 31 zeros then "f"; input longer than 16 bytes can give more
        // than 32 digits.
        final BigInteger bigInt = new BigInteger(1, data);
        return String.format("%032x", bigInt);
    }

    public static String generateMD5Hash(final String param) {
        // Hashes the UTF-8 bytes, so the result does not depend on the platform charset.
        return generateMD5Hash(StringUtil.getUTF8Bytes(param));
    }

    protected static MessageDigest getMD5Instance() {
        return MDG.get();
    }

    /**
     * Internal method with the "hack" required to ease nullness checking
     * 
     * @param algorithm
     *            Digest algorithm
     * @return {@code MessageDigest}
     */
    @NonNull
    @SuppressWarnings("nullness")
    static MessageDigest internalGetDigestInstance(final String algorithm) {
        MessageDigest result = null;
        try {
            // Every Java platform must provide MD5, so for it the catch is not expected to run.
            result = MessageDigest.getInstance(algorithm);
        } catch (final NoSuchAlgorithmException e) {
            // Do nothing!
        }
        assert result != null : "@SuppressWarnings(nullness)";
        return result;
    }

    public static String generateMD5Hash(final byte[] aBytes) {
        final MessageDigest messageDigest = getMD5Instance();
        // The digest is shared per thread; drop any state left by an earlier failed stream read
        messageDigest.reset();
        messageDigest.update(aBytes, 0, aBytes.length);
        return convertToHex(messageDigest.digest());
    }

    /**
     * Determine the MD5 fingerprint for the contents of the stream, closing it in the process.
     * 
     * @param aStream
     *            {@code InputStream}
     * @return {@code String} 32 hexadecimal digits, exactly, ready for consumption
     */
    public static String generateMD5Hash(final InputStream aStream) {
        return generateMD5Hash(aStream, true);
    }

    /**
     * Determine the MD5 fingerprint for the contents of the stream, optionally closing it in the process.
     * 
     * @param aStream
     *            {@code InputStream}
     * @param closeStream
     *            whether to close the stream when done
     * @return {@code String} 32 hexadecimal digits, exactly, ready for consumption
     */
    public static String generateMD5Hash(final InputStream aStream, final boolean closeStream) {
        final MessageDigest messageDigest = getMD5Instance();
        // The digest is shared per thread; drop any state left by an earlier failed read
        messageDigest.reset();
        byte[] md5hash = NO_DATA;
        final byte[] buffer = new byte[BUFFER_SIZE];
        try {
            try {
                int bytesRead = -1;
                while ((bytesRead = aStream.read(buffer)) != -1) {
                    messageDigest.update(buffer, 0, bytesRead);
                }
            } catch (final EOFException e) {
                // An EOFException still ends in a digest of the bytes read so far. The stream is
                // closed here even when closeStream is false.
                aStream.close();
            }
            md5hash = messageDigest.digest();
        } catch (final Exception anException) {
            // Do nothing... fall through
        } finally {
            if (closeStream) {
                Closeables.closeQuietly(aStream);
            }
        }
        return convertToHex(md5hash);
    }

    protected MD5Utils() {
    }
}
