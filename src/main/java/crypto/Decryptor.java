package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the service config that the Meldelia server sends: Base64 of a 12-byte nonce followed
 * by AES-GCM ciphertext, keyed with the SHA-256 of the service code. The server's real scheme is
 * not in the tree; this one is shared with the stand-in server.
 */
public final class Decryptor {
    private Decryptor() {
    }

    /**
     * Returns null when the text or key is missing, or the text does not decrypt with the key.
     */
    public static String decrypt(String cipherText, String key) {
        if (cipherText == null || key == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
            byte[] secret = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
