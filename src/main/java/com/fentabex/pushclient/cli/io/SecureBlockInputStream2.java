package com.fentabex.pushclient.cli.io;

import com.fentabex.pushclient.cli.Uplink;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZStreamException;
import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.crypto2.AESFastEngine;
import org.bouncycastle.crypto2.CBCBlockCipher;
import org.bouncycastle.crypto2.KeyParameter;
import org.bouncycastle.crypto2.PaddedBufferedBlockCipher;

/**
 * Variant of SecureBlockInputStream that reuses its buffers, decodes base64 straight into
 * buffer_encrypted, and treats each newline as the end of a block.
 */
public class SecureBlockInputStream2 extends InputStream {

	private static boolean SYSTEM_IO_CAPABILITY_AVAILABLE = true;

	public static boolean ALTERNATIVE_GUNZIP = false;

	private final Uplink uplink;

	/**
	 * It starts at 10KB and grows through allocate as quanta arrive.
	 */
	private ByteBuffer buffer_encrypted;

	private InputStream in;

	private IDispatchable dispatchable;

	private int chars_index = 0;

	private char[] chars = new char[4];

	private byte[] binaries = new byte[4];

	private PaddedBufferedBlockCipher dcipher;

	/**
	 * Reused for every block and reset before each decrypt.
	 */
	ByteBuffer buffer_gzip = new ByteBuffer();

	/**
	 * At most this many bytes are read from the underlying stream per call.
	 */
	private byte[] read_buffer = new byte[1024]; // 1KB temporary read buffer

	/**
	 * Position and end of bytes in read_buffer not yet consumed by a block.
	 */
	private int read_offset = 0;

	private int read_length = 0;

	private ByteArrayInputStream in_actual;

	public SecureBlockInputStream2(Uplink uplink, InputStream in, IDispatchable dispatchable, KeyParameter key_param) {
		this.uplink = uplink;
		this.in = in;
		this.dispatchable = dispatchable;

		dcipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
		dcipher.init(false, key_param);

		buffer_encrypted = new ByteBuffer(10240); // 10KB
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

		// pending base64 characters are kept across reads of this call
		int chars_index = 0;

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

			int c = read_length;
			if (read_offset >= read_length) {
				c = in.read(read_buffer, 0, available_size);
				read_offset = 0;
			}

			if (c == -1) {
				return -1;
			}

			// a newline ends the block; bytes after it are kept for the next block
			boolean end = false;
			int i = read_offset;

			for (; i < c; ) {
				if (read_buffer[i] == '\n') {
					i++;
					end = true;
					break;
				}
				chars[chars_index++] = (char) read_buffer[i++];
				if (chars_index > 3) {
					// decode one base64 quantum straight into the encrypted buffer
					buffer_encrypted.allocate(buffer_encrypted.count + 4);
					int size = Base64.decodeQuantum(
							chars[0], chars[1], chars[2], chars[3],
							buffer_encrypted.buffer, buffer_encrypted.count);
					buffer_encrypted.count += size;

					chars_index = 0;
				}
			}

			read_offset = i;
			read_length = c;

			if (end == false) {
				continue;
			}

			// decrypt section
			if (buffer_encrypted.count == 0) {
				// A lone newline with no data produces no block.
				continue; // quick skip, nop
			}

			buffer_gzip.reset();
			buffer_gzip.allocate(dcipher.getOutputSize(buffer_encrypted.count));

			// processBytes followed by doFinal; each adds its byte count to buffer_gzip.count.
			buffer_gzip.count = dcipher.processBytes(buffer_encrypted.buffer, 0, buffer_encrypted.count, buffer_gzip.buffer, buffer_gzip.count) + buffer_gzip.count;
			buffer_gzip.count = dcipher.doFinal(buffer_gzip.buffer, buffer_gzip.count) + buffer_gzip.count;

			buffer_encrypted.reset();
			ByteArrayOutputStream buffer_actual = new ByteArrayOutputStream();

			try {
				ZInputStream zin = new ZInputStream(new ByteArrayInputStream(buffer_gzip.buffer, 0, buffer_gzip.count));
				// flush mode 3 (full flush)
				zin.setFlushMode(3);

				byte[] buffer2 = new byte[64];
				while (true) {
					int cc = zin.read(buffer2, 0, buffer2.length);
					if (cc == -1) {
						break;
					}
					buffer_actual.write(buffer2, 0, cc);
				}
			} catch (ZStreamException e) {
				// drop this block and keep reading
				continue;
			} catch (Exception ex) {
				throw new IOException();
			}

			byte[] buf = buffer_actual.toByteArray();
			in_actual = new ByteArrayInputStream(buf, 0, buf.length);

			// Counts inflated bytes, not wire bytes.
			uplink.xml_in_count += buf.length;
		}

		int r = in_actual.read(b, off, len);
		if (in_actual.available() == 0) {
			in_actual = null;
		}
		return r;
	}
}
