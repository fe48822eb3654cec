/*
 * Encrypts and decrypts short strings with AES/CBC under a key that newCipher derives on each
 * call, so encrypt and decrypt must get the same password and salt. encrypt wraps any failure in
 * IllegalStateException, while decrypt turns every failure into null. The class also gives SHA-256
 * helpers and a Base36 encoder.
 */
package com.quavotec.Altimeter.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based AES encryption of short texts stored by the application. The key is derived with
 * PBKDF2 from the password and salt (the password's SHA-256 when no salt is given); the result is
 * Base64 text of a random IV followed by the cipher text.
 */
public class SimpleWeakEncryption {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int ITERATIONS = 1000;
	private static final int KEY_LENGTH = 128;
	private static final int IV_LENGTH = 16;

	private SimpleWeakEncryption(){}

	public static String encrypt(char[] password, byte[] salt, String plainText) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV on each call makes two encryptions of the same text differ; it is
			// stored in front of the cipher text so decrypt can read it back.
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = newCipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plainText.getBytes(UTF8));
			// The layout is 16 IV bytes followed by the padded cipher text, whose length is a
			// multiple of 16, e.g. a 5-byte text gives 16 + 16 = 32 bytes.
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null when the text was not encrypted with this password and salt.
	 */
	public static String decrypt(char[] password, byte[] salt, String encryptedText) {
		try {
			byte[] data = Base64.decode(encryptedText, Base64.NO_WRAP);
			// Data no longer than the IV holds no cipher block, so it is rejected before a cipher
			// is built.
			if (data.length <= IV_LENGTH) return null;
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(data, 0, iv, 0, IV_LENGTH);
			return new String(newCipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher newCipher(int mode, char[] password, byte[] salt, byte[] iv) throws Exception {
		// Taking the salt from the password gives the same key for the same password, so both
		// sides must pass a null salt.
		if (salt == null) salt = sha256(new String(password));
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, KEY_LENGTH)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] sha256(String text) {
		return sha256(text.getBytes(UTF8));
	}

	public static class Base36 {
		private Base36(){}

		/**
		 * The bytes read as one unsigned number, written in digits 0-9 and a-z.
		 */
		public static String toBase36(byte[] data) {
			// Signum 1 reads the bytes as a positive number, so a leading high bit gives no minus
			// sign; leading zero bytes leave no digits.
			return new BigInteger(1, data).toString(36);
		}
	}
}
