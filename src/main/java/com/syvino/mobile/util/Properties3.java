/*
 * Contract for int-keyed properties, with typed getters that take a default, removal and clearing,
 * plus Persistable's stream methods; Hashtable2 implements it.
 */
package com.syvino.mobile.util;

public interface Properties3 extends Persistable
	{
	void setProperty   (int key, int value);
	void setProperty   (int key, long value);
	void setProperty   (int key, String value);

	String getProperty (int key);
	String getProperty (int key, String default_value);
	int    getProperty (int key, int    default_value);
	long   getProperty (int key, long   default_value);
	boolean getProperty(int key, boolean default_value);
	boolean containsProperty(int key);

	void removeProperty(int key);

	void clear();
	
	}
