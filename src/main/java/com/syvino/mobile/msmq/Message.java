package com.syvino.mobile.msmq;

import com.syvino.mobile.lang.IDispatchable;

/**
 * The Message class
 */
public class Message {
	/**
	 * Message code
	 */
	public int msg;
	/**
	 * First integer parameter
	 */
	public int n1;
	/**
	 * Second integer parameter
	 */
	public int n2;
	/**
	 * Third integer parameter
	 */
	public int n3;
	/**
	 * First object parameter
	 */
	public Object o1;
	/**
	 * Second object parameter
	 */
	public Object o2;
	/**
	 * Third object parameter
	 */
	public Object o3;
	/**
	 * The message call back
	 */
	public IDispatchable dispatchable;
	/**
	 * The return value of source message
	 */
    public int return_value;
    /**
     * Notified flag to mark callback was invoked
     */
    public boolean notified;
    /**
     * Set only for pooled messages, so notify and dispatch return each one to the pool once.
     */
    boolean posted;
    
    /**
     * Stack of the sending thread, captured on send or post and printed if the loop fails on this
     * message.
     */
    public StackTraceElement[] elements;

	/**
	 * The default message constructor
	 */
	public Message() {
	}

	/**
	 * Creates a default message
	 * @param msg Message code
	 * @param n1 First integer parameter
	 * @param n2 Second integer parameter
	 * @param n3 Third integer parameter
	 * @param o1 First object parameter
	 * @param o2 Second object parameter
	 * @param o3 Third object parameter
	 */
	public Message(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		// The call back stays null, so the loop handles this message by its code alone.
		this.msg = msg;
		this.n1 = n1;
		this.n2 = n2;
		this.n3 = n3;
		this.o1 = o1;
		this.o2 = o2;
		this.o3 = o3;
	}

	/**
	 * Creates a message from an iDispatchable interface
	 * @param dispatchable Message call back
	 * @param msg Message code
	 * @param n1 First integer parameter
	 * @param n2 Second integer parameter
	 * @param n3 Third integer parameter
	 * @param o1 First object parameter
	 * @param o2 Second object parameter
	 * @param o3 Third object parameter
	 */
	public Message(IDispatchable dispatchable, int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		this.dispatchable = dispatchable;
		this.msg = msg;
		this.n1 = n1;
		this.n2 = n2;
		this.n3 = n3;
		this.o1 = o1;
		this.o2 = o2;
		this.o3 = o3;
	}
	
	/**
	 * Set the message parameters from a message
	 * @param dispatchable Message call back
	 * @param msg Message code
	 * @param n1 First integer parameter
	 * @param n2 Second integer parameter
	 * @param n3 Third integer parameter
	 * @param o1 First object parameter
	 * @param o2 Second object parameter
	 * @param o3 Third object parameter
	 */
	public void set(IDispatchable dispatchable, int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
		this.dispatchable = dispatchable;
		this.msg = msg;
		this.n1 = n1;
		this.n2 = n2;
		this.n3 = n3;
		this.o1 = o1;
		this.o2 = o2;
		this.o3 = o3;
	}
}
