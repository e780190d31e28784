/*
 * Collects bytes in a growable array from writes, stream reads, decimal ints and UTF-8 strings,
 * then hands them on whole or in chunks. count ends the valid data, while offset is a separate
 * cursor that writeTo(out, size) advances and prepare() rewinds.
 */
package com.syvino.mobile.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteBuffer extends OutputStream {
	
	public int offset;
	public int count;
	public byte[] buffer;
	
	public ByteBuffer() {
		this(32);
	}
	
	public ByteBuffer(int size) {
		buffer = new byte[size];
	}
	
	/**
	 * Wraps the given array without copying it and treats all of it as content.
	 */
	public ByteBuffer(byte[] buffer) {
		this.buffer = buffer;
		this.count = buffer.length;
	}
	
	public void set(byte[] buffer) {
		this.buffer = buffer;
		this.count = buffer.length;
	}
	
	public void reset() {
		count = 0;
	}
	
	public int readPartially(InputStream in) throws IOException {
		byte[] read_buffer = new byte[1024];
		int read = in.read(read_buffer, 0, read_buffer.length);
		if (read != -1)
			write(read_buffer, 0, read);
		return read;
	}
	
	/**
	 * Reads until the end of the stream, so the return value is always -1.
	 */
	public int readFully(InputStream in) throws IOException {
		byte[] read_buffer = new byte[1024];
		int read;
		while((read = in.read(read_buffer, 0, read_buffer.length)) != -1) {
			write(read_buffer, 0, read);
		}
		return read;
	}
	
	public void writeFully(OutputStream out) throws IOException {
		out.write(buffer, 0, count);
	}
	
	public void prepare() {
		offset = 0;
	}
	
	public void writeTo(OutputStream out) throws IOException {
		out.write(buffer, 0, count);
	}
	
	/**
	 * Sends at most size bytes starting at offset; with count 10 and size 4, three calls send 4, 4
	 * and 2 bytes, and only the third returns true.
	 */
	public boolean writeTo(OutputStream out, int size) throws IOException {
		int min = Math.min(count-offset, size);
		out.write(buffer, offset, min);
		offset += min;
		return offset == count;
	}
	
	/**
	 * Grows to the larger of double the capacity and new_size: capacity 32 needing 40 becomes 64,
	 * and needing 100 becomes 100.
	 */
	public void allocate(int new_size) {
		if (new_size > buffer.length) {
			byte[] copy = new byte[Math.max(buffer.length << 1, new_size)];
			System.arraycopy(buffer, 0, copy, 0, count);
			buffer = copy;
		}
	}
	
	public void write(int b) throws IOException {
		allocate(count + 1);
		buffer[count++] = (byte)b;
	}
	
	public void write(byte[] b, int off, int len) {
		if (len == 0)
			return;
		int newcount = count + len;
		allocate(newcount);
		System.arraycopy(b, off, buffer, count, len);
		count = newcount;
	}
	
	public ByteBuffer writeInt(int value) {
		return write(String.valueOf(value));
	}
	
	/**
	 * Sums the UTF-8 length first (1 byte up to 0x7F, 2 up to 0x7FF, else 3; U+00E9 gives C3 A9),
	 * grows once while reserving twice the new bytes, then copies a leading ASCII run before
	 * encoding the rest.
	 */
	public ByteBuffer write(String value) {
		if (value == null)
			return this;
		int strlen = value.length();
		int utflen = 0;
		int i;
		for(i = 0; i < strlen; i++) {
			int c = value.charAt(i);
			if ((c >= 0x0000) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}
		int newcount = count + utflen;
		if (newcount > buffer.length) {
			newcount += utflen;
			allocate(newcount);
		}
		for(i = 0; i < strlen; i++) {
			int c = value.charAt(i);
			if (!((c >= 0x0000) && (c <= 0x007F))) break;
			buffer[count++] = (byte) c;
		}
		for(; i < strlen; i++) {
			int c = value.charAt(i);
			if ((c >= 0x0000) && (c <= 0x007F)) {
				buffer[count++] = (byte) c;
			} else if (c > 0x07FF) {
				buffer[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				buffer[count++] = (byte) (0x80 | ((c >>  6) & 0x3F));
				buffer[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
			} else {
				buffer[count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
				buffer[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
			}
		}
		return this;
	}
	
	public byte[] toByteArray() {
		byte newbuf[] = new byte[count];
		System.arraycopy(buffer, 0, newbuf, 0, count);
		return newbuf;
	}
	
}
