package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The web calendar's request tokens: AES/CBC with a random IV ahead of the cipher text, written
 * URL-safe so they go into the upload's query string as they are. The server reverses both steps
 * with the same key.
 */
public class TokenCipher {
    public static final String KEY = "webcal-token";

    public static SecretKeySpec secretKey() throws GeneralSecurityException {
        return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(StandardCharsets.UTF_8)), 16), "AES");
    }

    public byte[] encrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] token = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, token, iv.length, body.length);
        return token;
    }

    public static String encode(byte[] token) {
        return Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
