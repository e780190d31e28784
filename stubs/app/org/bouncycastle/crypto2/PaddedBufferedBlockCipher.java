// Stand-in for outside code: the crypto2 PKCS7-padded block cipher, handing on to BouncyCastle's
// (bcprov-jdk18on); doFinal throws no checked exception.
package org.bouncycastle.crypto2;

import org.bouncycastle.crypto.InvalidCipherTextException;

public class PaddedBufferedBlockCipher {

	private final org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher cipher;

	public PaddedBufferedBlockCipher(CBCBlockCipher cipher) {
		this.cipher = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(cipher.cipher);
	}

	public void init(boolean forEncryption, KeyParameter key) {
		cipher.init(forEncryption, key);
	}

	public int getOutputSize(int len) {
		return cipher.getOutputSize(len);
	}

	public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
		return cipher.processBytes(in, inOff, len, out, outOff);
	}

	public int doFinal(byte[] out, int outOff) {
		try {
			return cipher.doFinal(out, outOff);
		} catch (InvalidCipherTextException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void reset() {
		cipher.reset();
	}
}
