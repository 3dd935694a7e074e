/*
 * Checks StringEncryptor.encryptToString by decrypting its output here with the scheme written out
 * in decrypt. Two encryptions of the same text must differ, neither may contain the plain text,
 * and both must decrypt back to it. A wrong password must fail at the padding check.
 */
package com.lorverio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringEncryptorTest {

	/** what the backend does with the "object" parameter, by the scheme the class describes */
	private static String decrypt(String password, String text) throws Exception {
		// Expects Base64 of 16 salt bytes, then 16 IV bytes, then the ciphertext. The 40-byte JSON
		// in the first test pads to 48 bytes, so its decoded message is 16 + 16 + 48 = 80 bytes.
		byte[] all = Base64.getDecoder().decode(text);
		byte[] salt = Arrays.copyOfRange(all, 0, 16);
		byte[] iv = Arrays.copyOfRange(all, 16, 32);
		// Derives a 128-bit AES key with PBKDF2-HMAC-SHA1 over 1000 rounds from the password and
		// the salt read from the message. The same password therefore yields a different key for
		// each salt.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return new String(cipher.doFinal(Arrays.copyOfRange(all, 32, all.length)), StandardCharsets.UTF_8);
	}

	@Test
	public void outputHidesTheInputAndDecryptsToIt() throws Exception {
		String password = Integer.toHexString("a passphrase".hashCode());
		String plain = "{\"comment\":\"nice\",\"objectId\":\"someblog\"}";
		StringEncryptor se = new StringEncryptor();

		String first = se.encryptToString(password, plain.getBytes(StandardCharsets.UTF_8));
		String second = se.encryptToString(password, plain.getBytes(StandardCharsets.UTF_8));

		assertFalse(first.contains("someblog"));
		assertNotEquals(first, second);
		assertEquals(plain, decrypt(password, first));
		assertEquals(plain, decrypt(password, second));
	}

	@Test(expected = javax.crypto.BadPaddingException.class)
	public void anotherPasswordDoesNotDecrypt() throws Exception {
		String text = new StringEncryptor().encryptToString("right", "some text, long enough".getBytes(StandardCharsets.UTF_8));
		decrypt("wrong", text);
	}
}
