/*
 * Lets a queue handle messages without a call back that are sent from its own thread.
 */
package com.syvino.mobile.msmq;

public interface MessageQueueThreadHandler {
	public boolean dispatch(Message message);
}
