package com.brivivan.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of stored password properties (AES, Base64 text).
 */
public class StringEncryption {

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"BrivivanPropKey1".getBytes(StandardCharsets.UTF_8), "AES");

	/**
	 * The same text always gives the same output. A null text ends as an IllegalStateException.
	 */
	public static String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KEY);
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the decrypted text, or the text itself when it was not encrypted here
	 */
	public static String decrypt(String text) {
		// Any failure, from text that is not Base64 to ciphertext made with another key, gives
		// back the input unchanged. This lets plain stored values still read back, and null gives
		// null.
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, KEY);
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return text;
		}
	}
}
