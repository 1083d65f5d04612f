package com.galsario.remote.security;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Coder {
	private Coder()
	{}

	/**
	 * SHA-1 digest (20 bytes).
	 */
	public static byte[] encryptSHA(byte[] data) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(data);
		return sha.digest();
	}

	/**
	 * The old store of the internet-discovery password, before CryptoObfuscator: AES-128 in ECB
	 * mode with PKCS5 padding, the key being the first 16 bytes of the SHA-1 of the key string
	 * (UTF-8), the cipher text kept as Base64.
	 */
	public static class AESEncryptor {
		private AESEncryptor()
		{}

		public static String decrypt(String key, String data) throws Exception {
			byte[] raw = new byte[16];
			System.arraycopy(encryptSHA(key.getBytes("UTF-8")), 0, raw, 0, raw.length);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"));
			return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
		}
	}
}
