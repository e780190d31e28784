/*
 * Runs one background thread that delivers scheduled messages: callers add entries due at an
 * absolute time in milliseconds, and the thread posts each one to its MessageQueue once that time
 * has passed. The schedules list is kept sorted by time, so the thread only checks the head. Every
 * change takes the list's lock and calls notifyAll, so a waiting thread rechecks its wait. invoke
 * is the entry point: one message runs the loop and another stops it.
 */
package com.syvino.mobile.util;

import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.System2;
import com.syvino.mobile.msmq.MessageQueue;

public class TimeKeeper implements IDispatchable
	{
	/**
	 * The shared instance, built by the first call to initializeClass.
	 */
	protected static  TimeKeeper KEEPER;

	public static void initializeClass()
		{
		if(KEEPER == null)
			KEEPER = new TimeKeeper();
		}

	private static final int THREAD_ID_TIME_KEEPER = 10;
	private static final int DEACTIVATION_ID_TIME_KEEPER = 11;
	private boolean running;
	private final LinkedList schedules = new LinkedList();

	public TimeKeeper()
		{
		// Hands this object to System2.startThread under the two ids, then registers it as the
		// "time-keeper" attribute.
		System2.startThread("time-keeper", this, THREAD_ID_TIME_KEEPER, null, 0, DEACTIVATION_ID_TIME_KEEPER);

		System2.setAttribute("time-keeper", this);
		}

	/**
	 * Adds a schedule due at the absolute time schedule and returns the id that updateSchedule and
	 * removeSchedule(long) look up.
	 */
	public int addSchedule(long schedule, IDispatchable dispatchable, int msg, MessageQueue queue, Object user)
		{
		synchronized(schedules)
			{
			try
				{
				TimeKeeperEntry tke = new TimeKeeperEntry(schedule, dispatchable, msg, queue, user);
				insert(tke);
				return tke.id;
				}
			finally
				{
				// Wakes the worker so it recomputes its wait against a possibly earlier head.
				schedules.notifyAll();
				}
			}
		}

	/**
	 * Puts the entry before the first one that is not due earlier, so the list stays in time order.
	 */
	private void insert(TimeKeeperEntry tke)
		{
		LinkedList.ListItr itr = schedules.iterate();
		while(itr.hasNext())
			{
			TimeKeeperEntry e = (TimeKeeperEntry) itr.next();
			if(e.time < tke.time)
				continue;
			// The new entry takes the found node's place and the found entry is re-added right
			// after it, so a new entry goes ahead of any entry with the same time.
			itr.set(tke);
			itr.add(e);
			return;
			}
		// No entry is due at or after tke's time, so it goes at the end.
		schedules.add(tke);
		}

	/**
	 * Returns false when no entry has this id.
	 */
	public boolean updateSchedule(long id, long time)
		{
		synchronized(schedules)
			{
			try
				{
				for(LinkedList.ListItr itr = schedules.iterate(); itr.hasNext();)
					{
					TimeKeeperEntry e = (TimeKeeperEntry) itr.next();
					if(e.id == id)
						{
						// The entry is taken out and put back where its new time belongs, so list
						// order holds.
						itr.remove();
						e.time = time;
						insert(e);
						return true;
						}
					}
				return false;
				}
			finally
				{
				schedules.notifyAll();
				}
			}
		}

	public void removeSchedule(long id)
		{
		synchronized(schedules)
			{
			try
				{
				for(LinkedList.ListItr itr = schedules.iterate(); itr.hasNext();)
					{
					TimeKeeperEntry e = (TimeKeeperEntry) itr.next();
					if(e.id == id)
						{
						itr.remove();
						return;
						}
					}

				}
			finally
				{
				schedules.notifyAll();
				}
			}
		}

	/**
	 * Matches on exact time, the same dispatchable object and msg; only the first match is
	 * removed.
	 */
	public void removeSchedule(long schedule, IDispatchable dispatchable, int msg)
		{
		synchronized(schedules)
			{
			try
				{
				for(LinkedList.ListItr itr = schedules.iterate(); itr.hasNext();)
					{
					TimeKeeperEntry e = (TimeKeeperEntry) itr.next();
					if(e.time == schedule && e.dispatchable == dispatchable && e.msg == msg)
						{
						itr.remove();
						return;
						}
					}

				}
			finally
				{
				schedules.notifyAll();
				}
			}
		}

	/**
	 * Message 1000000 runs the schedule loop on the calling thread; 1000001 clears running and
	 * passes schedules to System2.bump.
	 */
	public int invoke(int msg, int d1, int d2, int d3, Object d4, Object d5, Object d6)
		{
		switch(msg)
			{
			case 1000000: // thread start
				time_keeper();
				break;

			case 1000001: // thread deactivation
				running = false;
				System2.bump(schedules);
				break;
			}
		return 0;
		}

	/**
	 * On each pass, under the lock, a due head is taken off the list, and otherwise the thread
	 * waits until the head's time. The due entry is posted after the lock is released, so posting
	 * never holds up add, update or remove calls.
	 */
	private void time_keeper()
		{
		TimeKeeperEntry entry;
		long sleep;

		running = true;
		entry = null;

		while(running)
			{
			synchronized(schedules)
				{
				if(schedules.size() > 0)
					{
					TimeKeeperEntry e = (TimeKeeperEntry) schedules.peek();
					sleep = e.time;
					if(e.time <= System.currentTimeMillis())
						{
						schedules.remove(e);
						entry = e;
						}
					}
				else
					{ sleep = 0; }

				long current = System.currentTimeMillis();
				// sleep holds the head's due time, not a duration, and 0 marks an empty list; a
				// due head takes the yield branch so its entry is posted right away.
				if(sleep == 0 || sleep > System.currentTimeMillis())
					{
					// For a head due at now+500 this asks System2.wait for about 500 ms; an empty
					// list passes 0.
					long millis = Math.max(sleep - current, 0);
					System2.wait(schedules, millis);
					}
				else
					Thread.yield();
				}

			if(entry != null && entry.time <= System.currentTimeMillis())
				{
				// deliver the due schedule as a timed message
				entry.queue.postMessage(entry.dispatchable, 90007, entry.msg, 0, 0, entry.user, null, null);
				entry = null;
				}

			}

		}

	}
