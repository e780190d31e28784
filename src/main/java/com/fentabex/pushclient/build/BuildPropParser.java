/*
 * Reads an encrypted build properties stream to the end, decrypts it with AES in CBC mode using a
 * key derived from a fixed passphrase, and splits the plain text into key=value lines. Each
 * recognised property name is translated through a local table into a BuildProp id and stored in
 * the returned DataMap; unknown names and lines without '=' are dropped. An IOException from the
 * stream propagates to the caller.
 */
package com.fentabex.pushclient.build;

import com.syvino.mobile.codec.Hex;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.DataMap;
import com.syvino.mobile.util.FastList;
import com.syvino.mobile.util.MD5;
import com.syvino.mobile.util.TextFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.bouncycastle.crypto2.AESFastEngine;
import org.bouncycastle.crypto2.CBCBlockCipher;
import org.bouncycastle.crypto2.KeyParameter;
import org.bouncycastle.crypto2.PaddedBufferedBlockCipher;

public class BuildPropParser {
	public static DataMap parse(InputStream in) throws IOException {
		// The name-to-id table is rebuilt on every call.
		Hashtable KEY_MAP = new Hashtable();
		KEY_MAP.put("server.0.host", new Integer(BuildProp.EKEY_SERVER_1_HOST));
		KEY_MAP.put("server.0.port", new Integer(BuildProp.EKEY_SERVER_1_PORT));
		KEY_MAP.put("server.1.host", new Integer(BuildProp.EKEY_SERVER_2_HOST));
		KEY_MAP.put("server.1.port", new Integer(BuildProp.EKEY_SERVER_2_PORT));
		KEY_MAP.put("app.support.email", new Integer(BuildProp.EKEY_APP_SUPPORT_EMAIL));
		KEY_MAP.put("app.partner.id", new Integer(BuildProp.EKEY_APP_PARTNER_ID));
		
		KEY_MAP.put("registration.id.type", new Integer(BuildProp.EKEY_REGISTRATION_ID_TYPE));
		KEY_MAP.put("registration.payment.method", new Integer(BuildProp.EKEY_REGISTRATION_PAYMENT_METHOD));
		KEY_MAP.put("registration.bearer.method", new Integer(BuildProp.EKEY_REGISTRATION_BEARER_METHOD));
		KEY_MAP.put("registration.service.plan", new Integer(BuildProp.EKEY_REGISTRATION_SERVICE_PLAN));
		KEY_MAP.put("registration.url", new Integer(BuildProp.EKEY_REGISTRATION_URL));
		KEY_MAP.put("registration.shortcode", new Integer(BuildProp.EKEY_REGISTRATION_SHORTCODE));
		KEY_MAP.put("registration.keyword", new Integer(BuildProp.EKEY_REGISTRATION_KEYWORD));
		KEY_MAP.put("registration.message", new Integer(BuildProp.EKEY_REGISTRATION_MESSAGE));
		
		KEY_MAP.put("renew.type", new Integer(BuildProp.EKEY_RENEW_TYPE));
		KEY_MAP.put("renew.period", new Integer(BuildProp.EKEY_RENEW_PERIOD));
		KEY_MAP.put("renew.message", new Integer(BuildProp.EKEY_RENEW_MESSAGE));
		KEY_MAP.put("renew.promptmessage", new Integer(BuildProp.EKEY_RENEW_PROMPT_MESSAGE));
		KEY_MAP.put("renew.url", new Integer(BuildProp.EKEY_RENEW_URL));
		KEY_MAP.put("renew.shortcode", new Integer(BuildProp.EKEY_RENEW_SHORTCODE));
		KEY_MAP.put("renew.keyword", new Integer(BuildProp.EKEY_RENEW_KEYWORD));

		// Hashtable.put replaces the entry made for "renew.message" above, so after these two
		// lines "renew.message" maps to 506 (prompt message) and "renew.prompt" maps to 502.
		KEY_MAP.put("renew.prompt", new Integer(BuildProp.EKEY_RENEW_MESSAGE));
		KEY_MAP.put("renew.message", new Integer(BuildProp.EKEY_RENEW_PROMPT_MESSAGE));
		
		KEY_MAP.put("auto.login.type", new Integer(BuildProp.EKEY_AUTO_LOGIN_TYPE));
		KEY_MAP.put("auto.login.enable", new Integer(BuildProp.EKEY_AUTO_LOGIN_ENABLE));
		KEY_MAP.put("auto.login.url", new Integer(BuildProp.EKEY_AUTO_LOGIN_URL));
		KEY_MAP.put("auto.login.mobileid", new Integer(BuildProp.EKEY_AUTO_LOGIN_MOBILEID));
		KEY_MAP.put("auto.login.pwd", new Integer(BuildProp.EKEY_AUTO_LOGIN_PWD));
		
		
		ByteBuffer buffer_writer = new ByteBuffer();
		buffer_writer.reset();
		byte[] b = new byte[1024];
		int count;
		// Copies the whole stream into memory in 1024-byte chunks until read returns -1, because
		// the full ciphertext is needed before decryption starts.
		while (true) {
			count = in.read(b);
			
			if (count == -1) {
				break;
			}
			
			buffer_writer.write(b, 0, count);
		}

	    // AES key is the second half of the hex-encoded MD5 of the passphrase
	    KeyParameter key_param = new KeyParameter(Hex.encode((new MD5(System2.getBytes("BUILD_FILE_PASSPHRASE_PLACEHOLDER", "UTF-8"))).doFinal()), 16, 16);
	    PaddedBufferedBlockCipher dcipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
	    int length;
    	int index;
	    // Passing false selects decryption.
	    dcipher.init(false, key_param);
	    
	    byte[] buffer_input = buffer_writer.toByteArray();
	    // getOutputSize gives an upper bound; length then adds up the bytes actually produced by
	    // processBytes and doFinal, with doFinal removing the padding.
	    byte[] buffer_output = new byte[dcipher.getOutputSize(buffer_input.length)];
	    length = 0;
	    length += dcipher.processBytes(buffer_input, 0, buffer_input.length, buffer_output, length);
	    length += dcipher.doFinal(buffer_output, length);


	    FastList lines = TextFormat.explode(new String(buffer_output), '\n');
		DataMap props = new DataMap();
		String token;
		for (int i = 0; i < lines.size(); ++i) {
			token = (String)lines.elementAt(i);
			// Trimming also strips a trailing carriage return, so files with CRLF line endings
			// parse the same as LF ones.
			token = token.trim();
			
			if (!token.equals("")) {
				// A non-blank line without '=' is skipped; a line
				// like "a=b=c" gives key "a" and value "b=c".
				index 			= token.indexOf('=');
				if (index < 0) {
					continue;
				}
				String key 		= token.substring(0, index);
				String value 	= token.substring(index+1);
				
				System.out.println("key = " + key);

				Integer ikey = (Integer)KEY_MAP.get(key);
				// Only names found in KEY_MAP are stored; for example "server.0.port=5222" sets id
				// 101 to the string "5222", while a line with an unknown name is ignored.
				if (ikey != null && value != null) {
					props.set(ikey.intValue(), value);
				}
			}
		}
		
		return props;
	}
}
