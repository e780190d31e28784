/*
 * Logging wrappers around android.util.Log that are silenced by the shared isLogging flag; the
 * one-argument forms use the class's fixed tag. logDownToServer URL-encodes a message as UTF-8,
 * sends it as a query parameter in a GET request to a fixed HTTP endpoint, and logs only the
 * response code or the exception.
 */
package com.fentabex.ringemail.ui.laac;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Tracer {
	/** Tag for android.util.Log **/
	private static final String TAG = "WindowsLive-APP";
	
	/** Control whether to trace logging messages to output **/
	public static boolean isLogging = true;

    /**
     * The one-argument forms pass the default TAG, and the two-argument forms accept a caller tag
     * that shadows the field.
     */
    public static void i(String txt) {
        if (isLogging) Tracer.i(TAG, txt);
    }
    public static void i(String TAG, String txt) {
        if (isLogging) Log.i(TAG, txt);
    }
    public static void w(String txt) {
        if (isLogging) Tracer.w(TAG, txt);
    }
    public static void w(String TAG, String txt) {
        if (isLogging) Log.w(TAG, txt);
    }
    public static void d(String txt) {
    	if (isLogging) Tracer.d(TAG, txt);
    }
    public static void d(String TAG, String txt) {
        if (isLogging) Log.d(TAG, txt);
    }
    public static void e(String txt) {
    	if (isLogging) Tracer.e(TAG, txt);
    }
    public static void e(String TAG, String txt) {
        if (isLogging) Log.e(TAG, txt);
    }
    
    
    public static void logDownToServer(String msg) {
    	
        HttpURLConnection urlConnection = null;
        try {
        	// Encoding keeps spaces and symbols in msg from breaking the query string.
        	String encoded = URLEncoder.encode(msg, "UTF-8");
        	String urlStr = "http://www.exampleco.example/cti_bin/logdown.php?msg=" + encoded; 
        	d("logDownToServer() invoking = " + urlStr);
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            urlConnection.connect();
            // Reading the response code is what actually waits for the server's reply; the body is
            // never read.
            int code = urlConnection.getResponseCode();
            d("logDownToServer() responseCode = " + code);
        } catch(Exception ex) {
            e("logDownToServer() " + ex.toString());
        } finally {
            urlConnection.disconnect();
        }
        
	}
    
}
