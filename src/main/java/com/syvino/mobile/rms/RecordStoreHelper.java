/*
 * Builds a four-byte buffer that holds the integer zero, written through a DataOutputStream.
 */
package com.syvino.mobile.rms;

import com.syvino.mobile.io.ByteBuffer;

import java.io.DataOutputStream;
import java.io.IOException;

public class RecordStoreHelper {
	public static ByteBuffer ZERO() throws IOException {
		ByteBuffer bb = new ByteBuffer(4);
		
		DataOutputStream out = new DataOutputStream(bb);
		// writeInt always writes four bytes, so for zero the buffer ends up with exactly four zero
		// bytes.
		out.writeInt(0);
		return bb;
	}
}
