/*
 * Wraps a socket input stream so that each read returns bytes from a single newline-terminated
 * line, and adds the raw bytes received to the uplink's in_count. Incoming bytes collect in
 * circular_buffer. read() scans from circular_buffer_read_offset for a newline, marks that line as
 * the export window, and copies it out over one or more calls. A caller asking for fewer bytes
 * than the line holds gets the rest on later reads. skip, mark, reset and close go straight to the
 * wrapped stream and bypass the buffer.
 */
package com.fentabex.pushclient.cli.io;

import com.fentabex.pushclient.cli.Uplink;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.System2;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamWithCounter2 extends InputStream {

	/**
	 * Static, so once available() throws in any instance, every later read asks for a full
	 * read_buffer instead.
	 */
	private static boolean SYSTEM_IO_CAPABILITY_AVAILABLE = true;

	public final InputStream in;

	private final Uplink uplink;

	private ByteBuffer circular_buffer = new ByteBuffer();

	private int circular_buffer_read_offset = 0;

	/**
	 * -1 means no line is waiting; otherwise it is the index in circular_buffer.buffer of the next
	 * byte to return, with export_read_size bytes left.
	 */
	private int export_read_offset = -1;

	private int export_read_size = -1;

	private boolean closing;

	// read_buffer is sized from the socket receive buffer option
	private byte[] read_buffer;

	public InputStreamWithCounter2(InputStream in, Uplink uplink) {
		this.uplink = uplink;
		this.in = in;

		int rcvbuf = System2.getSocketOption(uplink.socket, (byte) 3);
		// A failed option lookup (-1) falls back to 512, giving a 640-byte buffer; otherwise the
		// buffer is the receive size plus 128.
		if (rcvbuf == -1) {
			rcvbuf = 512;
		}
		read_buffer = new byte[rcvbuf + 128];
	}

	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	public int available() throws IOException {
		// Reports only the unread rest of the current line, not bytes buffered past it or waiting
		// in the socket.
		if (export_read_offset != -1) {
			return export_read_size;
		}
		return 0;
	}

	public void close() throws IOException {
		in.close();
	}

	public void prepareClose() {
		this.closing = true;
	}

	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
	}

	public synchronized void reset() throws IOException {
		in.reset();
	}

	public boolean markSupported() {
		return in.markSupported();
	}

	/**
	 * instead of block while reading, it will read until new line is reached return one line
	 */
	public int read(byte b[], int off, int len) throws IOException {

		long start = System.currentTimeMillis();

		while (export_read_offset == -1) {

			if (circular_buffer.count - circular_buffer_read_offset > 0) {

				for (int i = circular_buffer_read_offset; i < circular_buffer.count; i++) {
					if (circular_buffer.buffer[i] == '\n') {
						export_read_offset = circular_buffer_read_offset;

						// the exported line includes the newline
						export_read_size = (i + 1) - circular_buffer_read_offset;

						// skip the newline too
						circular_buffer_read_offset = i + 1;

						break;
					}
				}

				// The buffer is emptied only after every byte up to count is consumed; a partial
				// line after the last newline stays and keeps growing it.
				if (circular_buffer_read_offset >= circular_buffer.count) {
					circular_buffer.reset();
					circular_buffer_read_offset = 0;
				}
			}

			int available_size;

			// Asks for what is ready, capped at read_buffer.length and at least one byte, so
			// in.read blocks until data arrives; e.g. 0 ready gives a 1-byte read.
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

			long wait;

			wait = System.currentTimeMillis();

			// Checked after the size lookup so that a line already found is returned without
			// touching the socket.
			if (export_read_offset != -1) {
				// if found then exit, no need fill the circular_buffer
				break;
			}

			int c = in.read(read_buffer, 0, available_size);

			// End of stream returns -1 even while an incomplete line is still buffered.
			if (c == -1) {
				return -1;
			}

			start += System.currentTimeMillis() - wait;

			circular_buffer.write(read_buffer, 0, c);

			uplink.in_count += c;
		}

		// At most one line per call; e.g. a 10-byte line read with len 4 returns 4, 4, then 2.
		len = Math.min(len, export_read_size);

		System.arraycopy(circular_buffer.buffer, export_read_offset, b, off, len);
		export_read_offset += len;
		export_read_size -= len;

		if (export_read_size <= 0) {
			export_read_offset = -1;
		}

		return len;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read() throws IOException {
		int r = -1;

		byte[] temp_r = new byte[1];
		int c = read(temp_r);

		if (c != -1) {
			uplink.in_count += 1;
			r = temp_r[0] & 0xFF;
		}

		return r;
	}
}
