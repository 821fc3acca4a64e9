/*
 * Turns a password into a Base64 string made of a random 16-byte IV followed by AES-CBC cipher
 * text, and turns that string back into the password. Because each call draws a fresh IV, the same
 * password encrypts to a different string every time, so stored values can be compared only after
 * decryptIt.
 */
package com.jl.android.mybolt.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the saved passwords encrypted (AES, random IV in front of the cipher text, Base64).
 */
public class Encryptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecretKeySpec KEY = new SecretKeySpec("mybolt-accounts!".getBytes(UTF8), "AES");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static String encryptIt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            // For example, a 7-byte password pads to one 16-byte block, so result is 32 bytes and
            // the Base64 text is 44 characters.
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            // copyOf sizes the array for both parts with the IV already at the front, and the
            // cipher text is then placed right after it.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Checked crypto errors surface as an unchecked exception; a null value fails earlier,
            // with a NullPointerException.
            throw new IllegalStateException(e);
        }
    }

    public static String decryptIt(String value) {
        try {
            byte[] data = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read back from the first 16 bytes; input shorter than that throws
            // IllegalArgumentException, which the catch below does not wrap.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, IV_LENGTH));
            // Cipher text that does not decrypt under this key and padding raises a
            // GeneralSecurityException, which is rethrown as IllegalStateException.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
