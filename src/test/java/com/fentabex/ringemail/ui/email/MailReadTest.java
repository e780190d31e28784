package com.fentabex.ringemail.ui.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.wl.R;

import java.net.Proxy;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

/** A mail opened from the folder: its header and body, read more, the HTML view, and it is marked read. */
@RunWith(RobolectricTestRunner.class)
public class MailReadTest {

	private AppHost host;


	private static String text(ReaderActivity reader, int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	@Test
	public void theReaderShowsTheMailReadsMoreOpensTheHtmlViewAndMarksItRead() throws Exception {
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		SignInTest.signInNewUser(host, "long@example.com");
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < 40; i++) body.append("line ").append(i).append(' ');
		AppHost.deliver(servers, "writer@example.com", "long@example.com", "A long story", body.toString());
		host.app.startActivity(new Intent("com.fentabex.wl.WL_MAIL_VIEW").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		FolderActivity folder = host.waitFor(FolderActivity.class, 20000);
		host.until(() -> folder.getListAdapter().getItem(0) != null);

		folder.getListView().performItemClick(null, 0, 0);
		ReaderActivity reader = host.waitFor(ReaderActivity.class, 20000);
		assertEquals("writer@example.com", text(reader, R.id.reader_from));
		assertEquals("To: long@example.com", text(reader, R.id.reader_to));
		assertEquals("A long story", text(reader, R.id.reader_subject));
		assertEquals(body.substring(0, 200), text(reader, R.id.reader_body));
		host.until(() -> "read".equals(servers.accounts.get("long@example.com").mailbox.get(0).state));

		reader.findViewById(R.id.reader_read_more).performClick();
		host.until(() -> body.toString().equals(text(reader, R.id.reader_body)));
		assertEquals(View.GONE, reader.findViewById(R.id.reader_read_more).getVisibility());

		reader.findViewById(R.id.reader_html).performClick();
		ReaderHtmlActivity html = host.waitFor(ReaderHtmlActivity.class, 20000);
		String page = shadowOf((WebView) html.findViewById(R.id.webview1)).getLastLoadedUrl();
		String served = new String(new URL(page).openConnection(Proxy.NO_PROXY).getInputStream().readAllBytes(), "UTF-8");
		assertTrue(served, served.contains("A long story") && served.contains("line 39"));
	}
}
