// Stand-in for outside code: the crypto2 AES engine, handing on to BouncyCastle's (bcprov-jdk18on).
package org.bouncycastle.crypto2;

public class AESFastEngine {

	final org.bouncycastle.crypto.BlockCipher engine = org.bouncycastle.crypto.engines.AESEngine.newInstance();
}
