/*
 * Decodes big-endian integers one byte at a time from an InputStream.
 */
package com.velronia.commons.ant;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the binary values that the client writes to its upload stream.
 */
public final class StreamUtils {

	private StreamUtils() {
	}

	/**
	 * Reads a 4-byte integer, most significant byte first.
	 */
	public static int readInt(InputStream in) throws IOException {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			if (b == -1) {
				throw new EOFException("Stream ended inside an integer");
			}
			// Example: bytes 00 00 01 02 give 258, and FF FF FF FF give -1 because the top byte
			// lands in the sign bit.
			value = (value << 8) | b;
		}
		return value;
	}
}
