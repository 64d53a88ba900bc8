/*
 * Encrypts text with AES in ECB mode, using the 16-byte MD5 digest of the key string as the AES
 * key, and returns the result as Base64 text.
 */
package com.db.android.api.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密：密钥为key的MD5（128位），结果为Base64文本
 */
public final class CipherUtils {

	public static String encrypt(String key, String text) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("utf-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		// NO_WRAP keeps the Base64 output on a single line.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("utf-8")), Base64.NO_WRAP);
	}
}
