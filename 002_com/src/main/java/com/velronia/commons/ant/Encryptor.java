/*
 * Symmetric token helpers. encrypt builds the token here, while decryption is delegated to
 * HttpClient.decrypt. Both sides must therefore keep the same cipher mode, padding, key bytes and
 * Base64 form. Every failure, from a bad key to a malformed token, leaves as an unchecked
 * VelroniaException.
 */
package com.velronia.commons.ant;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.exception.CryptoException;
import com.velronia.http.HttpClient;
import com.velronia.utils.Base64Codec;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES tokens shared with the client: the Base64 text of AES/ECB/PKCS5 over UTF-8, keyed with the
 * key's UTF-8 bytes. The client's HttpClient.decrypt reads what encrypt writes.
 */
public final class Encryptor {

	private Encryptor() {
	}

	public static String encrypt(String text, String key) {
		try {
			// ECB takes no IV, so the same text and key always produce the same token.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key's UTF-8 bytes are used directly, so for AES they must number 16, 24 or 32. A
			// 16-character ASCII key gives 16 bytes; any other length makes init throw, and that
			// exception lands in the catch below.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return new String(Base64Codec.encode(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new VelroniaException("Unable to encrypt: " + e.getMessage(), e);
		}
	}

	public static String decryptToken(String token, String key) {
		try {
			// A CryptoException from HttpClient is rewrapped as unchecked, matching how encrypt
			// reports its errors.
			return HttpClient.decrypt(token, key);
		} catch (CryptoException e) {
			throw new VelroniaException("Unable to decrypt: " + e.getMessage(), e);
		}
	}
}
