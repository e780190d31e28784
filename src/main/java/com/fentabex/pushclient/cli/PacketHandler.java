/*
 * Base for handlers of incoming XML packets: install stores the stream and registers this handler
 * in its handlers map under every tag returned by getTags, while the overload taking a
 * PushClientService does nothing here.
 */
package com.fentabex.pushclient.cli;

import com.fentabex.pushclient.service.PushClientService;
import com.fentabex.pushclient.xml.XmlParser;

public abstract class PacketHandler {
	public final static String LOG_NAME = "handler";
	
	protected Stream stream;

	protected void install(Stream stream) {
		this.stream = stream;

		String[] tags = getTags();
		for (int i = 0; i < tags.length; ++i) {
			this.stream.handlers.put(tags[i], this);
		}
	}
	public void install(PushClientService push_svc) {
	}
	protected abstract String[] getTags();
	protected abstract boolean handle(XmlParser xml) throws Exception;
}
