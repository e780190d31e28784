/*
 * Holds the state of one connection: its socket, counted input and output streams, a send queue,
 * worker thread, key exchange and traffic counters. A new Uplink starts in the connecting state;
 * setSocket must be called before the streams are used, and dispose passes both streams to
 * System2.close and then closes the socket.
 */
package com.fentabex.pushclient.cli;

import com.fentabex.pushclient.cli.io.InputStreamWithCounter2;
import com.fentabex.pushclient.cli.io.OutputStreamWithCounter;
import com.fentabex.pushclient.cli.secure.DiffieHellmanKeyExchange;
import com.syvino.mobile.io.ISocket;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.LinkedList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Uplink {
	public static final int STATE_CLOSED		= 0;
	public static final int STATE_CLOSING		= 1;
	public static final int STATE_CONNECTING	= 2;
	public static final int STATE_CONNECTED		= 3;
	public static final int STATE_ONLINE		= 4;
	/**
	 * Indexed by the state value, so it must follow the order of the STATE_ constants.
	 */
	public final static String[] STATES 		= {"closed","closing","connecting","connected","online"};

	public int						id;
	public ISocket					socket;
	public InputStream				in;
	public OutputStream				out;
	public LinkedList		  		queue;	// send queue
	public Thread					thread;
	public long		  				timestamp;
	public int		  				state;
	public int						in_count;
	public int		  				out_count;
	public int						xml_in_count;
	public int						xml_out_count;
	public DiffieHellmanKeyExchange key_exchange;
	public boolean					error;
	
	public Uplink(int id) {
		this.id 				= id;
		this.state				= STATE_CONNECTING;
		this.timestamp 			= System.currentTimeMillis();
	}
	
	public void setSocket(ISocket socket) throws IOException {
		this.socket 	= socket;
		this.in			= new InputStreamWithCounter2(socket.openInputStream(), this);
		this.out 		= new OutputStreamWithCounter(socket.openOutputStream(), this);
	}

	/**
	 * Failures while closing the socket, including a null socket, are caught and printed.
	 */
	public void dispose() {
		System2.close(out);
		System2.close(in);
		try {
			socket.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		String s;
		try {
			// A state outside 0 to 4 throws from the array lookup and falls back to the number,
			// e.g. id 3 with state 7 gives "up#3.7".
			s = "up#" + this.id + "." + STATES[this.state];
		} catch (Exception ex) {
			s = "up#" + this.id + "." + this.state;
		}
		
		return s;
	}
}
