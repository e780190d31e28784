/*
 * Static helpers shared across the program: process-wide property and attribute maps, thread
 * start-up and shutdown messaging, reflective instantiation, lenient parsing, encoding conversion,
 * closing of streams, record stores and sockets, and socket option access. Targets started with a
 * deactivation value are kept in the threads map, so shutdown() can later send each one its stop
 * message. The parsing, closing and socket-option helpers swallow failures, returning a fallback
 * where they return anything.
 */
package com.syvino.mobile.lang;

import com.syvino.mobile.io.ISocket;
import com.syvino.mobile.rms.IRecordStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public class System2 {
	
	/**
	 * Hashtable rejects null keys and values, so getProperty or setProperty with null throws
	 * NullPointerException.
	 */
	private static Hashtable properties = new Hashtable();
	private static Hashtable attribute = new Hashtable();
	
	/**
	 * Maps each registered IDispatchable to its deactivation value as an Integer; a second
	 * registration replaces the first.
	 */
	protected static Hashtable threads = new Hashtable();
	
	public static String getProperty(String property, String fallback) {
		String s = (String) properties.get(property);
		return s != null ? s : fallback;
	}
	
	public static String getProperty(String name) {
		return (String) properties.get(name);
	}
	
	public static String setProperty(String name, String value) {
		return (String) properties.put(name, value);
	}
	
	public static Object setAttribute(String name, Object value) {
		return attribute.put(name, value);
	}
	
	public static Object getAttribute(String name) {
		return attribute.get(name);
	}
	
	public static Thread startThread(String name, IDispatchable dispatchable, int thread_id, Object param) {
		return startThread(name, dispatchable, thread_id, param, Thread.currentThread().getPriority());
	}
	
	/**
	 * Wraps the target in a ThreadTask, so the new thread calls invoke(1000000, thread_id, 0, 0,
	 * param, null, null) once and then ends.
	 */
	public static Thread startThread(String name, IDispatchable dispatchable, int thread_id, Object param, int priority) {
		// start the new thread; the task sends message 1000000 to the dispatchable
		Thread thread = new Thread(new ThreadTask(dispatchable, 1000000, thread_id, param), name);
		thread.setPriority(1);
		thread.start();
		return thread;
	}
	
	/**
	 * Like the five-argument form, but also registers the target so that shutdown() will send it
	 * the deactivation message.
	 */
	public static Thread startThread(String name, IDispatchable dispatchable, int thread_id, Object param, int priority, int deactivation) {
		if (priority == 0) Thread.currentThread().getPriority();
		// start the new thread
		Thread thread = new Thread(new ThreadTask(dispatchable, 1000000, thread_id, param), name);
		thread.setPriority(1);
		thread.start();
		// register deactivation
		registerDeactivation(dispatchable, deactivation);
		return thread;
	}
	
	public static void registerDeactivation(IDispatchable dispatchable, int deactivation) {
		threads.put(dispatchable, new Integer(deactivation));
	}
	
	/**
	 * Sends invoke(1000001, deactivation, 0, 0, null, null, null) to every registered target on
	 * the calling thread; entries stay in the map, so a second call sends them again.
	 */
	public static void shutdown(boolean join) {
		for(final Enumeration en = threads.keys(); en.hasMoreElements();) {
			final IDispatchable thread = (IDispatchable) en.nextElement();
			// send message 1000001 with the registered deactivation value
			thread.invoke(
				1000001, 
				((Integer) threads.get(thread)).intValue(), 
				0, 
				0,
				null,
				null,
				null
			);
		}
	}
	
	/**
	 * Both newInstance forms need a no-argument constructor; any failure, including an unknown
	 * class name, becomes a CreateObjectException and the original exception is discarded.
	 */
	public static Object newInstance(Class cz) {
		try {
			return cz.newInstance();
		} catch (Exception ex) {
			throw new CreateObjectException(cz.getName());
		}
	}
	
	public static Object newInstance(String className) {
		try {
			return Class.forName(className).newInstance();
		} catch (Exception ex) {
			throw new CreateObjectException(className);
		}
	}
	
	/**
	 * Causes the current thread to wait until either another thread invokes the notifyAll() method or the
	 * specified amount of time has elapsed.
	 */
	public static boolean wait(Object o, long millis) {
		// Locks o itself, so callers need not hold its monitor; returns true after a notify or a
		// timeout alike and false only when interrupted, and millis 0 waits with no limit.
		synchronized(o) {
			try {
				o.wait(millis);
				return true;
			} catch (InterruptedException ex) {
				return false;
			}
		}
	}
	
	/**
	 * Waits for the given thread to die.
	 */
	public static boolean join(Thread thread) {
		boolean r = false;
		try {
			thread.join();
			r = true;
		} catch (InterruptedException ex) {
		}
		return r;
	}
	
	/**
	 * Creates an new instance of the source array with given length.
	 */
	public static int[] expand(int[] ints, int len) {
		// len must be at least ints.length, otherwise arraycopy throws IndexOutOfBoundsException;
		// the extra slots are zero.
		int[] tmp = new int[len];
		System.arraycopy(ints, 0, tmp, 0, ints.length);
		return tmp;
	}
	
	/**
	 * Creates an new instance of the source array with given length.
	 */
	public static char[] expand(char[] ints, int len) {
		char[] tmp = new char[len];
		System.arraycopy(ints, 0, tmp, 0, ints.length);
		return tmp;
	}
	
	/**
	 * Creates a new String instance using the given encoding. If that fails
	 * the method falls back to the platform default encoding.
	 */
	public static String createString(byte[] bytes, String encoding) {
		String result = null;
		try {
			result = new String(bytes, encoding);
		} catch (Throwable ex) {
			result = new String(bytes);
		}
		return result;
	}
	
	/**
	 * Closes the specified InputStream, OutputStream, IRecordStore or ISocket object.
	 */
	public static void close(Object o) {
		try {
			if (o != null) {
				if (o instanceof InputStream) {
					((InputStream) o).close();
				} else 
				if (o instanceof OutputStream) {
					((OutputStream) o).close();
				} else
				if (o instanceof IRecordStore) {
					((IRecordStore) o).close();
				} else
				if (o instanceof ISocket) {
					((ISocket) o).close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static boolean not_empty(String token) {
		// False for null and for the empty string; a blank " " counts as not empty.
		return !"".equals(token) && token != null;
	}
	
	public static boolean notEmpty(String value) {
		return not_empty(value);
	}
	
	public static int parseInt(String value, int fallback) {
		try {
			// Strips one leading '+' first, so "+42" gives 42; null, "abc" or an out-of-range
			// value yields fallback.
			return Integer.parseInt(value.startsWith("+") ? value.substring(1) : value);
		} catch (Throwable ex) {
		}
		return fallback;
	}
	
	public static long parseLong(String value, long default_value) {
		try {
			return Long.parseLong(value.startsWith("+") ? value.substring(1) : value);
		} catch (Throwable ex) {
		}
		return default_value;
	}
	
	public static int parseHex(String string, int fallback) {
		int result = fallback;
		try {
			// Accepts an optional sign but no 0x prefix: "ff" gives 255, while "0xff" prints a
			// stack trace and returns fallback.
			result = Integer.parseInt(string, 16);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	public static boolean parseBoolean(String value) {
		// Case-sensitive: only exactly "true" gives true, while "TRUE" and null give false.
		return "true".equals(value);
	}
	
	public static byte[] getBytes(String str, String enc) {
		byte[] bytes;
		try {
			bytes = str.getBytes(enc);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding falls back to the platform default charset.
			bytes = str.getBytes();
		}
		return bytes;
	}
	
	/**
	 * Wakes every thread waiting on lock, such as one blocked in wait(lock, millis).
	 */
	public static void bump(Object lock) {
		synchronized(lock) {
			lock.notifyAll();
		}
	}
	
	public static boolean setSocketOption(ISocket socket, byte opt, int value) {
		try {
			socket.setSocketOption(opt, value);
			return true;
		} catch (Throwable t) {
		}
		return false;
	}
	
	/**
	 * Returns -1 when reading the option throws an Exception.
	 */
	public static int getSocketOption(ISocket socket, byte opt) {
		int result = -1;
		try {
			result = socket.getSocketOption(opt);
		} catch (Exception ex) {
		}
		return result;
	}
	
	public static void yield() {
		// intentionally does nothing
	}
}
