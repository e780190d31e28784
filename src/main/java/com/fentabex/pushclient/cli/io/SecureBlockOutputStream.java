/*
 * Turns each write into one frame that can be decoded on its own. The bytes are zlib-compressed,
 * AES-CBC encrypted from a freshly reset cipher, Base64-encoded and sent as "<x>...</x> " plus a
 * newline, and the stream is flushed. writePlain skips all of this and sends the bytes raw. Both
 * paths add to counters on the shared Uplink while holding its lock.
 */
package com.fentabex.pushclient.cli.io;

import com.fentabex.pushclient.cli.Uplink;
import com.jcraft.jzlib.ZOutputStream;
import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.crypto2.AESFastEngine;
import org.bouncycastle.crypto2.CBCBlockCipher;
import org.bouncycastle.crypto2.KeyParameter;
import org.bouncycastle.crypto2.PaddedBufferedBlockCipher;

public class SecureBlockOutputStream extends OutputStream {
	private final Uplink uplink;
	
	private OutputStream out;

	private IDispatchable dispatchable;

	private PaddedBufferedBlockCipher ecipher;

	private ByteBuffer buffer_compressed;

	private ByteBuffer buffer_encrypted;

	public void close() throws IOException {
		out.close();
	}

	public SecureBlockOutputStream(final Uplink uplink, OutputStream out, IDispatchable dispatchable, KeyParameter key_param) {
		this.uplink = uplink;
		this.out = out;
		this.dispatchable = dispatchable;
		ecipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
		ecipher.init(true, key_param);
		buffer_compressed = new ByteBuffer();
		
		buffer_encrypted = new ByteBuffer();
	}

	/**
	 * Even a single byte becomes a full compressed, padded and encoded frame.
	 */
	public void write(int b) throws IOException {
		byte[] t = { 
				(byte) b 
		};
		write(t, 0, 1);
	}
	
	public void writePlain(byte[] b) throws IOException {
		synchronized (uplink) {
			uplink.out_count += b.length;	
		}
		this.out.write(b);
		this.out.flush();
	}

	public void write(byte b[], int off, int len) throws IOException {
		synchronized (uplink) {
			uplink.xml_out_count += len;	
		}
		// Resetting the cipher and both buffers keeps each frame separate. Without it, CBC state
		// or leftover bytes from the previous call would carry into this frame and the receiver
		// could not decode frames one by one.
		ecipher.reset();
		buffer_compressed.reset();
		buffer_encrypted.reset();

		
		ZOutputStream zout = new ZOutputStream(buffer_compressed, 9);
		zout.setFlushMode(3);
		zout.write(b, off, len);
		zout.finish();			
		zout.close();
		
		
		// Scratch output for the cipher. One 16-byte step releases at most one held block plus one
		// new block, and doFinal returns at most two blocks, so 32 bytes is enough.
		byte[] buffer = new byte[32];
		int size = buffer_compressed.count;
		off = 0;
		long start = System.currentTimeMillis();
		// Feeds the compressed data to the cipher 16 bytes at a time. For example, 40 compressed
		// bytes go in as 16, 16 and 8, and doFinal pads the last 8 into a full block, giving 48
		// encrypted bytes.
		while (size > 0) {
			len = Math.min(16, size);

			int encrypted = ecipher.processBytes(buffer_compressed.buffer, off, len, buffer, 0);

			buffer_encrypted.write(buffer, 0, encrypted);
			off += len;
			size -= len;
		}
		len = ecipher.doFinal(buffer, 0);

		buffer_encrypted.write(buffer, 0, len);
		
		long elapsed = System.currentTimeMillis() - start;		
		// Only the first count bytes of the backing array are valid, so the range is passed
		// explicitly.
		String encoded = "<x>" + Base64.encode2(buffer_encrypted.buffer, 0, buffer_encrypted.count) + "</x> \n";
		this.out.write(encoded.getBytes("UTF-8"));
		this.out.flush();
	}

	@Override
	public void flush() throws IOException {
		this.out.flush();
	}
	
}
