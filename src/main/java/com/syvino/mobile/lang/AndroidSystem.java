/*
 * Static, process-wide string properties and object attributes kept in two Hashtables, plus a
 * quiet close for database cursors and databases.
 */
package com.syvino.mobile.lang;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Hashtable;

public class AndroidSystem {
	
	/**
	 * Hashtable rejects null keys and values, so a null name or value throws NullPointerException.
	 */
	private static final Hashtable properties = new Hashtable();
	private static final Hashtable attribute = new Hashtable();
	
	/**
	 * Closes only a Cursor or SQLiteDatabase; other objects and null are ignored, and any close
	 * failure is swallowed.
	 */
	public static void close(Object o) {
		try {
			if (o != null) {
				if (o instanceof Cursor) {
					((Cursor) o).close();
				} else 
				if (o instanceof SQLiteDatabase) {
					((SQLiteDatabase) o).close();
				}
			}
		} catch (Exception ex) {
		}
	}
	
	public static Object getAttribute(String name) {
		return attribute.get(name);
	}
	
	public static String getProperty(String name) {
		return (String) properties.get(name);
	}
	
	public static String getProperty(String property, String fallback) {
		String s = (String) properties.get(property);
		return s != null ? s : fallback;
	}
	
	public static Object setAttribute(String name, Object value) {
		return attribute.put(name, value);
	}
	
	public static String setProperty(String name, String value) {
		return (String) properties.put(name, value);
	}
}
