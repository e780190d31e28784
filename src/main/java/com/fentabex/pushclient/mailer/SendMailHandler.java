/*
 * Builds one outgoing mail packet and routes the server's ack back to the caller.
 * request_send_mail registers a SENDMAIL Request holding the caller's listener, msg, code and
 * MailerTask, then asks for approval. send() for SENDMAIL queues the packet that create_mail
 * builds from task.item. handle() reads an "ack" element, looks the request up by the id in its
 * text, removes and closes it, and process_ack invokes the listener with the stored code and the
 * MailerTask.
 */
package com.fentabex.pushclient.mailer;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.file.File;
import com.fentabex.pushclient.packet.PacketBuilder;
import com.fentabex.pushclient.packet.PacketHelpers;
import com.fentabex.pushclient.push.Attachment;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.pushclient.request.Request;
import com.fentabex.pushclient.request.RequestInteractor;
import com.fentabex.pushclient.service.RequestHandler;
import com.fentabex.pushclient.struct.ComposerInfo;
import com.fentabex.pushclient.struct.PIMAttachment;
import com.fentabex.pushclient.xml.XmlParser;
import com.syvino.mobile.codec.Base64;
import com.syvino.mobile.io.ByteBuffer;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;

public class SendMailHandler extends RequestHandler
{
	private static final int SENDMAIL_APPROVED = 1;
	private static final int SENDMAIL = 2;

	@Override
	protected String[] getTags()
	{
		// Only "ack" elements are handed to handle.
		String[] tags = { "ack" };
		return tags;
	}

	public SendMailHandler()
	{
		ApplicationContext.setAttribute("handler.mailer", this);
	}

	public RequestInteractor request_send_mail(IDispatchable listener, int msg, int __param, MailerTask item)
	{
		Request request = new Request(this, SENDMAIL_APPROVED);
		request.type = SENDMAIL;		
		request.timeout_msg = SENDMAIL_APPROVED;
		request.request_timeout = 120000;
		request.interactive();
		request.listener = listener;
		request.msg = msg;
		// process_ack hands params[0] back as the code, so the caller picks the step the ack
		// triggers; user carries the MailerTask back as __value.
		request.params = new int[] { __param };
		request.user = item;

		// Registered so handle can find it by the id the server echoes in its ack.
		RequestHandler.set(request);
		request_approval(request);
		return request.interactor;
	}
	
	@Override
	protected void send(Request request)
	{
		switch(request.type)
		{
			case SENDMAIL:
			{
				System.out.println("SendMailHandler.send mail");
				
				MailerTask task = (MailerTask)request.user;
				// The request id goes into the packet's id attribute, the id the ack later
				// returns.
				stream.queuePacket(create_mail(stream.session_info.id, request.request_id, task.item));
				break;
			}
		}
	}

	@Override
	protected boolean handle(XmlParser parser) throws Exception
	{
		boolean handled = true;

		String name = parser.getName();
		Request request = null;

		int count = 0;
		if ("ack".equals(name))
		{
			// The ack text is the request id; an id with no registered request is passed over.
			String rid = parser.nextText();
			request = RequestHandler.get(rid);
			if (request != null)
			{
				RequestHandler.remove(rid);
				request.close();
				handled = process_ack(parser, request);
			}
		}
		else if (count == 0)
			return handled;
		else
			request.notifySuccess();

		return handled;
	}

	private boolean process_ack(XmlParser parser, Request request)
	{
		// For Mailer this becomes invoke(900001, USER_MAILER_TASK_BODY_SENT, 0, 0, task, null,
		// null).
		request.listener.invoke(request.msg, request.params[0], 0,0, request.user, null, null);
		return true;
	}
	

	/**
	 * Writes one element named by head, with session id, request id, the 1007 value and flags as
	 * attributes, attachment names as attributes, and sender, recipients, subject and body as
	 * base64 child elements.
	 */
	public static ByteBuffer create_mail(String session_id, String request_id, PushItem item)
	{
		ByteBuffer buffer = PacketBuilder.getBuffer();

		int head_type = item.get(7000, 0);

		String head = "qc";

		// Key 7000 picks the element name: 2 or 3 give "qr", 4 gives "qf", and anything else,
		// including the default 0, keeps "qc".
		switch (head_type)
		{
			case 2:
			case 3:
				head = "qr";
				break;
			case 4:
				head = "qf";
				break;
			default:
				break;
		}

		buffer.write("<").write(head);
		PacketHelpers.writeAttribute(buffer, "sid", session_id);
		PacketHelpers.writeAttribute(buffer, "id", request_id);
		PacketHelpers.writeAttribute(buffer, "aid", item.get(1007, ""));

		int priority = item.get(2001, 0);
		// Priority 0 writes pf="L" and 2 writes pf="H"; any other value, such as 1, writes no pf
		// attribute.
		switch (priority)
		{
			case 0:
				PacketHelpers.writeAttribute(buffer, "pf", "L");
				break;
			case 2:
				PacketHelpers.writeAttribute(buffer, "pf", "H");
				break;
		}
		
		// A missing key reads as 1; the same value later decides whether the 7001 text is appended
		// to the body.
		int include_original = item.get(7002, 1);
		PacketHelpers.writeAttribute(buffer, "io", include_original);
		
		
		
		// write attachments
		String remaining_attachments = "";
		int originalSize =item.get(5000001, 0);
		// The bag starts as 0..n-1 for n from key 5000001; each Attachment on the item sets its id
		// to -1, and the ids left over become "ra". With n = 3 and Attachment ids 0 and 2, ra is
		// "1". An Attachment id must be below n, and with n = 0 no ra is written.
		int[] attachment_bag = new int[originalSize];
		for(int i=0; i<attachment_bag.length; i++)
		{
			attachment_bag[i] = i;
		}

		if(item.attachments != null && item.attachments.size() > 0)
		{
			// Numbering starts at 1 and rises only for File and serializer-named entries, so names
			// go out as a1, a2 and so on with no gaps.
			int index = 1;
			for(int i=0; i<item.attachments.size(); i++)
			{
				Object o = item.attachments.elementAt(i);
				
				if(o instanceof Attachment)
				{
					Attachment attachments = (Attachment)o;
					attachment_bag[attachments.id] = -1;
				}
				else if(o instanceof File)
				{
					File file = (File)o;
					byte[] b = System2.getBytes(file.filename, "UTF-8");
					PacketHelpers.writeAttribute(buffer, "a"+index, Base64.encode2(b,0, b.length));
					index++;
				}
				else if(o instanceof PIMAttachment)
				{
					PIMAttachment pim_attachment = (PIMAttachment)o;
				
					// Type 0 is written as a contact with a .vcf name, every other type as a
					// calendar with .ics.
					String attachment_filename = pim_attachment.name + (pim_attachment.type == 0 ? ".vcf" : ".ics");
					PacketHelpers.writeAttributeBase64(buffer, "aaf", attachment_filename);
					PacketHelpers.writeAttribute(buffer, "aat", ((pim_attachment.type == 0) ? "contact" : "calendar"));
					PacketHelpers.writeAttribute(buffer, "aai", pim_attachment.uuid);
				}
				else
				{
					String name = ComposerInfo.SERIALIZER.get_name(o);
					if(name != null)
					{
						byte[] b = System2.getBytes(name, "UTF-8");
						PacketHelpers.writeAttribute(buffer, "a"+index, Base64.encode2(b,0, b.length));
						index ++;
					}
				}
			}
		}
		
		// compute the remaining, also when no attachment is left on the item
		for(int i=0; i<attachment_bag.length; i++)
		{
			if(attachment_bag[i] != -1)
			{
				remaining_attachments += "," + attachment_bag[i];
			}
		}
		
		if(remaining_attachments.length() > 0)
		{
			// Drops the leading comma each entry brings, so ",1,4" becomes "1,4".
			remaining_attachments = remaining_attachments.substring(1);
			PacketHelpers.writeAttribute(buffer, "ra", remaining_attachments);
		}

		buffer.write(">");
		PacketHelpers.writeBase64(buffer, "from", item.get(2009, ""));
		
		StringBuffer typed_to = new StringBuffer();
		StringBuffer typed_cc = new StringBuffer();
		StringBuffer typed_bcc = new StringBuffer();
		
		PacketHelpers.writeBase64(buffer, "to", item.get(2003, ""));
		PacketHelpers.writeBase64(buffer, "cc", item.get(2004, ""));
		PacketHelpers.writeBase64(buffer, "bcc", item.get(9001, ""));
		PacketHelpers.writeBase64(buffer, "subj", item.get(1012, ""));
		// The 7001 text is appended after a newline only when the 1007 value is empty and
		// include_original is 1.
		if(!System2.notEmpty(item.get(1007, "")) && include_original == 1)
		{
			PacketHelpers.writeBase64(buffer, "msg", item.get(1013, "")+"\n"+item.get(7001, ""));
		}
		else
		{
			PacketHelpers.writeBase64(buffer, "msg", item.get(1013, ""));
		}
		buffer.write("</").write(head).write(">");

		return buffer;
	}
}
