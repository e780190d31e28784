/*
 * Declares a TCP connection that connects to a host and port, opens input and output byte streams
 * over it, and closes it.
 */
package com.syvino.mobile.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <em>TCP socket interface</em>
 */
public interface TCPSocket {
    void connect(String host, int port) throws IOException;
    
    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void close() throws IOException;
}
