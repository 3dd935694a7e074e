package com.lorverio.android.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of short messages for the backend.
 *
 * Scheme: key = PBKDF2WithHmacSHA1(password chars, salt, ITERATIONS, 128 bits); cipher =
 * AES/CBC/PKCS5Padding with that key and iv. The result is Base64 (standard alphabet, no line
 * breaks) of salt (16 bytes) + iv (16 bytes) + ciphertext. Salt and iv are random per message, so
 * the same input never encrypts the same way twice.
 */
public class StringEncryptor {

	public static final int SALT_LENGTH = 16;
	public static final int IV_LENGTH = 16;
	public static final int ITERATIONS = 1000;
	public static final int KEY_BITS = 128;

	private final SecureRandom random = new SecureRandom();

	public String encryptToString(String password, byte[] plain) throws GeneralSecurityException {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(salt);
		random.nextBytes(iv);

		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)).getEncoded();

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] sealed = cipher.doFinal(plain);

		byte[] out = new byte[salt.length + iv.length + sealed.length];
		System.arraycopy(salt, 0, out, 0, salt.length);
		System.arraycopy(iv, 0, out, salt.length, iv.length);
		System.arraycopy(sealed, 0, out, salt.length + iv.length, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
