package app.prefs;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates stored values with AES under a key derived from the salt, the package name and the
 * device id, so the values cannot be read or copied to another device or app. Each value is
 * bound to its preference key: a value moved to another key does not decode.
 */
public class PrefsObfuscator {
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public PrefsObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 1024 PBKDF2 iterations yield a 128-bit AES key, and the same salt, package name and
            // device id always give the same key, which lets stored values decode on a later run.
            byte[] bytes = factory.generateSecret(new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 128)).getEncoded();
            key = new SecretKeySpec(bytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of a random IV followed by the AES encryption of "prefKey|value". */
    public String obfuscate(String value, String prefKey) {
        // A fresh random IV on each call means the same value gives a different text each time, so
        // compare decoded values, not texts.
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] data = cipher.doFinal((prefKey + "|" + value).getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value, or null when the text was not made by this obfuscator for this key. */
    public String unobfuscate(String text, String prefKey) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            // Text of 16 bytes or fewer cannot hold both the IV and a cipher block.
            if (in.length <= 16) return null;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            String plain = new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
            // A wrong prefix gives null here, and bad padding gives null through the catch.
            return plain.startsWith(prefKey + "|") ? plain.substring(prefKey.length() + 1) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
