/*
 * Extends java.util.Hashtable into an int-keyed property store, wrapping each int key in an EKey
 * and keeping every value as a String. The typed setters store booleans as "1" or "0" and numbers
 * as decimal text. The typed getters parse the text back through System2 with a default supplied
 * by the caller. readObject and writeObject move the table through data streams as a count
 * followed by pairs of an int key and a UTF value.
 */
package com.syvino.mobile.util;

import com.syvino.mobile.lang.System2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Hashtable2 extends Hashtable implements Properties3
	{
	public Hashtable2()
		{
		}

	public Hashtable2(int size)
		{
		super(size);
		}

	/**
	 * Stores "1" for true and "0" for false, which is what the boolean getProperty reads back.
	 */
	public synchronized void setProperty(int key, boolean value)
		{
		put(new EKey(key), String.valueOf(value ? 1 : 0));
		}

	public synchronized void setProperty(int key, int value)
		{
		put(new EKey(key), String.valueOf(value));
		}

	public synchronized void setProperty(int key, long value)
		{
		put(new EKey(key), String.valueOf(value));
		}

	/**
	 * A null value is stored as an empty string, since Hashtable refuses null values.
	 */
	public synchronized void setProperty(int key, String value)
		{
		put(new EKey(key), value == null ? "" : value);
		}

	public synchronized String getProperty(int key)
		{
		// Returns null when the key is absent.
		return(String) get(new EKey(key));
		}

	public synchronized String getProperty(int key, String default_value)
		{
		String string_value = (String) get(new EKey(key));
		return string_value != null ? string_value : default_value;
		}

	public synchronized int getProperty(int key, int default_value)
		{
		return System2.parseInt((String) get(new EKey(key)), default_value);
		}

	public synchronized long getProperty(int key, long default_value)
		{
		return System2.parseLong((String) get(new EKey(key)), default_value);
		}

	/**
	 * Reads the key through the int getter with -1 as the fallback: a result of 1 gives true, -1
	 * gives default_value, and any other number gives false.
	 */
	public synchronized boolean getProperty(int key, boolean default_value)
		{
		int int_value = getProperty(key, -1);
		return int_value != -1 ? int_value == 1 : default_value;
		}

	public void removeProperty(int key)
		{
		super.remove(new EKey(key));
		}

	public synchronized void remove(int key)
		{
		super.remove(new EKey(key));
		}

	public synchronized boolean containsKey(int key)
		{
		return super.containsKey(new EKey(key));
		}

	/**
	 * Goes by System2.notEmpty on the stored string, not by key presence alone, so an empty string
	 * stored from a null value is judged by that check.
	 */
	public synchronized boolean containsProperty(int key)
		{
		String property = getProperty(key);
		return System2.notEmpty(property);
		}


	/**
	 * Puts every entry into object, or into a new Hashtable2 when object is null, reusing the same
	 * key objects. Matching keys in object are overwritten and its other keys are kept. Returns
	 * the target.
	 */
	public Hashtable2 copy(Hashtable2 object)
		{
		if(object == null)
			object = new Hashtable2();
		Enumeration en = keys();
		while(en.hasMoreElements())
			{
			EKey key = (EKey) en.nextElement();
			object.put(key, get(key));
			}
		return object;
		}

	/**
	 * Adds count entries, each read as an int key followed by a UTF string, which is the layout
	 * writeObject produces; existing entries stay unless a key repeats.
	 */
	public void readObject(DataInputStream in)
		throws
			IOException
		{
		int count = in.readInt();
		for(int i = 0; i < count; i++)
			{
			put(new EKey(in.readInt()), in.readUTF());
			}
		}

	/**
	 * Writes size first so readObject knows how many pairs follow; the cast assumes every key is
	 * an EKey.
	 */
	public void writeObject(DataOutputStream out)
		throws
			IOException
		{
		out.writeInt(size());
		Enumeration en = keys();
		while(en.hasMoreElements())
			{
			EKey key = (EKey) en.nextElement();
			String value = (String) get(key);
			out.writeInt(key.key);
			out.writeUTF(value);
			}
		}

	}
