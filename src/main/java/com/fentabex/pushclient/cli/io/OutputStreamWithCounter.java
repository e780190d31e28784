package com.fentabex.pushclient.cli.io;

import com.fentabex.pushclient.cli.Uplink;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that passes writes through and adds their length to uplink.out_count.
 */
public class OutputStreamWithCounter extends OutputStream {

	private final OutputStream out;

	private final Uplink uplink;

	public OutputStreamWithCounter(OutputStream out, Uplink uplink) {
		this.out = out;
		this.uplink = uplink;
	}

	public void write(int b) throws IOException {
		out.write(b);
		uplink.out_count += 1;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		uplink.out_count += len;
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
