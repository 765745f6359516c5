/*
 * Hashes text with MD5 and writes the 16-byte digest as hex.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex digits.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte gives its high nibble and then its low one; masking with 0xf drops
                // sign bits, so byte -1 gives "ff" and 0x0a gives "0a", keeping the leading zero.
                builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this only wraps a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
