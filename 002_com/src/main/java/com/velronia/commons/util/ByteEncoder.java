/*
 * MD5 hashing plus lowercase hex rendering; chained together, they turn any bytes into a
 * 32-character name.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns bytes into a short name: encode gives their MD5 digest, toText its hex form.
 */
public final class ByteEncoder {

	private ByteEncoder() {
	}

	public static byte[] encode(byte[] data) {
		try {
			// MD5 always yields 16 bytes; a JVM without MD5 raises the unchecked VelroniaException
			// instead.
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new VelroniaException("MD5 unavailable", e);
		}
	}

	public static String toText(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xf after the shift handles negative bytes: byte 0xAB (-85) gives 'a'
			// then 'b'. Character.forDigit writes lowercase letters.
			sb.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
		}
		return sb.toString();
	}
}
