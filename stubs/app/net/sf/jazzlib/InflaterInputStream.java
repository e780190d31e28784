// Stand-in for outside code: jazzlib's InflaterInputStream, handing on to java.util.zip's.
package net.sf.jazzlib;

import java.io.InputStream;

public class InflaterInputStream extends java.util.zip.InflaterInputStream {

	public InflaterInputStream(InputStream in) {
		super(in);
	}
}
