/*
 * Static helpers for shared settings, threads, parsing and resource cleanup. properties and
 * attribute are process-wide Hashtable maps for string settings and arbitrary objects. The
 * startThread overloads run an IDispatchable through a ThreadTask on a minimum-priority thread,
 * and one overload also records the listener in threads so that shutdown can later call each one
 * with its stored value. The parse and conversion helpers return a fallback instead of throwing.
 */
package com.fentabex.ringemail.ui.laac;

import com.syvino.mobile.io.ISocket;
import com.syvino.mobile.lang.CreateObjectException;
import com.syvino.mobile.lang.IDispatchable;
import com.syvino.mobile.lang.ThreadTask;
import com.syvino.mobile.rms.IRecordStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public class System2 {
	/**
	 * Hashtable methods are synchronized, and they reject null keys and values.
	 */
	private static Hashtable properties = new Hashtable();
	private static Hashtable attribute = new Hashtable();
	
	/**
	 * The fallback is returned only when the key has no entry.
	 */
	public static String getProperty(String property, String defaullt) {
		String tmp = (String)properties.get(property);
		if (tmp != null) return tmp;
		else return defaullt;
	}

	public static String getProperty(String name) {
		return (String)properties.get(name);
	}
	/**
	 * Returns the previous value for the name, or null if there was none.
	 */
	public static String setProperty(String name, String value) {
		return (String)properties.put(name, value);
	}

	public static Object setAttribute(String name, Object attr) {
		return attribute.put(name, attr);
	}
	
	public static Object getAttribute(String name) {
		return attribute.get(name);
	}

	public static Thread startThread(
			String name, IDispatchable listener, int thread_id, Object param) {
		// Passes the caller's own priority down, but the next overload ignores it.
		return System2.startThread(
				name, listener, thread_id, param, Thread.currentThread().getPriority());
	}

	public static Thread startThread(
			String name, IDispatchable listener, int thread_id, Object param, int priority) {
        Thread thread = new Thread(new ThreadTask(listener, 1000000, thread_id, param), name);
        // The requested priority is ignored; threads always run at minimum priority
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return thread;
	}

	public static Thread startThread(
			String name, IDispatchable listener, int thread_id, Object param, int priority, int deactivation) {
		// This adjusts the local priority only; the thread below never uses it.
		if (priority == 0) priority = Thread.currentThread().getPriority();
        Thread thread = new Thread(new ThreadTask(listener, 1000000, thread_id, param), name);
        // The requested priority is ignored; threads always run at minimum priority
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        // The listener is registered after the thread starts, so shutdown can only reach it once
        // this line has run.
        System2.registerDeactivation(listener, deactivation);
        return thread;
	}

	public static void registerDeactivation(IDispatchable listener, int deactivation) {
		// Registering the same listener again replaces its stored value.
		threads.put(listener, new Integer(deactivation));
	}

	protected static Hashtable threads = new Hashtable();
	public static void shutdown(boolean yield) {
		// Every registered listener receives message 1000001, with its registered value as the
		// first attribute.
		Enumeration en = threads.keys();
		while (en.hasMoreElements()) {
			IDispatchable thread = (IDispatchable)en.nextElement();
			thread.invoke(1000001, 
					((Integer)threads.get(thread)).intValue(), 0, 0, null, null, null);
		}
	}

	public static void yield() {
	}

	/**
	 * Any failure to create the instance, such as a missing no-argument constructor, becomes a
	 * CreateObjectException carrying the class name.
	 */
	public static Object newInstance(Class cz) {
		try {
			return cz.newInstance();
		} catch (Exception e) {
			throw new CreateObjectException(cz.getName());
		}
	}

	public static Object newInstance(String className) {
		try {
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new CreateObjectException(className);
		}
	}
	
	/**
	 * Returns true after a notify or when the timeout expires, since both look the same here, and
	 * false only if interrupted. A timeout of 0 waits until notified.
	 */
	public static boolean wait(Object lock, long timeout) {
		synchronized (lock) {
			try {
				lock.wait(timeout);
				return true;
			} catch (InterruptedException ex) { return false; }
		}
	}
	
	/**
	 * Blocks until the thread ends; false means the wait was interrupted.
	 */
	public static boolean join(Thread thread) {
		boolean status = false;
		try {
			thread.join();
			status = true;
		} catch (InterruptedException e) {}
		return status;
	}

	/**
	 * Copies into a new zeroed array: expanding {1,2,3} to 5 gives {1,2,3,0,0}. A newsize smaller
	 * than the array's length makes arraycopy throw.
	 */
	public static int[] expand(int[] array, int newsize) {
		int[] tmp = new int[newsize];
		System.arraycopy(array, 0, tmp, 0, array.length);
		return tmp;
	}

	public static char[] expand(char[] array, int newsize) {
		char[] tmp = new char[newsize];
		System.arraycopy(array, 0, tmp, 0, array.length);
		return tmp;
	}
	
	/**
	 * Any failure, including an unknown charset name, falls back to the platform default charset.
	 */
	public static String createString(byte[] bytes, String charset) {
		String str = null;
		try {
			str = new String(bytes, charset);
		} catch (Throwable tbl) {
			str = new String(bytes);
		}
		return str;
	}

	/**
	 * Only streams and IRecordStore are closed; other objects and null are ignored, and an
	 * IOException from close is dropped.
	 */
	public static void close(Object st) {
		try {
			if (st != null) {
				if (st instanceof InputStream)
					((InputStream)st).close();
				else if (st instanceof OutputStream)
					((OutputStream)st).close();
				else if (st instanceof IRecordStore)
					((IRecordStore)st).close();
			}
		} catch (IOException e) {}
	}
	
	public static boolean not_empty(String in) {
		return ( null != in ) && ( !"".equals(in) );
	}

	public static boolean notEmpty(String in) {
		return not_empty(in);
	}

	/**
	 * A leading '+' is removed first, so "+12" gives 12. Null or bad input returns defaultValue,
	 * because every Throwable is caught.
	 */
	public static int parseInt(String param, int defaultValue) {
		int value = defaultValue;
		try {
			value = Integer.parseInt((param.startsWith("+"))?param.substring(1):param);
		} catch (Throwable e) {}
		return value;
	}

	public static long parseLong(String param, long defaultValue) {
		long value = defaultValue;
		try {
			value = Long.parseLong((param.startsWith("+"))?param.substring(1):param);
		} catch (Throwable e) {}
		return value;
	}

	/**
	 * Reads bare hex digits only: "1F" gives 31, while "0x1F" logs a stack trace and returns
	 * defaultValue.
	 */
	public static int parseHex(String param, int defaultValue) {
		int value = defaultValue;
		try {
			value = Integer.parseInt(param, 16);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return value;
	}

    /**
     * Exact match only, so "TRUE" and null both give false.
     */
    public static boolean parseBoolean(String param) {
        return "true".equals(param);
    }

	
	public static byte[] getBytes(String str, String charset) {
		byte[] bytes;
		try {
			bytes = str.getBytes(charset);
		} catch (UnsupportedEncodingException enc) {
			bytes = str.getBytes();
		}
		return bytes;
	}
	
	/**
	 * Wakes every thread blocked in wait on the same object.
	 */
	public static void bump(Object obj) {
        synchronized (obj) {
            obj.notifyAll();
        }
	}

    /**
     * Returns false if setting the option throws anything, which tells the caller the option is
     * not supported.
     */
    public static boolean setSocketOption(com.syvino.mobile.io.ISocket socket, byte attr, int value) {
        boolean support = true;
        try {
            socket.setSocketOption(attr, value);
        } catch (Throwable th) {
            support = false;
        }
        return support;
    }

}
