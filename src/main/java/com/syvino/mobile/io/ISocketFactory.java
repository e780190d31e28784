/*
 * Keeps one static factory for opening ISocket connections; getDefault() returns null until
 * setFactory() stores one.
 */
package com.syvino.mobile.io;

import java.io.IOException;

public abstract class ISocketFactory {
	
	private static ISocketFactory FACTORY = null;
	
	public static ISocketFactory getDefault() {
		return FACTORY;
	}
	
	public static void setFactory(ISocketFactory factory) {
		FACTORY = factory;
	}
	
	abstract public ISocket open(String host, int port) throws IOException;
}
