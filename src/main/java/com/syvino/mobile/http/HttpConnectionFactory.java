/*
 * Static holder for a pluggable connection factory: setFactory must run before open, which hands
 * each target to the installed instance.
 */
package com.syvino.mobile.http;

import java.io.IOException;

public abstract class HttpConnectionFactory 
{
	private static HttpConnectionFactory factory;
	
	public static void setFactory(HttpConnectionFactory f)
	{
		factory = f;
	}
	
	public static IHttpConnection open(String target) throws IOException
	{
		return factory.createConnection(target);
	}
	
	protected abstract IHttpConnection createConnection(String target) throws IOException;
}
