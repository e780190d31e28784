package com.fentabex.ringemail.ui.email;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fentabex.pushclient.ApplicationContext;
import com.fentabex.pushclient.handler.ContentHandler;
import com.fentabex.pushclient.push.Attachment;
import com.fentabex.pushclient.push.PushItem;
import com.fentabex.ringemail.ui.laac.ReActivity;
import com.syvino.mobile.lang.System2;

/**
 * Shows the server's preview of one attachment of a mail: the picture for an image, the text
 * otherwise.
 */
public class AttachmentPreview extends ReActivity {

	private static final int USER_PREVIEW = 1;

	private Attachment attachment;

	private ScrollView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		attachment = (Attachment) ApplicationContext.getAttribute("temp.attachment");
		attachment.item = (PushItem) ApplicationContext.getAttribute("temp.pushitem");
		setTitle(attachment.name);
		view = new ScrollView(this);
		setContentView(view);

		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		ContentHandler handler = (ContentHandler) ApplicationContext.getAttribute(ContentHandler.CONTEXT);
		handler.request_cmr_att_preview(this, 900002, USER_PREVIEW, attachment, attachment.state, width + "x" + height, 0);
	}

	/**
	 * The preview's answer (900002, o1 the bytes, o2 the server's message) is shown on the UI
	 * thread.
	 */
	public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		if (msg == 900002) {
			sendToUIThread(90005, n1, n2, n3, o1, o2, o3);
		} else if (msg == 90005) {
			view.removeAllViews();
			byte[] body = (byte[]) o1;
			if (body != null && attachment.type.startsWith("image")) {
				ImageView image = new ImageView(this);
				image.setImageBitmap(BitmapFactory.decodeByteArray(body, 0, body.length));
				view.addView(image);
			} else {
				TextView text = new TextView(this);
				text.setText(body != null ? System2.createString(body, "UTF-8") : String.valueOf(o2));
				view.addView(text);
			}
		}
		return 0;
	}
}
