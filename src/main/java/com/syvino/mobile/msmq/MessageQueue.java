package com.syvino.mobile.msmq;

import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.util.LinkedList;
import com.syvino.mobile.util.ObjectPool;

/**
 * The MessageQueue Class
 */

public class MessageQueue {
	public final LinkedList queue = new LinkedList();
	protected Thread thread;
	protected Message current;
	protected final Message idle = new Message();
	public MessageQueueThreadHandler thread_handler;
	protected boolean mq_pool;
	protected ObjectPool pool;

	/**
	 * The default constructor
	 */
	public MessageQueue() {
		this(false);
	}

	/**
	 * The default constructor
	 * @param pooled Requests message recycling; pooling is currently always disabled
	 */
	public MessageQueue(boolean pooled) {
		idle.msg = 1879048191;
		// The property is read, but the next line always turns pooling off, so pool stays null.
		mq_pool = pooled || System2.parseBoolean(System2.getProperty("mq.pool", ""));
		mq_pool = false;
		if (mq_pool) {
			pool = new ObjectPool(2);
		}
	}

	/**
	 * Gets the next message from the message queue, or the shared idle message if the queue is empty
	 * @return The message object
	 */
	public Message getMessage() {
		// Records the consumer thread so sendMessage can detect a call from it and avoid waiting
		// on itself.
		thread = Thread.currentThread();
		Message message;
		synchronized (queue) {
			if (!queue.isEmpty()) {
				synchronized (queue) {
					message = (Message) queue.get();
				}
			} else {
				// Callers must not keep or change this instance; it is returned every time the
				// queue is empty.
				message = idle; // shared instance, don't modify its contents
			}
		}
		// Reset so a waiting sender blocks until this message is handled.
		message.notified = false;
		current = message;
		return message;
	}
	
	public Message getCurrentMessage() {
		return current;
	}

	/**
	 * Sends a message in a thread safe manner to the message loop
	 * @param message The message object to be sent
	 * @return Return value of message
	 */
	public int sendMessage(Message message) {
		return sendMessage(message, 0);
	}

	/**
	 * Sends a message in a thread safe manner to the message loop with a timeout
	 * @param message The message object to be sent
	 * @param timeout Timeout in milliseconds
	 * @return Return value of message
	 */
	public int sendMessage(Message message, int timeout) {
		Thread t = Thread.currentThread();
		message.elements = t.getStackTrace();
		
		// On the loop thread the message runs inline, since waiting for the loop would deadlock.
		if (thread == Thread.currentThread()) {
			if (message.dispatchable == null) {
				// Messages without a call back go to thread_handler, or are posted to the loop
				// when none is set.
				if (thread_handler == null) {
					postMessage(message);
					return message.return_value;
				}
				thread_handler.dispatch(message);
			} else {
				dispatch(message);
			}
			message.notified = true;
			return message.return_value;
		} else {
			postMessage(message);
			// notified is checked under the message lock, so a notify between post and wait is not
			// lost.
			synchronized (message) {
				if (!message.notified) {
					// A timeout of 0 is passed through from sendMessage(Message).
					System2.wait(message, timeout);
				}
			}
			// If the wait timed out, this is whatever return_value held before, usually 0.
			return message.return_value;
		}
	}

	/**
	 * Builds a message and sends it to the message queue, waiting for its return value
	 * @return Return value of message
	 */
	public int syncMessage(IDispatchable dispatchable, int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		Message message;
		if (mq_pool) {
			message = (Message) pool.get(Message.class);
			message.notified = false;
			message.posted = true;
			message.set(dispatchable, msg, n1, n2, n3, o1, o2, o3);
		} else {
			message = new Message(dispatchable, msg, n1, n2, n3, o1, o2, o3);
		}

		return sendMessage(message);
	}
	
	/**
	 * Builds a message without a call back and sends it to the message queue, waiting for its return value
	 * @return Return value of message
	 */
	public int syncMessage(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		return syncMessage(null, msg, n1, n2, n3, o1, o2, o3);
	}

	/**
	 * Builds a message and posts it in a thread safe matter from the current thread to the message queue
	 */
	public void postMessage(IDispatchable dispatchable, int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		Message message;
		if (mq_pool) {
			message = (Message) pool.get(Message.class);
			message.notified = false;
			message.posted = true;
			message.set(dispatchable, msg, n1, n2, n3, o1, o2, o3);
		} else {
			message = new Message(dispatchable, msg, n1, n2, n3, o1, o2, o3);
		}

		postMessage(message);
	}

	/**
	 * Builds a message without a call back and posts it in a thread safe matter to the message queue
	 */
	public void postMessage(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		postMessage(null, msg, n1, n2, n3, o1, o2, o3);
	}

	/**
	 * Posts a message in a thread safe matter from the current thread to the message queue
	 * @param message The message object to be posted
	 */
	public void postMessage(Message message) {
		synchronized (queue) {
			Thread t = Thread.currentThread();
			message.elements = t.getStackTrace();
			
			queue.add(message);
			queue.notifyAll();
		}
	}

	/**
	 * Waits for a message up to the requested timeout in milliseconds
	 * @param timeout Timeout in milliseconds
	 * @return true if the queue was empty and a wait took place, false if messages were already enqueued
	 */
	public boolean waitMessage(long timeout) {
		synchronized (queue) {
			boolean __timeout;
			// Checked and waited under the same lock that postMessage notifies on, so a post
			// cannot slip between them.
			if (queue.isEmpty()) {
				System2.wait(queue, timeout);
				__timeout = true;
			} else {
				__timeout = false;
			}
			return __timeout;
		}
	}

	/** Dispatches a message 
	 *  @param message
	 * Not thread safe
	 */
	public void dispatch(Message message) {
		// Saved and restored so nested dispatches from inside a handler leave current as it was.
		Message _current = current;
		current = message;

		try {
			message.return_value = message.dispatchable.invoke(message.msg, message.n1, message.n2, message.n3, message.o1, message.o2, message.o3);
			
			synchronized (message) {
				message.notified = true;
				message.notifyAll();
			}
			
			if (mq_pool) {
				if (message.posted) {
					message.posted = false;
					pool.ret(message);
				}
			}
		} catch (Exception e) {
			// A failing handler is logged and the message is not marked notified here; the loop's
			// notify call releases the sender.
			e.printStackTrace();
		} finally {
			current = _current;
		}
	}
	
	public void notify(Message message) {
		synchronized(message) {
			message.notified = true;
			message.notifyAll();
		}
		
		if (mq_pool) {
			if (message.posted) {
				message.posted = false;
				pool.ret(message);
			}
		}
	}

	/**
	 * Clears all enqueued messages
	 */
	public void clear() {
		synchronized (queue) {
			queue.clear();
		}
	}

	/**
	 * Checks if there are any enqueued messages
	 * @return true if there are enqueued messages, false otherwise
	 */
	public boolean hasMessage() {
		synchronized (queue) {
			return !queue.isEmpty();
		}
	}
}
