package com.fentabex.ringemail.ui.email;

import com.fentabex.pushclient.struct.AttachmentSerializer;
import com.syvino.mobile.io.ByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Keeps a LocalAttachment in a draft as "size|path" and reads its file for upload.
 */
public class LocalAttachmentSerializer implements AttachmentSerializer {

	public String serialize(Object obj) {
		LocalAttachment attachment = (LocalAttachment) obj;
		return attachment.filesize + "|" + attachment.getFile();
	}

	public Object deserialize(String enc) {
		int bar = enc.indexOf('|');
		return new LocalAttachment(enc.substring(bar + 1), enc.substring(0, bar));
	}

	public String get_name(Object obj) {
		return new File(((LocalAttachment) obj).getFile()).getName();
	}

	public int get_size(Object obj) {
		return Integer.parseInt(((LocalAttachment) obj).filesize);
	}

	/**
	 * The file's bytes; null when it can no longer be read.
	 */
	public ByteBuffer open(Object obj) {
		ByteBuffer buffer = new ByteBuffer();
		byte[] chunk = new byte[8192];
		try (FileInputStream in = new FileInputStream(((LocalAttachment) obj).getFile())) {
			for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
		} catch (IOException e) {
			return null;
		}
		return buffer;
	}

	public void freeze(Object obj) {
	}
}
