package com.fentabex.ringemail.ui.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fentabex.ringemail.AppHost;
import com.fentabex.ringemail.ui.SignInTest;
import com.fentabex.wl.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

/** The reader's attachment list: a download to the device's download folder, cancelled or failed, and a preview. */
@RunWith(RobolectricTestRunner.class)
public class MailAttachmentTest {

	private AppHost host;


	@Test
	public void anAttachmentDownloadsAndPreviews() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInServers servers = AppHost.servers();
		host = new AppHost();
		SignInTest.signInNewUser(host, "files@example.com");
		AppHost.deliver(servers, "office@example.com", "files@example.com", "Notes attached", "see the file", "notes.txt", "text/plain", "hello notes");
		host.app.startActivity(new Intent("com.fentabex.wl.WL_MAIL_VIEW").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		FolderActivity folder = host.waitFor(FolderActivity.class, 20000);
		host.until(() -> folder.getListAdapter().getItem(0) != null);
		folder.getListView().performItemClick(null, 0, 0);
		host.waitFor(ReaderActivity.class, 20000).findViewById(R.id.reader_attachments).performClick();
		AttachmentLister lister = host.waitFor(AttachmentLister.class, 20000);
		host.until(() -> host.texts().contains("notes.txt"));

		ContextMenuBuilder menu = new ContextMenuBuilder(lister);
		lister.onCreateContextMenu(menu, lister.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertEquals(2, menu.size());
		lister.onContextItemSelected(menu.getItem(1));
		host.until(() -> lister.getString(R.string.RID_ATTACHMENT_DOWNLOAD_DONE).equals(ShadowToast.getTextOfLatestToast()));
		File saved = new File(new File(Environment.getExternalStorageDirectory(), "download"), "notes.txt");
		assertEquals("hello notes", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		assertEquals(android.view.View.VISIBLE, lister.getListAdapter().getView(0, null, null).findViewById(R.id.attachment_downloaded).getVisibility());

		lister.onContextItemSelected(menu.getItem(0));
		host.waitFor(AttachmentPreview.class, 20000);
		host.until(() -> host.texts().contains("hello notes"));
		host.top().finish();
		host.waitFor(AttachmentLister.class, 20000);

		// the screen's thread only shows the progress; a cancel stops the download, and a failed one is told
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		File again = new File(saved.getParentFile(), "notes (1).txt");
		lister.onContextItemSelected(menu.getItem(1));
		assertTrue(ShadowDialog.getLatestDialog().isShowing() && !again.exists());
		ShadowDialog.getLatestDialog().cancel();
		host.step();
		background.runAll();
		host.step();
		assertTrue(!again.exists());
		servers.accounts.get("files@example.com").mailbox.clear();
		int toasts = ShadowToast.shownToastCount();
		lister.onContextItemSelected(menu.getItem(1));
		Dialog progress = ShadowDialog.getLatestDialog();
		background.runAll();
		host.step();
		assertTrue(!progress.isShowing() && ShadowToast.shownToastCount() == toasts + 1
				&& !lister.getString(R.string.RID_ATTACHMENT_DOWNLOAD_DONE).equals(ShadowToast.getTextOfLatestToast()));
	}
}
