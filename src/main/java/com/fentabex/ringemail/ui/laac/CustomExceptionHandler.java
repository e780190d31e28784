/*
 * Reports an uncaught exception to a web server and then lets the previously installed default
 * handler run. The constructor saves the key, the version and the current default handler, so it
 * must run before this handler is installed as the default. Screens add context text through
 * setMessage and putMessage. sendToServer sends that text with the stack trace as a multipart
 * form.
 */
package com.fentabex.ringemail.ui.laac;

import android.content.Context;

import com.fentabex.pushclient.request.MimeMultipart;
import com.syvino.mobile.io.ByteBuffer;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;
    private static String url = "http://203.0.113.8:81/upload.php";
    /**
     * These fields are static, so every instance shares the same settings and message buffer, and
     * each construction overwrites the key and version.
     */
    private static String appkey;
    private static String appVersion;
    /**
     * Holds lines separated by <BR>: setMessage restarts the buffer with one line, and putMessage
     * appends one.
     */
    private static StringBuffer message = new StringBuffer();
    
	public CustomExceptionHandler(Context ctx, String appkey, String appVersion) {
		this.appkey = appkey;
		this.appVersion = appVersion;
	    this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e) {
	    final Writer result = new StringWriter();
	    final PrintWriter printWriter = new PrintWriter(result);
	    e.printStackTrace(printWriter);
	    String stacktrace = result.toString();
	    printWriter.close();
	    if(url != null) {
	        // posted from a thread of its own, since Android refuses network use on the main thread,
	        // and given a few seconds before the exception is handed on
	        Thread report = new Thread(new Runnable() {
	            public void run() {
	                sendToServer(stacktrace, e);
	            }
	        });
	        report.start();
	        try {
	            // Waits at most 5 seconds for the upload, then hands the exception to the saved
	            // handler even if the post is still running.
	            report.join(5000);
	        } catch (InterruptedException ie) {
	        }
	    }
	    defaultUEH.uncaughtException(t, e);
	}

	public static void setMessage(String msg){
		message.delete(0, message.length());
		message.append(msg).append("<BR>");
	}
	public static void putMessage(String msg){
		message.append(msg).append("<BR>");
	}
	
	/**
	 * Posts the report as a form: the application key and version, the exception, its stack trace
	 * and the messages the screens put.
	 */
	public static void sendToServer(String stacktrace, Throwable e){
		HttpURLConnection connection = null;
		try {
			ByteBuffer body = new ByteBuffer();
			MimeMultipart.prepare(body);
			MimeMultipart.addParameters(body, "appkey", appkey);
			MimeMultipart.addParameters(body, "version", appVersion);
			MimeMultipart.addParameters(body, "exception", e.toString());
			MimeMultipart.addParameters(body, "stacktrace", stacktrace);
			MimeMultipart.addParameters(body, "message", message.toString());
			MimeMultipart.complete(body);
			// The body is completed before the connection opens so that preconfigure receives the
			// finished body; only the first count bytes of its buffer are written.
			connection = (HttpURLConnection) new URL(url).openConnection();
			MimeMultipart.preconfigure(connection, body);
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.buffer, 0, body.count);
			out.close();
			// Reading the response code sends the request and waits for the reply; any failure is
			// logged, and the finally block releases the connection.
			Tracer.d("sendToServer() responseCode = " + connection.getResponseCode());
		} catch (Exception ex) {
			Tracer.e("sendToServer() " + ex.toString());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
