package com.fentabex.pushclient;

import com.syvino.mobile.lang.System2;
import com.syvino.mobile.rms.IRecordStore;

import java.util.Hashtable;

/**
 * context
 * this class holds all important shared properties and objects
 */
public class ApplicationContext {
	/**
	 * contains all system properties
	 */
	private static Hashtable properties=new Hashtable();
	
	/**
	 * contains all system attributes. Use this when you need to share
	 * objects
	 */
	private static Hashtable attribute=new Hashtable();
	
	/**
	 * from properties
	 * @param property - property name
	 * @param def - value to return if missing
	 * @return - value
	 */
	public static String getProperty(String property, String def)
	{
		// A stored value always wins; def is returned only when the key is absent, since the map
		// never holds null values.
		String value=(String)properties.get(property);
		if(value==null)value=def;
		return value;
	}
	
	/**
	 * from properties
	 * @param property
	 * @return property value
	 */
	public static String getProperty(String property)
	{
		return (String)properties.get(property);
	}
	
	/**
	 * from properties
	 * @param property
	 * @param value
	 * @return old value
	 */
	public static String setProperty(String property, String value)
	{
		// Hashtable rejects a null key or value with NullPointerException, so a property cannot be
		// cleared by passing null.
		return (String)properties.put(property, value);
	}

	/**
	 * set attribute
	 * @param atribute
	 * @param value - pass null to remove the attribute (object)
	 * @return
	 */
	public static Object setAttribute(String atribute, Object value)
	{
		Object ret;
		// Removing instead of storing null is required because Hashtable.put throws on a null
		// value; the old object is returned either way.
		if(value==null)ret=attribute.remove(atribute);
		else ret=attribute.put(atribute, value);
		return ret;
	}
	
	/**
	 * get attribute
	 * @param attribute
	 * @return
	 */
	public static Object getAttribute(String attribute)
	{
		return ApplicationContext.attribute.get(attribute);
	}	
	/**
	 * @return a store
	 */
	public static IRecordStore createStore()
	{
		// With "recordstore.common" unset, the class name passed is the empty string, so this
		// property must be set before any store is created.
		return (IRecordStore)System2.newInstance(getProperty("recordstore.common",""));
	}
	/**
	 * @return a store
	 */
	public static IRecordStore createCompressedStore()
	{
	    return (IRecordStore)System2.newInstance(getProperty("recordstore.compressed",""));
	}	
	
}
