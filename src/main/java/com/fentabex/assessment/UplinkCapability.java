/*
 * Probes whether socket input streams support available() and whether closing a stream from
 * another thread makes a blocked read fail. setConnectionString must run first: it stores the
 * "host:port" target and builds the loop that routes idle ticks back to invoke. A start or run
 * message opens the socket and passes its stream to a reader thread. The idle tick closes the
 * socket after five seconds, and the reader records each result in a DeviceCapability flag.
 */
package com.fentabex.assessment;

import com.syvino.mobile.io.ISocket;
import com.syvino.mobile.io.ISocketFactory;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.Message;
import com.syvino.mobile.msmq.MessageLoop;

import java.io.IOException;
import java.io.InputStream;

public class UplinkCapability implements IDispatchable{
	public final static int TEST_CASE_SYSTEM_IO_CAPABILITY_FORCE_CLOSE_IO = 0x0001;
	private final static int USER_RUN_TEST = 0x0064;
	private final static int USER_START_TEST = 0x000A;
	private final static int USER_STOP_TEST = 0x000B;
	private final static int THREAD_ID_TEST_1 = 0x0001;
	private final static int USER_TEST_CREATE_CONNECTION = USER_RUN_TEST + 900;
	
	/**
	 * Set when the connection opens, and set again just before a force close so the reader can
	 * time its failure from that close.
	 */
	private long test_1_timestamp;
	private String conn_str;
	private ISocket connect;
	private InputStream in;
	private int test_running;
	private MessageLoop loop;
	
	
	public void setConnectionString(String string) {
		conn_str = string;
		loop = new MessageLoop("assessment");
		loop.addIdle(this);
	}

	@Override
	public int invoke(int window, int key, int down_delta, int up_delta,
			Object obj1, Object obj2, Object obj3) {
		switch(window) {
		// user window messages
		case 900001:
			switch(key) {
			case USER_STOP_TEST:
				loop.stop();
				break;
			case USER_START_TEST:
				loop.start(USER_TEST_CREATE_CONNECTION);
				break;
			case USER_RUN_TEST:
				loop.postMessage(new Message(this, 900001, USER_TEST_CREATE_CONNECTION, down_delta, 0, null, null, null));
				break;
			// opens the test connection to conn_str ("host:port") and reads it on a thread of its own
			case USER_TEST_CREATE_CONNECTION:
				try {
					// The split is at the last colon, so "host:8080" gives host "host" and port
					// 8080.
					int colon = conn_str.lastIndexOf(':');
					connect = ISocketFactory.getDefault().open(conn_str.substring(0, colon), Integer.parseInt(conn_str.substring(colon + 1)));
					in = connect.openInputStream();
					test_1_timestamp = System.currentTimeMillis();
					// Marks the connection live so idle ticks start checking its age.
					test_running = 1;
					System2.startThread("assessment.test1", this, THREAD_ID_TEST_1, in);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			// idle tick: force-close a test connection that has been running too long
			case 1879048191:
				if(test_running > 0) {
					long interval = System.currentTimeMillis() - test_1_timestamp;
					if(interval > 5000) {
						try {
							test_1_timestamp = System.currentTimeMillis();
							in.close();
							connect.close();
							test_running = 0;
						} catch (IOException e) {
						}
					}
				}
				break;
			}
			break;
		// thread window messages
		case 1000000:
			switch(key) {
			case THREAD_ID_TEST_1:
				InputStream in = (InputStream) obj1;
				try {
					// The next line runs only if available() returns without throwing.
					in.available();
					DeviceCapability.SYSTEM_IO_CAPABILITY_AVAILABLE = 1; // IMPORTANT
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				try {
					int buflen = 128;
					byte[] buf = new byte[buflen];
					// Data is read and discarded until end of stream, so only a thrown IOException
					// reaches the force-close check.
					while(in.read(buf,0,buflen) != -1) {
					}
				} catch (IOException e) {
					long interval;
					interval = System.currentTimeMillis() - test_1_timestamp;
					// A failure within one second of the force close, e.g. 200 ms, counts as the
					// close having broken the blocked read.
					if(interval < 1000)
						DeviceCapability.SYSTEM_IO_CAPABILITY_FORCE_CLOSE_IO = 1; // IMPORTANT
				}
				break;
			}
			break;
		}
		return 0;
	}

}
