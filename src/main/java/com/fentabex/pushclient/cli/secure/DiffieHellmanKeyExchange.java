/*
 * Derives a shared 16-byte AES key from three parallel Diffie-Hellman style exchanges over the
 * modulus KEY_P. The generator comes from an MD5 hash of a shared string. init picks three private
 * exponents and returns the three public values to send. makeSecret raises the peer's three values
 * with the same exponents and combines them into the key. init must run before makeSecret, because
 * the exponents are only set there.
 */
package com.fentabex.pushclient.cli.secure;

import com.syvino.mobile.codec.Hex;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.math.BigInteger;
import com.syvino.mobile.util.MD5;

import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.crypto2.KeyParameter;

public class DiffieHellmanKeyExchange {

	private static final int KEY_G_INDEX = 0;

	private static final int KEY_X1_INDEX = 1;

	private static final int KEY_X2_INDEX = 2;

	private static final int KEY_X3_INDEX = 3;

	private static final Random RANDOMIZER = new SecureRandom();

	/**
	 * Cache of the last string and its generator, shared by all instances, so constructing again
	 * with the same string skips the hash.
	 */
	private static String LAST_KEY;

	private static BigInteger LAST_KEY_G;

	private static BigInteger KEY_P = new BigInteger("197");
	
	private final BigInteger[] KEYS = new BigInteger[4];
	
	public DiffieHellmanKeyExchange(String key) {
		if (!key.equals(LAST_KEY)) {
			byte[] hash = new MD5(System2.getBytes(key, "UTF-8")).doFinal();
			// The hex of the hash is read as a positive number and reduced into the range 0 to
			// KEY_P-1.
			KEYS[KEY_G_INDEX] = new BigInteger(MD5.toHex(hash), 16).abs().mod(KEY_P);
			
			LAST_KEY_G = KEYS[KEY_G_INDEX];
			LAST_KEY = key;
		} else {
			KEYS[KEY_G_INDEX] = LAST_KEY_G;
		}
	}
	
	public String[] init() {
		// The private exponents are kept in KEYS so that makeSecret raises the peer's values with
		// the same ones.
		KEYS[KEY_X1_INDEX] = new BigInteger(String.valueOf(Math.abs(RANDOMIZER.nextLong())));
		KEYS[KEY_X2_INDEX] = new BigInteger(String.valueOf(Math.abs(RANDOMIZER.nextLong())));
		KEYS[KEY_X3_INDEX] = new BigInteger(String.valueOf(Math.abs(RANDOMIZER.nextLong())));
		
		return new String[] { KEYS[KEY_G_INDEX].modPow(KEYS[KEY_X1_INDEX], KEY_P).toString(),
				KEYS[KEY_G_INDEX].modPow(KEYS[KEY_X2_INDEX], KEY_P).toString(), 
				KEYS[KEY_G_INDEX].modPow(KEYS[KEY_X3_INDEX], KEY_P).toString() };
	}
	
	public KeyParameter makeSecret(String key1, String key2, String key3) {
		BigInteger key_a = new BigInteger(key1).modPow(KEYS[KEY_X1_INDEX], KEY_P);
		BigInteger key_b = new BigInteger(key2).modPow(KEYS[KEY_X2_INDEX], KEY_P);
		BigInteger key_c = new BigInteger(key3).modPow(KEYS[KEY_X3_INDEX], KEY_P);
		
		// Both sides get the same product because each factor is g^(xy) mod KEY_P whichever side
		// computes it. The product's decimal text is MD5-hashed and hex-encoded, and the 16 bytes
		// starting at offset 16 of that encoding become the key.
		BigInteger KEY_SECRET = key_a.multiply(key_b).multiply(key_c);
				
		/*
		 * generate K so client & server share but not obvious on transmit
		 * over wire
		 */
		return new KeyParameter(Hex
				.encode(new MD5(System2.getBytes(KEY_SECRET.toString(), "UTF-8")).doFinal()), 16, 16);
	}
}
