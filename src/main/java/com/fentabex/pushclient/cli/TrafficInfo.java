package com.fentabex.pushclient.cli;

/**
 * Hold net and xml traffic.
 */
public class TrafficInfo {
	/**
	 * Counters are ints, so they wrap past about 2.1 GB.
	 */
	public int net_session_in;
	public int net_session_out;
	public int xml_session_in;
	public int xml_session_out;
}
