/*
 * Encrypts and decrypts with one static key that setKey replaces; all three methods lock the
 * class, so a key change never lands in the middle of an operation. encrypt returns a 16-byte IV
 * followed by the cipher text, and decrypt expects that layout.
 */
package cn.evledex.qmail.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a random IV in front of the cipher text. The AES key is the SHA-256 of the last two
 * keys handed in (at start: the manifest's meta-data key, then assets/key.txt), so both take part.
 */
public class CipherUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static String previousKey = "";
    private static byte[] key = new byte[0];

    public static synchronized void setKey(String newKey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest input is previousKey, a newline, then newKey; keys A then B hash "A\nB",
            // so the order of the two setKey calls decides the key.
            digest.update((previousKey + "\n").getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, which SecretKeySpec takes as an AES-256 key.
            key = digest.digest(newKey.getBytes(StandardCharsets.UTF_8));
            previousKey = newKey;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized byte[] encrypt(byte[] data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            // copyOf extends the IV to the full length and the cipher text goes in after byte 16;
            // 17 input bytes pad to 32 cipher bytes, giving a 48-byte result.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, result, IV_LENGTH, body.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            // Decrypts from byte 16 to the end; a failing doFinal surfaces as
            // IllegalStateException.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
