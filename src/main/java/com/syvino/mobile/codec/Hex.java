package com.syvino.mobile.codec;

/**
 * Lowercase hexadecimal encoding.
 */
public class Hex {

	public static final byte[] encodingTable = "0123456789abcdef".getBytes();

	public static byte[] encode(byte[] data) {
		byte[] out = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = encodingTable[(data[i] >> 4) & 0x0f];
			out[2 * i + 1] = encodingTable[data[i] & 0x0f];
		}
		return out;
	}
}
