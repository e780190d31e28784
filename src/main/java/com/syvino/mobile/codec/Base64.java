package com.syvino.mobile.codec;

import java.io.IOException;

/**
 * Standard Base64 with padding and no line breaks.
 */
public class Base64 {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode2(byte[] data, int off, int len) {
		return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, off, off + len));
	}

	public static byte[] decode(String text) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Decodes four characters into out at off; returns how many bytes (1 to 3) were written.
	 */
	public static int decodeQuantum(char c1, char c2, char c3, char c4, byte[] out, int off) throws IOException {
		int b1 = value(c1), b2 = value(c2);
		out[off] = (byte) ((b1 << 2) | (b2 >> 4));
		if (c3 == '=') return 1;
		int b3 = value(c3);
		out[off + 1] = (byte) ((b2 << 4) | (b3 >> 2));
		if (c4 == '=') return 2;
		out[off + 2] = (byte) ((b3 << 6) | value(c4));
		return 3;
	}

	private static int value(char c) throws IOException {
		int v = ALPHABET.indexOf(c);
		if (v < 0) throw new IOException("bad base64 character " + (int) c);
		return v;
	}
}
