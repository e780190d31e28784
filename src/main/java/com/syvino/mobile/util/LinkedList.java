/*
 * A doubly linked ring around a header sentinel, used as a FIFO queue: add appends before the
 * header, while get and peek work on header.next. On an empty list the header links to itself, so
 * get returns null through remove(header) and peek returns the header's null element. ListItr
 * walks forward by count and can replace, insert and remove elements at its position.
 */
package com.syvino.mobile.util;

public class LinkedList
	{
	private transient Entry header = new Entry(null);
	private transient Entry tail;

	private transient Entry iter;

	private transient int size = 0;

	public LinkedList()
		{
		// The self links make the empty ring, so inserts and removes need no null checks.
		header.next = header.previous = header;
		}

	public boolean isEmpty()
		{
		return size == 0;
		}

	public int size()
		{
		return size;
		}

	public void add(Object s)
		{
		addBefore(s, header);
		}

	public Object get()
		{
		return remove(header.next);
		}

	public Object peek()
		{
		return header.next.element;
		}

	/**
	 * Removes only the first entry whose element equals o; o must not be null, since equals is
	 * called on it.
	 */
	public boolean remove(Object o)
		{
		for(Entry e = header.next; e != header; e = e.next)
			{
			if(o.equals(e.element))
				{
				remove(e);
				return true;
				}
			}
		return false;
		}

	/**
	 * The links and element of each node are nulled, so the dropped nodes no longer hold the
	 * removed elements.
	 */
	public void clear()
		{
		Entry e = header.next;
		while(e != header)
			{
			Entry next = e.next;
			e.previous = null;
			e.next = null;
			e.element = null;
			e = next;
			}
		header.next = header.previous = header;
		size = 0;
		}

	public ListItr iterate()
		{
		return new ListItr();
		}

	/**
	 * Returns null for the header, so get on an empty list gives null and leaves the ring intact;
	 * a stored null element also comes back as null.
	 */
	private Object remove(Entry e)
		{
		if(e == header)
			return null;

		Object result = e.element;

		e.previous.next = e.next;
		e.next.previous = e.previous;
		e.previous = null;
		e.next = null;
		e.element = null;
		size--;

		return result;
		}

	/**
	 * Links the new node between entry.previous and entry; with the header as entry this appends
	 * at the tail.
	 */
	private Entry addBefore(Object e, Entry entry)
		{
		Entry newEntry = new Entry(e, entry, entry.previous);
		newEntry.previous.next = newEntry;
		newEntry.next.previous = newEntry;
		size++;
        return newEntry;
		}

	public class ListItr
		{
		private Entry lastReturned = header;
		private Entry next;
		private int nextIndex;

		ListItr()
			{
			next = header.next;
			}

		/**
		 * Ends by count rather than by reaching the header, so nextIndex must stay in step with
		 * size through add and remove.
		 */
		public boolean hasNext()
			{
			return nextIndex != size;
			}

		public Object next()
			{
			lastReturned = next;
			next = next.next;
			nextIndex++;
			return lastReturned.element;
			}

		/**
		 * Unlinks the node last returned; nextIndex drops by one because that node was already
		 * counted. Resetting lastReturned to the header makes a second call throw, since
		 * remove(header) gives null.
		 */
		public void remove()
			{
			Entry lastNext = lastReturned.next;
            if (LinkedList.this.remove(lastReturned) == null)
				throw new IllegalStateException();
			if(next == lastReturned)
				next = lastNext;
			else
				nextIndex--;
			lastReturned = header;
			}

		/**
		 * Replaces the element of the node last returned by next; it throws after add or remove.
		 */
		public void set(Object e)
			{
			if(lastReturned == header)
				throw new IllegalStateException();
			lastReturned.element = e;
			}

		/**
		 * Inserts before next, which is right after the last returned node, and counts the new
		 * node as passed so hasNext still stops at the end.
		 */
		public void add(Object e)
			{
			lastReturned = header;
			addBefore(e, next);
			nextIndex++;
			}

		}

	}
