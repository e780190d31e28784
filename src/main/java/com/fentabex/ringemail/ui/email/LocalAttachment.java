package com.fentabex.ringemail.ui.email;

/**
 * A file on the device attached to a mail being written; filesize is in bytes.
 */
public class LocalAttachment {

	private final String file;

	public String filesize;

	public LocalAttachment(String file, String filesize) {
		this.file = file;
		this.filesize = filesize;
	}

	public String getFile() {
		return file;
	}
}
