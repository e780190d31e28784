/*
 * Maps int keys to Object values with a power-of-two array of singly linked chains, and each entry
 * also carries a type byte. set, get, has and delete all find the bucket through indexFor.
 * indexFor masks the key with length-1, so it needs a power-of-two table length to reach every
 * slot. New entries go to the head of their chain; once size reaches threshold the table doubles
 * and transfer relinks every entry into the new array. HashIterator walks the table from the last
 * slot down, and modCount counts structural changes. Subclasses can supply their own arrays and
 * entries through createEntries and createEntry.
 */
package com.syvino.mobile.util;

public class FastMap
	{
	/**
	 * A chain link whose key is fixed once made, while its value can be swapped in place by set
	 * and putForCreate.
	 */
	public class Entry
		{
		public final byte type;
		public final int key;
		public Object value;
		Entry next;

		Entry(byte type, int key, Object value, Entry next)
			{
			this.type = type;
			this.value = value;
			this.next = next;
			this.key = key;
			}

		/**
		 * The hash is the raw key, matching how indexFor places entries.
		 */
		public int hashCode()
			{ return key; }

		public String toString()
			{ return key + "=" + value; }
		}



	/**
	 * Visits slots from the highest index down and each chain from head to tail; next always holds
	 * the entry the following call returns, or null when the walk is done.
	 */
	public class HashIterator
		{
		Entry current;     // current entry
		Entry next;			// next entry
		int expectedModCount;
		int index;			   // current slot 

		public HashIterator() 
			{
			expectedModCount = modCount;
			Entry[] t = table;
			int i = t.length;
			Entry n = null;
			// With an empty map the scan is skipped, so next stays null and index stays at the
			// table length.
			if(size != 0) // advance to first entry
				{ 
				while (i > 0 && (n = t[--i]) == null);
				}
			next = n;
			index = i;
			}

		public boolean hasNext() 
			{
			return next != null;
			}

		/**
		 * Returns the pending entry, then moves next to its chain successor or, at a chain end,
		 * down to the next non-null slot; index ends at the slot next came from.
		 */
		Entry nextEntry() 
			{
			Entry e = next;
			Entry n = e.next;
			Entry[] t = table;
			int i = index;
			while(n == null && i > 0)
				n = t[--i];
			index = i;
			next = n;
			return current = e;
			}

		public Entry next()
			{
			return nextEntry();
			}

		/**
		 * Removes the last returned entry by key through the map; nextEntry has already moved past
		 * it, so the walk goes on from there. A second call without next throws
		 * NullPointerException, because current was cleared.
		 */
		public void remove() 
			{
			int k = current.key;
			current = null;
			FastMap.this.removeEntryForKey(k);
			expectedModCount = modCount;
			}

		} // end public class HashIterator



	/**
	 * Largest table length; resize stops growing at this size.
	 */
	private static final int MAXIMUM_CAPACITY = 1 << 30;
	protected static final int DEFAULT_INITIAL_CAPACITY = 16;
	/**
	 * A percentage, used as newCapacity * loadFactor / 100, so 75 means three quarters full.
	 */
	protected static final int DEFAULT_LOAD_FACTOR = 75;
	/**
	 * Its length must stay a power of two for indexFor to reach every slot.
	 */
	protected Entry[] table;
	private int modCount;
	protected int size;
	protected int loadFactor = DEFAULT_LOAD_FACTOR;
	protected int threshold;

	/**
	 * All table allocation in this class goes through this hook, so a subclass can override it.
	 */
	protected Entry[] createEntries(int len)
		{
		return new Entry[len];
		}

	/**
	 * All entry creation in this class goes through this hook, so a subclass can supply its own
	 * Entry objects.
	 */
	protected Entry createEntry(byte type, int key, Object value, Entry next)
		{
		return new Entry(type, key, value, next);
		}

	public FastMap()
		{
		this(DEFAULT_INITIAL_CAPACITY);
		}

	/**
	 * initialCapacity should be a power of two; with 12 the mask is 11, and slots such as 4 can
	 * never be reached.
	 */
	public FastMap(int initialCapacity)
		{
		threshold = initialCapacity * DEFAULT_LOAD_FACTOR;
		table = createEntries(initialCapacity);
		}

	public int size()
		{
		return size;
		}

	public boolean has(int key)
		{
		int i = indexFor(key, table.length);
		for(Entry e = table[i]; e != null; e = e.next)
			{
			if(e.key == key)
				return true;
			}
		return false;
		}

	public Object get(int key)
		{
		int i = indexFor(key, table.length);
		for(Entry e = table[i]; e != null; e = e.next)
			{
			if(e.key == key)
				return e.value;
			}
		return null;
		}

	/**
	 * Stores the entry with type 0.
	 */
	public Object set(int key, Object value)
		{ return set((byte) 0, key, value); }

	/**
	 * A null value means delete: the key's entry is removed and its old value returned. Otherwise
	 * an existing key keeps its entry and type and only gets the new value, while a new key is
	 * pushed onto its chain head. Returns the previous value or null.
	 */
	public Object set(byte type, int key, Object value)
		{
		Object oldValue = null;
		if(value != null)
			{
			int i = indexFor(key, table.length);

			for(Entry e = table[i]; e != null; e = e.next)
				{
				if(e.key == key)
					{
					oldValue = e.value;
					e.value = value;
					return oldValue;
					}
				}

			// Only new entries count as structural changes; replacing a value leaves modCount
			// alone.
			modCount++;
			Entry next = table[i];
			table[i] = createEntry(type, key, value, next);

			// Compares the size before the increment, so with threshold 12 the insert that makes
			// size 13 triggers doubling.
			if(size++ >= threshold)
				resize(2 * table.length);
			}
		else
			{
			Entry e = removeEntryForKey(key);
			if(e != null)
				oldValue = e.value;
			}
		return oldValue;
		}

	public Object delete(int key)
		{
		Entry e = removeEntryForKey(key);
		return (e == null ? null : e.value);
		}

	/**
	 * The table keeps its current length; only the slots are emptied.
	 */
	public void clear()
		{
		modCount++;
		Entry[] tab = table;
		for(int i = 0; i < tab.length; i++)
			tab[i] = null;
		size = 0;
		}

	/**
	 * Grows once up front when m alone would pass threshold, sizing for m's count at the load
	 * factor. For example, 100 keys at 75 give target 134, so a 16-slot table doubles to 256.
	 * Entries are then added with set, which overwrites existing keys and stores every type as 0.
	 */
	public void putAll(FastMap m)
		{
		int numKeysToBeAdded = m.size();
		if(numKeysToBeAdded == 0)
			return;

		if(numKeysToBeAdded > threshold)
			{
			int targetCapacity = (numKeysToBeAdded * 100 / loadFactor) + 1;
			if(targetCapacity > MAXIMUM_CAPACITY)
				targetCapacity = MAXIMUM_CAPACITY;
			int newCapacity = table.length;
			while(newCapacity < targetCapacity)
				newCapacity <<= 1;
			if(newCapacity > table.length)
				resize(newCapacity);
			}

		for(HashIterator i = m.itr(); i.hasNext();)
			{
			Entry e = i.next();
			set(e.key, e.value);
			}
		}

	/**
	 * Builds a copy with the same table length and each entry's type, through putForCreate, which
	 * never resizes or touches modCount. The copy's threshold comes from the default constructor,
	 * and value objects are shared, not copied.
	 */
	public FastMap duplicate()
		{
		FastMap result = new FastMap();
		// The same length keeps every key at the same slot index as in this map.
		result.table = createEntries(table.length);
		result.modCount = 0;
		result.size = 0;

		for(HashIterator i = itr(); i.hasNext();)
			{
			Entry e = i.next();
			result.putForCreate(e.type, e.key, e.value);
			}
		return result;
		}

	/**
	 * Adds every entry to map with set, so type bytes become 0 and keys already in map are
	 * overwritten; returns map for chaining.
	 */
	public FastMap copy_into(FastMap map)
		{
		for(HashIterator i = itr(); i.hasNext();)
			{
			Entry e = i.next();
			map.set(e.key, e.value);
			}
		return map;
		}

	/**
	 * The insert used while building a copy: it replaces the value on a repeated key, or else
	 * pushes a new head entry.
	 */
	protected void putForCreate(byte type, int key, Object value)
		{
		int i = indexFor(key, table.length);
		for(Entry e = table[i]; e != null; e = e.next)
			{
			if(e.key == key)
				{ e.value = value; return; }
			}
		table[i] = createEntry(type, key, value, table[i]);
		size++;
		}

	/**
	 * Unlinks the entry with this key from its chain and returns it, or returns null when the key
	 * is absent. prev starts equal to e so the head case can be told apart from a later link.
	 */
	Entry removeEntryForKey(int key)
		{
		int i = indexFor(key, table.length);
		Entry prev = table[i];
		Entry e = prev;

		while(e != null)
			{
			Entry next = e.next;
			if(e.key == key)
				{
				modCount++;
				size--;
				if(prev == e)
					table[i] = next;
				else
					prev.next = next;
				break;
				}
			prev = e;
			e = next;
			}

		return e;
		}

	/**
	 * Keeps the low bits: key 37 with length 16 gives 37 & 15 = 5, and negative keys also land in
	 * range because the mask is non-negative.
	 */
	static int indexFor(int h, int length)
		{
		return h & (length - 1);
		}

	/**
	 * Resizes to exactly newCapacity when threshold is below it, so newCapacity must be a power of
	 * two.
	 */
	public void ensureCapacity(int newCapacity)
		{
		if(threshold < newCapacity)
			resize(newCapacity);
		}

	/**
	 * At the maximum length the table stays as it is, and threshold is raised so set stops asking
	 * to grow.
	 */
	void resize(int newCapacity)
		{
		Entry[] oldTable = table;
		if(oldTable.length == MAXIMUM_CAPACITY)
			{
			threshold = Integer.MAX_VALUE;
			}
		else
			{
			Entry[] newTable = createEntries(newCapacity);

			transfer(newTable);
			table = newTable;
			// For 32 slots at 75 this gives 24.
			threshold = newCapacity * loadFactor / 100;
			}
		}

	// Transfers all entries from current table to newTable.
	void transfer(Entry[] newTable)
		{
		Entry[] src = table;
		int newCapacity = newTable.length;
		for(int j = 0; j < src.length; j++)
			{
			Entry e = src[j];
			if(e != null)
				{
				// The old table is emptied as it is read, so it holds no links once resize swaps
				// in newTable.
				src[j] = null;
				do
					{
					Entry next = e.next;
					// Each node is pushed onto the head of its new chain, so nodes that share a
					// slot end up in reverse order.
					int i = indexFor(e.key, newCapacity);
					e.next = newTable[i];
					newTable[i] = e;
					e = next;
					}
				while(e != null);
				}
			}
		}

	/**
	 * Each call starts a fresh walk from the top slot.
	 */
	public HashIterator itr()
		{
		return new HashIterator();
		}

	}
