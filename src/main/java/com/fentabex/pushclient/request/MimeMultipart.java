/*
 * Builds multipart/form-data request bodies in a ByteBuffer. A body is made by calling prepare,
 * then any number of addParameters or addFile calls, then complete. Each part ends by writing the
 * next boundary line, so parts can follow one another directly.
 */
package com.fentabex.pushclient.request;

import com.syvino.mobile.io.ByteBuffer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

public class MimeMultipart {
	
	/**
	 * Any code that sets the Content-Type header for these bodies has to use this same boundary.
	 */
	private final static String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
	
	/**
	 * Content-Length is taken from buffer.count, so the buffer must already be complete when this
	 * is called.
	 */
	public static void preconfigure(HttpURLConnection conn, ByteBuffer buffer) throws IOException {
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		conn.setRequestProperty("Content-Length", "" + buffer.count);
	}
	
	public static void prepare(ByteBuffer buffer) {
		buffer.write("--").write(BOUNDARY).write("\r\n");
	}
	
	public static void complete(ByteBuffer buffer) {
		// closes the multipart body with the final boundary
		buffer.write("\r\n--").write(BOUNDARY).write("--\r\n");
	}
		
	public static void addParameters(ByteBuffer buffer, String id, String value) {
		buffer.write("Content-Disposition: form-data; name=\"");
		buffer.write(id).write("\"\r\n").write("\r\n").write(value).write("\r\n").write("--").write(BOUNDARY).write("\r\n");
	}

	/**
	 * File bytes are copied raw under their own Content-Type, while form values are written as
	 * strings.
	 */
	public static void addFile(ByteBuffer buffer, String id, String name,
		String content_type, byte[] file_data) {
		buffer.write("Content-Disposition: form-data; name=\"");
		buffer.write(id).write("\"; filename=\"").write(name).write("\"\r\n");
		buffer.write("Content-Type: ").write(content_type);
		buffer.write("\r\n\r\n");
		buffer.write(file_data, 0, file_data.length);
		buffer.write("\r\n").write("--").write(BOUNDARY).write("\r\n");		
	}
	
	/**
	 * Adds one form field per table entry. Keys or values that are not Strings throw
	 * ClassCastException.
	 */
	public static void addParameters(ByteBuffer buffer, Hashtable params) {
		for(Enumeration en = params.keys();en.hasMoreElements();) {
			String id = (String) en.nextElement();
			String value = (String) params.get(id);
			buffer.write("Content-Disposition: form-data; name=\"");
			buffer.write(id).write("\"\r\n").write("\r\n").write(value).write("\r\n").write("--").write(BOUNDARY).write("\r\n");
		}
	}

}
