/*
 * Hashes a string's UTF-8 bytes with SHA-256 or SHA-512 and renders the digest as lowercase hex,
 * two characters per byte.
 */
package com.zenmeria.syvolor.corefoundation.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {
    /**
     * Returns 64 hex characters for the 32-byte digest; SHA512 returns 128.
     */
    public static String SHA256(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        digest.update(bytes, 0, bytes.length);
        byte[] sha256hash = digest.digest();

        return convertToHex(sha256hash);
    }


    public static String SHA512(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        digest.update(bytes, 0, bytes.length);
        byte[] sha512hash = digest.digest();

        return convertToHex(sha512hash);
    }


    /**
     * The loop body runs twice for each byte: first with the high nibble, then with the low one.
     * The & 0x0F matters because the byte is sign-extended to an int before the shift. For
     * example, (byte)0xF0 becomes 0xFFFFFFF0, >>> 4 gives 0x0FFFFFFF, and masking leaves 15,
     * written as 'f' and followed by '0'.
     */
    private static String convertToHex(byte[] raw) {
        StringBuilder result = new StringBuilder();
        for (byte b : raw) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                result.append((0 <= halfbyte) && (halfbyte <= 9) ? (char)('0' + halfbyte) : (char)('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        }
        return result.toString();
    }
}
