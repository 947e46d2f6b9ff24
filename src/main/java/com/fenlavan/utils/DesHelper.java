/*
 * Encrypts text to single-line Base64 and back, using DES in ECB mode with PKCS5 padding and a key
 * built from the UTF-8 bytes of a string. Both directions go through crypt, which turns any cipher
 * or key error into an IllegalArgumentException.
 */
package com.fenlavan.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密，密文为不换行的Base64文本
 */
public class DesHelper {

	public static String encrypt(String text, String key) {
		byte[] data = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key);
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decrypt(String text, String key) {
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP), key), StandardCharsets.UTF_8);
	}

	private static byte[] crypt(int mode, byte[] data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// DESKeySpec uses only the first eight key bytes, and a key shorter than eight bytes
			// fails here and surfaces as IllegalArgumentException.
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
			// Padding rounds up to whole eight-byte blocks: five bytes of text give eight bytes of
			// cipher, which is twelve Base64 characters.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

}
