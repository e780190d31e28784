package com.fentabex.ringemail.ui.laac;

import com.fentabex.pushclient.mailer.Mailer;
import com.fentabex.pushclient.mailer.UploadHandler;
import com.fentabex.pushclient.mailer.UploadTask;
import com.fentabex.pushclient.request.MimeMultipart;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.msmq.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads an attachment as a multipart file to the task's URL, then calls the mailer back with
 * the task; a failed upload leaves the mail in the outbox.
 */
public class UploadHandlerImpl extends UploadHandler {

	@Override
	public int invoke(int __msg, int __code, int __handle, int __type, Object __value, Object __param, Object __extra) {
		if (__msg == 900001 && __code == USER_SEND_ATTACHMENT) {
			Message callback = (Message) __value;
			UploadTask task = (UploadTask) __param;
			try {
				ByteBuffer body = new ByteBuffer();
				MimeMultipart.prepare(body);
				byte[] data = new byte[task.body.count];
				System.arraycopy(task.body.buffer, 0, data, 0, data.length);
				MimeMultipart.addFile(body, "file", task.filename, "application/octet-stream", data);
				MimeMultipart.complete(body);

				HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
				MimeMultipart.preconfigure(connection, body);
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.buffer, 0, body.count);
				out.close();
				InputStream in = connection.getInputStream();
				while (in.read() != -1) { }
				in.close();
			} catch (Exception e) {
				Tracer.e("UploadHandlerImpl: " + e);
				// not uploaded: the mail stays in the outbox, and the mailer goes on with the next
				callback.dispatchable.invoke(callback.msg, Mailer.USER_MAILER_START_MAILER, 0, 0, null, null, null);
				return 0;
			}
			callback.dispatchable.invoke(callback.msg, callback.n1, callback.n2, callback.n3, task, null, null);
			return 0;
		}
		return super.invoke(__msg, __code, __handle, __type, __value, __param, __extra);
	}
}
