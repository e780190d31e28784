// Stand-in for outside code: the crypto2 CBC mode, handing on to BouncyCastle's (bcprov-jdk18on).
package org.bouncycastle.crypto2;

public class CBCBlockCipher {

	final org.bouncycastle.crypto.BlockCipher cipher;

	public CBCBlockCipher(AESFastEngine engine) {
		cipher = org.bouncycastle.crypto.modes.CBCBlockCipher.newInstance(engine.engine);
	}
}
