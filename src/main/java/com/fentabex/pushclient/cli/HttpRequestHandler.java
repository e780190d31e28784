/*
 * Hands outgoing HTTP requests to a background loop and turns the XML replies back into calls on a
 * RequestHandler. Each send method posts a message with id 900001 carrying the url, handler and
 * payload; when the loop later calls invoke, it routes by message code to the matching abstract
 * handle method that a subclass implements. Subclasses pass the reply to return_to_handler, which
 * parses it and calls the handler, or feeds it an error packet through failing_handler when that
 * fails.
 */
package com.fentabex.pushclient.cli;

import android.util.Log;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.packet.PacketBuilder;
import com.fentabex.pushclient.packet.PacketHelpers;
import com.fentabex.pushclient.service.RequestHandler;
import com.fentabex.pushclient.vas.callsms.CallSMSService;
import com.fentabex.pushclient.xml.KXmlParser;
import com.fentabex.pushclient.xml.XmlParser;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.msmq.MessageLoop;
import com.syvino.mobile.msmq.MessageQueue;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

public abstract class HttpRequestHandler implements IDispatchable {
	public static final String CONTEXT = HttpRequestHandler.class.getName();
	public static final int USER_SECURITY_EXCEPTION = 998877123;
	public static final int USER_SEND_BUFFER	= 1001;
	public static final int USER_SEND_PARAMS	= 1002;

	/**
	 * Registers this instance under CONTEXT in ApplicationContext so it can be looked up by that
	 * key.
	 */
	public HttpRequestHandler() {
		ApplicationContext.setAttribute(CONTEXT, this);
	}
	/**
	 * Parameter requests go through the MessageQueue stored as "service.queue", while buffer
	 * requests below use the MessageLoop stored as "context.worker".
	 */
	public void send(String url, CallSMSService request_handler, Hashtable params) {
		MessageQueue queue = (MessageQueue)ApplicationContext.getAttribute("service.queue");
		queue.postMessage(this, 900001, USER_SEND_PARAMS, 0, 0, url, request_handler, params);
	}
	protected abstract void handle(String url, RequestHandler request_handler, Hashtable params);

	public void send(String url, RequestHandler request_handler, ByteBuffer buffer) {
		MessageLoop loop = (MessageLoop)System2.getAttribute("context.worker");
		loop.postMessage(new Message(this, 900001, USER_SEND_BUFFER, 0, 0, url, request_handler, buffer));
	}
	protected abstract void handle(String url, RequestHandler request_handler, ByteBuffer buffer);

	@Override
	public int invoke(int id, int msg, int arg0, int arg1, Object param0, Object param1, Object param2) {
		// Messages with any other id or code are ignored, and the return value is always 0.
		switch (id) {
		case 900001:
			switch (msg) {
			case USER_SEND_BUFFER: {
				Log.d("CALLMONITOR","Calling HTTP call!");
				handle((String)param0, (RequestHandler)param1, (ByteBuffer)param2);
			  }
			break;
			case USER_SEND_PARAMS: {
				Log.d("CALLMONITOR","Calling HTTP call!");
				handle((String)param0, (RequestHandler)param1, (Hashtable)param2);
				
			  }
			break;
			}
		}
		
		return 0;
	}
	protected void return_to_handler(RequestHandler request_handler, ByteBuffer result, String request_id) {
		try {
			String s = new String(result.buffer, 0, result.count);
			
			// When the reply contains "StatusCode", the entire text, values included, is
			// lowercased and re-encoded as UTF-8 before parsing.
			if (s.indexOf("StatusCode") != -1) {
				s = s.toLowerCase();
				result = new ByteBuffer(s.getBytes("UTF-8"));
			}
			
			System.out.println("return_to_handler().result = " + s);
			
			KXmlParser	kxmlp=new KXmlParser();  		 
			kxmlp.setInput(new ByteArrayInputStream(result.buffer, 0, result.count),"UTF-8");
			
			XmlParser xmlp = new XmlParser(kxmlp);
			// The parser is advanced to its first event before the handler reads it; any exception
			// during parsing or handling ends in failing_handler with the same request id.
			xmlp.next();
			request_handler.handle(xmlp);
			
		} catch (Exception ex) {
			System.out.println("return_to_handler(). exception " + ex.toString());
			ex.printStackTrace();
			failing_handler(request_handler, request_id);
		}
	}
//  emulates an <error/> packet as if the one coming from the server
	protected void failing_handler(RequestHandler handler, String request_id) {
		try {
			System.out.println("failing_handler() request_id = " + request_id);
			KXmlParser kxmlp = new KXmlParser();
			ByteBuffer buffer = PacketBuilder.getBuffer();
			buffer.write("<error");
			PacketHelpers.writeAttribute(buffer, "id", request_id);
			buffer.write("/>");
			kxmlp.setInput(new ByteArrayInputStream(new String(buffer.buffer, 0, buffer.count).getBytes()),"UTF-8");
			
			XmlParser xmlp = new XmlParser(kxmlp);
			xmlp.next();
			handler.handle(xmlp);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
