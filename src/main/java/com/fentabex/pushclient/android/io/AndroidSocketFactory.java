/*
 * Hands out AndroidSocket objects to ISocketFactory users; each open call makes a new, already
 * connected TCP socket.
 */
package com.fentabex.pushclient.android.io;

import com.syvino.mobile.io.ISocket;
import com.syvino.mobile.io.ISocketFactory;

import java.io.IOException;

public class AndroidSocketFactory extends ISocketFactory {
	public ISocket open(String address, int port) throws IOException {
		return new AndroidSocket(address, port);
	}
}
