package com.syvino.mobile.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connected stream socket; option codes: 0 no delay, 1 linger, 2 keep alive, 3 receive buffer,
 * 4 send buffer.
 */
public interface ISocket {

	int getSocketOption(byte option) throws IllegalArgumentException, IOException;

	void setSocketOption(byte option, int value) throws IOException;

	String getAddress();

	DataInputStream openDataInputStream() throws IOException;

	InputStream openInputStream() throws IOException;

	DataOutputStream openDataOutputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;

	void close() throws IOException;
}
