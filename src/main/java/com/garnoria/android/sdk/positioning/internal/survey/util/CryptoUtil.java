/*
 * Hashes text to a short printable string: the 32-byte SHA-256 digest becomes 44 Base64
 * characters, ending in one '=' of padding.
 */
package com.garnoria.android.sdk.positioning.internal.survey.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CryptoUtil {
    /**
     * SHA-256 of the UTF-8 bytes of text, Base64-encoded on one line.
     */
    public static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run; it
            // only turns the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
