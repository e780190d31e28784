/*
 * Turns newline-separated, base64-encoded blocks into plain bytes. Each block is base64-decoded
 * four characters at a time into buffer_encrypted, AES-CBC decrypted with padding when its newline
 * arrives, and then inflated. The result is served from in_actual until drained.
 * read(byte[],int,int) drives the whole pipeline and only reads the wrapped stream when in_actual
 * is empty. The cipher, the pending base64 characters and the partial ciphertext persist across
 * calls, so one instance must read its stream in order.
 */
package com.fentabex.pushclient.cli.io;

import com.fentabex.pushclient.cli.Uplink;
import com.jcraft.jzlib.ZInputStream;
import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sf.jazzlib.InflaterInputStream;

import org.bouncycastle.crypto2.AESFastEngine;
import org.bouncycastle.crypto2.CBCBlockCipher;
import org.bouncycastle.crypto2.KeyParameter;
import org.bouncycastle.crypto2.PaddedBufferedBlockCipher;

public class SecureBlockInputStream extends InputStream {

	private static boolean SYSTEM_IO_CAPABILITY_AVAILABLE = true;

	/**
	 * Static, so it affects every instance; it is set after the first inflate failure and selects
	 * jazzlib's InflaterInputStream from then on.
	 */
	public static boolean ALTERNATIVE_GUNZIP = false;

	private final Uplink uplink;

	private ByteBuffer buffer_encrypted = new ByteBuffer();

	private InputStream in;

	private IDispatchable dispatchable;

	/**
	 * Count of base64 characters in chars still waiting for a full quantum; kept across calls
	 * because a quantum can span socket reads.
	 */
	private int chars_index = 0;

	private char[] chars = new char[4];

	private byte[] binaries = new byte[4];

	private PaddedBufferedBlockCipher dcipher;

	private byte[] read_buffer = new byte[128];

	private ByteArrayInputStream in_actual;

	public SecureBlockInputStream(Uplink uplink, InputStream in, IDispatchable dispatchable, KeyParameter key_param) {
		this.uplink = uplink;
		this.in = in;
		this.dispatchable = dispatchable;

		dcipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
		// false selects decryption.
		dcipher.init(false, key_param);
	}

	public void close() throws IOException {
		in.close();
	}

	public InputStream get_stream() {
		return in;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int s = read(b, 0, 1);
		return s != -1 ? (b[0] & 0xFF) : -1;
	}

	/**
	 * instead of block while reading, it will read until new line is reached return one line
	 */
	public int read(byte b[], int off, int len) throws IOException {

		// Loops until at least one complete non-empty block has been decoded.
		while (in_actual == null) {

			int available_size;

			if (SYSTEM_IO_CAPABILITY_AVAILABLE == true) {
				try {
					available_size = Math.min(read_buffer.length, in.available());
					if (available_size == 0) {
						available_size = 1;
					}
				} catch (Exception ex) {
					SYSTEM_IO_CAPABILITY_AVAILABLE = false;
					available_size = 1;
				}
			} else {
				available_size = read_buffer.length;
			}

			int c, part = 0, part2 = 0;
			c = in.read(read_buffer, 0, available_size);

			if (c == -1) {
				return -1;
			}

			part2 += c;

			for (int i = 0; i < c; i++) {
				if (read_buffer[i] == '\n') {
					// A newline with no pending ciphertext, such as a blank line, is ignored.
					if (buffer_encrypted.count == 0) {
						continue;
					}
					ByteBuffer buffer_gzip = new ByteBuffer();

					// Sized by the cipher's upper bound; doFinal strips the padding, so count ends
					// at the real plaintext length.
					buffer_gzip.allocate(dcipher.getOutputSize(buffer_encrypted.count));

					int c1;

					c1 = dcipher.processBytes(buffer_encrypted.buffer, 0, buffer_encrypted.count, buffer_gzip.buffer, buffer_gzip.count);
					buffer_gzip.count += c1;

					// doFinal also resets the cipher, so the next block decrypts from the initial
					// state.
					c1 = dcipher.doFinal(buffer_gzip.buffer, buffer_gzip.count);
					buffer_gzip.count += c1;

					int part1 = buffer_encrypted.count;
					buffer_encrypted.reset();

					ByteArrayOutputStream buffer_actual = new ByteArrayOutputStream();

					int zread = -1;
					try {
						InputStream zin;
						if (ALTERNATIVE_GUNZIP) {
							zin = new InflaterInputStream(new ByteArrayInputStream(buffer_gzip.buffer, 0, buffer_gzip.count));
						} else {
							zin = new ZInputStream(new ByteArrayInputStream(buffer_gzip.buffer, 0, buffer_gzip.count));
							// flush mode 3 (full flush)
							((ZInputStream) zin).setFlushMode(3);
						}

						byte[] buffer = new byte[64];

						while (true) {
							zread = zin.read(buffer, 0, buffer.length);
							if (zread == -1) {
								break;
							}
							buffer_actual.write(buffer, 0, zread);
						}
					} catch (Exception ex) {

						// switch to the alternative inflater for the following blocks
						ALTERNATIVE_GUNZIP = true;
						// buffer_encrypted was already reset, so after this exception the failed
						// block is gone and the next read starts with the following block.
						System.gc();

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}

						throw new IOException(buffer_gzip.count + " " + zread + " " + new String(buffer_actual.toByteArray()) + "\n");
					}

					byte[] buf = buffer_actual.toByteArray();

					// Several newlines in one socket read can each complete a block, so blocks are
					// appended in arrival order.
					if (in_actual != null) {
						// Keep the block decoded earlier in this read ahead of this one.
						byte[] prev = new byte[in_actual.available()];
						in_actual.read(prev, 0, prev.length);
						ByteArrayOutputStream merged = new ByteArrayOutputStream();
						merged.write(prev, 0, prev.length);
						merged.write(buf, 0, buf.length);
						in_actual = new ByteArrayInputStream(merged.toByteArray());
					} else {
						in_actual = new ByteArrayInputStream(buf, 0, buf.length);
					}

					// Counts decompressed bytes, updated under the uplink's lock.
					synchronized(uplink) {
						uplink.xml_in_count += buf.length;
					}
				} else {
					chars[chars_index++] = (char) read_buffer[i];
					// A full quantum yields 3 bytes; one ending in one or two padding characters
					// yields 2 or 1.
					if (chars_index > 3) {
						part++;
						try {
							int decoded = Base64.decodeQuantum(chars[0], chars[1], chars[2], chars[3], binaries, 0);
							buffer_encrypted.write(binaries, 0, decoded);

							chars_index = 0;
						} catch (IOException ex) {
							// A malformed quantum raises IOException carrying the whole chunk just
							// read.
							throw new IOException("Cannot parse the portion of base64: [" + new String(read_buffer, 0, c) + "]");
						}
					}
				}
			}
		}

		// May return fewer than len; in_actual is dropped once empty, so the next call decodes the
		// next block.
		int r = in_actual.read(b, off, len);
		if (in_actual.available() == 0) {
			in_actual = null;
		}
		return r;
	}
}
