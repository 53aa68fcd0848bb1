/*
 * Symmetric encryption of UTF-8 text. encrypt and decrypt must be given the same key, and decrypt
 * expects the Base64 text that encrypt produced.
 */
package com.syvovio.smartalbum.tools;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 16-byte key (ECB, PKCS5 padding); the cipher text travels as Base64 text, since it goes
 * into query strings, JSON bodies and preferences. Both methods return null on any failure.
 */
public class AESUtils {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String encrypt(String content, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The key's UTF-8 bytes become the AES key, so they must come to 16, 24 or 32 bytes.
			// Any other length makes init throw, and the method then returns null.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	public static String decrypt(String content, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
