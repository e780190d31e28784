/*
 * One pending schedule held by TimeKeeper: its due time, target, message number, queue and user
 * object, plus an id taken from a class-wide counter that starts at 1.
 */
package com.syvino.mobile.util;

import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.msmq.MessageQueue;

class TimeKeeperEntry
	{
	static int ID_GEN = 1;
	/**
	 * Each new entry takes the next counter value, so ids run 1, 2, 3 across all entries.
	 */
	int id = ID_GEN++;
	/**
	 * The absolute due time in milliseconds; updateSchedule changes it only after taking the entry
	 * out of the list.
	 */
	long time;
	IDispatchable dispatchable;
	int msg;
	MessageQueue queue;
	Object user;

	TimeKeeperEntry(long time, IDispatchable dispatchable, int msg, MessageQueue queue, Object user)
		{
		this.time = time;
		this.dispatchable = dispatchable;
		this.msg = msg;
		this.queue = queue;
		this.user = user;
		}

	}
