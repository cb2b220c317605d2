/*
 * Turns stored row text into bytes and back: optional gzip, then AES-GCM with a fresh 12-byte IV
 * per call, the IV written before the cipher text. create either loads the 128-bit key from
 * private preferences or generates one; a volatile key is never written, so rows encrypted with it
 * cannot be read by a later process. decrypt must use an instance made with the same compress flag
 * as the one that encrypted, since it gunzips only when compress is set.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored rows with AES-GCM. The key is made once and kept in the SDK's preferences, so
 * rows written before a restart can be read after it.
 */
final class EventCipher {
    private static final String PREFS = "ixnoria_cipher";
    private static final String KEY = "key";
    private static final int IV_LENGTH = 12;

    private final SecretKey key;
    private final boolean compress;
    private final SecureRandom random = new SecureRandom();

    private EventCipher(SecretKey key, boolean compress) {
        this.key = key;
        this.compress = compress;
    }

    /**
     * @param compress    gzip the text before it is encrypted.
     * @param volatileKey use a key for this process only, so stored rows are unreadable after it.
     */
    static synchronized EventCipher create(Context context, boolean compress, boolean volatileKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A volatile key ignores any stored key and leaves it untouched, so a later non-volatile
        // create still finds the old key.
        String stored = volatileKey ? null : prefs.getString(KEY, null);
        SecretKey key;
        if (stored != null) {
            key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        } else {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                key = generator.generateKey();
            } catch (Exception e) {
                // A missing AES provider becomes an unchecked exception, so create declares no
                // checked one.
                throw new IllegalStateException(e);
            }
            if (!volatileKey) {
                prefs.edit().putString(KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            }
        }
        return new EventCipher(key, compress);
    }

    /** The random IV, then the cipher text. */
    byte[] encrypt(String clearText) throws Exception {
        byte[] data = clearText.getBytes("UTF-8");
        if (compress) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            gzip.close();
            data = out.toByteArray();
        }
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // Layout is 12 IV bytes, then the GCM output, which is the data plus a 16-byte tag; 100
        // bytes of data give 12 + 116 = 128 bytes.
        return ByteBuffer.allocate(IV_LENGTH + cipher.getOutputSize(data.length)).put(iv).put(cipher.doFinal(data)).array();
    }

    String decrypt(byte[] cipherBytes) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is taken from the first 12 bytes, so the input must be what encrypt produced; a
        // different key or altered bytes make doFinal throw instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, cipherBytes, 0, IV_LENGTH));
        byte[] data = cipher.doFinal(cipherBytes, IV_LENGTH, cipherBytes.length - IV_LENGTH);
        if (compress) {
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = gzip.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        }
        return new String(data, "UTF-8");
    }
}
