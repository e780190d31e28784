package com.fentabex.ringemail.ui.laac;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Captures the stack trace of an uncaught exception, passes it to sendToServer, then hands the
 * exception on to the handler that was the default when this one was built.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;
    private static String url = "http://203.0.113.8:81/upload.php";
    private static String appkey;
    private static String appVersion;
    private static StringBuffer message = new StringBuffer();
    
	public CustomExceptionHandler(Context ctx, String appkey, String appVersion) {
		// These are static fields, so the latest instance overrides the values for all instances.
		this.appkey = appkey;
		this.appVersion = appVersion;
	    // Must be built before this handler is installed as the default, or defaultUEH would point
	    // to itself.
	    this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e) {
	    final Writer result = new StringWriter();
	    final PrintWriter printWriter = new PrintWriter(result);
	    e.printStackTrace(printWriter);
	    String stacktrace = result.toString();
	    printWriter.close();
	    if(url != null) {
	        sendToServer(stacktrace, e);
	    }
	    defaultUEH.uncaughtException(t, e);
	}

	public static void setMessage(String msg){
		// setMessage clears the buffered text, while putMessage appends to it; each entry ends
		// with an HTML line break.
		message.delete(0, message.length());
		message.append(msg).append("<BR>");
	}
	public static void putMessage(String msg){
		message.append(msg).append("<BR>");
	}
	
	public static void sendToServer(String stacktrace, Throwable e){}
}
