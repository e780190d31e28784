// Stand-in for outside code: the crypto2 KeyParameter, handing on to BouncyCastle's (bcprov-jdk18on).
package org.bouncycastle.crypto2;

public class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter {

	public KeyParameter(byte[] key) {
		super(key);
	}

	public KeyParameter(byte[] key, int keyOff, int keyLen) {
		super(key, keyOff, keyLen);
	}
}
