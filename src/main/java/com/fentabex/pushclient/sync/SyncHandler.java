/*
 * Extends RequestHandler with per-task sync entry points, which SyncManager calls according to
 * each task's direction. Every method body here is empty: getTags returns an empty array and
 * handle returns false.
 */
package com.fentabex.pushclient.sync;

import com.fentabex.pushclient.request.Request;
import com.fentabex.pushclient.service.RequestHandler;
import com.fentabex.pushclient.xml.XmlParser;

public class SyncHandler extends RequestHandler {

	public void make_inbound_sync(SyncTask task) {}
	public void make_outbound_sync(SyncTask task) {}

	public void cancel_inbound_sync(SyncTask task) {}
	public void cancel_outbound_sync(SyncTask task) {}

	@Override
	protected String[] getTags() {
		return new String[0];
	}
	
	@Override
	protected boolean handle(XmlParser parser) throws Exception {
		return false;
	}

	@Override
	protected void send(Request request) {
	}
	
}
