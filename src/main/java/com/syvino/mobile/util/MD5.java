package com.syvino.mobile.util;

import com.syvino.mobile.codec.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of one byte array.
 */
public class MD5 {

	private final byte[] data;

	public MD5(byte[] data) {
		this.data = data;
	}

	public byte[] doFinal() {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String toHex(byte[] hash) {
		return new String(Hex.encode(hash));
	}
}
