/*
 * Sends requests to a server as multipart HTTP POSTs on a background thread and hands the replies
 * back through a message loop. Each handle method builds a multipart body and starts an
 * HttpInvokeHandler thread. That thread posts the body, retries, and then posts a completion
 * Message to the "context.worker" loop. invoke unpacks that message and passes the request info,
 * response buffer and request id to return_to_handler. The locator constants tag that message, and
 * only HTTP_LOCATOR_DOWNLOAD_COMPLETE is handled here.
 */
package com.fentabex.pushclient.request;

import android.util.Log;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.cli.HttpRequestHandler;
import com.fentabex.pushclient.cli.HttpRequestInfo;
import com.fentabex.pushclient.cli.structs.LoginInfo;
import com.fentabex.pushclient.mailer.UploadTask;
import com.fentabex.pushclient.service.RequestHandler;
import com.fentabex.pushclient.xml.KXmlParser;
import com.fentabex.pushclient.xml.XmlParser;
import com.fentabex.ringemail.ui.laac.Tracer;
import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.msmq.MessageLoop;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpRequestHandlerImpl extends HttpRequestHandler {

	public static final int HTTP_LOCATOR_DOWNLOAD_COMPLETE = 7799001;
	public static final int HTTP_LOCATOR_DOWNLOAD_FAILED = 7799002;
	public static final int HTTP_LOCATOR_DOWNLOAD_PROGRESS = 7799003;
	public static final int HTTP_LOCATOR_CANCEL = 7799004;

	protected void handle(String url, RequestHandler request_handler, ByteBuffer request_buffer) {
		ByteBuffer bb = new ByteBuffer();
		MimeMultipart.prepare(bb);
		// The whole raw request travels as one Base64-encoded form field named "data". Only
		// request_buffer.count bytes are encoded, not the whole backing array.
		MimeMultipart.addParameters(bb, "data", Base64.encode2(request_buffer.buffer, 0, request_buffer.count));
		MimeMultipart.complete(bb);

		HttpRequestInfo info = new HttpRequestInfo(url, request_handler, bb);
		System.out.println(new Date() + "HttpRequestHandlerImpl.handle() : sending request to server via HTTP");
		// The request id is read from the XML root's attributes so the reply can be matched to its
		// request.
		new HttpInvokeHandler(info, bb, new Message(this, 900001, HTTP_LOCATOR_DOWNLOAD_COMPLETE, 0, 0, null, null, null), getRequestID(request_buffer)).start();
	}

	protected void handle(String url, RequestHandler request_handler,
		Hashtable result) {

		ByteBuffer bb = new ByteBuffer();
		MimeMultipart.prepare(bb);

		// Each table entry becomes its own form field. Keys and values are cast to String, so any
		// other type throws ClassCastException before anything is sent.
		for (Enumeration en = result.keys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			MimeMultipart.addParameters(bb, key, (String) result.get(key));
		}
		MimeMultipart.complete(bb);
		HttpRequestInfo info = new HttpRequestInfo(url, request_handler, bb);
		System.out.println(new Date() + "HttpRequestHandlerImpl.handle() : sending request to server via HTTP");
		// Here the id is taken from the "ref" entry, and it is null when the table has none.
		new HttpInvokeHandler(info, bb, new Message(this, 900001, HTTP_LOCATOR_DOWNLOAD_COMPLETE, 0, 0, null, null, null), (String) result.get("ref")).start();
	}

	/**
	 * Reads the first element of the XML request and returns its "id" attribute, falling back to
	 * "ref" when id is empty. A parse failure is printed and the method returns whatever was found
	 * so far, usually the empty string.
	 */
	private String getRequestID(ByteBuffer request_buffer){
		String id = "";
		try {
			KXmlParser parser_r = new KXmlParser();
			// The bytes are decoded with the platform charset and re-encoded before being parsed
			// as UTF-8.
			parser_r.setInput(new ByteArrayInputStream(new String(request_buffer.buffer, 0, request_buffer.count).getBytes()), "UTF-8");

			XmlParser xmlParser_r = new XmlParser(parser_r);
			xmlParser_r.next();
			System.out.println("parser.getName() = " + xmlParser_r.getName());
			id = xmlParser_r.getAttributeValue("id", "");
			if (!System2.notEmpty(id)) {
				id = xmlParser_r.getAttributeValue("ref", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("getRequestID(): ID = " + id);
		return id;
	}

	/**
	 * Receives the completion Message posted by HttpInvokeHandler, whose o1, o2 and o3 hold the
	 * request info, response buffer and request id. o2 is null when every try failed, and that
	 * null is still passed on to the handler.
	 */
	public int invoke(int cmd, int locator, int n2, int n3, Object o1, Object o2, Object o3) {
		switch (cmd) {
			case 900001:
				switch (locator) {
					case 7799001:
						System.out.println(new Date() + " request complete");
						HttpRequestInfo info = (HttpRequestInfo) o1;
						ByteBuffer bb = (ByteBuffer) o2;
						String request_id = (String) o3;
						return_to_handler(info.handler, bb, request_id);
						return 0;
					default:
						// Other locators under this command go to the base class, and other
						// commands are ignored with 0.
						return super.invoke(cmd, locator, n2, n3, o1, o2, o3);
				}
		}
		return 0;
	}

	/**
	 * Thread that performs one request with retries. Its fields hold the connection and streams of
	 * the current try.
	 */
	private class HttpInvokeHandler extends Thread {
		private HttpURLConnection urlConnection;
		InputStream in;
		OutputStream out;
		UploadTask ut;
		/**
		 * The loop allows at most three tries and also stops as soon as a non-empty response
		 * string arrives.
		 */
		private int RETRY_COUNT=3;
		private int noOfTry=0;
		private HttpRequestInfo info;
		Message msg;
		ByteBuffer bb;
		String request_id;

		public HttpInvokeHandler(HttpRequestInfo info, ByteBuffer bb, Message m, String request_id) {
			this.info = info;
			msg = m;
			this.bb = bb;
			this.request_id = request_id;
		}

		@Override
		public void run() {

			String responseString = null;
			// A response that comes back as an empty body still counts as a failed try, so it is
			// retried too.
			while (noOfTry < RETRY_COUNT && !System2.notEmpty(responseString)) {

				Tracer.d("HttpInvokeHandler.run() : number of try = " + noOfTry);

				try {
					Log.d("CALLMONITOR", "HTTP ACTUAL PROCESS STARTED!");
					Tracer.d("HttpInvokeHandler.run() : url = " + info.url);
					URL url = new URL(info.url);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("POST");
					// This boundary must match the one MimeMultipart writes into the body, or the
					// server cannot split the fields.
					urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----------V2ymHFg03ehbqgZCaKO6jy");
					// Connect and read each time out after 10 seconds, so one try can take about
					// 20 seconds before failing.
					urlConnection.setConnectTimeout(10000);
					urlConnection.setReadTimeout(10000);
					urlConnection.setDoOutput(true);
					urlConnection.connect();

					out = urlConnection.getOutputStream();
					writeStream(out);

					try {
						Log.d("CALLMONITOR", "WAITING FOR SERVER TO RETURN THE RESULT!!");

						in = urlConnection.getInputStream();
						// The response buffer is stored straight on the message that invoke later
						// receives as o2.
						msg.o2 = readStream(in);

						Log.d("CALLMONITOR", "GOT RESULT");
					} finally {
						// close the inputStream
						if (in != null) {
							in.close();
						}
					}
					// The status code is only logged. An error status makes getInputStream throw,
					// and that lands in the catch below.
					Log.d("CALLMONITOR", "Response Code = " + urlConnection.getResponseCode());

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null) {
						// Disconnecting in finally releases the connection even when the write or
						// the read threw.
						urlConnection.disconnect();
					}
				}
				Log.d("CALLMONITOR", "HTTP FINISHED!");
				

				if (msg.o2 != null) {
					ByteBuffer resBuff = (ByteBuffer) msg.o2;
					responseString = new String(resBuff.buffer, 0, resBuff.count);
					Tracer.d("HttpInvokeHandler.run() : Response from Server = " + responseString);
				} else {
					Tracer.d("HttpInvokeHandler.run() : Response from Server is empty.");
				}
				
				noOfTry++;
			}

			// The failure is reported to the server only when no try produced any body. The report
			// is tagged with the logged-in user name, or "-" if there is none.
			if (msg.o2 == null) {
				try {
					String username = "-";
					LoginInfo login_info = (LoginInfo) ApplicationContext.getAttribute("service.login");
					if (login_info != null) {
						username = login_info.username;
					}

					Tracer.logDownToServer(username + " couldn't get response through HTTP.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The message is posted whether or not a response arrived, so the handler always hears
			// back. info and request_id are attached here for invoke.
			MessageLoop loop = (MessageLoop) System2.getAttribute("context.worker");
			msg.o1 = info;
			msg.o3 = request_id;
			loop.postMessage(msg);
		}

		private ByteBuffer readStream(InputStream in) throws IOException {
			ByteBuffer byb = new ByteBuffer();
			byb.readFully(in);
			return byb;
		}

		/**
		 * Writes the prepared multipart body and flushes it, so the whole request is sent before
		 * the response is read.
		 */
		private void writeStream(OutputStream out) throws IOException {
			bb.writeFully(out);
			out.flush();
		}
	}

}
