/*
 * Bundles one pending HTTP request's url, reply handler and body; retry is not set by the
 * constructor and starts at 0.
 */
package com.fentabex.pushclient.cli;

import com.fentabex.pushclient.service.RequestHandler;
import com.syvino.mobile.io.ByteBuffer;

public class HttpRequestInfo {
	public String				url;
	public RequestHandler		handler;
	public ByteBuffer			buffer;
	public int					retry;

	public HttpRequestInfo(String url, RequestHandler handler, ByteBuffer buffer) {
		this.url 		= url;
		this.handler 	= handler;
		this.buffer 	= buffer;
	}
}
