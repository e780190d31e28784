/*
 * Builds a multipart/form-data body in a ByteBuffer around a fixed boundary, and sets the matching
 * POST headers on a connection. The body is built by calling prepare, then any addParameters or
 * addFile calls, then complete. Each part ends with a boundary line, so parts can follow one
 * another directly.
 */
package com.syvino.mobile.http;

import com.syvino.mobile.io.ByteBuffer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

public class MimeMultipart
{
	private static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
	
	public static  void preconfigure(HttpURLConnection connection, ByteBuffer bytes) throws IOException
	{
		 connection.setRequestMethod("POST");
		 connection.setRequestProperty("Content-Type", 
				"multipart/form-data; boundary="+BOUNDARY); 
		 // Content-Length is taken from bytes.count, so the buffer must be fully built before the
		 // request starts.
		 connection.setRequestProperty("Content-Length",  ""+bytes.count);
	}
	
	public static void prepare(ByteBuffer bytes)
	{
		bytes.write("--").write(BOUNDARY).write("\r\n");
	}
	
	public static void complete(ByteBuffer bytes)
	{
		bytes.write("\r\n--").write(BOUNDARY).write("--\r\n");
	}
	
	public static void addParameters(ByteBuffer bytes, String n, String v)
	{
		bytes.write("Content-Disposition: form-data; name=\"");
		bytes.write(n).write("\"\r\n").write("\r\n");
		bytes.write(v).write("\r\n");
		bytes.write("--").write(BOUNDARY).write("\r\n");
	}
	
	/**
	 * Every key and value must be a String; the Hashtable's enumeration order decides the order of
	 * the parts.
	 */
	public static void addParameters(ByteBuffer bytes, Hashtable params )
	{
		Enumeration e = params.keys();
		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String value = (String)params.get(key);
			
			bytes.write("Content-Disposition: form-data; name=\"");
			bytes.write(key).write("\"\r\n").write("\r\n");
			bytes.write(value).write("\r\n");
			bytes.write("--").write(BOUNDARY).write("\r\n");
		}
	}
	
	/**
	 * The file bytes are copied raw after a blank line; file_bin must not be null, since its
	 * length is read.
	 */
	public static void addFile(ByteBuffer bytes, String n, String fname, String file_mime, byte[] file_bin )
	{
		bytes.write("Content-Disposition: form-data; name=\"");
		bytes.write(n).write("\"; filename=\"").write(fname).write("\"\r\n");
		bytes.write("Content-Type: ").write(file_mime);
		bytes.write("\r\n\r\n");
		bytes.write(file_bin,0, file_bin.length);
		bytes.write("\r\n").write("--").write(BOUNDARY).write("\r\n");
	}
}
