package com.fentabex.ringemail.ui.laac;

import com.syvino.mobile.io.ByteBuffer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

public class MimeMultipart {
	
	private final static String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
	
	public static void preconfigure(HttpURLConnection con, final ByteBuffer db)  throws IOException
	{
		con.setRequestMethod("GET");
		// The boundary in this header must match the one written into the body by prepare,
		// addParameters, addFile and complete.
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MimeMultipart.BOUNDARY);
		// db.count is read when this runs, so call it only after the body is fully written or the
		// length will be short.
		con.setRequestProperty("Content-Length", "" + db.count);
	}
	
	public static void prepare(final ByteBuffer db)
	{
		// Writes the opening delimiter; every part writer below ends with the next delimiter, so
		// the body must start here.
		db.write("--").write(BOUNDARY).write("\r\n");
	}
	
	public static void complete(final ByteBuffer db)
	{
		// Writes the closing delimiter with the trailing "--". Because each part already ends with
		// a delimiter line, a blank line comes before this one.
		db.write("\r\n").write("--").write(BOUNDARY).write("--\r\n");
	}
	
	public static void addParameters(final ByteBuffer db, String Key, String Value)
	{
		db.write("Content-Disposition: form-data; name=\"");
		db.write(Key).write("\"\r\n").write("\r\n").write(Value).write("\r\n").write("--").write(BOUNDARY).write("\r\n");
	}
	
	public static void addParameters(final ByteBuffer db, final Hashtable ht)
	{
		// Hashtable enumeration order is not defined, so the order of the parts can vary between
		// runs.
		Enumeration keys = ht.keys();
		String Value;
		while(keys.hasMoreElements())
		{
			String Key = (String)keys.nextElement();
			Value = (String)ht.get(Key);
			db.write("Content-Disposition: form-data; name=\"");
			db.write(Key).write("\"\r\n").write("\r\n").write(Value).write("\r\n").write("--").write(BOUNDARY).write("\r\n");
		}
	}
	
	public static void addFile(final ByteBuffer db, final String Key, final String filename, final String Mime_Type, final byte[] buffer)
	{
		db.write("Content-Disposition: form-data; name=\"");
		db.write(Key).write("\"; filename=\"").write(filename).write("\"\r\n");
		db.write("Content-Type: ").write(Mime_Type);
		db.write("\r\n\r\n");
		// The raw bytes are written as they are, without encoding; a null buffer fails at
		// buffer.length.
		db.write(buffer, 0, buffer.length);
		db.write("\r\n").write("--").write(BOUNDARY).write("\r\n");
	}
}
