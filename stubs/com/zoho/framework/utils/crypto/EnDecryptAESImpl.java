// Stand-in for the framework's AES helper: AES-GCM with a key derived from the given passphrase (PBKDF2, random salt).
package com.zoho.framework.utils.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAESImpl
{
	private static final SecureRandom RANDOM = new SecureRandom();
	private final int iterations;
	private final int keyLength;

	public EnDecryptAESImpl(int iterations, int keyLength)
	{
		this.iterations = iterations;
		this.keyLength = keyLength;
	}

	/** Base64 of salt(16) + iv(12) + AES-GCM cipher text. */
	public String encrypt(String plainText, String passphrase)
	{
		try
		{
			byte[] salt = new byte[16];
			byte[] iv = new byte[12];
			RANDOM.nextBytes(salt);
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(passphrase, salt), new GCMParameterSpec(128, iv));
			byte[] enc = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(28 + enc.length).put(salt).put(iv).put(enc).array());
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	public String decrypt(String cipherText, String passphrase)
	{
		try
		{
			byte[] all = Base64.getDecoder().decode(cipherText);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(passphrase, java.util.Arrays.copyOf(all, 16)), new GCMParameterSpec(128, all, 16, 12));
			return new String(cipher.doFinal(all, 28, all.length - 28), StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Decryption failed", e);
		}
	}

	private SecretKeySpec key(String passphrase, byte[] salt) throws Exception
	{
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, iterations, keyLength)).getEncoded();
		return new SecretKeySpec(key, "AES");
	}
}
