/*
 * Recycles objects in a queue capped at max, with all access locked on the pool list. get hands
 * out a pooled object whatever class c names, and only creates a new one through System2 when the
 * pool is empty. ret keeps an object only while fewer than max are pooled.
 */
package com.syvino.mobile.util;

import com.syvino.mobile.lang.System2;

public class ObjectPool
	{

	/** The pool we handle. */
	protected final LinkedList pool = new LinkedList();

	/** Maximum pool size. */
	protected int max;

	public ObjectPool(int max)
		{
		this.max = max;
		}

	public Object get(Class c)
		{
		synchronized(pool)
			{
			return pool.isEmpty() ? System2.newInstance(c) : pool.get();
			}
		}

	public void ret(Object o)
		{
		synchronized(pool)
			{
			if(pool.size() < max)
				pool.add(o);
			}
		}

	public void clear()
		{
		synchronized(pool)
			{ pool.clear(); }
		}

	}
