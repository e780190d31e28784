/*
 * Wraps one java.net.Socket behind the ISocket interface, connecting in the constructor and
 * mapping small byte option codes to standard TCP socket options. Every open*Stream call returns
 * or wraps the same underlying socket stream, so all readers share one input position and all
 * writers share one output. close shuts the connection in three separately guarded steps, so that
 * a failure in one step still lets the later ones run.
 */
package com.fentabex.pushclient.android.io;

import android.util.Log;

import com.syvino.mobile.io.ISocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AndroidSocket implements ISocket {
	public AndroidSocket(String address, int port) throws IOException {
		socket = new Socket(address, port);
	}
	
	// option codes: 0 no delay, 1 linger, 2 keep alive, 3 receive buffer, 4 send buffer
	public int getSocketOption(byte option) throws IllegalArgumentException, IOException {
		// A code outside 0 to 4 matches no case and returns 0 rather than throwing. The two
		// boolean options report 1 for on and 0 for off.
		int value = 0;
		
		switch (option) {
    		case 0: { value = socket.getTcpNoDelay() ? 1 : 0; } break;

    		case 2: { value = socket.getKeepAlive() ? 1 : 0; } break;

    		case 4: { value = socket.getSendBufferSize(); } break;

    		case 3: { value = socket.getReceiveBufferSize(); } break;

    		// Socket.getSoLinger returns -1 when linger is disabled, so callers get -1 here, not
    		// 0.
    		case 1: { value = socket.getSoLinger(); } break;
		}
		
		return value;
	}
	
	public void setSocketOption(byte option, int value) throws IOException {
		switch (option) {
    		// Any nonzero value counts as true; only 0 turns the option off.
    		case 0: { socket.setTcpNoDelay(value == 0 ? false : true); } break;

    		case 2: { socket.setKeepAlive(value == 0 ? false : true); } break;

    		case 4: { socket.setSendBufferSize(value); } break;

    		case 3: { socket.setReceiveBufferSize(value); } break;

    		// A value of 0 disables linger. Any other value enables it with that many seconds, and
    		// a negative value makes Socket.setSoLinger throw IllegalArgumentException.
    		case 1: { socket.setSoLinger(value == 0 ? false : true, value); } break;
		}
	}
	
	public String getAddress() {
		return socket.getLocalAddress().getHostAddress();
	}
	
	/**
	 * Each call makes a new wrapper around the same socket stream, so two wrappers read from one
	 * shared position.
	 */
	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(socket.getInputStream());
	}

	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(socket.getOutputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void close() throws IOException {
		// Each step has its own catch that only prints the stack trace, so this method does not
		// throw from these calls even though it declares IOException.
		try {
			Log.d ("ringemail", "close phase 1");
			socket.getInputStream().close();
			socket.getOutputStream().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			Log.d ("ringemail", "close phase 2");
			socket.shutdownInput();
			socket.shutdownOutput();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			Log.d ("ringemail", "close phase 3");
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.d ("ringemail", "close phase 4");
	}
	
	Socket socket;
}
