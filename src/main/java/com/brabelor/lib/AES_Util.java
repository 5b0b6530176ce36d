/*
 * Encrypts and decrypts strings with AES-GCM under the static keys, which callers must set before
 * use. Encryption picks key2 when isAuthkey is true and key otherwise. It draws a fresh random
 * 12-byte IV, writes the IV in front of the ciphertext and its 16-byte tag, and Base64-encodes the
 * result. Decryption splits the first 12 bytes off as the IV and always uses key.
 */
package com.brabelor.lib;

import biz.source_code.base64Coder.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES_Util {

    /**
     * The bytes from getBytes() become the AES key, so they must be 16, 24 or 32 bytes long or
     * init throws.
     */
    public static String key;
    public static String key2;
    public static final int GCM_IV_LENGTH = 12;
    public static final int GCM_TAG_LENGTH = 16;

    public static String encrypt(String message) throws Exception {
        return encrypt(message, false);
    }

    public static String encrypt(String message, boolean isAuthkey) throws Exception {
        // A null message returns an empty string, not ciphertext, and decrypt cannot reverse that
        // value.
        if (message == null)
            return "";

        SecretKeySpec skeySpec;
        if (isAuthkey)
            skeySpec = new SecretKeySpec(key2.getBytes(), "AES");
        else
            skeySpec = new SecretKeySpec(key.getBytes(), "AES");

        byte[] IV = new byte[GCM_IV_LENGTH];
        SecureRandom random = new SecureRandom();
        // A new IV for each call means the same message encrypts to different output each time;
        // GCM requires that an IV is never reused under the same key.
        random.nextBytes(IV);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");   //this parameters should not be changed
        // The tag length is given in bits: 16 * 8 = 128.
        GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, IV);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, gcmSpec);

        // doFinal appends the 16-byte tag to the ciphertext. For example, a 5-byte message gives
        // 12 IV + 5 + 16 = 33 bytes, which Base64 turns into 44 characters.
        byte[] encrypted = cipher.doFinal(message.getBytes());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(IV);
        outputStream.write(encrypted);

        outputStream.close();
        return new String(Base64Coder.encode(outputStream.toByteArray()));
    }

    public static String decrypt(String b64encrypted) throws Exception {

        byte[] encrypted = Base64Coder.decode(b64encrypted);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        // Only key is used here, so output encrypted with isAuthkey true does not decrypt with
        // this method.
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

        ByteArrayInputStream inputStream = new ByteArrayInputStream(encrypted);
        byte[] IV = new byte[GCM_IV_LENGTH];
        // Input shorter than 12 bytes makes this length negative and throws
        // NegativeArraySizeException.
        byte[] bEncrypted = new byte[encrypted.length - GCM_IV_LENGTH];
        inputStream.read(IV, 0, GCM_IV_LENGTH);
        inputStream.read(bEncrypted, 0, encrypted.length - GCM_IV_LENGTH);

        inputStream.close();

        GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, IV);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, gcmSpec);

        // doFinal checks the tag, so altered data or the wrong key throws instead of returning
        // text.
        byte[] original = cipher.doFinal(bEncrypted);

        return new String(original);
    }
}
