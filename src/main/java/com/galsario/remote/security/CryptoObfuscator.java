/*
 * Encrypts and decrypts strings with AES in CBC mode and passes the ciphertext around as Base64
 * text. getInstance builds one shared object on first use, deriving the key from the package name,
 * the device's ANDROID_ID and a fixed salt. The constructor prepares one encrypting and one
 * decrypting Cipher, and every later call to encrypt or decrypt reuses them. Both methods return
 * null for null input or on any failure, logging the cause instead of throwing.
 */
package com.galsario.remote.security;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.galsario.remote.utils.Common;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoObfuscator {

	// Tag for log message
	private static final String TAG = "IRISMain";
	// Utf8 set
	private static final String UTF8 = "UTF-8";
	// IV for the AES ciphers
	private static final byte[] IV = { 16, 74, 71, (byte) 176, 32, 101, (byte) 209, 72, 117, (byte) 242, 0, (byte) 227, 70, 65, (byte) 244, 74 };

	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final String KEYGEN_ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";

	/**
	 * used for encrypt
	 */
	private Cipher mEncryptor;
	/**
	 * used for decrypt
	 */
	private Cipher mDecryptor;

	/**
	 * CryptoObfuscator instance
	 */
	private static CryptoObfuscator mInstance = null;


	/**
	 * Get CryptoObfuscator instance
	 * @param ctx context
	 * @return CryptoObfuscator instance
	 */
	public static synchronized CryptoObfuscator getInstance(Context ctx) {
		// Only the first caller's Context is used; later calls return the same object whatever
		// Context they pass.
		if (mInstance == null) {
			mInstance = new CryptoObfuscator(Common.CRYPTO_STORAGE_SALT, ctx.getPackageName(), Settings.Secure.getString(ctx.getContentResolver(),
							Settings.Secure.ANDROID_ID));
		}
		return mInstance;
	}


	public CryptoObfuscator(byte[] salt, String packagename, String account) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
			// The password is the package name followed by the account string, so another package
			// name or ANDROID_ID gives another key; 1024 is the iteration count and 256 the key
			// length in bits.
			SecretKey key = factory.generateSecret(new PBEKeySpec((packagename + account).toCharArray(), salt, 1024, 256));
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");

			mEncryptor = Cipher.getInstance(CIPHER_ALGORITHM);
			// Both ciphers share one key and the fixed IV, so decrypt reverses encrypt only for
			// text produced under the same package name and account.
			mEncryptor.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(IV));

			mDecryptor = Cipher.getInstance(CIPHER_ALGORITHM);
			mDecryptor.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(IV));

		} catch (GeneralSecurityException e) {
			// A missing algorithm or rejected key spec becomes an unchecked exception, so
			// getInstance throws instead of returning an instance.
			throw new RuntimeException("Invalid environment", e);
		} catch (Exception e) {
			Log.e(TAG, "CryptoObfuscator Exception: " + e.toString());
		}
	}

	/**
	 * decrypt string
	 * @param str encrypted string
	 * @return decrypted string
	 */
	public String decrypt(String str) {
		String decrypted_str = null;

		if (str == null)
			return decrypted_str;

		try {
			// Expects the NO_WRAP Base64 made by encrypt; decoded bytes whose length is not a
			// multiple of 16 raise IllegalBlockSizeException and give null.
			byte[] encrypted_data = Base64.decode(str, Base64.NO_WRAP);
			decrypted_str = new String(mDecryptor.doFinal(encrypted_data), UTF8);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException: " + e.toString());
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "IllegalBlockSizeException: " + e.toString());
		} catch (BadPaddingException e) {
			Log.e(TAG, "BadPaddingException: " + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "CryptoObfuscator:decrypt Exception: " + e.toString());
		}

		return decrypted_str;
	}

	/**
	 * encrypt string
	 * @param str plain string
	 * @return encrypted string
	 */
	public String encrypt(String str) {
		String encrypted_str = null;

		if (str == null)
			return encrypted_str;

		try {
			// doFinal returns the Cipher to its initialized state, which is what lets one
			// mEncryptor serve every call; PKCS5 padding rounds up to whole 16-byte blocks, so
			// "abc" gives 16 bytes and 16 input bytes give 32.
			byte[] encrypted_data = mEncryptor.doFinal(str.getBytes(UTF8));
			// NO_WRAP keeps the result on one line; 16 cipher bytes become 24 Base64 characters.
			encrypted_str = Base64.encodeToString(encrypted_data, Base64.NO_WRAP);
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "IllegalBlockSizeException: " + e.toString());
		} catch (BadPaddingException e) {
			Log.e(TAG, "BadPaddingException: " + e.toString());
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException: " + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "CryptoObfuscator:encrypt Exception: " + e.toString());
		}

		return encrypted_str;
	}
}
