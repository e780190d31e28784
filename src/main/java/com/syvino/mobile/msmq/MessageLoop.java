package com.syvino.mobile.msmq;

import com.syvino.mobile.lang.ApplicationException;
import com.syvino.mobile.lang.Dispatchables;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;

/**
 * The MessageLoop class
 */

public class MessageLoop implements IDispatchable {
	/**
	 * Private codes near the top of the int range, chosen to stay clear of ordinary message codes.
	 */
	static private final int POST_SHUTDOWN = 0x7FFFFFFE;
	static private final int POST_IDLE_CHANGE = 0x7FFFFFFD;
	MessageQueue msmq = new MessageQueue();
	Dispatchables idle_dispatcher = new Dispatchables();
	String name;
	int idle;
	boolean fire_idle;

	/**
	 * Creates a new message queue
	 * @param name The name of the message queue
	 */
	public MessageLoop(String name) {
		this.name = name;
		idle = 0;
	}

	/**
	 * Starts processing message events
	 * @param idle Idle wait timeout
	 */
	public void start(int idle) {
		// The new thread calls back into invoke with the start code and idle as n1.
		System2.startThread(name, this, idle, null);
	}

	/**
	 * Sends a shutdown message to the message loop
	 */
	public void stop() {
		// Blocks until the loop thread takes the shutdown message, unless called from that thread
		// itself.
		msmq.sendMessage(new Message(POST_SHUTDOWN, 0, 0, 0, null, null, null));
	}

	/**
	 * Change the idle wait timeout
	 * @param idle Idle wait timeout
	 */
	public void setIdle(int idle) {
		// Posted rather than sent, so the caller does not wait for the loop to apply it.
		msmq.postMessage(new Message(POST_IDLE_CHANGE, idle, 0, 0, null, null, null));
	}

	/**
	 * Sends a message in a thread safe manner to the message loop
	 * @param message The message object to be sent
	 * @return Return value of message
	 */
	public int sendMessage(Message message) {
		return msmq.sendMessage(message);
	}

	/**
	 * Sends a message in a thread safe manner to the message loop with a timeout
	 * @param message The message object to be sent
	 * @param timeout Timeout in milliseconds
	 * @return Return value of message
	 */
	public int sendMessage(Message message, int timeout) {
		return msmq.sendMessage(message, timeout);
	}

	/**
	 * Posts a message in a thread safe matter from the current thread to the message loop
	 * @param message The message object to be posted
	 */
	public void postMessage(Message message) {
		msmq.postMessage(message);
	}

	/**
	 * Returns the messageq object for the message loop
	 * @return The messageq object
	 */
	public MessageQueue getQueue() {
		return msmq;
	}

	/** {@inheritDoc}
	 */
	@Override
	public int invoke(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		switch (msg) {
			// thread start: runs the loop until shutdown
			case 1000000:
				Message message = null;
				boolean running = true;
				// Idle timeout in milliseconds, used as the wait while the queue is empty.
				idle = n1;

				while (running) {
					try {
						message = msmq.getMessage();

						// Messages with a call back are dispatched; those without are loop control
						// messages.
						if (message.dispatchable != null) {
							msmq.dispatch(message);
							// Work was done, so the idle handlers are due again on the next empty
							// queue.
							fire_idle = true;
						} else {
							switch (message.msg) {
								// idle message returned when the queue is empty
								case 1879048191:
									msmq.waitMessage(idle);
									// Idle handlers run once per busy period, and only if nothing
									// arrived during the wait.
									if (fire_idle && !msmq.hasMessage()) {
										fire_idle = false;
										idle_dispatcher.invoke(900001, 1879048191, 0, 0, null, null, null);
									}
									break;
								case POST_IDLE_CHANGE:
									idle = message.n1;
									break;
								case POST_SHUTDOWN:
									running = false;
									break;
								default:
									break;
							}
						}
						// Releases any sender blocked on this message, including the shared idle
						// message.
						msmq.notify(message);
						
					} catch (Exception e) {
						// Prints where the failing message was sent from before the loop thread
						// ends.
						if (message != null && message.elements != null) {
							for (StackTraceElement element : message.elements) {
								System.err.println(element);
							}
						}
						throw new ApplicationException(getClass(), e);
					}
				}
				break;
		}
		return 0;
	}
	
	public void addIdle(IDispatchable dispatchable) {
		idle_dispatcher.add_dispatchable(dispatchable);
	}
	
	public void removeIdle(IDispatchable dispatchable) {
		idle_dispatcher.remove_dispatchable(dispatchable);
	}
}
